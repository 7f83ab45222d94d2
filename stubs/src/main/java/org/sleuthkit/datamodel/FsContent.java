// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A file or directory that belongs to a file system. One just added keeps its parent object, so
 * the parent is known before the adding transaction commits.
 */
public abstract class FsContent extends AbstractFile {

    private Content parent;

    FsContent(SleuthkitCase sleuthkitCase, ResultSet rs) throws SQLException {
        super(sleuthkitCase, rs);
    }

    void setParent(Content parent) {
        this.parent = parent;
    }

    @Override
    public Content getParent() throws TskCoreException {
        return parent != null ? parent : super.getParent();
    }
}
