package com.dorrolia.df.cybertriage.ui.widgets.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.util.Pair;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "Copy" entry of the tree tables' context menus: the selected cells go to the system clipboard,
 * a tab between the cells of a row and a line per row.
 */
class ContextRowUtilTest {

    @BeforeAll
    static void start() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs once per JVM
        }
    }

    @Test
    void theSelectedCellsOfATreeTableAreCopiedRowByRow() throws Exception {
        String copied = onFx(() -> {
            TreeItem<String[]> root = new TreeItem<>();
            root.getChildren().add(new TreeItem<>(new String[]{"svchost.exe", "445"}));
            root.getChildren().add(new TreeItem<>(new String[]{"spoolsv.exe", "9100"}));
            TreeTableView<String[]> table = new TreeTableView<>(root);
            table.setShowRoot(false);
            TreeTableColumn<String[], String> process = new TreeTableColumn<>("Process");
            process.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getValue()[0]));
            // score-decorated columns hold the text with its score
            TreeTableColumn<String[], Pair<String, CTScore>> port = new TreeTableColumn<>("Port");
            port.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(new Pair<>(cell.getValue().getValue()[1], CTScore.NOTABLE)));
            table.getColumns().add(process);
            table.getColumns().add(port);
            table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            table.getSelectionModel().setCellSelectionEnabled(true);
            table.getSelectionModel().select(0, process);
            table.getSelectionModel().select(0, port);
            table.getSelectionModel().select(1, process);

            ContextRowUtil.copySelectionToClipboard(table);
            return Clipboard.getSystemClipboard().getString();
        });
        assertEquals("svchost.exe\t445\nspoolsv.exe", copied);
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
        return result.get(30, TimeUnit.SECONDS);
    }
}
