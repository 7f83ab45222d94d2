/*
 * Keeps a row for each non-loopback listening-port record and tracks how many active connections
 * use each local port. Connections are grouped by local port and then by remote port, so two
 * connections sharing both ports count once, the later replacing the earlier. Either record may
 * come first: a new port row takes the count gathered so far, and a connection arriving after its
 * port's row updates that row's count on the FX thread. Connections never create rows, so they
 * always return false.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.PortTableEntry;
import com.dorrolia.df.cybertriage.utils.IPAddressUtils;
import com.dorrolia.fx.utils.FXUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stores listening ports on the network from non-loopback CTListeningPort records.
 * Links CTActiveConnection records to corresponding CTListeningPort record . 
 * Get PortTableEntrys for display
 */
public class PortItems implements ItemProcessor {

    /**
     * Listening-port rows keyed by record id; these are what getItems returns.
     */
    private final ConcurrentHashMap<Long, PortTableEntry<CTListeningPort>> items = new ConcurrentHashMap<>(1000);

    /**
     * Local port to (remote port to latest connection); a row's count is the inner map's size.
     * E.g. 443 from 50000, 443 from 50001, then 443 from 50000 again gives a count of 2.
     */
    private final ConcurrentHashMap<Long, Map<Long, CTActiveConnection>> activeConnectionsByPortMap = new ConcurrentHashMap<>(1000);
    /**
     * Local port to the latest row on that port; a second listening record on the same port
     * replaces the first here, so only the later row's count follows later connections.
     */
    private final ConcurrentHashMap<Long, PortTableEntry<CTListeningPort>> portTableMap = new ConcurrentHashMap<>(1000);

    @Override
    public List<PortTableEntry<CTListeningPort>> getItems() {
        return items.values().stream().collect(Collectors.toList());
    }

    @Override
    public boolean process(ThreatItem item) {
        if (item instanceof CTListeningPort) {

            if (items.containsKey(item.getRecordId())) {
                final PortTableEntry<CTListeningPort> tableEntry = items.get(item.getRecordId());
                reloadThreatItem(tableEntry, item);
                return false;
            }

            final CTListeningPort lp = (CTListeningPort) item;
            final PortTableEntry entry = PortTableEntry.getInstance(lp);
            items.put(item.getRecordId(), entry);
            // Connections seen before this port are counted into the new row at once.
            if (activeConnectionsByPortMap.containsKey(lp.getLocalPort())) {
                entry.activeConnectionCountProperty().set(activeConnectionsByPortMap.get(lp.getLocalPort()).size());
            }
            
            portTableMap.put(lp.getLocalPort(), entry);

            return true;

        }

        if (item instanceof CTActiveConnection connection) {
            
            // computeIfAbsent creates the inner map atomically, so concurrent connections on a new
            // local port share one map.
            activeConnectionsByPortMap.computeIfAbsent(connection.getLocalPort(), v -> new ConcurrentHashMap<>()).put(connection.getRemotePort(), connection);
            if(portTableMap.containsKey(connection.getLocalPort())) {
                // The entry may already be shown, so its count changes on the FX thread.
                FXUtils.executeOnFxThread(() -> portTableMap.get(connection.getLocalPort()).activeConnectionCountProperty().set(activeConnectionsByPortMap.get(connection.getLocalPort()).size()));
            }

        }

       
        return false;
    }

    @Override
    public boolean canProcess(ThreatItem item) {
        // && binds tighter than ||: the loopback test applies only to listening ports, so
        // connections on loopback ports are still counted though their ports get no row.
        return item instanceof CTListeningPort && !IPAddressUtils.isLoopbackIP(((CTListeningPort) item).getLocalIP()) || item instanceof CTActiveConnection;
    }

}
