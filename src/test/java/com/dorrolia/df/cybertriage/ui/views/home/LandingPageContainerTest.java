/*
 * Loads the landing page from its FXML into a new, shown window and drives it by firing its
 * buttons. The new incident button must put the New Incident wizard page into the container. The
 * open button must list a freshly added incident in the recent incidents table. The local disk
 * button of the add host wizard must show its page with only /dev/ entries in its disk box. One
 * SQLite database in a class-wide temporary folder and one license are set up once in start and
 * serve all three tests; nodes are touched only inside TestFx.onFx, while waits and assertions
 * stay on the test thread.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.ViewFxmlLoadTest;

import java.nio.file.Path;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The welcome window as OpenCyberTriageAction opens it: the landing page with its registered wizard
 * pages, driven through the buttons of the home page.
 */
class LandingPageContainerTest {

    @TempDir
    static Path contentDir;

    @BeforeAll
    static void start() throws Exception {
        TestFx.start();
        TestDatabases.use(DatabaseType.SQLITE, contentDir);
        // The provider is initialized only when none exists yet, so an instance already made in
        // the same JVM is reused rather than set up twice.
        if (CoreDatabaseProvider.get() == null) {
            CoreDatabaseProvider.initialize();
        }
        ViewFxmlLoadTest.useLicense(LicenseManager.getInstance());
    }

    @Test
    void newIncidentButtonOfTheHomePageShowsTheNewIncidentPage() throws Exception {
        Parent root = openWelcomeWindow();
        // openWelcomeWindow stored the FXML controller as the root's user data, and this cast
        // relies on that.
        LandingPageContainer landing = (LandingPageContainer) root.getUserData();

        TestFx.onFx(() -> {
            ((Button) root.lookup("#newSessionButton")).fire();
            return null;
        });

        // The wizard content map is keyed by page name; after the click, the page's root must be
        // one of the container's children for the page to count as shown.
        Parent newIncident = (Parent) landing.getWizardContentMap().get("New Incident").getRoot();
        assertTrue(TestFx.onFx(() -> ((Parent) landing.getContainerNode()).getChildrenUnmodifiable().contains(newIncident)),
                "the New Incident page is not in the wizard");
    }

    @Test
    void recentIncidentsTableShowsTheCachedIncidents() throws Exception {
        // The time suffix keeps the name unique, so the row search below matches only this
        // incident.
        String name = "Recent-" + System.currentTimeMillis();
        Incident incident = IncidentManager.getInstance().addIncident(name, "");
        // Reloads the incident cache after the insert so the new incident is among the cached ones
        // the table can show.
        CachedIncidents.get().load();
        Parent root = openWelcomeWindow();

        TestFx.onFx(() -> {
            ((Button) root.lookup("#openSessionButton")).fire();
            return null;
        });

        @SuppressWarnings("unchecked")
        TableView<Incident> table = TestFx.onFx(() -> (TableView<Incident>) root.lookup("#recentIncidentsTable"));
        // Polls up to 300 times at 100 ms, about 30 seconds, and stops as soon as the row appears,
        // because the table fills after the button fires; each check reads the items on the FX
        // thread.
        for (int i = 0; i < 300 && !TestFx.onFx(() -> table.getItems().stream().anyMatch(row -> row.getName().equals(name))); i++) {
            Thread.sleep(100);
        }
        // Read once more after the loop; null here means the wait ran out.
        Incident shown = TestFx.onFx(() -> table.getItems().stream().filter(row -> row.getName().equals(name)).findFirst().orElse(null));
        assertNotNull(shown, "the new incident is not a row");
        // The id is compared as well, so a row of another incident with the same name would fail.
        assertEquals(incident.getIncidentId(), shown.getIncidentId());
    }

    @Test
    void localDiskOfAddHostShowsItsPageWithTheReadableBlockDevices() throws Exception {
        Incident incident = IncidentManager.getInstance().addIncident("LocalDisk-" + System.currentTimeMillis(), "");
        Parent root = openWelcomeWindow();
        LandingPageContainer landing = (LandingPageContainer) root.getUserData();

        TestFx.onFx(() -> {
            // Both steps run in one FX call: the host wizard is opened for the incident before its
            // local disk button is looked up and fired.
            landing.openNewHostWizard(incident);
            ((Button) root.lookup("#localDiskButton")).fire();
            return null;
        });

        Parent localDisk = (Parent) landing.getWizardContentMap().get(CollectionDetails.NAME).getRoot();
        // The disk box check that follows uses allMatch, which also passes when the box lists no
        // device at all.
        assertTrue(TestFx.onFx(() -> ((Parent) landing.getContainerNode()).getChildrenUnmodifiable().contains(localDisk)),
                "the Local Disk page is not in the wizard");
        // a system without drive letters offers its block devices
        assertTrue(TestFx.onFx(() -> ((ComboBox<?>) localDisk.lookup("#localDiskCombo")).getItems().stream()
                .allMatch(disk -> String.valueOf(disk).startsWith("/dev/"))));
    }

    /**
     * Loads the landing page the way OpenCyberTriageAction does and shows it; the controller is kept
     * as the root's user data.
     */
    private static Parent openWelcomeWindow() throws Exception {
        // The whole window is made on the FX thread, the only thread where JavaFX allows a Stage
        // to be created.
        return TestFx.onFx(() -> {
            Stage stage = new Stage();
            FXMLLoader loader = new FXMLLoader(LandingPageContainer.class.getResource("LandingPageContainer.fxml"));
            Parent root = loader.load();
            LandingPageContainer landing = loader.getController();
            // The controller gets its stage before the scene is set and the stage is shown.
            landing.setStage(stage);
            stage.setScene(new Scene(root));
            stage.show();
            // The root is all the tests receive, so the controller rides along as its user data.
            root.setUserData(landing);
            return root;
        });
    }

}
