/*
 * Marks whitelisted rows with a centred whiteListIcon and adds the whiteListed style class to the
 * cell.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;

import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.control.IndexedCell;

public class WhitelistFormatCell<X> extends AbstractCellFactory<X, Boolean> {

    @Override
    public void configureCell(IndexedCell<? extends Boolean> cell, Boolean item, boolean empty, Supplier<X> cOverride) {
        cell.setAlignment(Pos.CENTER);
        // A null value counts as not whitelisted.
        if (null != item && item) {
            cell.setGraphic(CSSImageView.withStyleClass("whiteListIcon"));
            cell.getStyleClass().add("whiteListed");
        } else {
            cell.setGraphic(null);
            // a reused cell may have been given the class more than once
            cell.getStyleClass().removeAll("whiteListed");
        }
    }

}
