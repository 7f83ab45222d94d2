/*
 * Carries target info properties added for a collection, routed by its id through CollectionEvent.
 * It has no public constructor and no setters. Jackson builds it with the private constructor and
 * writes the fields directly.
 */
package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.CollectionEvent;
import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;

import java.util.Map;

/**
 * Carries target info properties added for a collection, so caches can merge them. It is only
 * ever received from the bus.
 */
public class TargetInfoUpdatedEvent extends ServiceAnnouncementBase implements CollectionEvent {

    /**
     * This is not final, because Jackson writes it after construction.
     */
    private Long collectionId;
    /**
     * The map holds only the added properties, for receivers to merge into their caches.
     */
    private Map<String, Object> updates;

    /**
     * Used by Jackson when the event arrives from the bus; it fills the fields behind the getters.
     */
    private TargetInfoUpdatedEvent() {
    }

    @Override
    public Long getCollectionId() {
        return collectionId;
    }

    public Map<String, Object> getUpdates() {
        return updates;
    }
}
