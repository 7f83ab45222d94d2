/*
 * Shows a string with the full value in its tooltip, truncating with a leading ellipsis at word
 * boundaries so the end stays visible. Blank values clear the cell.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;

/**
 * Cell with "..." at beginning.
 *
 * @param <X>
 * Data type that is being visualized
 */
public class LeadingEllipsisCell<X> extends AbstractCellFactory<X, String> {

    @Override
    void configureCell(IndexedCell<? extends String> cell, String item, boolean empty, Supplier<X> supplier) {

        // The overrun style is set on every update, before the empty check, so every reuse of the
        // cell keeps it.
        cell.setTextOverrun(OverrunStyle.LEADING_WORD_ELLIPSIS);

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
