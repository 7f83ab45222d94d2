package com.dorrolia.fx.event;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.util.List;

/**
 * ThreatItem selection event fired by controller of Recommend Threat pages.
 */
public class ItemSelected extends AbstractUIEvent {

    private final List<ThreatItem> selectedItem;

    public ItemSelected(List<ThreatItem> selectedItem, Object eventSource) {
        super(eventSource);
        // Null stays null. Otherwise the list is copied, and null elements throw
        // NullPointerException.
        this.selectedItem = selectedItem!=null?List.copyOf(selectedItem):null;
    }

    public List<ThreatItem> get() {
        // make a copy to send to subscriber.
        return selectedItem!=null? List.copyOf(selectedItem):null;
    }
}
