/*
 * Imports a collection holding one file system record and three file records. A file table and a
 * filter bar are built on one event bus, the table is loaded, and the filter bar's File Explorer
 * toggle is fired as the toolbar would. The test then polls until the tree table's root has
 * children. It expects exactly one child, a file system row whose name starts with "C: vol", and
 * lists that record's descendants through FileSystemBrowser. The table is made and driven on the
 * FX thread, polling and assertions run on the test thread, and the databases are stopped in
 * finally.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.items.FileSystemBrowser;
import com.dorrolia.df.cybertriage.core.items.type.CTFileAdapter;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.widgets.filters.FileBrowserFilter;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The File Explorer tab of the host review, opened on an imported collection with a file system
 * and switched to its File Explorer view as the user does with the toolbar's button.
 */
class FileTableTest {

    @TempDir
    Path contentDir;

    @Test
    void theFileExplorerListsTheCollectionsFileSystemAndItsFolders() throws Exception {
        // The volume and the files are all at offset 0, and each file's path is its parent folder
        // with a trailing slash, so Windows and Users sit in the root while notes.txt sits in
        // Users; the display name C: is the prefix checked on the row name below.
        long collectionId = TestIngest.imported(contentDir, TestIngest.collectionJson(
                List.of(Map.of(DataTypeName.FILE_SYSTEM.toString(), Map.of(FieldName.IMG_OFFSET.toString(), "0", FieldName.TYPE.toString(), "1",
                        FieldName.BLOCK_SIZE.toString(), "4096", FieldName.BLOCK_COUNT.toString(), "1000", FieldName.ROOT_INUM.toString(), "5",
                        FieldName.FIRST_INUM.toString(), "0", FieldName.LAST_INUM.toString(), "1000", FieldName.DISPLAY_NAME.toString(), "C:"))),
                List.of(file("/", "Windows", "Dir", FileContentStatus.NOT_REGULAR_FILE), file("/", "Users", "Dir", FileContentStatus.NOT_REGULAR_FILE),
                        file("/Users/", "notes.txt", "Reg", FileContentStatus.NOT_ATTEMPTED))));
        try {
            Collection collection = CachedCollections.get().getCollection(collectionId).get();
            FileTable tab = TestFx.onFx(() -> {
                EventBus eventBus = new EventBus();
                FileTable table = new FileTable(null);
                FileBrowserFilter filter = new FileBrowserFilter();
                // The filter and the table share one bus, and the table is registered on it, so
                // events posted through the filter's bus, such as those from the toggle below, can
                // reach the table.
                filter.setEventBus(eventBus);
                eventBus.register(table);
                table.setFilterSource(filter);
                table.load(collection, CachedIncidents.get().getIncident(collection.getIncidentId()).get(),
                        new DataProvider(collection, eventBus));
                // The toggle is found by its node id among the filter's items; get() throws if it
                // is missing, which fails the test inside onFx.
                filter.getItems().stream().filter(item -> "fileExplorerBtn".equals(item.getId())).map(ToggleButton.class::cast)
                        .findFirst().get().fire();
                return table;
            });
            // Rows are read every 200 ms for up to 30 seconds, because the tree fills after load;
            // the loop stops at the first non-empty read.
            long deadline = System.currentTimeMillis() + 30_000;
            List<CTFileAdapter> rows = List.of();
            while (rows.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
                // Each row's value wraps its backing item, which is cast to CTFileAdapter, so a
                // row holding another kind of item fails here.
                rows = TestFx.onFx(() -> tab.getTreeTableView().getRoot().getChildren().stream().map(TreeItem::getValue)
                        .map(entry -> (CTFileAdapter) entry.getBackingThreatItem()).toList());
            }
            // Only the file system itself is a top-level row; its folders are not children of the
            // tree's root.
            assertEquals(1, rows.size());
            // The descendant check that follows sorts the names, so the loader's order does not
            // matter, and notes.txt must be absent because it lives in Users, not in the root.
            assertTrue(rows.get(0).getName().startsWith("C: vol"), rows.get(0).getName());
            // a double click on the file system lists its root folder, through the same loader
            assertEquals(List.of("Users", "Windows"), FileSystemBrowser.getInstance().getDescendantFiles(collectionId, rows.get(0).getRecordId())
                    .stream().map(CTFileAdapter::getName).sorted().toList());
        } finally {
            // Stops the databases set up by the import even when an assertion fails.
            TestDatabases.stop();
        }
    }

    /**
     * Builds one FILE record keyed by its data type name; Map.of rejects null keys and values, so
     * none of the arguments may be null.
     */
    private static Map<String, Object> file(String path, String name, String metaType, FileContentStatus status) {
        return Map.of(DataTypeName.FILE.toString(), Map.of(FieldName.VOLUME_OFFSET.toString(), 0, FieldName.PATH.toString(), path,
                FieldName.FILE_NAME.toString(), name, FieldName.META_TYPE.toString(), metaType,
                FieldName.FILE_CONTENT_STATUS.toString(), status.name()));
    }
}
