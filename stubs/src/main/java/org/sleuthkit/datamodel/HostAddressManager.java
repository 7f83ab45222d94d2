// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import com.google.common.net.InetAddresses;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

/**
 * Host names and IP addresses of a case, which data source used them, which host name resolved
 * to which IP address, and which host had which address. Host names are compared without regard
 * to case.
 */
public class HostAddressManager {

    private static final String ADDRESS_SELECT = "SELECT id, address_type, address FROM tsk_host_addresses ";

    private final SleuthkitCase sleuthkitCase;

    HostAddressManager(SleuthkitCase sleuthkitCase) {
        this.sleuthkitCase = sleuthkitCase;
    }

    /**
     * The kind of an address: IPv4, IPv6 or else a host name.
     */
    private static HostAddress.HostAddressType resolveType(HostAddress.HostAddressType type, String address) {
        if (type != HostAddress.HostAddressType.DNS_AUTO) {
            return type;
        }
        if (InetAddresses.isInetAddress(address)) {
            return address.contains(":") ? HostAddress.HostAddressType.IPV6 : HostAddress.HostAddressType.IPV4;
        }
        return HostAddress.HostAddressType.HOSTNAME;
    }

    private HostAddress address(java.sql.ResultSet rs) throws SQLException {
        return new HostAddress(sleuthkitCase, rs.getLong("id"), HostAddress.HostAddressType.fromID(rs.getInt("address_type")), rs.getString("address"));
    }

    private HostAddress find(Connection connection, HostAddress.HostAddressType type, String address) throws SQLException, TskCoreException {
        HostAddress.HostAddressType resolved = resolveType(type, address);
        return SleuthkitCase.queryOne(connection, ADDRESS_SELECT + "WHERE address_type = ? AND LOWER(address) = LOWER(?)",
                this::address, resolved.getId(), address);
    }

    public Optional<HostAddress> getHostAddress(HostAddress.HostAddressType type, String address) throws TskCoreException {
        return Optional.ofNullable(sleuthkitCase.read(connection -> find(connection, type, address)));
    }

    public HostAddress getHostAddress(long id) throws TskCoreException {
        HostAddress address = sleuthkitCase.read(connection -> SleuthkitCase.queryOne(connection, ADDRESS_SELECT + "WHERE id = ?", this::address, id));
        if (address == null) {
            throw new TskCoreException("No host address with id " + id);
        }
        return address;
    }

    /**
     * The address with this text, added when the case does not have it yet.
     */
    public HostAddress newHostAddress(HostAddress.HostAddressType type, String address) throws TskCoreException {
        return sleuthkitCase.write(null, connection -> {
            HostAddress existing = find(connection, type, address);
            if (existing != null) {
                return existing;
            }
            HostAddress.HostAddressType resolved = resolveType(type, address);
            long id = SleuthkitCase.insertObject(connection, null, SleuthkitCase.OBJ_HOST_ADDRESS);
            SleuthkitCase.update(connection, "INSERT INTO tsk_host_addresses (id, address_type, address) VALUES (?, ?, ?)", id, resolved.getId(), address);
            return new HostAddress(sleuthkitCase, id, resolved, address);
        });
    }

    /**
     * Records that the host name resolved to the IP address (once per pair).
     */
    public void addHostNameAndIpMapping(HostAddress dnsNameAddress, HostAddress ipAddress, Long time, Content source) throws TskCoreException {
        addHostNameAndIpMapping(dnsNameAddress, ipAddress, time, source, null);
    }

    public void addHostNameAndIpMapping(HostAddress dnsNameAddress, HostAddress ipAddress, Long time, Content source,
            SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        sleuthkitCase.write(transaction, connection -> {
            if (SleuthkitCase.queryOne(connection, "SELECT id FROM tsk_host_address_dns_ip_map WHERE dns_address_id = ? AND ip_address_id = ?",
                    rs -> rs.getLong(1), dnsNameAddress.getId(), ipAddress.getId()) == null) {
                SleuthkitCase.update(connection, "INSERT INTO tsk_host_address_dns_ip_map (dns_address_id, ip_address_id, source_obj_id, time) "
                        + "VALUES (?, ?, ?, ?)", dnsNameAddress.getId(), ipAddress.getId(), source == null ? null : source.getId(), time);
            }
            return null;
        });
    }

    /**
     * Whether an IP address is known for the host name address with this id.
     */
    public boolean hostNameAndIpMappingExists(long dnsNameAddressId) throws TskCoreException {
        return sleuthkitCase.read(connection -> SleuthkitCase.queryOne(connection,
                "SELECT COUNT(*) FROM tsk_host_address_dns_ip_map WHERE dns_address_id = ?", rs -> rs.getLong(1), dnsNameAddressId)) > 0;
    }

    /**
     * The IP addresses of a host name: those it resolved to and those of the host with that name.
     */
    public List<HostAddress> getIpAddress(String hostName) throws TskCoreException {
        return sleuthkitCase.read(connection -> SleuthkitCase.query(connection, ADDRESS_SELECT + "WHERE address_type IN (?, ?) AND ("
                + "id IN (SELECT ip_map.ip_address_id FROM tsk_host_address_dns_ip_map AS ip_map "
                + "JOIN tsk_host_addresses AS names ON names.id = ip_map.dns_address_id WHERE LOWER(names.address) = LOWER(?)) "
                + "OR id IN (SELECT host_map.addr_obj_id FROM tsk_host_address_map AS host_map "
                + "JOIN tsk_hosts ON tsk_hosts.id = host_map.host_id WHERE LOWER(tsk_hosts.name) = LOWER(?))) ORDER BY id",
                this::address, HostAddress.HostAddressType.IPV4.getId(), HostAddress.HostAddressType.IPV6.getId(), hostName, hostName));
    }

    /**
     * Records that the address was used in the content (a data source or an object in one).
     */
    public void addUsage(Content content, HostAddress address) throws TskCoreException {
        sleuthkitCase.write(null, connection -> {
            if (SleuthkitCase.queryOne(connection, "SELECT id FROM tsk_host_address_usage WHERE addr_obj_id = ? AND obj_id = ?",
                    rs -> rs.getLong(1), address.getId(), content.getId()) == null) {
                Long dataSourceId = SleuthkitCase.dataSourceOf(connection, content.getId());
                SleuthkitCase.update(connection, "INSERT INTO tsk_host_address_usage (addr_obj_id, obj_id, data_source_obj_id) VALUES (?, ?, ?)",
                        address.getId(), content.getId(), dataSourceId == null ? content.getId() : dataSourceId);
            }
            return null;
        });
    }

    public List<HostAddress> getHostAddressesUsedOnDataSource(Content dataSource) throws TskCoreException {
        return sleuthkitCase.read(connection -> SleuthkitCase.query(connection, ADDRESS_SELECT + "WHERE id IN "
                + "(SELECT addr_obj_id FROM tsk_host_address_usage WHERE data_source_obj_id = ?) ORDER BY id", this::address, dataSource.getId()));
    }

    /**
     * Records that the host had the address from the given time on.
     */
    public void assignHostToAddress(Host host, HostAddress address, Long time, Content source) throws TskCoreException {
        sleuthkitCase.write(null, connection -> SleuthkitCase.update(connection,
                "INSERT INTO tsk_host_address_map (host_id, addr_obj_id, source_obj_id, time) VALUES (?, ?, ?, ?)",
                host.getHostId(), address.getId(), source == null ? null : source.getId(), time));
    }
}
