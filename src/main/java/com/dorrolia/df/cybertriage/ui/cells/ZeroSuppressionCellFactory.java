/*
 * Shows a positive number as plain text.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;

/**
 * Leaves the cell blank for values of zero or less.
 */
public class ZeroSuppressionCellFactory<X> extends AbstractCellFactory<X, Number> {

    @Override
    void configureCell(IndexedCell<? extends Number> cell, Number val, boolean empty, Supplier<X> cOverride) {
        if (empty || null == val) {
            cell.setText(null);
        } else {
            // intValue truncates, so 0.5 becomes 0 and is blanked.
            if (val.intValue() <= 0) {
                cell.setText(null);
            } else {
                cell.setText(val.toString());
            }
        }
    }

}
