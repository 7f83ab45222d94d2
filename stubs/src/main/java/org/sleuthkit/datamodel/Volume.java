// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

/**
 * A volume (partition) of a volume system (row of tsk_vs_parts).
 */
public class Volume extends Content {

    private final String description;

    Volume(SleuthkitCase sleuthkitCase, long id, String description) {
        super(sleuthkitCase, id);
        this.description = description;
    }

    @Override
    public String getName() {
        return description == null ? "" : description;
    }
}
