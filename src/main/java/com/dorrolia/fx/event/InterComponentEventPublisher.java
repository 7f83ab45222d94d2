package com.dorrolia.fx.event;

import com.google.common.eventbus.EventBus;

/**
 * An optional interface that can be used to annotate the UI classes that publish events.
 */
public interface InterComponentEventPublisher {
    void setEventBus(EventBus eventBus);
    EventBus getEventBus();

    /**
     * Returns false for null, because instanceof is false on null.
     */
    static boolean isPublisher(Object obj){
        return obj instanceof InterComponentEventPublisher;
    }
}
