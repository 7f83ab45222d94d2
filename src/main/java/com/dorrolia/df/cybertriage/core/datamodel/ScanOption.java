/*
 * Lists scan options, each with a short id, a label name, a category and a display string, and
 * toString returns the id. Static lookups find options by id, by constant name, by category or by
 * label. The id and label lookups throw when nothing matches. The name lookup logs a warning and
 * returns UNKNOWN instead. The category lookup returns a list that may be empty.
 */
package com.dorrolia.df.cybertriage.core.datamodel;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The option code represents the phase and the Display string is what is
 * displayed in the UI.
 */
public enum ScanOption {
    /**
     * The arguments are id, label name, category and display string, in that order; for example,
     * USERS has the label "Users" but the display string "Accounts".
     */
    USERS("us", "Users", "Users", "Accounts"),
    USER_LOGINS("lo", "User Logons", "Users", "Logons"),
    NETWORK_SHARES("ns", "Network Shares", "Users", "Network Shares"),
    /**
     * Deprecated but still returned by values(), so every lookup below can still find it.
     */
    @Deprecated
    PROGRAM_RUN("ru", "Programs Run", "Users", "Programs Run"),
    WEB("wb", "Web Artifacts", "Users", "Web Artifacts"),
    DATA_ACCESSED("ud", "Data Accessed", "Users", "Data Accessed"),
    STARTUP_ITEMS("st", "Startup Items", "Malware", "Startup Items"),
    SCHEDULED_TASKS("sc", "Triggered Tasks", "Malware", "Triggered Tasks"),
    PROCESSES("pr", "Processes", "Malware", "Processes"),
    NETWORK("nw", "Network", "Malware", "Network"),
    NETWORK_CACHES("nc", "Network Caches", "Malware", "Network Caches"),
    SYSTEM_CONFIG("co", "System Config", "System Configuration", "System Config"),
    ALL_FILES("fs", "Full File System Scan", "System Configuration", "Full File System Scan"),
    UNKNOWN("uk", "Unknown", "Unknown", "Unknown");
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanOption.class);

    private final String id;
    private final String displayString;
    private final String category;
    private final String labelName;
    
    /**
     * The constructor's parameter order differs from the field order, and the display string comes
     * last.
     */
    private ScanOption(String id, String labelName, String category, String displayString) {
        this.id = id;
        this.labelName = labelName;
        this.category = category;
        this.displayString = displayString;
    }
    
    public String getId() {
        return this.id;
    }

    public String getDisplayString() {
        return this.displayString;
    }

    public String getCategory() {
        return this.category;
    }

    public String getLabelName() {
        return this.labelName;
    }

    @Override
    public String toString() {
        // Returns the short id, so logging or string concatenation shows, for example, "us" for
        // USERS.
        return this.id;
    }

    /**
     * Compares ids ignoring case and takes the first match; an unmatched or null id throws
     * IllegalArgumentException.
     */
    public static ScanOption fromId(String id) {
        return Arrays.stream(ScanOption.values())
                .filter(so -> so.getId().equalsIgnoreCase(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Scan Option not found for id:" + id));
    }

    public static ScanOption fromName(String name) {
        try {
            // valueOf needs the exact constant name, so "users" logs a warning and yields UNKNOWN;
            // a null name throws NullPointerException, which is not caught here.
            return ScanOption.valueOf(name);
        } catch (IllegalArgumentException iae ) {
            LOGGER.warn("Unknown ScanOption: {}", name);
            return UNKNOWN;
        }
    }

    public static List<ScanOption> fromCategory(String category) {
        // Returns a new list in declaration order, for example five options for "Malware", or an
        // empty list for an unmatched category.
        return Arrays.stream(ScanOption.values())
                .filter(so -> so.getCategory().equalsIgnoreCase(category))
                .collect(Collectors.toList());
    }

    public static ScanOption fromLabel(String label) {
        // "scheduled tasks" is an alternate label for SCHEDULED_TASKS
        if(label.trim().toLowerCase(Locale.ENGLISH).equals("scheduled tasks")){
            return ScanOption.SCHEDULED_TASKS;
        }
        // Matches on labelName rather than the display string, so "User Logons" finds USER_LOGINS
        // but "Logons" throws; a null label throws NullPointerException at trim.
        return Arrays.stream(ScanOption.values())
                .filter(so -> so.getLabelName().toLowerCase(Locale.ENGLISH).equals(label.trim().toLowerCase(Locale.ENGLISH)))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Scan Option not found for label:" + label.trim()));
    }
    
}
