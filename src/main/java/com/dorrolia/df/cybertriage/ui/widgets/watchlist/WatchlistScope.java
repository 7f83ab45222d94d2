package com.dorrolia.df.cybertriage.ui.widgets.watchlist;

/**
 *
 * Whether this is a global watchlist entry or only valid for this one incident
 */
public enum WatchlistScope {
    /**
     * Entry applies only to one incident.
     */
    Incident,
    /**
     * Entry applies to all incidents.
     */
    Global;
}
