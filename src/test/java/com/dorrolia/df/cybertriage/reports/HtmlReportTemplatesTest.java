package com.dorrolia.df.cybertriage.reports;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTML reports as ReportManager writes them: the incident and session writers evaluate the
 * bundled Pebble templates (with their partials) on an incident and collections of a new SQLite
 * system database.
 */
class HtmlReportTemplatesTest {

    @TempDir
    static Path contentDir;

    private static Incident incident;
    private static Collection ws01;
    private static Collection srv02;

    @BeforeAll
    static void start() throws Exception {
        TestDatabases.use(DatabaseType.SQLITE, contentDir);
        CoreDatabaseProvider.initialize();
        incident = IncidentManager.getInstance().addIncident("Report-" + System.currentTimeMillis(), "Phishing at the front desk");
        ws01 = IncidentManager.getInstance().addCollection(incident.getIncidentId(), "ws01", System.currentTimeMillis(),
                false, false, false, SessionIngestType.COLLECTION_FILE, Map.of());
        srv02 = IncidentManager.getInstance().addCollection(incident.getIncidentId(), "srv02", System.currentTimeMillis(),
                false, false, false, SessionIngestType.COLLECTION_FILE, Map.of());
    }

    @AfterAll
    static void stop() {
        CoreDatabaseProvider.get().getThreatIntelDbProvider().close();
        CoreDatabaseProvider.shutdown();
    }

    @Test
    void incidentReportNamesTheIncidentAndHasARowAndASectionPerHost() throws Exception {
        StringWriter html = new StringWriter();
        new IncidentReportWriter(incident).writeReport(html);

        String report = html.toString();
        assertTrue(report.contains("<title>Incident " + incident.getName() + "</title>"), report);
        assertTrue(report.contains("<link rel=\"stylesheet\" href=\"css/bootstrap.min.css\">"), "the header partial is missing");
        assertTrue(report.contains("Phishing at the front desk"));
        assertTrue(report.contains("<th>Hosts</th><td>2</td>"), "the host count is missing");
        for (Collection host : new Collection[]{ws01, srv02}) {
            assertTrue(report.contains("<a href=\"#session-" + host.getCollectionId() + "\">" + host.getHostName() + "</a>"),
                    "no row for " + host.getHostName());
            assertTrue(report.contains("<div class=\"session\" id=\"session-" + host.getCollectionId() + "\" style=\"display: block\">"),
                    "no section for " + host.getHostName());
        }
    }

    @Test
    void sessionReportShowsTheCollectionAndItsIncident() throws Exception {
        StringWriter html = new StringWriter();
        new SessionReportWriter(ws01).writeReport(html);

        String report = html.toString();
        assertTrue(report.contains("<title>" + ws01.getName() + "</title>"), report);
        assertTrue(report.contains("<p>Incident " + incident.getName() + "</p>"));
        assertTrue(report.contains("<h2>ws01 <small>" + ws01.getName() + "</small></h2>"));
        assertTrue(!report.contains("session-" + srv02.getCollectionId()), "another host is in the session report");
    }

    @Test
    void sessionTemplateListsTheBadItemsOfEachTypeAndTheirTimeline() throws Exception {
        Map<String, Object> context = new HashMap<>();
        context.put("displayName", "ws01");
        context.put("incidentName", "Case-1");
        context.put("sessions", List.of(new ReviewedHost()));
        context.put("headerDetails", new HeaderDetails());
        StringWriter html = new StringWriter();
        new TemplateBasedReportWriter() {
            @Override
            protected Map<String, Object> getContext() {
                return context;
            }

            @Override
            protected String getTemplateName() {
                return "session";
            }
        }.writeReport(html);

        String report = html.toString();
        assertTrue(report.contains("<h4>Process</h4>"), report);
        assertTrue(report.contains("<td>svch0st.exe</td>"));
        assertTrue(report.contains("<td>Similar to svchost.exe</td>"));
        assertTrue(report.contains("<h4>2024-03-01</h4>"), "the day of the timeline is missing");
        assertTrue(report.contains("<td class=\"time\">10:15:00</td><td>Process started</td>"), "the timeline slice is missing");
    }

    /**
     * The data of one host in the shapes SessionReportFacade hands to the templates: property maps
     * per threat item, and per day a one-entry map from the date to its timeline slices.
     */
    public static class ReviewedHost {

        public Long getCollectionId() {
            return 9L;
        }

        public String getHostName() {
            return "ws01";
        }

        public Set<String> getHighThreatTypeSortedSet() {
            return Set.of("Process");
        }

        public List<Map<String, Object>> getHighThreatItemsOfType(String itemType) {
            Map<String, Object> item = new HashMap<>();
            item.put("threatTypeDesc", itemType);
            item.put("name", "svch0st.exe");
            item.put("descriptionForUI", "Similar to svchost.exe");
            return List.of(item);
        }

        public List<Map<String, Object>> getTimelineThreatItems() {
            Map<String, Object> slice = new HashMap<>();
            slice.put("timeStamp", "10:15:00");
            slice.put("shortDescription", "Process started");
            slice.put("longDescription", "svch0st.exe");
            Map<String, Object> day = new HashMap<>();
            day.put("2024-03-01", List.of(slice));
            return List.of(day);
        }

        public boolean hasErrors() {
            return false;
        }
    }
}
