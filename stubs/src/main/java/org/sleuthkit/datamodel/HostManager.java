// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

/**
 * Hosts of a case. Host names are unique, compared without regard to case.
 */
public class HostManager {

    private final SleuthkitCase sleuthkitCase;

    HostManager(SleuthkitCase sleuthkitCase) {
        this.sleuthkitCase = sleuthkitCase;
    }

    /**
     * Adds a host; a name already taken gets " (1)", " (2)"... appended.
     */
    long newHost(Connection connection, String name) throws SQLException, TskCoreException {
        String free = name;
        for (int i = 1; findByName(connection, free) != null; i++) {
            free = name + " (" + i + ")";
        }
        return SleuthkitCase.insert(connection, "INSERT INTO tsk_hosts (name) VALUES (?)", "id", free);
    }

    private static Host findByName(Connection connection, String name) throws SQLException, TskCoreException {
        return SleuthkitCase.queryOne(connection, "SELECT id, name FROM tsk_hosts WHERE LOWER(name) = LOWER(?)",
                rs -> new Host(rs.getLong("id"), rs.getString("name")), name);
    }

    public Optional<Host> getHostByName(String name) throws TskCoreException {
        return Optional.ofNullable(sleuthkitCase.read(connection -> findByName(connection, name)));
    }

    /**
     * Renames a host; fails when another host has the name already.
     */
    public Host updateHostName(Host host, String newName) throws TskCoreException {
        return sleuthkitCase.write(null, connection -> {
            Host existing = findByName(connection, newName);
            if (existing != null && existing.getHostId() != host.getHostId()) {
                throw new TskCoreException("Error updating host with name " + newName + ": the name is used by another host");
            }
            SleuthkitCase.update(connection, "UPDATE tsk_hosts SET name = ? WHERE id = ?", newName, host.getHostId());
            return new Host(host.getHostId(), newName);
        });
    }

    public Host getHostByDataSource(DataSource dataSource) throws TskCoreException {
        Host host = sleuthkitCase.read(connection -> SleuthkitCase.queryOne(connection, "SELECT tsk_hosts.id, tsk_hosts.name FROM tsk_hosts "
                + "JOIN data_source_info ON data_source_info.host_id = tsk_hosts.id WHERE data_source_info.obj_id = ?",
                rs -> new Host(rs.getLong("id"), rs.getString("name")), dataSource.getId()));
        if (host == null) {
            throw new TskCoreException("No host for data source " + dataSource.getId());
        }
        return host;
    }
}
