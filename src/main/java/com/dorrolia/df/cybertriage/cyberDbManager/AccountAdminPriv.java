/*
 * Labels OS accounts by the scope of their admin rights: domain, local, none, or unknown. Each
 * constant carries a short display name, which toString returns and fromString maps back, and a
 * longer description for display.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import java.util.Arrays;

/**
 * OS Account admin privileges exist in local or domain.
 */
public enum AccountAdminPriv {

    DOMAIN("Domain", "User has Domain admin privileges"),
    LOCAL("Local", "User has Local admin privileges"),
    NONE("No", "User has no privileges"),
    UNKNOWN("Unknown", "Unknown if the user has admin privileges");

    private final String name;
    private final String description;

    /**
     * Matches the display name exactly and case-sensitively, so "Local" gives LOCAL but "local",
     * "None" or null give UNKNOWN. NONE matches "No", not "None".
     */
    public static AccountAdminPriv fromString(String name) {
        return Arrays.stream(AccountAdminPriv.values())
                .filter(crit -> crit.name.equals(name))
                .findFirst()
                .orElse(UNKNOWN);
    }

    public String getDescription() {
        return description;
    }

    AccountAdminPriv(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
