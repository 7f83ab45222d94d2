/*
 * Imports four processes run by two users, loads the process table with a fresh event bus on the
 * FX thread and finds its grouped table. It then polls until four groups appear and checks their
 * normalized executable paths, sorted, against the four imported paths. Passing means the default
 * filters hide none of these processes. The databases are stopped in finally.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessGroup;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Processes tab of the host review, opened on an imported collection of processes run by
 * users, with its default filters.
 */
class ProcessTableTest {

    @TempDir
    Path contentDir;

    @Test
    void theDefaultFiltersListTheCollectionsProcesses() throws Exception {
        // Four distinct executable paths are imported, so four groups are expected; sorted,
        // /program files comes first and /windows/system32/notepad.exe last.
        long collectionId = TestIngest.imported(contentDir, TestIngest.collectionJson(List.of(
                TestIngest.process(4, 612, "notepad.exe", "/windows/system32/notepad.exe", "bob"),
                TestIngest.process(5, 612, "svchosts.exe", "/users/bob/appdata/svchosts.exe", "bob"),
                TestIngest.process(6, 4, "cmd.exe", "/windows/system32/cmd.exe", "alice"),
                TestIngest.process(7, 6, "chrome.exe", "/program files/google/chrome/application/chrome.exe", "bob"))));
        try {
            Collection collection = CachedCollections.get().getCollection(collectionId).get();

            TableView<CTProcessGroup> groups = TestFx.onFx(() -> {
                ProcessTable tab = new ProcessTable(null);
                tab.load(collection, CachedIncidents.get().getIncident(collection.getIncidentId()).get(),
                        new DataProvider(collection, new EventBus()));
                @SuppressWarnings("unchecked")
                TableView<CTProcessGroup> table = (TableView<CTProcessGroup>) tab.getRoot().lookup("#groupedTableView");
                return table;
            });
            long deadline = System.currentTimeMillis() + 30_000;
            List<String> paths = List.of();
            // Polls every 200 ms for up to 30 seconds and stops once at least four groups are
            // listed; if the deadline passes with fewer, the assertion shows what was there.
            while (paths.size() < 4 && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
                paths = TestFx.onFx(() -> groups.getItems().stream().map(CTProcessGroup::getExePathNormalized).sorted().toList());
            }
            // Sorting the paths first makes the comparison independent of the table's row order.
            assertEquals(List.of("/program files/google/chrome/application/chrome.exe", "/users/bob/appdata/svchosts.exe",
                    "/windows/system32/cmd.exe", "/windows/system32/notepad.exe"), paths);
        } finally {
            TestDatabases.stop();
        }
    }
}
