/*
 * Announces that a ThreatItem finished loading; get returns it as stored, with no copy, so
 * receivers share one instance.
 */
package com.dorrolia.fx.event;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

public class ItemLoadedEvent extends AbstractUIEvent {
    
    private final ThreatItem selectedItem;
    
    public ItemLoadedEvent(ThreatItem selectedItem, Object eventSource) {
        super(eventSource);
        this.selectedItem = selectedItem;
    }
    
    public ThreatItem get() {
        return selectedItem;
    }
    
}
