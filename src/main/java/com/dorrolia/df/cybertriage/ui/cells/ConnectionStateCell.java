/*
 * Shows a connection state's text with its description as a tooltip. Empty rows, and threat-item
 * rows that have children, are left without a tooltip and with blank text.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.cyberDbManager.ConnectionState;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.Tooltip;

public class ConnectionStateCell<X> extends AbstractCellFactory<X, ConnectionState> {

    @Override
    void configureCell(IndexedCell<? extends ConnectionState> cell, ConnectionState item, boolean empty, Supplier<X> supplier) {
        if (empty || item == null) {
            cell.setText("");
            cell.setTooltip(null);
        } else {
            X treeRow = supplier.get();
            // Rows with children show no state, so only leaf rows display one.
            if (treeRow instanceof ThreatItemTableEntry && ((ThreatItemTableEntry) treeRow).hasChildren()) {
                cell.setText(null);
                cell.setTooltip(null);
                return;
            }

            // toString supplies the visible text, and getDescription supplies the tooltip.
            cell.setText(item.toString());
            String ttText = item.getDescription();
            cell.setTooltip(new Tooltip(ttText));
        }
    }
}
