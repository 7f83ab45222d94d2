/*
 * Shows a scan verdict as a centred icon: notable and likely-notable scores get highThreatIcon,
 * none and likely-none get grayCheckIcon, and unknown gets nothing. With no score, rows backed by
 * a FileCorrelatedThreat show a spinner while the correlated file is looked up through FXService.
 * The callback then shows N/A when that file's content was not collected.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.ui.models.ThreatBackedTableEntry;
import com.dorrolia.fx.utils.FXService;

import java.util.Optional;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;

import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for showing scan results.
 */
public class ScannedCell<X> extends AbstractCellFactory<X, CTScore> {

    private final boolean iconsOnly;

    public ScannedCell() {
        this(true);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ScannedCell.class.getName());

    public ScannedCell(boolean iconsOnly) {
        this.iconsOnly = iconsOnly;
    }

    @Override
    void configureCell(IndexedCell<? extends CTScore> cell, CTScore item, boolean empty, Supplier<X> cOverride) {
        // Every property is reset first because cells are reused; each branch below sets only what
        // it needs, and a null score on a row that is not file-correlated leaves the cell blank.
        cell.setText(null);
        cell.setGraphic(null);
        cell.setTooltip(null);
        cell.setAlignment(Pos.CENTER);
        // Read before the branches because the lookup lambda below captures it.
        X entry = cOverride.get();

        if (item != null) {
            // A score has one significance, so it matches at most one of these three checks and
            // their order does not change the icon.
            if (item.getSignificance() == Score.Significance.NOTABLE || item.getSignificance() == Score.Significance.LIKELY_NOTABLE) {
                cell.setGraphic(CSSImageView.withStyleClass("highThreatIcon"));
            }
            if (item.getSignificance() == Score.Significance.NONE || item.getSignificance() == Score.Significance.LIKELY_NONE) {
                cell.setGraphic(CSSImageView.withStyleClass("grayCheckIcon"));
            }
            if (item.getSignificance() == Score.Significance.UNKNOWN) {
                cell.setGraphic(null);
            }
        } else if (entry != null
                && (entry instanceof ThreatBackedTableEntry)
                && (((ThreatBackedTableEntry) entry).getBackingThreatItem() instanceof FileCorrelatedThreat)) {

            ProgressIndicator progressIndicator = new ProgressIndicator();
            progressIndicator.setPrefSize(16, 16);
            progressIndicator.setMinSize(16, 16);
            cell.setGraphic(progressIndicator);

            // The supplier reads the correlated file from the backing threat; an empty Optional
            // means there is no file, and the callback then only removes the spinner.
            FXService<Optional<CTFile>> correlatedFileLookupService = new FXService<Optional<CTFile>>(
                    () -> ((FileCorrelatedThreat) ((ThreatBackedTableEntry) entry).getBackingThreatItem()).getCorrelatedFile(),
                    (v) -> {

                        // Acts only while the cell still shows this spinner, and then removes it. A
                        // correlated file whose content was not collected shows N/A with an
                        // explanation; otherwise the cell ends blank.
                        if (progressIndicator == cell.getGraphic()) {
                            v.ifPresent((cf) -> {
                                if (!cf.wasContentCollected()) {
                                    cell.setText("N/A");
                                    cell.setTooltip(new Tooltip("File content not available to scan"));
                                }
                            });
                            cell.setGraphic(null);
                        }
                    },
                    "ld-Corel-fle");
            correlatedFileLookupService.start();
        }
    }
}
