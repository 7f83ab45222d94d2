/*
 * Fixed set of month spans for filtering, each pairing a month count with display text; toString
 * returns that text, so a control that renders values with toString shows the label.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

/**
 * DateRangeFilter lists the month ranges that items can be filtered by.
 */
public enum DateRangeFilter {
    ONE(1, "1 Month"),
    TWO(2, "2 Months"),
    FOUR(4, "4 Months"),
    EIGHT(8, "8 Months"),
    TWELVE(12, "12 Months"),
    /**
     * ALL carries -1, which marks no month limit rather than a span, so code using getMonthsRange
     * as a number of months has to handle it separately.
     */
    ALL(-1, "All");

    private String description;
    private int monthsRange;

    DateRangeFilter(int monthsRange, String description) {
        this.monthsRange = monthsRange;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public int getMonthsRange() {
        return monthsRange;
    }

    @Override
    public String toString() {
        return description;
    }
}
