/*
 * Plain constants plus a lenient reader; since the stored form is the name, renaming a constant
 * would make stored rows read back as ERROR.
 */
package com.dorrolia.df.cybertriage.core.datamodel;

import java.util.Arrays;

/**
 * Ingest state of a collection. The constant name is what is stored in the collection table and
 * sent over the REST API (queries compare it with literals such as 'CREATED').
 */
public enum SessionState {
    CREATED,
    STARTED,
    STREAM_TO_DISK_IN_PROGRESS,
    STREAM_TO_DISK_COMPLETE,
    COMPLETED,
    CANCELED,
    ERROR;

    /**
     * The state with the given name, ignoring case. A null or unknown name gives ERROR: a
     * collection whose state cannot be read is treated as failed.
     */
    public static SessionState fromName(String name) {
        // equalsIgnoreCase is false against null, so a null name matches nothing and falls to
        // ERROR.
        return Arrays.stream(values())
                .filter(state -> state.name().equalsIgnoreCase(name == null ? null : name.trim()))
                .findFirst()
                .orElse(ERROR);
    }
}
