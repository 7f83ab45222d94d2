/*
 * Prepares one incident with two host collections in a new SQLite database. Only ws01 gets data: a
 * streamed collection with one process, which is then scored manually as Notable. The incident
 * writer and the session writer then render HTML into a StringWriter, and the tests look for exact
 * fragments from the templates and their partials. The order of setup in start() matters: JavaFX
 * first, then the database choice and its initialization, then a license that allows analytics
 * before the ingest.
 */
package com.dorrolia.df.cybertriage.reports;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.license.TestLicenses;

import java.io.StringWriter;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTML reports as ReportManager writes them: the incident and session writers evaluate the
 * bundled Pebble templates (with their partials) on an incident and collections of a new SQLite
 * system database, one of them ingested with a process that the analyst marked bad.
 */
class HtmlReportTemplatesTest {

    @TempDir
    static Path contentDir;

    /**
     * Created once and shared by both tests.
     */
    private static Incident incident;
    private static Collection ws01;
    private static Collection srv02;

    // when the bad process started: 2024-03-01 10:15 UTC
    private static final long STARTED = 1_709_288_100_000L;

    /**
     * The FX runtime and the database must be ready before the managers are used.
     */
    @BeforeAll
    static void start() throws Exception {
        TestFx.start();
        TestDatabases.use(DatabaseType.SQLITE, contentDir);
        CoreDatabaseProvider.initialize();
        // The current time in the name keeps it unique for each run.
        incident = IncidentManager.getInstance().addIncident("Report-" + System.currentTimeMillis(), "Phishing at the front desk");
        ws01 = IncidentManager.getInstance().addCollection(incident.getIncidentId(), "ws01", System.currentTimeMillis(),
                false, false, false, SessionIngestType.COLLECTION_FILE, Map.of());
        srv02 = IncidentManager.getInstance().addCollection(incident.getIncidentId(), "srv02", System.currentTimeMillis(),
                false, false, false, SessionIngestType.COLLECTION_FILE, Map.of());
        // ws01 ran a process that the analyst marked bad in the review
        TestLicenses.use(TestLicenses.of(Map.of("supportsAnalytics", true), Map.of()));
        // Writes the stream in the order the ingest expects: header, params, target info, the
        // process, footer.
        TestIngest.ingest(ws01.getCollectionId(), json -> {
            json.writeJSONHeader();
            json.writeParams("c:\\collection.json");
            // The collection time is one hour after the process started.
            json.writeJSONObject(DataTypeName.TARGET_INFO.toString(), Map.of(FieldName.LOCAL_HOST_NAME.toString(), "WS01",
                    FieldName.AGENT_VERSION.toString(), "3.2", FieldName.TIME.toString(), Instant.ofEpochMilli(STARTED).plusSeconds(3600).toString()));
            // Marked as found in memory, with PID 4242 and the start time above.
            json.writeJSONObject(DataTypeName.PROCESS.toString(), Map.of(FieldName.PID.toString(), 4242, FieldName.PPID.toString(), 612,
                    FieldName.NAME.toString(), "svch0st.exe", FieldName.PATH.toString(), "/users/bob/appdata/svch0st.exe",
                    FieldName.START_TIME.toString(), STARTED,
                    FieldName.SOURCE_INFO.toString(), Map.of(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.MEMORY.toString())));
            json.writeJSONFooter();
        });
        // get(0) works because the ingest added a single process.
        ThreatItem process = SessionItemsManager.getInstance().getProcessInstance(ws01.getCollectionId(),
                new ProcessQueryConstraints.JSONParamAdaptor(new ProcessQueryConstraints())).get(0);
        // The manual Notable score is what the session report shows as the bad item.
        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(process, CTAnalysisResult.CTAnalysisResultType.USER_FLAGGED, CTScore.NOTABLE_MANUAL);
    }

    @AfterAll
    static void stop() {
        TestDatabases.stop();
    }

    @Test
    void incidentReportNamesTheIncidentAndHasARowAndASectionPerHost() throws Exception {
        StringWriter html = new StringWriter();
        // The incident writer covers every host of the incident.
        new IncidentReportWriter(incident).writeReport(html);

        String report = html.toString();
        assertTrue(report.contains("<title>Incident " + incident.getName() + "</title>"), report);
        assertTrue(report.contains("<link rel=\"stylesheet\" href=\"css/bootstrap.min.css\">"), "the header partial is missing");
        assertTrue(report.contains("Phishing at the front desk"));
        // Both collections count, including srv02, which has no data.
        assertTrue(report.contains("<th>Hosts</th><td>2</td>"), "the host count is missing");
        for (Collection host : new Collection[]{ws01, srv02}) {
            // Each host has a link row pointing to its section anchor.
            assertTrue(report.contains("<a href=\"#session-" + host.getCollectionId() + "\">" + host.getHostName() + "</a>"),
                    "no row for " + host.getHostName());
            // Each host's section is rendered visible.
            assertTrue(report.contains("<div class=\"session\" id=\"session-" + host.getCollectionId() + "\" style=\"display: block\">"),
                    "no section for " + host.getHostName());
        }
    }

    @Test
    void sessionReportShowsTheCollectionItsIncidentAndItsBadItemsWithTheirTimeline() throws Exception {
        StringWriter html = new StringWriter();
        // The session writer covers ws01 only.
        new SessionReportWriter(ws01).writeReport(html);

        String report = html.toString();
        assertTrue(report.contains("<title>" + ws01.getName() + "</title>"), report);
        assertTrue(report.contains("<p>Incident " + incident.getName() + "</p>"));
        assertTrue(report.contains("<h2>ws01 <small>" + ws01.getName() + "</small></h2>"));
        // srv02's section must not leak into ws01's report.
        assertTrue(!report.contains("session-" + srv02.getCollectionId()), "another host is in the session report");
        assertTrue(report.contains("<h4>Process</h4>"), "the bad process has no section");
        // The description text of a manual score.
        assertTrue(report.contains("<td>Item was manually scored by user</td>"), "the bad process is missing");
        // The process's timeline row gives the event name and the process path.
        assertTrue(report.contains("<td>Process created</td><td class=\"details\">/users/bob/appdata/svch0st.exe</td>"),
                "the timeline slice is missing");
    }
}
