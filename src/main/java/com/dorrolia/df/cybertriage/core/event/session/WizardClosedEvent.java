/*
 * Carries only the collection id, handed to the base class, so a receiver knows which collection's
 * wizard was closed.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.event.SessionEventBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Announces that the add-host wizard for a collection was closed.
 */
public class WizardClosedEvent extends SessionEventBase {

    @JsonCreator
    public WizardClosedEvent(@JsonProperty("collectionId") Long collectionId) {
        super(collectionId);
    }
}
