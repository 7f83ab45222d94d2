/*
 * Renders cells whose item is a function from the unique-host count to display text. Each cell
 * shows a small spinner while an FXService computes the text, and the result is written back only
 * if the cell still holds the same function. The host count is a mutable field shared by every
 * cell this factory configures, and it is read at compute time.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.fx.utils.FXService;

import java.util.function.Function;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.ProgressIndicator;

public class AnalyticsCellFactory<X> extends AbstractCellFactory<X, Function<Long, String>> {

    /**
     * May be null, since the constructor takes a Long, and it is then passed to the function as
     * null. Because it is read when each cell's text is computed, updateHostCount affects only
     * cells rendered afterward.
     */
    private Long numUniqueHosts;

    public AnalyticsCellFactory(Long numUniqueHosts) {
        this.numUniqueHosts = numUniqueHosts;
    }

    public void updateHostCount(long count) {
        this.numUniqueHosts = count;
    }

    @Override
    void configureCell(IndexedCell<? extends Function<Long, String>> cell, Function<Long, String> fn, boolean empty, Supplier<X> supplier) {
        // Cells are reused, so the tooltip, text and style left from a previous item are cleared
        // first.
        cell.setTooltip(null);
        cell.setText(null);
        cell.setStyle("");
        cell.setAlignment(Pos.CENTER);

        if (fn != null && !empty) {
            ProgressIndicator progressIndicator = new ProgressIndicator();
            progressIndicator.setPrefSize(16, 16);
            progressIndicator.setMinSize(16, 16);

            cell.setGraphic(progressIndicator);

            FXService<String> renderCellService = new FXService<>(
                    () -> fn.apply(numUniqueHosts),
                    val -> {
                        // The cell may have been emptied or rebound to another function while the
                        // value was being computed. The identity check drops such stale results.
                        if (cell.isEmpty() || cell.getItem() != fn) {
                            return;
                        }
                        cell.setGraphic(null);
                        cell.setText(val);
                    },
                    "cell-upd-glb", FXService.ThreadGroupType.ANALYTICS);

            renderCellService.start();

        } else {
            // Clearing goes through the same kind of service. Its callback does nothing if the
            // cell's emptiness or item has changed since this call.
            FXService<Void> renderCellService = new FXService<>(
                    () -> {
                        return null;
                    },
                    val -> {
                        if (cell.isEmpty() != empty || cell.getItem() != fn) {
                            return;
                        }
                        cell.setGraphic(null);
                        cell.setText(null);
                    },
                    "cell-upd-glb", FXService.ThreadGroupType.ANALYTICS);

            renderCellService.start();

        }
    }
}
