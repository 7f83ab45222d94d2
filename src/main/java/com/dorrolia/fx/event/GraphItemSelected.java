/*
 * Announces that a ThreatItem was selected in the graph; get returns that item as given, with no
 * copy or null check.
 */
package com.dorrolia.fx.event;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

public class GraphItemSelected extends AbstractUIEvent {

    private final ThreatItem selectedItem;
    
    public GraphItemSelected(ThreatItem selectedItem, Object eventSource) {
        super(eventSource);
        this.selectedItem = selectedItem;
    }
    
    public ThreatItem get() {
        return selectedItem;
    }
}
