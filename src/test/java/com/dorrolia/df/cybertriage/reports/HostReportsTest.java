/*
 * Builds the report test data once for the whole class. A hand-made collection file is imported,
 * the test waits until its timeline items are written, and its process evil.exe is flagged Notable
 * by the user. The tests then render the host's JSON, CSV and HTML reports through ReportManager
 * into memory and check scores, timeline rows, the network graph and the per-host account names.
 * One test adds two more hosts to the same incident, each from the same JSON with the host name
 * swapped. Because the collection is shared and static, tests that add data or clear caches affect
 * the ones after them.
 */
package com.dorrolia.df.cybertriage.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.FileSystemBrowser;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTFileAdapter;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.timeline.TimelineQueryDirection;
import com.dorrolia.df.cybertriage.ui.widgets.filters.TimelineFilter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A collection file made by hand, ingested as the Collection File source of the wizard ingests
 * it, its process "evil.exe" of SYSTEM then scored Bad by the user; the host's reports as Generate
 * Report writes them.
 */
class HostReportsTest {

    @TempDir
    static Path contentDir;

    /**
     * Set once by the ingest and read by every test.
     */
    private static long collectionId;

    @BeforeAll
    static void ingestCollectionFile() throws Exception {
        // Imports the collection file and returns the new collection's id.
        collectionId = TestIngest.imported(contentDir, collectionJson());
        // The poll below gives up after 60 seconds and then carries on with whatever timeline is
        // there.
        long deadline = System.currentTimeMillis() + 60_000;
        // the timeline database is written in batches
        while (SessionItemsManager.getInstance().getTimelineItems(collectionId, 10, TimelineQueryDirection.LATEST, Long.MAX_VALUE, null,
                TimelineFilter.getTypes(), Collections.emptySet()).getTimelineItems().size() < 2 && System.currentTimeMillis() < deadline) {
            // Retries every half second until at least two timeline items, the two processes, can
            // be read.
            Thread.sleep(500);
        }
        // Flagging comes only after the timeline items exist.
        flagEvil(collectionId);
    }

    private static void flagEvil(long collection) throws Exception {
        // Finds the process by display name and adds a user-flagged Notable result with a note.
        AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(process(collection, "evil.exe"), CTAnalysisResultType.USER_FLAGGED,
                CTScore.NOTABLE, "checked by hand");
    }

    @AfterAll
    static void stop() throws Exception {
        // Shuts down the databases that TestIngest opened.
        TestDatabases.stop();
    }

    @Test
    void jsonReportHoldsTheUnscoredItemsToo() throws Exception {
        // The JSON report is read back into plain maps and lists.
        Map<String, Object> report = new ObjectMapper().readValue(report(ReportFormat.JSON), Map.class);
        List<Map<String, Object>> items = (List<Map<String, Object>>) report.get("items");
        // Maps each process's display name to its score text; toMap throws on a repeated name, so
        // each process must appear once.
        Map<Object, Object> processScores = items.stream().filter(item -> "Process".equals(item.get("threat_type")))
                .collect(Collectors.toMap(item -> item.get(FieldName.DISPLAY_NAME.toString()), item -> item.get("score")));
        // The unflagged notepad.exe is still listed, with the Unknown text.
        assertEquals(Map.of("notepad.exe", CTScore.UNKNOWN.getDescription(), "evil.exe", CTScore.NOTABLE.getDescription()), processScores);
    }

    @Test
    void timelineRowOfABadProcessCarriesItsTypeAndLevel() throws Exception {
        // as after a restart of the program: the item caches hold nothing of the host
        CachedSessionItems.get().clearCachesForCollection(collectionId);
        // The first CSV record serves as the header, so columns are read by name.
        List<CSVRecord> rows = CSVFormat.DEFAULT.builder().setHeader().build().parse(new StringReader(report(ReportFormat.CSV))).getRecords();
        // Takes the first row whose message mentions evil.exe; orElseThrow fails the test if there
        // is none.
        CSVRecord evil = rows.stream().filter(row -> row.get("message").contains("evil.exe")).findFirst().orElseThrow();
        assertEquals("Process", evil.get("item_type"));
        // Only the start is checked, so the cell may hold more text after the score description.
        assertTrue(evil.get("threat_level").startsWith(CTScore.NOTABLE.getDescription()), evil.get("threat_level"));
    }

    @Test
    void htmlReportCarriesTheNetworkGraphScriptAndData() throws Exception {
        String html = report(ReportFormat.HTML);
        // The d3 script is referenced by an absolute path under target/install-tree/modules/js.
        assertTrue(html.contains(Path.of("target", "install-tree", "modules", "js", "d3.min.js").toAbsolutePath() + "\"></script>"), html);
        CTProcessInstance evil = process(collectionId, "evil.exe");
        // Cuts out the text between "var graph = " (12 characters) and the next semicolon; in "var
        // graph = {...};" that leaves "{...}".
        String graph = html.substring(html.indexOf("var graph = ") + 12, html.indexOf(";", html.indexOf("var graph = ")));
        Map<String, Object> read = new ObjectMapper().readValue(graph, Map.class);
        // Two nodes: the evil process keyed by its record id with size 0, and the session keyed by
        // the collection id with size 1.
        assertEquals(List.of(Map.of("name", evil.getRecordId().intValue(), "size", 0, "type", "Process"),
                Map.of("name", (int) collectionId, "size", 1, "type", "Session")), read.get("nodes"));
        // Link ends are node positions, so the single link joins the process (0) to the session
        // (1).
        assertEquals(List.of(Map.of("source", 0, "target", 1, "value", 1)), read.get("links"));
    }

