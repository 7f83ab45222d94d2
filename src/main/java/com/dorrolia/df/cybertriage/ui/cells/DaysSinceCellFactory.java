/*
 * Shows how long ago a date-time was, in years, months and days counted in the value's own time
 * zone, optionally followed by the raw value. Empty rows show nothing and a null value shows
 * "Unknown".
 */
package com.dorrolia.df.cybertriage.ui.cells;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;

public class DaysSinceCellFactory<X> extends AbstractCellFactory<X, ZonedDateTime> {

    private final boolean showRawDate;

    public DaysSinceCellFactory(boolean showRawDate) {
        super();
        this.showRawDate = showRawDate;
    }

    @Override
    void configureCell(IndexedCell<? extends ZonedDateTime> cell, ZonedDateTime item, boolean empty, Supplier<X> supplier) {
        if (empty) {
            cell.setText("");

        } else if (item == null) {
            cell.setText("Unknown");

        } else {
            // A value 1 year, 2 months and 5 days back reads "1 years 2 months 5 days ago". Zero
            // years or months are left out, but days always appear, so the current day reads "0
            // days ago".
            Period between = (Period.between(item.toLocalDate(), LocalDate.now(item.getZone()))).normalized();
            int years = between.getYears();
            int months = between.getMonths();
            int days = between.getDays();

            String result = "";
            result += (years > 0) ? (years + " years ") : "";
            result += (months > 0) ? (months + " months ") : "";
            result += days + " days ago";
            
            cell.setText(result 
                    + (showRawDate ? " (" + item.toString() + ")" : ""));
        }
    }

}
