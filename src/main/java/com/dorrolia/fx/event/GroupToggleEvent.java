/*
 * Tells receivers whether items should be grouped: true turns grouping on, false turns it off.
 */
package com.dorrolia.fx.event;

public class GroupToggleEvent extends AbstractUIEvent {

    private final boolean groupItems;

    public GroupToggleEvent(boolean groupItems, Object eventSource) {
        super(eventSource);
        this.groupItems = groupItems;
    }

    public boolean isGroupItems() {
        return groupItems;
    }
}
