/*
 * Gives each direction a display text and the CSS class of its icon; fromString turns a stored
 * name back into a constant and never fails, falling back to UNKNOWN.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import java.util.Arrays;

/**
 * Direction of a network connection or logon as seen from the collected host. The constant name
 * (toString) is what is stored, upper case, in the logon session table and used in query
 * constraints.
 */
public enum RelativeDirection {
    INCOMING("Incoming", "inboundLogon"),
    OUTGOING("Outgoing", "outboundLogon"),
    UNKNOWN("Unknown", "transparentIcon");

    private final String displayString;
    private final String styleClassName;

    RelativeDirection(String displayString, String styleClassName) {
        this.displayString = displayString;
        this.styleClassName = styleClassName;
    }

    public String getDisplayString() {
        return displayString;
    }

    /**
     * @return the CSS class of the direction's icon
     */
    public String getStyleClassName() {
        return styleClassName;
    }

    /**
     * Exact match on the constant name, as callers upper-case first. Null or any other text gives
     * UNKNOWN.
     */
    public static RelativeDirection fromString(String name) {
        // Case matters here, unlike in the other status enums: "INCOMING" gives INCOMING, but
        // "Incoming", "incoming" and null all give UNKNOWN, since equals(null) is false.
        return Arrays.stream(values())
                .filter(direction -> direction.name().equals(name))
                .findFirst()
                .orElse(UNKNOWN);
    }
}
