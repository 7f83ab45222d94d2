/*
 * Sends one error to every client, not to a single collection's topic. The creator lets Jackson
 * rebuild the event from its "error" property when it arrives from the bus.
 */
package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An error that is not tied to one collection, announced to every client (for example a failed
 * incident database upgrade).
 */
public class CTGeneralErrorEvent extends ServiceAnnouncementBase {

    /**
     * This holds the error details that clients display; the constructor sets it and the field is
     * final.
     */
    private final CTError error;

    @JsonCreator
    public CTGeneralErrorEvent(@JsonProperty("error") CTError error) {
        this.error = error;
    }

    public CTError getError() {
        return error;
    }
}
