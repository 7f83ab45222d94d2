package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.df.cybertriage.utils.WorkHours;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.IndexedCell;

/**
 * Cell which bundles a zone date time value with a corresponding icon for when
 * it occured during a business day, the off business hours, or the weekend.
 *
 * Null (and epoch) date-time values are assumed to be unavailable and the cell
 * will report "Unknown", except for rows with children, which show nothing.
 *
 * @param <X>
 * Data type that is being visualized
 */
public class EventTimeFormatCell<X> extends AbstractCellFactory<X, ZonedDateTime> {

    @Override
    void configureCell(IndexedCell<? extends ZonedDateTime> cell, ZonedDateTime item, boolean empty, Supplier<X> supplier) {

        // Besides null, an epoch value is treated as unknown. OffsetDateTime equality compares the
        // offset too, so only epoch carrying a UTC offset matches.
        if (empty) {
            cell.setText("");
            cell.setGraphic(null);

        } else if ((item == null) || item.toOffsetDateTime().equals(OffsetDateTime.from(new Date((long) (0)).toInstant().atZone(ZoneOffset.UTC)))) {
            cell.setGraphic(null);

		//Rows with children have no own time, in this case print nothing at all.
			X d = supplier.get();
			if(d instanceof ThreatItemTableEntry && ((ThreatItemTableEntry)d).hasChildren()) {
				cell.setText(null);
			}else {
            	cell.setText("Unknown");
			}
			
        } else {
            // The icon marks whether the time fell in business hours, off hours or on the weekend.
            Node imageView = CSSImageView.withStyleClass(WorkHours.getWorkHoursIcon(item));
            cell.setGraphic(imageView);
            // The text is formatted by TimestampUtil with the flag set to true.
            cell.setText(TimestampUtil.formatForDisplay(item, true));
        }
    }
}
