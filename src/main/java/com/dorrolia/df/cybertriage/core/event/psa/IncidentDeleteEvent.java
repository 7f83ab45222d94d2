/*
 * Reports one step of an incident delete. The short constructor covers steps with no text, and the
 * three-argument creator is used both by Jackson and by posters that attach a message.
 */
package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;
import com.dorrolia.df.cybertriage.utils.DeleteState;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Progress of an incident delete: one event per DeleteState it reaches. Only the completed
 * delete carries a message.
 */
public class IncidentDeleteEvent extends ServiceAnnouncementBase {

    private final DeleteState deleteState;
    private final Long incidentId;
    private final String message;

    /**
     * This passes a null message, so getMessage() returns null for events built here.
     */
    public IncidentDeleteEvent(DeleteState deleteState, Long incidentId) {
        this(deleteState, incidentId, null);
    }

    @JsonCreator
    public IncidentDeleteEvent(@JsonProperty("deleteState") DeleteState deleteState,
                               @JsonProperty("incidentId") Long incidentId,
                               @JsonProperty("message") String message) {
        // All three values are kept as given, with no checks; a null state or id is passed on to
        // receivers unchanged.
        this.deleteState = deleteState;
        this.incidentId = incidentId;
        this.message = message;
    }

    public DeleteState getDeleteState() {
        return deleteState;
    }

    public Long getIncidentId() {
        return incidentId;
    }

    /**
     * Null unless the poster gave one.
     */
    public String getMessage() {
        return message;
    }
}
