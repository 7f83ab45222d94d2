// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

/**
 * An OS user account (row of tsk_os_accounts): login name and/or SID in a realm, with standard
 * details and extended attributes (tsk_os_account_attributes).
 */
public class OsAccount extends Content {

    /**
     * Status of an account as reported by the host.
     */
    public enum OsAccountStatus {
        UNKNOWN(0),
        ACTIVE(1),
        DISABLED(2),
        NON_EXISTENT(3);

        private final int id;

        OsAccountStatus(int id) {
            this.id = id;
        }

        int getId() {
            return id;
        }

        static OsAccountStatus fromID(int id) {
            for (OsAccountStatus status : values()) {
                if (status.id == id) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * An extended attribute of an account, optionally valid on one host only.
     */
    public static final class OsAccountAttribute extends AbstractAttribute {

        private final long osAccountObjId;
        private final Long hostId;
        private final Long sourceObjId;

        /**
         * The project passes the account twice: as the account the attribute is stored for and
         * as the account it describes.
         */
        public OsAccountAttribute(OsAccount osAccount, BlackboardAttribute.Type attributeType, long value, OsAccount account, Host host, Content sourceObj) {
            super(attributeType, value);
            this.osAccountObjId = osAccount.getId();
            this.hostId = host == null ? null : host.getHostId();
            this.sourceObjId = sourceObj == null ? null : sourceObj.getId();
        }

        public OsAccountAttribute(OsAccount osAccount, BlackboardAttribute.Type attributeType, double value, OsAccount account, Host host, Content sourceObj) {
            super(attributeType, value);
            this.osAccountObjId = osAccount.getId();
            this.hostId = host == null ? null : host.getHostId();
            this.sourceObjId = sourceObj == null ? null : sourceObj.getId();
        }

        public OsAccountAttribute(OsAccount osAccount, BlackboardAttribute.Type attributeType, String value, OsAccount account, Host host, Content sourceObj) {
            super(attributeType, value);
            this.osAccountObjId = osAccount.getId();
            this.hostId = host == null ? null : host.getHostId();
            this.sourceObjId = sourceObj == null ? null : sourceObj.getId();
        }

        public OsAccountAttribute(OsAccount osAccount, BlackboardAttribute.Type attributeType, int value, OsAccount account, Host host, Content sourceObj) {
            super(attributeType, value);
            this.osAccountObjId = osAccount.getId();
            this.hostId = host == null ? null : host.getHostId();
            this.sourceObjId = sourceObj == null ? null : sourceObj.getId();
        }

        OsAccountAttribute(BlackboardAttribute.Type attributeType, ResultSet rs) throws SQLException {
            super(attributeType, rs);
            this.osAccountObjId = rs.getLong("os_account_obj_id");
            this.hostId = SleuthkitCase.getLongOrNull(rs, "host_id");
            this.sourceObjId = SleuthkitCase.getLongOrNull(rs, "source_obj_id");
        }

        /**
         * The host the attribute is valid on; empty when it is valid on every host.
         */
        public Optional<Long> getHostId() {
            return Optional.ofNullable(hostId);
        }

        Object[] insertValues() {
            return rowValues(osAccountObjId, hostId, sourceObjId);
        }
    }

    private final long realmId;
    private final String loginName;
    private final String addr;
    private final String fullName;
    private final OsAccountStatus status;

    OsAccount(SleuthkitCase sleuthkitCase, ResultSet rs) throws SQLException {
        super(sleuthkitCase, rs.getLong("os_account_obj_id"));
        realmId = rs.getLong("realm_id");
        loginName = rs.getString("login_name");
        addr = rs.getString("addr");
        fullName = rs.getString("full_name");
        int statusId = rs.getInt("status");
        status = rs.wasNull() ? null : OsAccountStatus.fromID(statusId);
    }

    @Override
    public String getName() {
        return loginName != null ? loginName : String.valueOf(addr);
    }

    public long getRealmId() {
        return realmId;
    }

    public Optional<String> getLoginName() {
        return Optional.ofNullable(loginName);
    }

    /**
     * The account's SID.
     */
    public Optional<String> getAddr() {
        return Optional.ofNullable(addr);
    }

    public Optional<String> getFullName() {
        return Optional.ofNullable(fullName);
    }

    public Optional<OsAccountStatus> getOsAccountStatus() {
        return Optional.ofNullable(status);
    }

    public List<OsAccountAttribute> getExtendedOsAccountAttributes() throws TskCoreException {
        Blackboard blackboard = getSleuthkitCase().getBlackboard();
        return getSleuthkitCase().read(connection -> SleuthkitCase.query(connection,
                "SELECT * FROM tsk_os_account_attributes WHERE os_account_obj_id = ? ORDER BY id",
                rs -> new OsAccountAttribute(blackboard.getAttributeType(rs.getInt("attribute_type_id")), rs), getId()));
    }
}
