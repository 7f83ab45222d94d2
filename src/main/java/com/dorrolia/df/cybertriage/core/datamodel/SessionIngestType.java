/*
 * Each constant carries the label shown in the wizard, and fromName maps the stored constant name
 * back, so renaming a constant would make older stored values fall back to the default.
 */
package com.dorrolia.df.cybertriage.core.datamodel;

import java.util.Arrays;

/**
 * Where the data of a collection comes from, as chosen in the new host wizard. The constant name
 * is what is stored (acquisition settings "ingestType", SessionDTO sessionSource, Collection JSON).
 */
public enum SessionIngestType {
    REMOTE_AGENT_AUTO("Live Automatic"),
    REMOTE_AGENT_MANUAL("Live Manual"),
    COLLECTION_FILE("Collection File"),
    DISK_IMAGE("Disk Image"),
    MEMORY_IMAGE("Memory Image"),
    KAPE_COLLECTION("KAPE"),
    LOGICAL_DIRECTORY("Logical Files"),
    LOCAL_DISK_IMAGE("Local Disk");

    private final String displayName;

    SessionIngestType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The type with the given constant name, ignoring case. Stored settings that hold no known
     * name (null, blank, or written by another version) give COLLECTION_FILE, the plain import of
     * collected data, so callers always get a type.
     */
    public static SessionIngestType fromName(String name) {
        // Compares the trimmed name with each constant name, ignoring case; equalsIgnoreCase
        // returns false for null, so null never matches. Example: " disk_image " gives DISK_IMAGE.
        return Arrays.stream(values())
                .filter(type -> type.name().equalsIgnoreCase(name == null ? null : name.trim()))
                .findFirst()
                .orElse(COLLECTION_FILE);
    }
}
