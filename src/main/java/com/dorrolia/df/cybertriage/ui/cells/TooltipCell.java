package com.dorrolia.df.cybertriage.ui.cells;

import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.Tooltip;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the text value in the cell and, when it is not blank, also as a tooltip.
 */
public class TooltipCell<X> extends AbstractCellFactory<X, String> {

    @Override
    void configureCell(IndexedCell<? extends String> cell, String item, boolean empty, Supplier<X> cOverride) {
        // A null item shows empty text and clears the tooltip.
        if (empty || null == item) {
            cell.setText("");
            cell.setTooltip(null);
        } else {
            cell.setText(item);
            // Blank but non-null text, such as spaces, is still shown but gets no tooltip.
            if (StringUtils.isBlank(item)) {
                cell.setTooltip(null);
            } else {
                cell.setTooltip(new Tooltip(item));
            }
        }
    }
}
