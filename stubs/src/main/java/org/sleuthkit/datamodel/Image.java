// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A disk image data source (row of tsk_image_info); for a collection it has no image file, only
 * its size and sector size.
 */
public class Image extends DataSource {

    private final String name;

    Image(SleuthkitCase sleuthkitCase, ResultSet rs) throws SQLException {
        super(sleuthkitCase, rs);
        name = rs.getString("display_name");
    }

    @Override
    public String getName() {
        return name;
    }

    public void setSizes(long totalSize, long sectorSize) throws TskCoreException {
        getSleuthkitCase().write(null, connection -> SleuthkitCase.update(connection,
                "UPDATE tsk_image_info SET size = ?, ssize = ? WHERE obj_id = ?", totalSize, sectorSize, getId()));
    }
}
