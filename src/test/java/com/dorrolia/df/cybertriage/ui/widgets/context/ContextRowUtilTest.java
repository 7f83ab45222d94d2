/*
 * Builds a two-row tree table on the FX thread with a plain text column and a column whose cells
 * hold a Pair of text and score. It selects three cells, copies the selection with
 * ContextRowUtil.copySelectionToClipboard and reads the system clipboard back as a string. The
 * expected text shows that a Pair cell is copied as its text alone, that the cells of a row are
 * joined by a tab and rows by a newline, and that no newline follows the last row.
 */
package com.dorrolia.df.cybertriage.ui.widgets.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.db.TestFx;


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
        TestFx.start();
    }

    @Test
    void theSelectedCellsOfATreeTableAreCopiedRowByRow() throws Exception {
        String copied = TestFx.onFx(() -> {
            TreeItem<String[]> root = new TreeItem<>();
            root.getChildren().add(new TreeItem<>(new String[]{"svchost.exe", "445"}));
            root.getChildren().add(new TreeItem<>(new String[]{"spoolsv.exe", "9100"}));
            TreeTableView<String[]> table = new TreeTableView<>(root);
            // With the root hidden, index 0 is the svchost.exe row and index 1 the spoolsv.exe
            // row.
            table.setShowRoot(false);
            TreeTableColumn<String[], String> process = new TreeTableColumn<>("Process");
            process.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getValue()[0]));
            // score-decorated columns hold the text with its score
            TreeTableColumn<String[], Pair<String, CTScore>> port = new TreeTableColumn<>("Port");
            // The score is always NOTABLE, yet only the port text, 445 or 9100, is expected in the
            // copy.
            port.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(new Pair<>(cell.getValue().getValue()[1], CTScore.NOTABLE)));
            table.getColumns().add(process);
            table.getColumns().add(port);
            table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            // Cell selection in MULTIPLE mode lets each select call add one cell rather than
            // replace the selection.
            table.getSelectionModel().setCellSelectionEnabled(true);
            table.getSelectionModel().select(0, process);
            table.getSelectionModel().select(0, port);
            // Row 1 gets only its process cell, so its port 9100 is absent from the expected text.
            table.getSelectionModel().select(1, process);

            ContextRowUtil.copySelectionToClipboard(table);
            // The clipboard is read in the same FX call, because JavaFX requires clipboard access
            // on the FX thread.
            return Clipboard.getSystemClipboard().getString();
        });
        assertEquals("svchost.exe\t445\nspoolsv.exe", copied);
    }

}
