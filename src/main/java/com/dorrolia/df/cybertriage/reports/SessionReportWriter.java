/*
 * Fills the session HTML template with one collection's data: its name, incident name, header
 * details, a single session facade and the network graph context.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class SessionReportWriter extends TemplateBasedReportWriter {

      private final Collection session;

    public SessionReportWriter(Collection session) {
        this.session = session;
    }

    @Override
    protected Map<String, Object> getContext() throws AppException {
        // Header details are fetched first, so an AppException from the options manager aborts
        // before any context is built.
        HeaderDetails headerDetails = ReportOptionsManager.getInstance().getHeaderDetails();
        
        Map<String, Object> data = new HashMap<>();
        data.put("displayName", session.getName());
        data.put("incidentName", session.getIncidentName());
        // The one facade gets display status block and is listed alone under sessions.
        SessionReportFacade facade = new SessionReportFacade(session).updateDisplayStatus("block");
        data.put("sessions", new ArrayList<SessionReportFacade>() {
            {
                add(facade);
            }
        });
        data.put("headerDetails",headerDetails);
        // the network graph: the host's bad items, alike ones (same type and name) as one node,
        // linked to the host
        data.putAll(new NetworkGraphGenerator(
                facade.getHighThreatItems().stream().collect(Collectors.groupingBy(item -> Objects.hash(item.getObjectType(), item.getItemName()))),
                Map.of(String.valueOf(session.getCollectionId()), (long) facade.getHighThreatCount())).getContext());
        return data;
    }

    @Override
    protected String getTemplateName() {
        return "session";
    }

}
