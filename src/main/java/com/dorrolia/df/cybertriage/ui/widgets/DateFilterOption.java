/*
 * Lists the date-range choices for a filter, each with the label that toString returns and a day
 * count.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

enum DateFilterOption {
    LAST_1_DAY("Last 1 day", 1L),
    LAST_30_DAYS("Last 30 days", 30L),
    LAST_60_DAYS("Last 60 days", 60L),
    LAST_90_DAYS("Last 90 days", 90L),
    /**
     * -1 stands for no day limit rather than a count of days.
     */
    ALL_DAYS("All", -1L)
    ;

    private final String displayString;
    private final Long days;
    DateFilterOption(String displayString, Long days) {
        this.displayString = displayString;
        this.days = days;
    }
    @Override
    public String toString() {
        return displayString;
    }

    public Long getDays() {
        return days;
    }
}
