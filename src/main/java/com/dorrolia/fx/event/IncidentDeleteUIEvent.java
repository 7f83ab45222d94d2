/*
 * Reports the DeleteState of an incident deletion together with the incident id and a message.
 * Unlike SessionDeleteUIEvent it also carries text, and the Long id may be null.
 */
package com.dorrolia.fx.event;

import com.dorrolia.df.cybertriage.utils.DeleteState;

public class IncidentDeleteUIEvent extends AbstractUIEvent {


    private final DeleteState deleteState;
    private final Long incidentId;
    private final String message;

    public IncidentDeleteUIEvent(Object eventSource, DeleteState deleteState, Long incidentId, String message) {
        super(eventSource);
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

    public String getMessage() {
        return message;
    }
}
