package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.df.cybertriage.utils.WorkHours;

import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.IndexedCell;

/**
 * Cell which bundles a zone date time value, encoded as a long, with a
 * a corresponding icon for when it occured during a business day, the
 * off business hours, or the weekend.
 *
 * Null (and 0) date-time values are assumed to be unavailable and the cell will
 * report "Unknown", except for rows with children, which show nothing.
 *
 * @param <X>
 * Data type that is being visualized
 */
public class EventTimeFromLongFormatCell<X> extends AbstractCellFactory<X, Long> {

    @Override
    void configureCell(IndexedCell<? extends Long> cell, Long item, boolean empty, Supplier<X> supplier) {

        // A zero value is treated like null, meaning no time is available.
        if (empty) {
            cell.setText("");
            cell.setGraphic(null);

        } else if (item == null || item == 0) {
            cell.setGraphic(null);

			//Rows with children have no own time, in this case print nothing at all.
			X d = supplier.get();
			if(d instanceof ThreatItemTableEntry && ((ThreatItemTableEntry)d).hasChildren()) {
				cell.setText(null);
			}else {
            	cell.setText("Unknown");
			}
            
        } else {
            // Same icon and formatting as the ZonedDateTime cell, but taking the time as a long.
            Node imageView = CSSImageView.withStyleClass(WorkHours.getWorkHoursIcon(item));
            cell.setGraphic(imageView);
            cell.setText(TimestampUtil.formatForDisplay(item, true));
        }
    }
}
