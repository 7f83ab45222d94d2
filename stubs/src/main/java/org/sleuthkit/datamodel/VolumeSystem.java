// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

/**
 * A volume system (partition table) of an image (row of tsk_vs_info).
 */
public class VolumeSystem extends Content {

    VolumeSystem(SleuthkitCase sleuthkitCase, long id) {
        super(sleuthkitCase, id);
    }

    @Override
    public String getName() {
        return "";
    }
}
