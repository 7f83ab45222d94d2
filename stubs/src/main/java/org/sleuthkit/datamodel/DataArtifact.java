// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

/**
 * An artifact holding collected data (row of tsk_data_artifacts), optionally tied to the OS
 * account it belongs to.
 */
public class DataArtifact extends BlackboardArtifact {

    private final Long osAccountObjectId;

    DataArtifact(SleuthkitCase sleuthkitCase, ResultSet rs) throws SQLException, TskCoreException {
        super(sleuthkitCase, rs);
        osAccountObjectId = SleuthkitCase.getLongOrNull(rs, "os_account_obj_id");
    }

    public Optional<Long> getOsAccountObjectId() throws TskCoreException {
        return Optional.ofNullable(osAccountObjectId);
    }
}
