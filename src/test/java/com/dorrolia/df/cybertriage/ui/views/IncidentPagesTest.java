/*
 * Drives two UI pieces against real SQLite databases in a temporary directory. The first loads the
 * "New Incident" FXML page and types names into it. The page reports the dashboard it opens to a
 * recorder, which puts the incident on a blocking queue, so the test thread can wait for it. The
 * second shows an inbound logon summary view, loads a new empty collection into it, and polls its
 * session-count label. All control access goes through TestFx.onFx on the FX thread.
 */
package com.dorrolia.df.cybertriage.ui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;
import com.dorrolia.df.cybertriage.ui.views.home.NewIncident;
import com.dorrolia.df.cybertriage.ui.views.home.WizardContainer;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "New Incident" wizard page creating an incident through the IncidentManager, and the inbound
 * logon summary tab loading the report of a collection through AbstractSummaryView.load, the way
 * ContentView does. Both run on new SQLite databases.
 */
class IncidentPagesTest {

    @TempDir
    static Path contentDir;

    /**
     * Set when this class opened the databases, so that it closes them again.
     */
    private static boolean startedDatabases;

    @BeforeAll
    static void start() {
        TestFx.start();
        // Points the database configuration at SQLite files in contentDir before any provider
        // exists.
        TestDatabases.use(DatabaseType.SQLITE, contentDir);
        // If another class in the same JVM already opened the databases, they are reused and left
        // open for it to close.
        if (CoreDatabaseProvider.get() == null) {
            CoreDatabaseProvider.initialize();
            startedDatabases = true;
        }
    }

    @AfterAll
    static void stop() {
        if (startedDatabases) {
            // The threat-intel provider is closed before the core provider shuts down, and only by
            // the class that opened them.
            CoreDatabaseProvider.get().getThreatIntelDbProvider().close();
            CoreDatabaseProvider.shutdown();
        }
    }

    @Test
    void newIncidentPageCreatesTheIncidentOpensItsDashboardAndRefusesTheNameAgain() throws Exception {
        // Hands incidents from the FX thread, where the page runs, to the test thread, which
        // blocks on poll.
        BlockingQueue<Incident> dashboards = new LinkedBlockingQueue<>();
        Parent page = TestFx.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(NewIncident.class.getResource("NewIncident.fxml"));
            Parent root = loader.load();
            ((NewIncident) loader.getController()).setWizardContainer(new DashboardRecorder(dashboards));
            show(root);
            return root;
        });
        // The timestamp keeps the name unique even when the databases are shared with other test
        // classes.
        String name = "Case-" + System.currentTimeMillis();

        // The name is padded with spaces; the assertion below expects them trimmed away.
        create(page, "  " + name + " ");
        // Waits up to 60 seconds. A null result means no dashboard was opened and fails the
        // assertNotNull.
        Incident created = dashboards.poll(60, TimeUnit.SECONDS);
        assertNotNull(created, "the dashboard of the new incident was not opened");
        assertEquals(name, created.getName());
        assertTrue(IncidentManager.getInstance().listIncidents().stream().anyMatch(i -> i.getIncidentId() == created.getIncidentId()));

        // The same name in upper case must be refused, so the duplicate check ignores case.
        create(page, name.toUpperCase());
        Label error = (Label) page.lookup("#errorLabel");
        // Polls the error label for up to 300 × 100 ms = 30 seconds until it shows text.
        for (int i = 0; i < 300 && TestFx.onFx(error::getText).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(TestFx.onFx(error::getText).contains("already exists"));
        // A one-second wait confirms that no second dashboard was opened for the refused name.
        assertNull(dashboards.poll(1, TimeUnit.SECONDS));
        // Only one incident matches the name ignoring case, so the refused attempt wrote nothing.
        assertEquals(1, IncidentManager.getInstance().listIncidents().stream().filter(i -> i.getName().equalsIgnoreCase(name)).count());
    }

    @Test
    void logonSummaryViewLoadsTheSessionCountOfTheCollection() throws Exception {
        Incident incident = IncidentManager.getInstance().addIncident("Summary-" + System.currentTimeMillis(), "");
        // The new collection is of the collection-file ingest type and has no ingested data.
        Collection collection = IncidentManager.getInstance().addCollection(incident.getIncidentId(), "ws01",
                System.currentTimeMillis(), false, false, false, SessionIngestType.COLLECTION_FILE, Map.of());

        AbstractSummaryView view = TestFx.onFx(() -> {
            // The constructor is given null.
            InboundLogonSummaryView summaryView = new InboundLogonSummaryView(null);
            // shown, so that the scroll panes of the view have their content as children
            show(summaryView);
            return summaryView;
        });
        // The label is looked up once and then reread; the load changes its text, not the node.
        Label sessionCount = TestFx.onFx(() -> (Label) view.lookup("#overviewNumSessionsLabel"));

        TestFx.onFx(() -> {
            view.load(collection, incident, new DataProvider(collection, new EventBus()));
            return null;
        });
        // The count is cleared when the load starts and filled in when the report arrives.
        for (int i = 0; i < 300 && TestFx.onFx(sessionCount::getText).isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The collection has no logon data, so the report arrives with a count of "0".
        assertEquals("0", TestFx.onFx(sessionCount::getText));
    }

    /**
     * Sets the name and fires Create on the FX thread, then returns without waiting for the page's
     * outcome; callers poll for it.
     */
    private static void create(Parent page, String incidentName) throws Exception {
        TestFx.onFx(() -> {
            ((TextField) page.lookup("#incidentNameText")).setText(incidentName);
            ((Button) page.lookup("#createButton")).fire();
            return null;
        });
    }

    /**
     * Must run on the FX thread, because it creates a Stage; both callers run it inside
     * TestFx.onFx.
     */
    private static void show(Parent root) {
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.show();
    }


    /**
     * The landing page as far as the "New Incident" page uses it: opening an incident's dashboard.
     */
    private static final class DashboardRecorder implements WizardContainer<SessionWizardData> {

        /**
         * Filled only by showIncidentSummary and drained by the test thread.
         */
        private final BlockingQueue<Incident> dashboards;

        DashboardRecorder(BlockingQueue<Incident> dashboards) {
            this.dashboards = dashboards;
        }

        /**
         * The only callback the test checks; the acquireLock flag is ignored.
         */
        @Override
        public void showIncidentSummary(Incident incident, boolean acquireLock) {
            dashboards.add(incident);
        }

        /**
         * The remaining methods do nothing or return null or false, so a call to them has no
         * visible effect.
         */
        @Override
        public boolean advance(String fromView, String toView, TxDirection direction) {
            return false;
        }

        @Override
        public void setWizardData(SessionWizardData wizardData) {
        }

        @Override
        public SessionWizardData getWizardData() {
            return null;
        }

        @Override
        public Node getContainerNode() {
            return null;
        }

        @Override
        public void showSessionSummary(Long sessionId, boolean isFromAcquisitionWizard) {
        }

        @Override
        public Scene getScene() {
            return null;
        }

        @Override
        public void showAllHosts() {
        }
    }
}
