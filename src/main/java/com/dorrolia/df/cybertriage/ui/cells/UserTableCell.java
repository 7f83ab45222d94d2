/*
 * Every update either clears the text, icon and tooltip together or sets all three, so a reused
 * cell never keeps a previous user's tooltip. Each non-empty update creates a new icon view and a
 * new tooltip.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

import org.apache.commons.lang3.StringUtils;

/**
 * Table cell for a user name: the user icon, the name and the name as tooltip. Blank names leave
 * the cell empty.
 *
 * @param <S> type of the table rows
 */
public class UserTableCell<S> extends TableCell<S, String> {

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || StringUtils.isBlank(item)) {
            setText(null);
            setGraphic(null);
            setTooltip(null);
        } else {
            setText(item);
            setGraphic(CSSImageView.withStyleClass("userIcon"));
            setTooltip(new Tooltip(item));
        }
    }
}
