/*
 * Names the collection and the threat item whose comment changed; the comment text itself is not
 * carried, so receivers have to reload it.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Announces that the user comment on a threat item was added or removed.
 */
public class UserCommentChangeEvent extends SessionEventBase {

    /**
     * Named threatItemId, unlike threatItemUUID in the other item events, and the JSON property
     * follows this name.
     */
    private final Long threatItemId;

    @JsonCreator
    public UserCommentChangeEvent(@JsonProperty("collectionId") Long collectionId,
                                  @JsonProperty("threatItemId") Long threatItemId) {
        super(collectionId);
        this.threatItemId = threatItemId;
    }

    public Long getThreatItemId() {
        return threatItemId;
    }
}
