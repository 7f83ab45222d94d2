// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A file system of an image (row of tsk_fs_info); its child is the root directory.
 */
public class FileSystem extends Content {

    private final long imageOffset;
    private final long blockSize;
    private final long blockCount;
    private final String displayName;

    FileSystem(SleuthkitCase sleuthkitCase, ResultSet rs) throws SQLException {
        super(sleuthkitCase, rs.getLong("obj_id"));
        imageOffset = rs.getLong("img_offset");
        blockSize = rs.getLong("block_size");
        blockCount = rs.getLong("block_count");
        displayName = rs.getString("display_name");
    }

    @Override
    public String getName() {
        return displayName == null ? "" : displayName;
    }

    public long getImageOffset() {
        return imageOffset;
    }

    /**
     * Size in bytes: block size times block count.
     */
    public long getSize() {
        return blockSize * blockCount;
    }
}
