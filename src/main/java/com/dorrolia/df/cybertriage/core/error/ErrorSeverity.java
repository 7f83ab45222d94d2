/*
 * Lists severities from CRITICAL to UNKOWN; fromString matches constant names exactly and
 * case-sensitively, so "critical" or null yields UNKOWN.
 */
package com.dorrolia.df.cybertriage.core.error;

import java.util.Arrays;

public enum ErrorSeverity {

    CRITICAL,
    MAJOR,
    WARNING,
    MINOR,
    UNKOWN;

    public static ErrorSeverity fromString(String s) {
        return Arrays.asList(ErrorSeverity.values())
                .stream()
                .filter(errorLevel -> errorLevel.toString().equals(s))
                .findFirst()
                .orElse(UNKOWN);
    }
}
