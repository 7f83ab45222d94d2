/*
 * Reports one step of a collection delete, identified by collection id. Implementing
 * CollectionEvent lets receivers route it by getCollectionId(). The Jackson creator rebuilds both
 * fields from the payload.
 */
package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.CollectionEvent;
import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;
import com.dorrolia.df.cybertriage.utils.DeleteState;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Progress of a collection (host) delete: one event per DeleteState it reaches.
 */
public class CollectionDeleteEvent extends ServiceAnnouncementBase implements CollectionEvent {

    private final Long collectionId;
    private final DeleteState deleteState;

    @JsonCreator
    public CollectionDeleteEvent(@JsonProperty("collectionId") Long collectionId,
                                 @JsonProperty("deleteState") DeleteState deleteState) {
        // Receivers match on this id; a collection produces several events as its delete state
        // moves on.
        this.collectionId = collectionId;
        // This is the step reached, which a receiver uses to update its progress or drop the
        // collection.
        this.deleteState = deleteState;
    }

    @Override
    public Long getCollectionId() {
        return collectionId;
    }

    public DeleteState getDeleteState() {
        return deleteState;
    }
}
