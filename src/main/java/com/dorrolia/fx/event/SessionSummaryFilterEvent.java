/*
 * Carries a session summary filter: the whitelist toggle, the set of all defined filter types and
 * the chosen subset of them.
 */
package com.dorrolia.fx.event;

import java.util.Set;

public class SessionSummaryFilterEvent<T> extends AbstractUIEvent{

    private final boolean includeWLItems;
    private final Set<T> selectedFilterTypes;
    private final Set<T> definedFilterTypes;

    public SessionSummaryFilterEvent(boolean includeWLItems, Set<T> definedFilterTypes, Set<T> selectedFilterTypes, Object eventSource) {
        super(eventSource);

        this.includeWLItems = includeWLItems;
        // Set.copyOf makes immutable snapshots; both sets must be non-null with no null elements
        // or NullPointerException is thrown. The constructor takes defined before selected, unlike
        // the field order.
        this.selectedFilterTypes = Set.copyOf(selectedFilterTypes);
        this.definedFilterTypes = Set.copyOf(definedFilterTypes);
    }

    public Set<T> getSelectedFilterTypes() { return  Set.copyOf(selectedFilterTypes);}
    public Set<T> getDefinedFilterTypes(){return Set.copyOf(definedFilterTypes);}
    public boolean isIncludeWhitelistedItems() { return includeWLItems;}

}
