/*
 * Sends an error to the session topic of the collection named inside the error. The constructor
 * reads that collection id from the error and passes it to the base class.
 */
package com.dorrolia.df.cybertriage.core.event.session;

import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.event.SessionEventBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An error to show to the user, sent on the topic of the collection the error belongs to.
 */
public class CTErrorEvent extends SessionEventBase {

    private final CTError error;

    @JsonCreator
    public CTErrorEvent(@JsonProperty("error") CTError error) {
        // This reads error.getCollectionId() before the field is set, so a null error throws a
        // NullPointerException here and no event is built.
        super(error.getCollectionId());
        this.error = error;
    }

    public CTError getError() {
        return error;
    }
}
