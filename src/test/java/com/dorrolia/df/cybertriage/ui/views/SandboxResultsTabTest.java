/*
 * Checks the sandbox results tab of the malware scan status window end to end. It starts the FX
 * toolkit and databases with one collection. It stores a file's submission, the file's report and
 * a completed status the way the submission and poller code do. Then it opens the window and polls
 * the tab's WebView text until the report's signature appears or 30 seconds pass. The finally
 * block hides the window and stops the databases even when an assertion fails.
 */
package com.dorrolia.df.cybertriage.ui.views;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.CTRFutureSandboxResultsTable;
import com.dorrolia.df.cybertriage.core.db.CTRFutureSandboxSubmissionsTable;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.malware.rfuture.model.RecordedFutureSandboxSubmission;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.netbeans.ProxyURLStreamHandlerFactory;

/**
 * The Recorded Future Sandbox Results tab of the malware scan status window, opened for a
 * collection with a file whose sandbox report is stored.
 */
class SandboxResultsTabTest {

    /**
     * The hash ties the submission row, which gets it through the CTFile, to the stored result
     * row.
     */
    private static final String SHA256 = "01fd71b421b1418bb8f75122365b1510e0fce6b528bd1306e3edbcf32254bf70";

    /**
     * The rendered report must show this report's signature name, the flow's domain, and its score
     * of 10 as "10 - Known bad".
     */
    private static final String REPORT = "{\"sample\":{\"id\":\"sample-1\",\"submitted\":\"2026-12-14T09:30:00Z\"},"
            + "\"analysis\":{\"score\":10,\"tags\":[],\"platform\":\"windows11\"},"
            + "\"signatures\":[{\"name\":\"Contacts a known C2 server\",\"score\":10}],"
            + "\"network\":{\"flows\":[{\"dst\":\"203.0.113.45:443\",\"domain\":\"update.evil.example\"}]}}";

    /**
     * An instance field, so each run of the test gets a fresh directory.
     */
    @TempDir
    Path contentDir;

    @Test
    void theTabShowsTheStoredReportOfASubmittedFile() throws Exception {
        // the window's icons are read through NetBeans' nbresloc: URLs, as in the running platform
        ProxyURLStreamHandlerFactory.register();
        TestFx.start();
        long collectionId = TestDatabases.startWithCollection(contentDir, SessionIngestType.COLLECTION_FILE);
        // Declared outside try, so that finally can hide whatever window was found.
        Window window = null;
        try {
            // as the submission and the results poller store them
            DBProvider systemDb = CoreDatabaseProvider.get().getSystemDdProvider();
            CTFile file = new CTFile(Map.of(FieldName.COLLECTION_ID.toString(), collectionId, FieldName.ARTIFACT_OBJ_ID.toString(), 4242L,
                    FieldName.PATH.toString(), "/users/bob/downloads/", FieldName.FILE_NAME.toString(), "invoice.exe",
                    FieldName.SHA256_HASH.toString(), SHA256));
            // Inserted as PENDING first, then completed below, so the stored status goes through
            // the same change as a real run.
            CTRFutureSandboxSubmissionsTable.insert(systemDb, file, Instant.now(), "sample-1", RecordedFutureSandboxSubmission.Status.PENDING);
            CTRFutureSandboxResultsTable.insert(systemDb, SHA256, System.currentTimeMillis(), REPORT);
            // The tab is expected to show this COMPLETED status.
            CTRFutureSandboxSubmissionsTable.updateStatus(systemDb, "sample-1", System.currentTimeMillis(), RecordedFutureSandboxSubmission.Status.COMPLETED);

            // Opens the window for the collection; the second argument is null.
            MalwareScanStatusView.ViewManager.showMalwareStatusWindow(collectionId, null);
            long deadline = System.currentTimeMillis() + 30_000;
            String shown = "";
            // Polls every 200 ms until the signature text appears or the 30-second deadline
            // passes.
            while (!shown.contains("Contacts a known C2 server") && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
                // The window is found by the id of its report WebView, not by title.
                window = TestFx.onFx(() -> Window.getWindows().stream()
                        .filter(w -> w.getScene().lookup("#sandboxReportView") != null).findFirst().orElse(null));
                // An effectively final copy is needed, because window is reassigned inside the
                // loop and lambdas can only capture final variables.
                Window status = window;
                shown = status == null ? "" : TestFx.onFx(() -> String.valueOf(((WebView) status.getScene().lookup("#sandboxReportView"))
                        .getEngine().executeScript("document.body == null ? '' : document.body.innerText")));
            }
            // The shown text is the failure message, so a failed run prints what the tab rendered.
            assertTrue(shown.contains("/users/bob/downloads/invoice.exe") && shown.contains("COMPLETED") && shown.contains("update.evil.example")
                    && shown.contains("10 - Known bad") && shown.contains("Contacts a known C2 server"), shown);
        } finally {
            if (window != null) {
                // Hiding is queued on the FX thread and not awaited before the databases are
                // stopped.
                Platform.runLater(window::hide);
            }
            TestDatabases.stop();
        }
    }
}
