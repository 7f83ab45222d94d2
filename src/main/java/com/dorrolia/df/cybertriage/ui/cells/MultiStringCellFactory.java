package com.dorrolia.df.cybertriage.ui.cells;

import java.util.Collection;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.Tooltip;

import org.apache.commons.lang3.StringUtils;

/**
 * Cell factory that joins a collection of values with a separator, shows the
 * abbreviated result in the cell and the full list, one per line, in a Tooltip.
 */
public class MultiStringCellFactory<X, Y extends Collection<?>> extends AbstractCellFactory<X, Y> {

    private final String separator;

    public MultiStringCellFactory(String separator) {
        this.separator = separator;
    }

    @Override
    void configureCell(IndexedCell<? extends Y> cell, Y item, boolean empty, Supplier<X> cOverride) {
        // A null or empty collection clears both the text and the tooltip.
        if (empty || null == item || item.isEmpty()) {
            cell.setText("");
            cell.setTooltip(null);
        } else {
            // The cell text is cut to 40 characters. For example, a, b and c with separator ", "
            // show as "a, b, c", while longer joins end in "...".
            cell.setText(StringUtils.abbreviate(item.stream().map(Object::toString)
                    .collect(Collectors.joining(separator)), 40));
            cell.setTooltip(new Tooltip(item.stream().map(Object::toString)
                    .collect(Collectors.joining("\n"))));
        }
    }

}
