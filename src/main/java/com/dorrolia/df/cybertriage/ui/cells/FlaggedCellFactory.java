/*
 * Shows a centered flag icon for a true value and no icon for false. An empty row or a null value
 * clears both the graphic and the tooltip.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;

import java.util.Objects;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.control.IndexedCell;

/**
 * Cell which prints a flag if set.
 *
 * @param <X>
 * Data type that is being visualized
 */
public class FlaggedCellFactory<X> extends AbstractCellFactory<X, Boolean> {

    @Override
    void configureCell(IndexedCell<? extends Boolean> cell, Boolean flagged, boolean empty, Supplier<X> supplier) {
        if ((empty) || (Objects.isNull(flagged))) { 
            cell.setGraphic(null);
            cell.setTooltip(null);
        } 
        else {
            cell.setAlignment(Pos.CENTER);
            // A new icon node is built on every update and styled only through the flaggedIcon CSS
            // class.
            cell.setGraphic(flagged ? CSSImageView.withStyleClass("flaggedIcon") : null);
        }
    }
    
}
