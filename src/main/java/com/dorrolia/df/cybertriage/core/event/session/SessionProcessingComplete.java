/*
 * Carries only the collection id; RemoteSessionListenerTask ends its wait when it receives one of
 * these for its own collection.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Announces that all processing of a collection has finished, so views reload what they show of it.
 */
public class SessionProcessingComplete extends SessionEventBase {

    @JsonCreator
    public SessionProcessingComplete(@JsonProperty("collectionId") Long collectionId) {
        super(collectionId);
    }
}
