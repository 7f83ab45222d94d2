package com.dorrolia.fx.event;

/**
 * Telling service of UI that this incident is being viewed and needs refresh.
 */
public class RefreshIncidentUIEvent extends AbstractUIEvent {


    private final Long incidentId;

    /**
     * The incident id is a boxed Long and may be null.
     */
    public RefreshIncidentUIEvent(Object eventSource, Long incidentId) {
        super(eventSource);
        this.incidentId = incidentId;
    }

    public Long getIncidentId() {
        return incidentId;
    }
}
