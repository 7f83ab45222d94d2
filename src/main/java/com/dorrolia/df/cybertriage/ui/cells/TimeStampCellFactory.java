/*
 * Formats numeric timestamps through TimestampUtil and, for Collection rows, marks a canceled or
 * failed session ingest with a caution icon and a tooltip explaining it. configureCell works out
 * the session state and hands the drawing to updateCell, which is public and static so it can be
 * called without an instance.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.Tooltip;

public class TimeStampCellFactory<X> extends AbstractCellFactory<X, Number> {

    @Override
    void configureCell(IndexedCell<? extends Number> cell, Number item, boolean empty, Supplier<X> cOverride) {
        // The state is looked up only for non-empty, non-null items whose row entry is a
        // Collection; otherwise null is passed and the plain timestamp tooltip is used.
        updateCell(cell, item, empty, (!empty && null != item)
                ? (cOverride.get() instanceof Collection)
                ? ((Collection) cOverride.get()).getIngestState() : null
                : null);
    }

    public static void updateCell(IndexedCell<?> cell, Number item, boolean empty, SessionState state) {
        // Values below 1, such as 0, count as no timestamp and blank the cell.
        if (empty || null == item || item.longValue() < 1) {
            cell.setText(null);
            cell.setTooltip(null);
            cell.setGraphic(null);
        } else {
            String text = TimestampUtil.formatForDisplay(item.longValue(), true);
            cell.setText(text);
            // CANCELED and ERROR get the caution icon and a tooltip naming the problem instead of
            // the time; any other state clears the graphic and shows the formatted time as the
            // tooltip.
            if (null != state) {
                cell.setGraphic(state == SessionState.CANCELED || state == SessionState.ERROR
                        ? CSSImageView.withStyleClass("cautionIcon") : null);
                cell.setTooltip((state == SessionState.CANCELED)
                        ? new Tooltip("Session ingest was canceled.")
                        : (state == SessionState.ERROR)
                        ? new Tooltip("Session ingest encountered an error.")
                        : new Tooltip(text));
            } else {
                cell.setTooltip(new Tooltip(text));
            }
        }
    }
}
