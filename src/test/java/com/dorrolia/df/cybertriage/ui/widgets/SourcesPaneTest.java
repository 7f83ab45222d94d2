/*
 * Checks that the Sources tab lists the sources of a program run. The test imports a collection
 * with one process and picks the process config whose path ends in `notepad.exe`. It then paints
 * the pane for that item and polls the grid inside the scroll pane until labels appear. The labels
 * it expects are the header and type line of a single source.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Sources tab of the item details, shown for the item the user selects.
 */
class SourcesPaneTest {

    @TempDir
    Path contentDir;

    @Test
    void aProgramRunShowsTheSourcesOfItsProcesses() throws Exception {
        long collectionId = TestIngest.imported(contentDir, TestIngest.collectionJson(List.of(
                TestIngest.process(4, 612, "notepad.exe", "/windows/system32/notepad.exe", "bob"))));
        try {
            // A program run is a process config item, and it is picked by its path out of every
            // config in the collection.
            ThreatItem programRun = SessionItemsManager.getInstance().getItems(collectionId, DataTypeName.PROCESS_CONFIG).stream()
                    .filter(config -> ((CTProcessConfig) config).getPath().endsWith("notepad.exe")).findFirst().get();

            SourcesPane pane = TestFx.onFx(() -> {
                SourcesPane sources = new SourcesPane();
                sources.setSupplier(() -> Optional.of(programRun));
                sources.paint();
                return sources;
            });
            // The source rows are laid out in the grid that is the content of the scroll
            // container.
            GridPane rows = (GridPane) ((ScrollPane) pane.lookup("#scrollContainerPane")).getContent();
            long deadline = System.currentTimeMillis() + 30_000;
            List<String> labels = List.of();
            // Polls every 200 ms for up to 30 seconds, since the labels can appear after `paint`
            // has returned, and stops at the first non-empty read.
            while (labels.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
                // Only `Label` children count, and their text is trimmed before it is compared.
                labels = TestFx.onFx(() -> rows.getChildren().stream().filter(Label.class::isInstance)
                        .map(label -> ((Label) label).getText().trim()).toList());
            }
            // Exactly these two labels mean one source is shown for the one imported process.
            assertEquals(List.of("Source #1:", "Source Type:"), labels);
        } finally {
            TestDatabases.stop();
        }
    }
}
