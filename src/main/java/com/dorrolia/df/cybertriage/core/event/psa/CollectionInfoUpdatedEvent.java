/*
 * Sends a map of newly added collection info properties for one collection. Receivers route it by
 * the collection id and merge the map into their cached properties. Jackson rebuilds both fields
 * through the creator.
 */
package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.CollectionEvent;
import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Carries the collection info properties just added for a collection, so caches can merge them.
 */
public class CollectionInfoUpdatedEvent extends ServiceAnnouncementBase implements CollectionEvent {

    private final Long collectionId;
    private final Map<String, Object> updates;

    @JsonCreator
    public CollectionInfoUpdatedEvent(@JsonProperty("collectionId") Long collectionId,
                                      @JsonProperty("updates") Map<String, Object> updates) {
        this.collectionId = collectionId;
        // The map holds only the added keys and their values, not the full property set; a
        // receiver merges it rather than replacing what it has.
        this.updates = updates;
    }

    @Override
    public Long getCollectionId() {
        return collectionId;
    }

    public Map<String, Object> getUpdates() {
        return updates;
    }
}
