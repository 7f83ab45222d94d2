/*
 * Imports a collection of two processes and opens the incident dashboard for its incident in a
 * shown window. It checks that the Generate button and the format box are both visible and that
 * they offer three formats in order. Each format is then written by its generator into a temporary
 * folder, and every output must contain the process name svchosts.exe. Window work runs on the FX
 * thread through TestFx.onFx, while the generators run on the test thread. The finally block stops
 * the databases whatever the outcome.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.reports.IncidentHTMLReportGenerator;
import com.dorrolia.df.cybertriage.reports.IncidentTimelineReportGenerator;
import com.dorrolia.df.cybertriage.reports.ReportGenerator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The incident report of the incident dashboard: its format box and Generate button are shown
 * with the dashboard, and each of the three formats is written for an incident with an imported
 * collection into the folder the user picks.
 */
class IncidentDashboardReportTest {

    @TempDir
    Path contentDir;

    @TempDir
    Path reportFolder;

    @Test
    void theDashboardOffersTheReportsAndEachIsWritten() throws Exception {
        // The returned collection id is the only handle on the imported data; the incident is
        // reached from it through the cached collection below.
        long collectionId = TestIngest.imported(contentDir, TestIngest.collectionJson(List.of(
                TestIngest.process(1200, 1100, "explorer.exe", "/windows/explorer.exe"),
                TestIngest.process(3100, 1200, "svchosts.exe", "/users/bob/appdata/roaming/svchosts.exe"))));
        try {
            // Both lookups return Optionals, and get() throws if the import did not register the
            // collection or its incident, so the test fails early.
            Incident incident = CachedIncidents.get().getIncident(CachedCollections.get().getCollection(collectionId).get().getIncidentId()).get();

            // The dashboard is a node, so it is built, put into a scene and shown on the FX
            // thread; showDashboard runs after the window is shown.
            Stage stage = TestFx.onFx(() -> {
                IncidentDashboard dashboard = new IncidentDashboard();
                Stage window = new Stage();
                window.setScene(new Scene(dashboard));
                window.show();
                dashboard.showDashboard(incident);
                return window;
            });
            // An empty list marks a missing or hidden control, so the assertion below reports that
            // case as a mismatch rather than a NullPointerException; items go through
            // String.valueOf because the box's item type is not known here.
            List<String> offered = TestFx.onFx(() -> {
                Node generate = stage.getScene().lookup("#generateButton");
                ComboBox<?> formats = (ComboBox<?>) stage.getScene().lookup("#reportComboBox");
                return generate != null && generate.isVisible() && formats != null && formats.isVisible()
                        ? formats.getItems().stream().map(String::valueOf).toList() : List.of();
            });
            // The window is hidden asynchronously before the assertion, so it does not stay open
            // if the assertion fails.
            Platform.runLater(stage::hide);
            assertEquals(List.of("Bad and Suspicious Items in HTML", "All Items in CSV (Timeline)", "All Items in JSON Line (Timesketch)"), offered);

            // the generators behind the three formats
            for (ReportGenerator generator : List.of(new IncidentHTMLReportGenerator(incident),
                    new IncidentTimelineReportGenerator(incident, true), new IncidentTimelineReportGenerator(incident, false))) {
                // All three generators share one base folder, so each report is looked up in its
                // own directory through getReportDirectory.
                generator.setBaseDirectory(reportFolder);
                // write() reports success as a boolean, and the directory name is the failure
                // message so the failing format can be told apart.
                assertTrue(generator.write(), generator.getReportDirName());
                StringBuilder written = new StringBuilder();
                try (Stream<Path> files = Files.walk(generator.getReportDirectory())) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        // Regular files at any depth under the report directory are concatenated;
                        // ISO-8859-1 maps every byte to one char, so any encoding or binary
                        // content decodes without error and ASCII text stays searchable.
                        written.append(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
                    }
                }
                // The whole output becomes the failure message, to show what was written instead.
                assertTrue(written.toString().contains("svchosts.exe"), generator.getReportDirName() + ": " + written);
            }
        } finally {
            // Runs even when an assertion fails, so the databases set up by the import do not
            // carry over into later tests.
            TestDatabases.stop();
        }
    }
}
