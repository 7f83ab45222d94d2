/*
 * Carries the collection id, the stored item's id and its data type, each set once through the
 * Jackson creator; the getters expose them for serialization and for subscribers.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Announces a threat item that has just been stored for a collection.
 */
public class NewItemIngestedEvent extends SessionEventBase {

    private final Long threatItemUUID;
    private final DataTypeName dataType;

    /**
     * The JSON property names must stay equal to these annotations, since both the sender and the
     * receiver of the event map fields by them.
     */
    @JsonCreator
    public NewItemIngestedEvent(@JsonProperty("collectionId") Long collectionId,
                                @JsonProperty("threatItemUUID") Long threatItemUUID,
                                @JsonProperty("dataType") DataTypeName dataType) {
        super(collectionId);
        this.threatItemUUID = threatItemUUID;
        this.dataType = dataType;
    }

    public Long getThreatItemUUID() {
        return threatItemUUID;
    }

    public DataTypeName getDataType() {
        return dataType;
    }
}
