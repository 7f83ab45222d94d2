/*
 * Announces a newly created incident by id so that incident lists can add it. Jackson rebuilds the
 * id through the annotated constructor.
 */
package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Announces an incident that has just been created.
 */
public class NewIncidentEvent extends ServiceAnnouncementBase {

    private final Long incidentId;

    @JsonCreator
    public NewIncidentEvent(@JsonProperty("incidentId") Long incidentId) {
        this.incidentId = incidentId;
    }

    public Long getIncidentId() {
        return incidentId;
    }
}
