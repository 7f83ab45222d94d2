package com.dorrolia.fx.event;

import com.dorrolia.df.cybertriage.ui.widgets.DateRangeFilter;

import java.util.Set;

/**
 * Used by generic filter dialog available on left panel of a data table.
 * @param <T> type of the filter values
 */
public class FilterEvent<T> extends AbstractUIEvent{

    private final Set<T> selectedFilterTypes;
    private final String filterText;
    private final boolean suspiciousItemsOnly;
    private final boolean fileContentAvailableOnly;
    private final boolean includeWLItems;
    private final DateRangeFilter dateRangeFilter;

    /**
     * The event source comes before the date range filter, which is the last argument.
     */
    public FilterEvent(Set<T> selectedFilterTypes, String filterText, boolean suspiciousItemsOnly, boolean fileContentAvailableOnly, boolean includeWLItems, Object eventSource, DateRangeFilter dateRangeFilter) {
        super(eventSource);
        // Null stays null and is kept apart from an empty set. Otherwise this takes an
        // unmodifiable snapshot, and a null element throws NullPointerException.
        this.selectedFilterTypes = selectedFilterTypes!= null?Set.copyOf(selectedFilterTypes):null;
        this.filterText = filterText;
        this.suspiciousItemsOnly = suspiciousItemsOnly;
        this.fileContentAvailableOnly = fileContentAvailableOnly;
        this.includeWLItems = includeWLItems;
        this.dateRangeFilter = dateRangeFilter;
    }

    public String getFilterText() { return filterText;}

    public boolean isSuspiciousItemsOnly() { return suspiciousItemsOnly;}
    public boolean isFileContentAvailableOnly() { return fileContentAvailableOnly;}
    public boolean isIncludeWhitelistedItems() { return includeWLItems;}

    /**
     * Get copy of Set for caller to use.
     * @return copy of the selected filter types, or null if none were given
     */
    public Set<T> getSelectedFilterTypes() {
        // Each call returns a fresh unmodifiable copy, so callers cannot change the event.
        return selectedFilterTypes != null ? Set.copyOf(selectedFilterTypes) : null;
    }

    public DateRangeFilter getDateRangeFilter() {
        return dateRangeFilter;
    }
}
