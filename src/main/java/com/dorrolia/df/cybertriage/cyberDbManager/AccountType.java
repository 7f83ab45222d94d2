/*
 * Classifies OS accounts as regular, service, limited/guest, or unknown. Each constant pairs a
 * display name, returned by both getName and toString, with a description. fromString goes back
 * from that display name.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import java.util.Arrays;

/**
 * Type of an OS account.
 */
public enum AccountType {

    REGULAR("Regular", "Regular User Account"),
    SERVICE("Service", "Service Account"),
    LIMITED("Limited", "Limited/Guest Account"),
    UNKNOWN("Unknown", "Unknown Account Type");

    private final String name;
    private final String description;

    /**
     * Case-sensitive match on the display name: "Service" gives SERVICE, while "service", "Guest"
     * or null give UNKNOWN.
     */
    public static AccountType fromString(String name) {
        return Arrays.stream(values())
                .filter(crit -> crit.name.equals(name))
                .findFirst()
                .orElse(UNKNOWN);
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    AccountType(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
