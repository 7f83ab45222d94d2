/*
 * Defines the contract for table rows whose item can be whitelisted. It exposes the current
 * whitelist flag as a property, the matching whitelist entries, and setters that change the status
 * or add the item. isNotOnWhitelist is derived from the flag property.
 */
package com.dorrolia.df.cybertriage.ui.models;

import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;

import java.util.List;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * A table row whose item can be put on the whitelist (the good list). The whitelist filters of the
 * tables hide rows for which isNotOnWhitelist() is false.
 */
public interface WhitelistableTableEntry {

    ReadOnlyBooleanProperty onWhiteListProperty();

    /**
     * The whitelist entries that match the row's item.
     */
    List<WatchlistEntry> getWhitelistMatches();

    void setWhitelistStatus(boolean status);

    /**
     * Adds the row's item to the whitelist with the given comment and marks the row as whitelisted.
     */
    void whitelistBackingThreatItem(String comment);

    /**
     * Reads the property's current value, so a filter that calls it sees status changes made
     * through setWhitelistStatus or whitelistBackingThreatItem.
     */
    default boolean isNotOnWhitelist() {
        return !onWhiteListProperty().get();
    }
}
