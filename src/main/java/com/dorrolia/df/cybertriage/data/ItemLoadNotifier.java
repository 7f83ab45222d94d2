/*
 * Posts an ItemLoadedEvent naming itself as source for every item it is handed, and stores no
 * rows. setEventBus has to be called before process, which posts to the eventBus field directly.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.ItemLoadedEvent;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts an ItemLoadedEvent on the event bus for each loaded item.
 */
public class ItemLoadNotifier implements ItemProcessor, InterComponentEventPublisher {

    private EventBus eventBus;
    @Override
    public boolean process(ThreatItem item) {
        eventBus.post(new ItemLoadedEvent(item, this));
        // Reports every item as newly added, repeats included.
        return true;
    }

    @Override
    public boolean canProcess(ThreatItem item) {
        return true;
    }

    @Override
    public List getItems() {
        // A new empty list each time, so the default suspicious count is always 0.
        return new ArrayList();
    }

    @Override
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public EventBus getEventBus() {
        return this.eventBus;
    }

}
