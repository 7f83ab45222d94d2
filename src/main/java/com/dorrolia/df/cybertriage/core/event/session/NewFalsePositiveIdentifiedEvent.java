/*
 * Names the collection and the threat item found to be a false positive; both values are fixed
 * when a caller or Jackson builds the event, and toString lists the two ids followed by the base
 * class text.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Announces that a threat item was identified as a false positive.
 */
public class NewFalsePositiveIdentifiedEvent extends SessionEventBase {

    /**
     * Annotated because the class has no getter for the id, so Jackson still writes it out when
     * the event is sent.
     */
    @JsonProperty
    private final Long threatItemUUID;

    @JsonCreator
    public NewFalsePositiveIdentifiedEvent(@JsonProperty("collectionId") Long collectionId,
                                           @JsonProperty("threatItemUUID") Long threatItemUUID) {
        super(collectionId);
        this.threatItemUUID = threatItemUUID;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("collectionId", getCollectionId())
                .add("threatItemUUID", threatItemUUID)
                .add("event", super.toString())
                .toString();
    }
}
