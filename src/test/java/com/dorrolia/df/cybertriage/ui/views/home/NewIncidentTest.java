package com.dorrolia.df.cybertriage.ui.views.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.ui.models.SessionWizardData;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "New Incident" wizard page as the landing page loads it: it creates the incident through
 * the IncidentManager and hands it to the wizard container to open its dashboard.
 */
class NewIncidentTest {

    @TempDir
    static Path contentDir;

    @BeforeAll
    static void start() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs once per JVM
        }
        TestDatabases.use(DatabaseType.SQLITE, contentDir);
        if (CoreDatabaseProvider.get() == null) {
            CoreDatabaseProvider.initialize();
        }
    }

    @Test
    void createsTheIncidentAndOpensItsDashboardButRefusesItsNameAgain() throws Exception {
        BlockingQueue<Incident> dashboards = new LinkedBlockingQueue<>();
        Parent root = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(NewIncident.class.getResource("NewIncident.fxml"));
            Parent pane = loader.load();
            ((NewIncident) loader.getController()).setWizardContainer(new DashboardRecorder(dashboards));
            Stage stage = new Stage();
            stage.setScene(new Scene(pane));
            stage.show();
            pane.setUserData(loader.getController());
            return pane;
        });
        NewIncident page = (NewIncident) root.getUserData();
        String name = "Case-" + System.currentTimeMillis();

        onFx(() -> {
            ((TextField) root.lookup("#incidentNameText")).setText("  " + name + " ");
            page.createIncidentAction(null);
            return null;
        });
        Incident created = dashboards.poll(60, TimeUnit.SECONDS);
        assertNotNull(created, "the dashboard of the new incident was not opened");
        assertEquals(name, created.getName());
        assertTrue(IncidentManager.getInstance().listIncidents().stream().anyMatch(i -> i.getIncidentId() == created.getIncidentId()));

        onFx(() -> {
            ((TextField) root.lookup("#incidentNameText")).setText(name.toUpperCase());
            page.createIncidentAction(null);
            return null;
        });
        Label error = (Label) root.lookup("#errorLabel");
        for (int i = 0; i < 300 && onFx(error::getText).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(onFx(error::getText).contains("already exists"));
        assertNull(dashboards.poll(1, TimeUnit.SECONDS));
        assertEquals(1, IncidentManager.getInstance().listIncidents().stream().filter(i -> i.getName().equalsIgnoreCase(name)).count());
    }

    @Test
    void namesWithCharactersOutsideTheAllowedSetAreRefused() {
        assertNotNull(NewIncident.validateIncidentName("case/1"));
        assertNotNull(NewIncident.validateIncidentName(""));
        assertNull(NewIncident.validateIncidentName("Case_1 (a)"));
    }

    private static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /**
     * The landing page as far as the page uses it: opening an incident's dashboard.
     */
    private static final class DashboardRecorder implements WizardContainer<SessionWizardData> {

        private final BlockingQueue<Incident> dashboards;

        DashboardRecorder(BlockingQueue<Incident> dashboards) {
            this.dashboards = dashboards;
        }

        @Override
        public void showIncidentSummary(Incident incident, boolean acquireLock) {
            dashboards.add(incident);
        }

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
