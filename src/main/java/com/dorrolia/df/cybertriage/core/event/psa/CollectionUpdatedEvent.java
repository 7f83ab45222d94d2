/*
 * Tells receivers that a collection's record changed, carrying nothing but its id. The public
 * constructor takes the poster's collection object but keeps only the id. The private creator is
 * what Jackson uses on arrival, so a payload never contains the collection itself.
 */
package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.event.CollectionEvent;
import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Announces that a collection's record (state, settings) changed.
 */
public class CollectionUpdatedEvent extends ServiceAnnouncementBase implements CollectionEvent {

    private final Long collectionId;

    /**
     * Only the id is carried: receivers reload the collection by id, so no client works from a copy
     * taken when the event was built.
     *
     * @param collectionId the changed collection
     * @param collection   the changed collection as the poster holds it
     */
    public CollectionUpdatedEvent(Long collectionId, Collection collection) {
        // This delegates to the id-only constructor, so what the event carries is the same whether
        // it was posted locally or received from the bus.
        this(collectionId);
    }

    /**
     * This is private, so code outside the class must use the two-argument constructor, while
     * Jackson can still reach it through the annotation.
     */
    @JsonCreator
    private CollectionUpdatedEvent(@JsonProperty("collectionId") Long collectionId) {
        this.collectionId = collectionId;
    }

    @Override
    public Long getCollectionId() {
        return collectionId;
    }
}