    @Test
    void fileSentWithoutItsFoldersIsStoredUnderCreatedFolders() throws Exception {
        // The lower-case path still finds the one file stored as "/Users/bob/Downloads/tool.exe".
        List<CTFile> files = SessionItemsManager.getInstance().getFilesByPath(collectionId, "/users/bob/downloads/tool.exe");
        assertEquals(1, files.size());
        // The parent path keeps the capitals it was sent with.
        assertEquals("/Users/bob/Downloads/", files.get(0).getParentPath());
        // the Files tab's path to the file
        List<String> names = FileSystemBrowser.getInstance().getSiblingsAncestorsAndFile(collectionId, "/Users/bob/Downloads/tool.exe")
                .stream().map(CTFileAdapter::getName).toList();
        // containsAll because the list also holds siblings; the folders were made although the
        // file arrived without them.
        assertTrue(names.containsAll(List.of("Users", "bob", "Downloads", "tool.exe")), names.toString());
    }

    @Test
    void eachHostOfTheIncidentReportsItsOwnSystemAccount() throws Exception {
        // The incident that the main collection belongs to.
        long incidentId = IncidentManager.getInstance().getCollection(collectionId).get().getIncidentId();
        for (String host : List.of("WS02", "WS03")) {
            // A new collection in the same incident, named by the lower-cased host.
            long other = IncidentManager.getInstance().addCollection(incidentId, host.toLowerCase(), System.currentTimeMillis(),
                    false, false, false, SessionIngestType.COLLECTION_FILE, Map.of()).getCollectionId();
            // The same collection file with WS01 replaced by the new host's name.
            TestIngest.importFile(other, collectionJson().replace("WS01", host));
            flagEvil(other);
            // Each new host's report shows its own name before /SYSTEM.
            assertTrue(report(other, ReportFormat.HTML).contains("<td>" + host + "/SYSTEM</td>"), host);
        }
        // After the other hosts are added, the first host's report still shows WS01.
        assertTrue(report(collectionId, ReportFormat.HTML).contains("<td>WS01/SYSTEM</td>"));
    }

    private static String report(ReportFormat format) throws Exception {
        return report(collectionId, format);
    }

    /**
     * Renders the collection's report in the given format into memory and decodes it as UTF-8.
     */
    private static String report(long collection, ReportFormat format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReportManager.getInstance().generateSessionReport(collection, format).write(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static CTProcessInstance process(long collection, String name) throws Exception {
        // Empty constraints return every process of the collection; orElseThrow fails when none
        // has the name.
        return SessionItemsManager.getInstance().getProcessInstance(collection,
                new ProcessQueryConstraints.JSONParamAdaptor(new ProcessQueryConstraints())).stream()
                .filter(process -> process.getDisplayName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * A collection file: the host, two running processes, a user account and a file system, then
     * in the next section one file of it whose folders were not sent.
     */
    private static String collectionJson() {
        // The first list is the main section and the second is the later section; evil.exe alone
        // gets the extra "SYSTEM" argument, and tool.exe is sent with NOT_ATTEMPTED content and no
        // folder entries.
        return TestIngest.collectionJson(List.of(
                TestIngest.process(4, 612, "notepad.exe", "/windows/system32/notepad.exe"),
                TestIngest.process(5, 612, "evil.exe", "/users/bob/downloads/evil.exe", "SYSTEM"),
                Map.of(DataTypeName.USER.toString(), Map.of(FieldName.USER_ID.toString(), "bob", FieldName.LAST_LOGIN.toString(), 1_700_000_000_000L)),
                Map.of(DataTypeName.FILE_SYSTEM.toString(), Map.of(FieldName.IMG_OFFSET.toString(), "0", FieldName.TYPE.toString(), "1",
                        FieldName.BLOCK_SIZE.toString(), "4096", FieldName.BLOCK_COUNT.toString(), "1000", FieldName.ROOT_INUM.toString(), "5",
                        FieldName.FIRST_INUM.toString(), "0", FieldName.LAST_INUM.toString(), "1000"))),
                List.of(Map.of(DataTypeName.FILE.toString(), Map.of(FieldName.VOLUME_OFFSET.toString(), 0, FieldName.PATH.toString(), "/Users/bob/Downloads/",
                        FieldName.FILE_NAME.toString(), "tool.exe", FieldName.FILE_SIZE.toString(), 1024,
                        FieldName.FILE_CONTENT_STATUS.toString(), FileContentStatus.NOT_ATTEMPTED.name()))));
    }
}
