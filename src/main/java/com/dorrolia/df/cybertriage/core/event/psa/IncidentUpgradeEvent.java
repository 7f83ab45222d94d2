/*
 * Reports the progress of one incident's schema upgrade with a status and a text for the user. A
 * client opens its upgrading window on IN_PROGRESS and closes it on COMPLETED or ERROR. Jackson
 * rebuilds all three fields through the creator.
 */
package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Progress of an incident database schema upgrade. IN_PROGRESS opens the upgrading window; any
 * other status closes it.
 */
public class IncidentUpgradeEvent extends ServiceAnnouncementBase {

    /**
     * There are three states. Only IN_PROGRESS keeps the window open, so a new constant would
     * count as closing it.
     */
    public enum UpgradeStatus {
        IN_PROGRESS,
        COMPLETED,
        ERROR
    }

    private final Long incidentId;
    /**
     * This is shown in the upgrading window and is empty after success.
     */
    private final String statusDescription;
    private final UpgradeStatus status;

    @JsonCreator
    public IncidentUpgradeEvent(@JsonProperty("incidentId") Long incidentId,
                                @JsonProperty("statusDescription") String statusDescription,
                                @JsonProperty("status") UpgradeStatus status) {
        this.incidentId = incidentId;
        this.statusDescription = statusDescription;
        // A status that Jackson cannot match to a constant fails deserialization, so receivers see
        // only the three listed values.
        this.status = status;
    }

    public Long getIncidentId() {
        return incidentId;
    }

    /**
     * Text for the upgrading window; empty once an upgrade has succeeded.
     */
    public String getStatusDescription() {
        return statusDescription;
    }

    public UpgradeStatus getStatus() {
        return status;
    }
}
