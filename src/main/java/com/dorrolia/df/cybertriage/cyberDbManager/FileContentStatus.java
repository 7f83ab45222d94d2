/*
 * Lists the outcomes of collecting a file's content, each with a description for display.
 * fromString maps a stored name back to its constant and falls back to UNKNOWN, so a stored value
 * that is unknown or missing never fails to load.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import java.util.Arrays;

/**
 * Whether the content of a file was collected, as reported by the collection tool or set during
 * ingest. The constant name (toString) is the stored form.
 */
public enum FileContentStatus {
    COLLECTED("Collected"),
    ONLY_MD5_COLLECTED("Not collected, only the MD5 hash was collected"),
    NOT_ATTEMPTED("Not collected"),
    NOT_REGULAR_FILE("Not collected, not a regular file"),
    READ_ERROR("Not collected, the file could not be read"),
    SAVE_ERROR("Not saved, the content could not be written"),
    UNKNOWN("Unknown");

    private final String description;

    FileContentStatus(String description) {
        this.description = description;
    }

    /**
     * @return text for the file details, for example "Not collected"
     */
    public String getDescription() {
        return description;
    }

    /**
     * The status with the given name, ignoring case. Null or any other text gives UNKNOWN.
     */
    public static FileContentStatus fromString(String name) {
        // The name is trimmed before the case-insensitive compare, so " collected " gives
        // COLLECTED; a null name is compared as null, which equalsIgnoreCase never matches, so it
        // ends at UNKNOWN.
        return Arrays.stream(values())
                .filter(status -> status.name().equalsIgnoreCase(name == null ? null : name.trim()))
                .findFirst()
                .orElse(UNKNOWN);
    }
}
