package com.dorrolia.df.cybertriage;

import com.dorrolia.df.cybertriage.core.datamodel.Incident;

/**
 * Implemented by views that can display a summary for an incident.
 */
public interface IncidentShower {
    /**
     * Shows a summary of the incident.
     * @param incident Incident to show
     * @param loadSynchronously
     */
    void showIncidentSummary(Incident incident, boolean loadSynchronously);
    
}
