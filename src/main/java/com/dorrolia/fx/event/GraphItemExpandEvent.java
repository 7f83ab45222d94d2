/*
 * Asks for a graph item's ThreatItem to be expanded or collapsed; get returns the item and getType
 * says which of the two actions is wanted.
 */
package com.dorrolia.fx.event;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

public class GraphItemExpandEvent extends AbstractUIEvent{

    private final ThreatItem selectedItem;
    private final ExpandEventType type;

    public GraphItemExpandEvent(ThreatItem selectedItem, ExpandEventType type, Object eventSource) {
        super(eventSource);
        this.selectedItem = selectedItem;
        this.type = type;
    }

    public ThreatItem get() {
        return selectedItem;
    }

    public ExpandEventType getType() {
        return type;
    }

    /**
     * Only EXPAND and COLLAPSE exist, so receivers branch on two cases.
     */
    public enum ExpandEventType {
        EXPAND, COLLAPSE
    }
}
