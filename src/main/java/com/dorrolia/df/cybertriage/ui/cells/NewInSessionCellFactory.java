/*
 * Shows whether a row's item is new in the session, getting the answer from a supplier that is run
 * through FXService while the cell shows a 16-pixel spinner. When the result arrives, the callback
 * sets a tooltip with the value's detail string and either a newInSessionIcon image for NEW or no
 * graphic for OLD and N_A. Empty cells are cleared at once and again by a second service callback,
 * which does nothing if the cell has changed since.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.fx.utils.FXService;

import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

public final class NewInSessionCellFactory<X> extends AbstractCellFactory<X, Supplier<ThreatItem.IsNew>> {

    @Override
    void configureCell(IndexedCell<? extends Supplier<ThreatItem.IsNew>> cell, Supplier<ThreatItem.IsNew> val, boolean empty, Supplier<X> cOverride) {

        if (!empty && val != null) {

            // Placeholder shown until the supplier answers; the callback replaces it with the icon
            // or removes it.
            ProgressIndicator progressIndicator = new ProgressIndicator();
            progressIndicator.setPrefSize(16, 16);
            progressIndicator.setMinSize(16, 16);
            cell.setGraphic(progressIndicator);

            FXService<ThreatItem.IsNew> renderCellService = new FXService<ThreatItem.IsNew>(
                    () -> val.get(),
                    (v) -> {
                        // Cells are reused, so when the result comes the cell may be empty or hold
                        // another supplier; the identity check drops such stale results instead of
                        // drawing them on the wrong row.
                        if (cell.isEmpty() || cell.getItem() != val) {
                            return;
                        }
                        cell.setTooltip(new Tooltip(v.getDetailString()));
                        switch (v) {
                            case NEW:
                                ImageView iView = new ImageView();

                                iView.getStyleClass().add("newInSessionIcon");
                                cell.setGraphic(iView);
                                break;
                            case N_A:
                            case OLD:
                                cell.setGraphic(null);
                                break;
                        }
                    },
                    "cell-is-new?",
                    FXService.ThreadGroupType.ANALYTICS);
            renderCellService.start();
        } else {
            cell.setTooltip(null);
            cell.setGraphic(null);

            FXService<Void> renderCellService = new FXService<Void>(
                    () -> null,
                    (v) -> {
                        // Clears only if the cell's emptiness and item are the same as when this
                        // call was made.
                        if (cell.isEmpty() != empty || cell.getItem() != val) {
                            return;
                        }
                        cell.setGraphic(null);
                        cell.setText(null);
                        cell.setTooltip(null);
                    },
                    "cell-is-new?",
                    FXService.ThreadGroupType.ANALYTICS);
            renderCellService.start();
        }

    }

}
