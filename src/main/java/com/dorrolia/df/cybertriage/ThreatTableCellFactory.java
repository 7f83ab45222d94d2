/*
 * Supplies JavaFX cells that render threat-item rows in tree tables and flat tables, plus a
 * generic text cell that repeats its value in a tooltip. JavaFX calls updateItem whenever a reused
 * cell is bound to a new row or emptied. Each cell then either clears its tooltip, graphic and
 * text, or fills all three from the entry, so nothing from an earlier row survives.
 */
package com.dorrolia.df.cybertriage;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableCell;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores table cells for threat items to be used by JFX tables
 */
public class ThreatTableCellFactory {

    /**
     * Tree table cell showing the threat type description and icon of a
     * threat item, with the object type as tooltip
     *
     */
    public static class ThreatTypeCell extends TreeTableCell<ThreatItemTableEntry<? extends ThreatItem>, ThreatItemTableEntry<? extends ThreatItem>> {

        public ThreatTypeCell() {
            setAlignment(Pos.BASELINE_LEFT);
        }

        @Override
        protected void updateItem(ThreatItemTableEntry<?> t, boolean bln) {
            super.updateItem(t, bln);

            // Cells are recycled across rows, so empty cells, null entries and entries with
            // children all reset every property. A parent row therefore shows no icon, label or
            // tooltip; only its children do.
            if (bln || (t == null) || t.hasChildren()) {

                setTooltip(null);
                setGraphic(null);
                this.setText("");
            } else {
                // Create tooltip with the display name of the object type at this row
                Tooltip tt = new Tooltip(t.getObjectType().getDisplayName());
                setTooltip(tt);

                // The icon is an image view styled by the backing threat item's CSS class, so its
                // look comes from the stylesheet rather than from an image chosen here.
                setGraphic(CSSImageView.withStyleClass(t.getBackingThreatItem().getStyleClass()));
                this.setText(t.getThreatTypeDesc());
            }
        }
    }

    /**
     * Table cell showing the threat type description and icon of a threat
     * item, with the object type as tooltip
     *
     */
    public static class ThreatTypeTableCell extends TableCell<ThreatItemTableEntry<? extends ThreatItem>, ThreatItemTableEntry<? extends ThreatItem>> {

        public ThreatTypeTableCell() {
            setAlignment(Pos.BASELINE_LEFT);
        }

        @Override
        protected void updateItem(ThreatItemTableEntry<?> t, boolean bln) {
            super.updateItem(t, bln);

            // Same rule as the tree-table cell: recycled, empty, null or parent rows clear the
            // tooltip, graphic and text.
            if (bln || (t == null) || t.hasChildren()) {

                setTooltip(null);
                setGraphic(null);
                this.setText("");
            } else {
                // Create tooltip with the display name of the object type at this row
                Tooltip tt = new Tooltip(t.getObjectType().getDisplayName());
                setTooltip(tt);

                setGraphic(CSSImageView.withStyleClass(t.getBackingThreatItem().getStyleClass()));
                this.setText(t.getThreatTypeDesc());
            }
        }
    }

    /**
     * Tree table cell showing the item's string value, with the same text as
     * tooltip when it is not blank
     *
     */
    public static class ToolTipCell<T, S> extends TreeTableCell<T, S> {

        @Override
        protected void updateItem(S t, boolean bln) {
            super.updateItem(t, bln);

            if (bln || (t == null)) {

                this.setText("");
                setTooltip(null);
            } else {
                this.setText(t.toString());

                // A value whose string form is blank, such as three spaces, still sets that text
                // but gets no tooltip, so an empty popup is never shown.
                if (StringUtils.isBlank(t.toString())) {
                    setTooltip(null);
                } else {
                    Tooltip tt = new Tooltip(t.toString());
                    setTooltip(tt);
                }
            }
        }
    }
}
