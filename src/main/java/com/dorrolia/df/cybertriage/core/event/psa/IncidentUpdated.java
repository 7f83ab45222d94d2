/*
 * Tells incident dashboards to refresh, naming the incident as a string. There is no getter for
 * it. The @JsonProperty on the field is what puts incidentId into the serialized payload and lets
 * Jackson read it back.
 */
package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Announces that an incident's contents changed, so incident dashboards refresh their lists.
 */
public class IncidentUpdated extends ServiceAnnouncementBase {

    /**
     * Kept as the String the poster passes; dashboards refresh whichever incident they show.
     */
    @JsonProperty
    private final String incidentId;

    @JsonCreator
    public IncidentUpdated(@JsonProperty("incidentId") String incidentId) {
        this.incidentId = incidentId;
    }

    @Override
    public String toString() {
        // The output nests the base class's toString() under "event", so logs show both the id and
        // the base fields.
        return MoreObjects.toStringHelper(this).add("incidentId", incidentId).add("event", super.toString()).toString();
    }
}
