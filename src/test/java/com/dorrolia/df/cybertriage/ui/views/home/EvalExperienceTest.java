/*
 * Runs the evaluation welcome end to end. It starts the FX toolkit, SQLite databases, an install
 * tree holding demo data, and an evaluation licence. Then it opens the application, waits for the
 * "Evaluation" stage and fires its demo-data button. It finds the dated evaluation incident, waits
 * for its first host to get a collection id and for that host's ingest to finish. Finally it
 * checks the stored preference, the process groups, and the bad, suspicious and other items of the
 * demo collection. tearDown puts the previous licence back and stops the databases.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.OpenCyberTriageAction;
import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.db.TestInstallTree;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessGroup;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.TestLicenses;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.NbPreferences;
import org.sleuthkit.datamodel.Score;

/**
 * The evaluation welcome as an evaluation licence opens it: "Use Demo Data" imports the demo
 * collection that the build ships in the install tree into an evaluation incident.
 */
class EvalExperienceTest {

    @TempDir
    Path contentDir;

    /**
     * Holds the licence that was active before the test, so tearDown can restore it.
     */
    private License previousLicense;

    /**
     * Runs even when the test fails, so the evaluation licence never leaks into later tests.
     */
    @AfterEach
    void tearDown() throws Exception {
        TestLicenses.use(previousLicense);
        TestDatabases.stop();
    }

    @Test
    void demoDataChoiceImportsTheDemoCollectionIntoAnEvaluationIncident() throws Exception {
        TestFx.start();
        TestDatabases.use(DatabaseType.SQLITE, contentDir);
        // the install tree, where the application build puts demo_data
        TestInstallTree.make(contentDir.resolve("install"));
        CoreDatabaseProvider.initialize();
        GlobalState.setAirGapped(true);
        TestIngest.subscribeCaches();
        // The licence answers getLicenseType with EVAL and supportsAnalytics with true.
        // TestLicenses.use returns the licence it replaced.
        previousLicense = TestLicenses.use(TestLicenses.of(Map.of("getLicenseType", License.LicenseType.EVAL, "supportsAnalytics", true), Map.of()));

        OpenCyberTriageAction.open();
        Button useDemoData = null;
        // Polls for up to 30 seconds for a Stage whose title contains "Evaluation", and returns
        // its demo-data button or null.
        for (int i = 0; i < 300 && useDemoData == null; i++) {
            Thread.sleep(100);
            useDemoData = TestFx.onFx(() -> Window.getWindows().stream()
                    .filter(window -> window instanceof Stage stage && stage.getTitle().contains("Evaluation"))
                    .map(window -> (Button) window.getScene().lookup("#useDemoDataDownloadButton")).findFirst().orElse(null));
        }
        assertNotNull(useDemoData, "the evaluation welcome is not shown");
        // An effectively final copy, so the lambda below can capture it.
        Button button = useDemoData;
        TestFx.onFx(() -> {
            button.fire();
            return null;
        });

        // The name is "Evaluation Incident " followed by today's date in ISO form
        // (year-month-day).
        String incidentName = "Evaluation Incident " + LocalDate.now().format(DateTimeFormatter.ISO_DATE);
        // orElseThrow fails the test if no incident of that name exists once the button handler
        // has run.
        Incident incident = IncidentManager.getInstance().getIncident(incidentName).orElseThrow();
        List<Collection> hosts = List.of();
        // the host's image is listed a moment before its collection row is written
        for (int i = 0; i < 300 && (hosts.isEmpty() || hosts.get(0).getCollectionId() < 0); i++) {
            Thread.sleep(100);
            hosts = IncidentManager.getInstance().listCollections(incident.getIncidentId());
        }
        long id = hosts.get(0).getCollectionId();
        // awaitIngest blocks until the ingest ends and returns its final state, which must be
        // COMPLETED.
        assertEquals(SessionState.COMPLETED, TestIngest.awaitIngest(id));

        // the host's review opened and recorded the host that a later "Use Demo Data" reopens
        assertEquals(id, NbPreferences.forModule(OpenCyberTriageAction.class).getLong("demo_data_collection_id", -1));
        SessionItemsManager items = SessionItemsManager.getInstance();
        // the Processes tab's first page: grouped by program and arguments, with no account filter
        ProcessQueryConstraints byProgram = new ProcessQueryConstraints();
        byProgram.setGroupByOptions(List.of("exe", "args"));
        assertEquals(List.of("/program files/microsoft office/root/office16/outlook.exe", "/users/jsmith/appdata/local/microsoft/onedrive/onedrive.exe",
                "/users/jsmith/appdata/local/temp/lsass.exe", "/users/jsmith/appdata/roaming/svchosts.exe", "/windows/explorer.exe"),
                items.getProcessGroup(id, new ProcessQueryConstraints.JSONParamAdaptor(byProgram))
                .stream().map(CTProcessGroup::getExePathNormalized).sorted().toList());
        // Only process instances are kept, so suspicious items of other types do not enter this
        // comparison.
        assertEquals(List.of("svchosts.exe"), items.getThreatItems(id, Score.Significance.LIKELY_NOTABLE).stream()
                .filter(CTProcessInstance.class::isInstance).map(process -> ((CTProcessInstance) process).getDisplayName()).toList());
        // the bundled heuristics score the fake lsass.exe and the sticky-keys backdoor Bad
        assertEquals(List.of("CTProcessInstance /users/jsmith/appdata/local/temp/lsass.exe @ 2022-10-24 13:17:00 UTC", "CTStartupItems /windows/system32/cmd.exe"),
                items.getThreatItems(id, Score.Significance.NOTABLE).stream().map(item -> item.getClass().getSimpleName() + " " + item.getItemName()).sorted().toList());
        // Collects the other item types as "class name + item name" strings, then sorts them for
        // one order-free comparison.
        List<String> others = new ArrayList<>();
        for (DataTypeName type : List.of(DataTypeName.USER, DataTypeName.LOGON_SESSION, DataTypeName.NW_CONNECTION_DESCRIPTOR, DataTypeName.CONFIG_ITEM)) {
            items.getItems(id, type).forEach(item -> others.add(item.getClass().getSimpleName() + " " + item.getItemName()));
        }
        assertEquals(List.of("CTActiveConnection To 192.168.56.101:4444, Local Port: 49712", "CTListeningPort TCP 445",
                "CTLogonSession User: LAPTOP-EVAL01/jsmith, Start: 2022-10-24 12:55:00 UTC", "CTStartupItems /users/jsmith/appdata/roaming/svchosts.exe",
                "CTStartupItems /windows/system32/cmd.exe", "CTUser LAPTOP-EVAL01/jsmith"), others.stream().sorted().toList());
    }
}
