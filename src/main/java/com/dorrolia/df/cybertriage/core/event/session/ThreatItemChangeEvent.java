/*
 * Tells that one stored threat item in a collection changed and what kind of change it was. Both
 * values are fixed at construction, and toString lists the collection, the item and the change
 * type before the base class text, which keeps logged events readable.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Announces that a stored threat item changed, so views holding it reload it.
 */
public class ThreatItemChangeEvent extends SessionEventBase {

    /**
     * What changed on the item.
     */
    public enum ChangeType {
        /**
         * The constant names are what travels in the JSON, so renaming one stops events that were
         * sent with the old name from being read.
         */
        THREAT_ITEM_PROPERTY_UPDATE,
        ANALYSIS_RESULT_UPDATED,
        FILE_CONTENT_COLLECTED
    }

    private final Long threatItemUUID;
    /**
     * Annotated because there is no getter for the change type, so serialization still includes
     * it.
     */
    @JsonProperty
    private final ChangeType changeType;

    @JsonCreator
    public ThreatItemChangeEvent(@JsonProperty("collectionId") Long collectionId,
                                 @JsonProperty("threatItemUUID") Long threatItemUUID,
                                 @JsonProperty("changeType") ChangeType changeType) {
        super(collectionId);
        this.threatItemUUID = threatItemUUID;
        this.changeType = changeType;
    }

    public Long getThreatItemUUID() {
        return threatItemUUID;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("collectionId", getCollectionId())
                .add("threatItemUUID", threatItemUUID)
                .add("changeType", changeType)
                .add("event", super.toString())
                .toString();
    }
}
