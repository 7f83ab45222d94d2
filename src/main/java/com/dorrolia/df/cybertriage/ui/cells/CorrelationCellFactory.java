/*
 * Renders a correlation column. A "PENDING" value shows a small spinner and queues the row's entry
 * with CorrelationCellDataManager, which batches lookups and later writes the entry's global and
 * incident correlation on the FX thread. Any other non-null value is shown as plain text, and
 * empty rows are cleared.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.Objects;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.ProgressIndicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class for cell format corresponding to the correlation properties
 * of threat items.
 */
public class CorrelationCellFactory<X> extends AbstractCellFactory<X, String> {

    private final static Logger LOGGER = LoggerFactory.getLogger(CorrelationCellFactory.class);

    @Override
    void configureCell(IndexedCell<? extends String> cell, String item, boolean empty, Supplier<X> supplier) {
        // Cells are reused across rows, so tooltip, text and style are reset first; the pending
        // branch relies on this to show the spinner with no text beside it.
        cell.setTooltip(null);
        cell.setText(null);
        cell.setStyle("");
        cell.setAlignment(Pos.CENTER);

        if ((item != null) && (!empty)) {
            if ("PENDING".equals(item)) {
                X suppliedItem = supplier.get();

                if (Objects.nonNull(suppliedItem) && (suppliedItem instanceof ThreatItemTableEntry)) {
                    ProgressIndicator progressIndicator = new ProgressIndicator();
                    progressIndicator.setPrefSize(16, 16);
                    progressIndicator.setMinSize(16, 16);
                    cell.setGraphic(progressIndicator);
                    // Rendering the same pending entry again before the batch runs queues no
                    // duplicate, because the manager keys queued entries by their hash code.
                    CorrelationCellDataManager.getInstance().requestCorrelationData((ThreatItemTableEntry) supplier.get());
                }
            }
            else {
                cell.setGraphic(null);
                cell.setText(item);
            }
        }
        else {
            cell.setGraphic(null);
            cell.setText(null);
        }
    }
}
