/*
 * Supplies the "incident" template with its context: the incident itself, its creation time
 * formatted for display, one report facade per collection in the incident, and the current report
 * header details.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Template based incident report writer.
 */
public class IncidentReportWriter extends TemplateBasedReportWriter{
    private final IncidentManager incMgr = IncidentManager.getInstance();
    private final Incident incident;

    /**
     * Write the incident report.
     *
     * @param incident Incident for which the report needs to be generated.
     */
    public IncidentReportWriter(Incident incident) {
        this.incident = incident;
    }

    @Override
    protected Map<String, Object> getContext() throws AppException {
        // Read on each call, so the report uses the header options in force when it is generated.
        HeaderDetails headerDetails = ReportOptionsManager.getInstance().getHeaderDetails();
        Map<String, Object> data = new HashMap<>();
        data.put("incident", incident);
        data.put("incidentCreateTime", TimestampUtil.formatForDisplay(incident.getCreatedTime()));
        // Each collection is wrapped in a SessionReportFacade whose display status is set to
        // "block", then sorted by high threat count, highest first. Example: counts 2 and 5 give
        // o2 - o1 = 3 for the pair (2, 5), so the session with 5 comes first.
        data.put("sessions", incMgr.listCollections(incident.getIncidentId()).stream().map(
                inc -> new SessionReportFacade(inc)
                        .updateDisplayStatus("block"))
                .sorted((o1, o2) -> o2.getHighThreatCount() - o1.getHighThreatCount()).collect(Collectors.toList()));
        data.put("headerDetails", headerDetails);
        return data;
    }

    @Override
    protected String getTemplateName() {
        return "incident";
    }
}
