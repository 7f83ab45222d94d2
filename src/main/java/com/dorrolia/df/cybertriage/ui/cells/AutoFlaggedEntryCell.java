/*
 * Chooses the flag icon and tooltip for a Boolean column of table entries. A bad-listed backing
 * threat item takes precedence and shows the high-threat icon with its description. Otherwise an
 * auto-flagged entry gets the caution icon with the reasons from the supplied function, and any
 * other entry is cleared. Missing reasons are logged as warnings rather than shown.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.TableEntry;
import com.dorrolia.df.cybertriage.ui.models.ThreatBackedTableEntry;

import java.util.function.Function;
import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.Tooltip;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoFlaggedEntryCell<X extends TableEntry> extends AbstractCellFactory<X, Boolean> {

    private final static Logger LOGGER = LoggerFactory.getLogger(AutoFlaggedEntryCell.class);
    /**
     * Maps an entry to its flag reasons. It is called only for auto-flagged entries, and a blank
     * result means no tooltip is set.
     */
    private final Function<X, String> reasonSupplier;

    public AutoFlaggedEntryCell(Function<X, String> reasonSupplier) {
        this.reasonSupplier = reasonSupplier;

    }

    @Override
    void configureCell(IndexedCell<? extends Boolean> cell, Boolean item, boolean empty, Supplier<X> supplier) {
        if (item == null || empty) {
            cell.setGraphic(null);
            cell.setTooltip(null);
            return;
        }

        X entry = supplier.get();
        // When there is no row entry, the cell is left unchanged and keeps its last graphic and
        // tooltip.
        if (entry == null) {
            return;
        }
        // Special handling of threatItem backed entries
        if (entry instanceof ThreatBackedTableEntry) {
            // The bad list is checked before isAutoFlagged, so a bad-listed entry shows the
            // high-threat icon even if it is also auto-flagged.
            if (null != ((ThreatBackedTableEntry) entry).getBackingThreatItem()) {
                ThreatItem threatItem = ((ThreatBackedTableEntry) entry).getBackingThreatItem();

                // Bad-Listed
                if (threatItem.isBlacklisted()) {

                    cell.setTooltip(new Tooltip("Item on Bad List " + threatItem.getBlacklistDescription()));

                    cell.setGraphic(CSSImageView.withStyleClass("highThreatIcon"));
                    return;
                }
            }
        }

        // The icon depends on the entry's own flag; past the null check, the Boolean cell item is
        // not consulted.
        if (entry.isAutoFlagged()) {
            String flaggedReasons = reasonSupplier.apply(entry);

            // Null or blank reasons leave the tooltip untouched, but the caution icon is still set
            // below.
            if (StringUtils.isNotBlank(flaggedReasons)) {
                cell.setTooltip(new Tooltip(flaggedReasons));

            } else {
                if (entry instanceof ThreatBackedTableEntry) {
                    if (null != ((ThreatBackedTableEntry) entry).getBackingThreatItem()) {
                        ThreatItem threatItem = ((ThreatBackedTableEntry) entry).getBackingThreatItem();
                        LOGGER.warn("Caution with no tooltip ..{}", threatItem);
                    }
                }

                LOGGER.warn("Caution with no tooltip and no backing threat item");
            }
            cell.setGraphic(CSSImageView.withStyleClass("cautionIcon"));

        } else {
            cell.setTooltip(null);
            cell.setGraphic(null);
        }
    }
}
