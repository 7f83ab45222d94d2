/*
 * Announces that a property of one incident changed, naming only the incident's id. Receivers
 * reload the incident themselves; Jackson rebuilds the id through the creator.
 */
package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Announces that a property of an incident (name, description...) changed on the server.
 */
public class IncidentUpdateEvent extends ServiceAnnouncementBase {

    private final Long incidentId;

    @JsonCreator
    public IncidentUpdateEvent(@JsonProperty("incidentId") Long incidentId) {
        this.incidentId = incidentId;
    }

    public Long getIncidentId() {
        return incidentId;
    }
}
