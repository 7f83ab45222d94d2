// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * OS accounts of a case, their extended attributes and their instances on data sources.
 * <p>
 * Windows accounts are found by SID (the service accounts S-1-5-18, -19, -20 only among those
 * of the host's own realms), else by login name within the realm of that name. A SID
 * must be a user SID: a domain or local account (S-1-5-21-...), an Azure AD account
 * (S-1-12-1-...) or one of the service accounts S-1-5-18, -19, -20; group and other well-known
 * SIDs raise {@link NotUserSIDException}.
 */
public class OsAccountManager {

    private static final Pattern SERVICE_SID = Pattern.compile("(?i)S-1-5-(18|19|20)");
    private static final Pattern USER_SID = Pattern.compile(SERVICE_SID.pattern() + "|S-1-5-21(-\\d+)+|S-1-12-1(-\\d+)+");
    private static final Pattern DOMAIN_ACCOUNT_SID = Pattern.compile("(?i)(S-1-5-21(-\\d+)+)-\\d+");

    /**
     * Thrown for a SID that does not name a user account.
     */
    public static class NotUserSIDException extends TskException {

        private static final long serialVersionUID = 1L;

        public NotUserSIDException(String message) {
            super(message);
        }
    }

    /**
     * Whether an update changed the account.
     */
    public enum OsAccountUpdateStatus {
        NO_CHANGE,
        UPDATED
    }

    /**
     * Outcome of an account update: the status and the account as it is now stored.
     */
    public static final class OsAccountUpdateResult {

        private final OsAccountUpdateStatus updateStatus;
        private final OsAccount updatedAccount;

        OsAccountUpdateResult(OsAccountUpdateStatus updateStatus, OsAccount updatedAccount) {
            this.updateStatus = updateStatus;
            this.updatedAccount = updatedAccount;
        }

        public OsAccountUpdateStatus getUpdateStatusCode() {
            return updateStatus;
        }

        public Optional<OsAccount> getUpdatedAccount() {
            return Optional.ofNullable(updatedAccount);
        }
    }

    private final SleuthkitCase sleuthkitCase;

    OsAccountManager(SleuthkitCase sleuthkitCase) {
        this.sleuthkitCase = sleuthkitCase;
    }

    private static String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text.trim();
    }

    private static void checkUserSid(String sid) throws NotUserSIDException {
        if (sid != null && !USER_SID.matcher(sid).matches()) {
            throw new NotUserSIDException("Not a user SID: " + sid);
        }
    }

    /**
     * The domain SID of an account SID (the SID without its last part), null when it has none.
     */
    private static String realmAddrOf(String sid) {
        if (sid == null) {
            return null;
        }
        var matcher = DOMAIN_ACCOUNT_SID.matcher(sid);
        return matcher.matches() ? matcher.group(1).toUpperCase() : null;
    }

    private OsAccount load(Connection connection, long id) throws SQLException, TskCoreException {
        return SleuthkitCase.queryOne(connection, "SELECT * FROM tsk_os_accounts WHERE os_account_obj_id = ?", rs -> new OsAccount(sleuthkitCase, rs), id);
    }

    public OsAccount getOsAccountByObjectId(long id) throws TskCoreException {
        OsAccount account = sleuthkitCase.read(connection -> load(connection, id));
        if (account == null) {
            throw new TskCoreException("No OS account with id " + id);
        }
        return account;
    }

    /**
     * The accounts seen in a data source.
     */
    public List<OsAccount> getOsAccountsByDataSourceObjId(long dataSourceObjId) throws TskCoreException {
        return sleuthkitCase.read(connection -> SleuthkitCase.query(connection, "SELECT accounts.* FROM tsk_os_accounts AS accounts "
                + "JOIN tsk_os_account_instances AS instances ON instances.os_account_obj_id = accounts.os_account_obj_id "
                + "WHERE instances.data_source_obj_id = ? ORDER BY accounts.os_account_obj_id", rs -> new OsAccount(sleuthkitCase, rs), dataSourceObjId));
    }

    private Long findWindowsAccount(Connection connection, String sid, String loginName, String realmName, Host host)
            throws SQLException, TskCoreException {
        if (sid != null) {
            // S-1-5-18, -19 and -20 name each host's own account: only one in a realm of this host is the same
            String bySid = "SELECT os_account_obj_id FROM tsk_os_accounts WHERE UPPER(addr) = UPPER(?)";
            Long id = SERVICE_SID.matcher(sid).matches()
                    ? SleuthkitCase.queryOne(connection, bySid + " AND realm_id IN (SELECT id FROM tsk_os_account_realms WHERE scope_host_id = ?)",
                            rs -> rs.getLong(1), sid, host.getHostId())
                    : SleuthkitCase.queryOne(connection, bySid, rs -> rs.getLong(1), sid);
            if (id != null) {
                return id;
            }
        }
        if (loginName == null) {
            return null;
        }
        Long realmId = OsAccountRealmManager.findRealm(connection, realmAddrOf(sid), realmName, host);
        if (realmId == null) {
            return null;
        }
        return SleuthkitCase.queryOne(connection, "SELECT os_account_obj_id FROM tsk_os_accounts WHERE realm_id = ? AND LOWER(login_name) = LOWER(?) "
                + "ORDER BY os_account_obj_id", rs -> rs.getLong(1), realmId, loginName);
    }

    /**
     * The Windows account with this SID, or with this login name in the realm of this name.
     */
    public Optional<OsAccount> getWindowsOsAccount(String sid, String loginName, String realmName, Host referringHost)
            throws TskCoreException, NotUserSIDException {
        String userSid = blankToNull(sid);
        checkUserSid(userSid);
        return Optional.ofNullable(sleuthkitCase.read(connection -> {
            Long id = findWindowsAccount(connection, userSid, blankToNull(loginName), blankToNull(realmName), referringHost);
            return id == null ? null : load(connection, id);
        }));
    }

    /**
     * Adds a Windows account in the realm of its domain SID or name, adding the realm (scoped to
     * the host when local) if needed.
     */
    public OsAccount newWindowsOsAccount(String sid, String loginName, String realmName, Host referringHost, OsAccountRealm.RealmScope realmScope)
            throws TskCoreException, NotUserSIDException {
        String userSid = blankToNull(sid);
        String login = blankToNull(loginName);
        String realm = blankToNull(realmName);
        checkUserSid(userSid);
        if (userSid == null && login == null) {
            throw new TskCoreException("A SID or a login name is needed for a new OS account");
        }
        return sleuthkitCase.write(null, connection -> {
            long realmId = OsAccountRealmManager.findOrCreateRealm(connection, realmAddrOf(userSid), realm, referringHost, realmScope);
            long id = SleuthkitCase.insertObject(connection, null, SleuthkitCase.OBJ_OS_ACCOUNT);
            String signature = userSid != null ? userSid : (realm == null ? "" : realm + "\\") + login;
            SleuthkitCase.update(connection, "INSERT INTO tsk_os_accounts (os_account_obj_id, login_name, realm_id, addr, signature, status) "
                    + "VALUES (?, ?, ?, ?, ?, ?)", id, login, realmId, userSid, signature, OsAccount.OsAccountStatus.UNKNOWN.getId());
            return load(connection, id);
        });
    }

    /**
     * Fills in the SID, login name and realm name of an account where they were unknown.
     */
    public OsAccountUpdateResult updateCoreWindowsOsAccountAttributes(OsAccount account, String sid, String loginName, String realmName, Host referringHost)
            throws TskCoreException, NotUserSIDException {
        String userSid = blankToNull(sid);
        String login = blankToNull(loginName);
        String realm = blankToNull(realmName);
        checkUserSid(userSid);
        return sleuthkitCase.write(null, connection -> {
            int changed = 0;
            if (userSid != null && account.getAddr().isEmpty()) {
                changed += SleuthkitCase.update(connection, "UPDATE tsk_os_accounts SET addr = ?, signature = ? WHERE os_account_obj_id = ?",
                        userSid, userSid, account.getId());
            }
            if (login != null && account.getLoginName().isEmpty()) {
                changed += SleuthkitCase.update(connection, "UPDATE tsk_os_accounts SET login_name = ? WHERE os_account_obj_id = ?", login, account.getId());
            }
            if (realm != null) {
                changed += SleuthkitCase.update(connection, "UPDATE tsk_os_account_realms SET realm_name = ? WHERE id = ? AND realm_name IS NULL",
                        realm, account.getRealmId());
            }
            return new OsAccountUpdateResult(changed > 0 ? OsAccountUpdateStatus.UPDATED : OsAccountUpdateStatus.NO_CHANGE, load(connection, account.getId()));
        });
    }

    /**
     * Sets the given (non-null) standard details of an account.
     */
    public OsAccountUpdateResult updateStandardOsAccountAttributes(OsAccount account, String fullName, String accountType,
            OsAccount.OsAccountStatus accountStatus, Long creationTime) throws TskCoreException {
        return sleuthkitCase.write(null, connection -> {
            OsAccount current = load(connection, account.getId());
            int changed = 0;
            if (fullName != null && !fullName.equals(current.getFullName().orElse(null))) {
                changed += SleuthkitCase.update(connection, "UPDATE tsk_os_accounts SET full_name = ? WHERE os_account_obj_id = ?", fullName, account.getId());
            }
            if (accountType != null) {
                changed += SleuthkitCase.update(connection, "UPDATE tsk_os_accounts SET type = ? WHERE os_account_obj_id = ? AND "
                        + "(type IS NULL OR type <> ?)", accountType, account.getId(), accountType);
            }
            if (accountStatus != null && accountStatus != current.getOsAccountStatus().orElse(null)) {
                changed += SleuthkitCase.update(connection, "UPDATE tsk_os_accounts SET status = ? WHERE os_account_obj_id = ?", accountStatus.getId(), account.getId());
            }
            if (creationTime != null) {
                changed += SleuthkitCase.update(connection, "UPDATE tsk_os_accounts SET created_date = ? WHERE os_account_obj_id = ?", creationTime, account.getId());
            }
            return new OsAccountUpdateResult(changed > 0 ? OsAccountUpdateStatus.UPDATED : OsAccountUpdateStatus.NO_CHANGE, load(connection, account.getId()));
        });
    }

    public void addExtendedOsAccountAttributes(OsAccount account, List<OsAccount.OsAccountAttribute> attributes) throws TskCoreException {
        sleuthkitCase.write(null, connection -> {
            for (OsAccount.OsAccountAttribute attribute : attributes) {
                SleuthkitCase.update(connection, "INSERT INTO tsk_os_account_attributes (os_account_obj_id, host_id, source_obj_id, attribute_type_id, "
                        + AbstractAttribute.VALUE_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", attribute.insertValues());
            }
            return null;
        });
    }

    /**
     * Records that the account was seen in the data source. An account has one instance per data
     * source, which keeps the strongest type it was seen with.
     */
    public OsAccountInstance newOsAccountInstance(OsAccount account, DataSource dataSource, OsAccountInstance.OsAccountInstanceType instanceType)
            throws TskCoreException {
        OsAccountInstance.OsAccountInstanceType stored = sleuthkitCase.write(null, connection -> {
            Integer existing = SleuthkitCase.queryOne(connection, "SELECT instance_type FROM tsk_os_account_instances "
                    + "WHERE os_account_obj_id = ? AND data_source_obj_id = ?", rs -> rs.getInt(1), account.getId(), dataSource.getId());
            if (existing == null) {
                SleuthkitCase.update(connection, "INSERT INTO tsk_os_account_instances (os_account_obj_id, data_source_obj_id, instance_type) "
                        + "VALUES (?, ?, ?)", account.getId(), dataSource.getId(), instanceType.getId());
                return instanceType;
            }
            OsAccountInstance.OsAccountInstanceType current = OsAccountInstance.OsAccountInstanceType.fromID(existing);
            if (instanceType.compareTo(current) < 0) {
                SleuthkitCase.update(connection, "UPDATE tsk_os_account_instances SET instance_type = ? WHERE os_account_obj_id = ? AND data_source_obj_id = ?",
                        instanceType.getId(), account.getId(), dataSource.getId());
                return instanceType;
            }
            return current;
        });
        return new OsAccountInstance(sleuthkitCase, dataSource.getId(), stored);
    }

    public List<OsAccountInstance> getOsAccountInstances(OsAccount account) throws TskCoreException {
        return sleuthkitCase.read(connection -> SleuthkitCase.query(connection, "SELECT data_source_obj_id, instance_type FROM tsk_os_account_instances "
                + "WHERE os_account_obj_id = ? ORDER BY id", rs -> new OsAccountInstance(sleuthkitCase, rs.getLong(1),
                OsAccountInstance.OsAccountInstanceType.fromID(rs.getInt(2))), account.getId()));
    }
}
