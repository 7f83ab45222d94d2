/*
 * Each constant carries a user-facing label; since the stored form is the constant name, a label
 * can change freely but renaming a constant breaks reading stored settings.
 */
package com.dorrolia.df.cybertriage.core.config;

/**
 * How this installation runs: on its own, as the team server that holds the databases and runs
 * the collections, or as a client of such a server. Stored by name in the runtime configuration.
 */
public enum RuntimeMode {
    STAND_ALONE("Standalone"),
    SERVER("Server"),
    CLIENT("Client");

    private final String displayName;

    RuntimeMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
