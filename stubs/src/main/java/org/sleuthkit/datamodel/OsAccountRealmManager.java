// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Realms of the OS accounts of a case.
 */
public class OsAccountRealmManager {

    private final SleuthkitCase sleuthkitCase;

    OsAccountRealmManager(SleuthkitCase sleuthkitCase) {
        this.sleuthkitCase = sleuthkitCase;
    }

    public OsAccountRealm getRealmByRealmId(long id) throws TskCoreException {
        OsAccountRealm realm = sleuthkitCase.read(connection -> SleuthkitCase.queryOne(connection,
                "SELECT realm_name, realm_addr FROM tsk_os_account_realms WHERE id = ?",
                rs -> new OsAccountRealm(rs.getString("realm_name"), rs.getString("realm_addr")), id));
        if (realm == null) {
            throw new TskCoreException("No OS account realm with id " + id);
        }
        return realm;
    }

    /**
     * The id of the realm for a domain SID and/or realm name as seen on a host: a realm with the
     * same SID, else one with the same name that is a domain or local to that host; null when
     * there is none.
     */
    static Long findRealm(Connection connection, String realmAddr, String realmName, Host host) throws SQLException, TskCoreException {
        Long id = null;
        if (realmAddr != null) {
            id = SleuthkitCase.queryOne(connection, "SELECT id FROM tsk_os_account_realms WHERE realm_addr = ? ORDER BY id",
                    rs -> rs.getLong(1), realmAddr);
        }
        if (id == null && realmName != null) {
            id = SleuthkitCase.queryOne(connection, "SELECT id FROM tsk_os_account_realms WHERE LOWER(realm_name) = LOWER(?) "
                    + "AND (scope_host_id IS NULL OR scope_host_id = ?) ORDER BY id", rs -> rs.getLong(1), realmName, host.getHostId());
        }
        return id;
    }

    /**
     * The realm for a domain SID and/or realm name, added (scoped to the host when local) if
     * there is none; a found realm learns a SID or name it lacked.
     */
    static long findOrCreateRealm(Connection connection, String realmAddr, String realmName, Host host, OsAccountRealm.RealmScope scope)
            throws SQLException, TskCoreException {
        Long id = findRealm(connection, realmAddr, realmName, host);
        if (id == null) {
            return SleuthkitCase.insert(connection, "INSERT INTO tsk_os_account_realms (realm_name, realm_addr, scope_host_id) VALUES (?, ?, ?)",
                    "id", realmName, realmAddr, scope == OsAccountRealm.RealmScope.LOCAL ? host.getHostId() : null);
        }
        SleuthkitCase.update(connection, "UPDATE tsk_os_account_realms SET realm_name = COALESCE(realm_name, ?), "
                + "realm_addr = COALESCE(realm_addr, ?) WHERE id = ?", realmName, realmAddr, id);
        return id;
    }
}
