package com.dorrolia.df.cybertriage.ui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The inbound logon summary tab loading the summary report of a collection through
 * AbstractSummaryView.load, the way ContentView does when the logons content is selected.
 */
class InboundLogonSummaryViewTest {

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
    void loadShowsTheSessionCountOfTheCollection() throws Exception {
        Incident incident = IncidentManager.getInstance().addIncident("Summary-" + System.currentTimeMillis(), "");
        Collection collection = IncidentManager.getInstance().addCollection(incident.getIncidentId(), "ws01",
                System.currentTimeMillis(), false, false, false, SessionIngestType.COLLECTION_FILE, Map.of());

        AbstractSummaryView view = onFx(() -> new InboundLogonSummaryView(null));
        Label sessionCount = (Label) view.lookup("#overviewNumSessionsLabel");
        assertEquals("Logon Summary", view.getTabName());

        onFx(() -> {
            view.load(collection, incident, new DataProvider(collection, new EventBus()));
            return null;
        });
        // The count is cleared when the load starts and filled in when the report arrives.
        for (int i = 0; i < 300 && onFx(sessionCount::getText).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("0", onFx(sessionCount::getText));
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
}
