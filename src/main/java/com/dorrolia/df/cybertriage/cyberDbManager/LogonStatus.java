/*
 * Maps logon outcomes to their labels; toString returns the label rather than the constant name,
 * and fromString accepts either form.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import java.util.Arrays;

/**
 * Outcome of a logon. toString gives the stored and displayed text ("Success", "Failed",
 * "Unknown"), which the logon status filters compare with.
 */
public enum LogonStatus {
    SUCCESS("Success"),
    FAILED("Failed"),
    UNKNOWN("Unknown");

    private final String label;

    LogonStatus(String label) {
        this.label = label;
    }

    /**
     * The status with the given text or constant name, ignoring case. Null or any other text gives
     * UNKNOWN.
     */
    public static LogonStatus fromString(String text) {
        // Both the label and the constant name match, so "failed" and "FAILED" both give FAILED;
        // the text is not trimmed, so " Failed" gives UNKNOWN.
        return Arrays.stream(values())
                .filter(status -> status.label.equalsIgnoreCase(text) || status.name().equalsIgnoreCase(text))
                .findFirst()
                .orElse(UNKNOWN);
    }

    @Override
    public String toString() {
        return label;
    }
}
