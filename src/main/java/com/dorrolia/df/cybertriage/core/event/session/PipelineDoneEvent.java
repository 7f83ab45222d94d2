/*
 * Carries only the collection id, passed to the base class; receivers tell collections apart by
 * that id alone.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Announces that the threat pipeline has finished with a collection.
 */
public class PipelineDoneEvent extends SessionEventBase {

    @JsonCreator
    public PipelineDoneEvent(@JsonProperty("collectionId") Long collectionId) {
        super(collectionId);
    }
}
