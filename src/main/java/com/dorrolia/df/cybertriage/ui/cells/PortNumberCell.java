/*
 * Shows a port number as text, with a caution icon when the row entry reports it was auto-flagged.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.ui.models.TableEntry;

import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;

/**
 * A cell for displaying port numbers.
 */
public class PortNumberCell<X extends TableEntry> extends AbstractCellFactory<X, Number> {

    @Override
    public void configureCell(IndexedCell<? extends Number> cell, Number item, boolean empty, Supplier<X> cOverride) {

        if (empty || null == item) {
            cell.setText(null);
            cell.setGraphic(null);
        } else {
            cell.setText(item.toString());
            cell.setGraphic(null);
        }

        // This runs after the text branch, so the caution icon replaces the null graphic set
        // there, and it runs for empty cells too whenever the supplier returns a flagged entry.
        TableEntry entry = cOverride.get();
        if (entry != null && entry.isAutoFlagged()) {
            cell.setGraphic(CSSImageView.withStyleClass("cautionIcon"));
        }
    }

}
