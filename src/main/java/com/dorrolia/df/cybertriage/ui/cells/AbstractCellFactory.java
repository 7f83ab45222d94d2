/*
 * Both anonymous cell classes call super.updateItem first and then pass the work to configureCell.
 * The row entry is not read up front: the supplier reads it each time configureCell calls get, so
 * it reflects the row the cell is in at that moment.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableRow;

/**
 * Base of the cell factories. One instance serves a whole column: forTable and forTreeTable make a
 * new cell each time the column asks for one, and every update of such a cell is handed to
 * configureCell together with a supplier of the entry of the row the cell is in.
 * <p>
 * The factories are used with columns of many row types, and the subclasses check the supplied
 * entry with instanceof before they use it; so the column's row type is not tied to X, and the
 * supplier hands out whatever entry the row holds.
 *
 * @param <X> type of the row entries the subclass works with
 * @param <Y> type of the cell values
 */
public abstract class AbstractCellFactory<X, Y> {

    /**
     * Sets text, graphic and tooltip of a cell for its new value. The supplier gives the entry of
     * the cell's row, or null while the cell is not in a row.
     */
    abstract void configureCell(IndexedCell<? extends Y> cell, Y item, boolean empty, Supplier<X> supplier);

    /**
     * A new table cell for the column; usable as a method reference in setCellFactory. The cell
     * does not use the column, so callers that hold the column as a raw type may pass it as it is.
     */
    public <S> TableCell<S, Y> forTable(Object column) {
        return new TableCell<S, Y>() {
            @Override
            protected void updateItem(Y item, boolean empty) {
                super.updateItem(item, empty);
                // The supplier returns null while the cell has no row. It also returns null when
                // the row has no item, for example an empty row below the last entry.
                configureCell(this, item, empty, () -> {
                    TableRow<S> row = getTableRow();
                    return row == null ? null : rowEntry(row.getItem());
                });
            }
        };
    }

    /**
     * A new tree table cell for the column; usable as a method reference in setCellFactory. The
     * cell does not use the column, so callers that hold the column as a raw type may pass it as it
     * is.
     */
    public <S> TreeTableCell<S, Y> forTreeTable(Object column) {
        return new TreeTableCell<S, Y>() {
            @Override
            protected void updateItem(Y item, boolean empty) {
                super.updateItem(item, empty);
                configureCell(this, item, empty, () -> {
                    // For a tree table, row.getItem() is the row's value, not its TreeItem, so
                    // configureCell receives the same kind of entry as a plain table.
                    TreeTableRow<S> row = getTableRow();
                    return row == null ? null : rowEntry(row.getItem());
                });
            }
        };
    }

    /**
     * The cast is unchecked and erased, so nothing is checked here. An entry of the wrong type
     * fails only where it is used as X, which is why subclasses test it with instanceof first.
     */
    @SuppressWarnings("unchecked")
    private X rowEntry(Object entry) {
        return (X) entry;
    }
}
