/*
 * Announces a collection newly added to an incident. Through CollectionEvent, receivers route it
 * by getCollectionId(); Jackson rebuilds the id through the creator.
 */
package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.CollectionEvent;
import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Announces a collection that has just been added to an incident.
 */
public class NewCollectionEvent extends ServiceAnnouncementBase implements CollectionEvent {

    private final Long collectionId;

    @JsonCreator
    public NewCollectionEvent(@JsonProperty("collectionId") Long collectionId) {
        this.collectionId = collectionId;
    }

    @Override
    public Long getCollectionId() {
        return collectionId;
    }
}
