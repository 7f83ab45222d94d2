/*
 * Shows a string column whose overflow is cut from the middle, with the full value as a tooltip.
 * Empty rows and null or whitespace-only strings blank the cell's text, graphic and tooltip.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;

public class CenteredEllipsisCell<X> extends AbstractCellFactory<X, String> {

    @Override
    void configureCell(IndexedCell<? extends String> cell, String item, boolean empty, Supplier<X> supplier) {
        // CENTER_WORD_ELLIPSIS keeps both the start and the end of a long value visible; the
        // tooltip carries the full string.
        cell.setTextOverrun(OverrunStyle.CENTER_WORD_ELLIPSIS);

        supplier.get();
        if (empty || item == null || item.trim().length() == 0) {
            cell.setTooltip(null);
            cell.setGraphic(null);
            cell.setText(null);
        } else {
            cell.setText(item);
            cell.setTooltip(new Tooltip(item));
        }
    }
}
