// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A regular file of a file system.
 */
public class File extends FsContent {

    File(SleuthkitCase sleuthkitCase, ResultSet rs) throws SQLException {
        super(sleuthkitCase, rs);
    }
}
