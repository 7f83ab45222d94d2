/*
 * Each constant carries its display word, and stringToEnum folds the many spellings in collected
 * data into the three constants, with UNKNOWN covering values that say neither yes nor no.
 */
package com.dorrolia.df.cybertriage.core.datamodel;

import java.util.Locale;

/**
 * A yes/no value of a collected setting, for example whether a firewall profile is enabled or a
 * process has elevated admin privileges. The ordinal is stored (NO = 0, YES = 1, UNKNOWN last),
 * so the order must not change.
 */
public enum ToggleValue {
    NO("No"),
    YES("Yes"),
    UNKNOWN("Unknown");

    private final String displayString;

    ToggleValue(String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }

    /**
     * Reads the forms collected values take, ignoring case and surrounding spaces: "yes", "true",
     * "1", "enabled" and "on" give YES; "no", "false", "0", "disabled" and "off" give NO. Anything
     * else, null included, gives UNKNOWN.
     */
    public static ToggleValue stringToEnum(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        // Trimmed and lower-cased in the English locale so locale rules cannot change the letters;
        // for example " Enabled " becomes "enabled" and gives YES, while "2" or "" gives UNKNOWN.
        switch (value.trim().toLowerCase(Locale.ENGLISH)) {
            case "yes":
            case "true":
            case "1":
            case "enabled":
            case "on":
                return YES;
            case "no":
            case "false":
            case "0":
            case "disabled":
            case "off":
                return NO;
            default:
                return UNKNOWN;
        }
    }
}
