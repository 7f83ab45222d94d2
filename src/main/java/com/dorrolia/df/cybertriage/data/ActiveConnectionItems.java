/*
 * Turns active-connection and listening-port records into connection table rows and decides each
 * row's direction. On the first call, process reads the collection's host and collection info to
 * decide whether direction can be worked out at all. A repeated record id then only reloads its
 * existing row. A new active connection becomes a row, and the row factory is given the
 * listening-port map. A TCP listening port is stored, and if a non-INCOMING connection was seen
 * earlier on its port, every row on that port is marked INCOMING. Connections and ports may arrive
 * in either order; getItems returns a snapshot list of the rows.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.ui.models.ConnectionTableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Processor for CTActiveConnection + CTListeningPort items for network connections.
 * Determines the connection direction by matching ActiveConnection items against ListeningPort items for the same port.
 * Produces ConnectionTableEntry objects
 */
public class ActiveConnectionItems implements ItemProcessor<List<ConnectionTableEntry<? extends NetworkConnectionDescriptor>>> {

    /**
     * Rows keyed by record id; these are the only rows getItems returns.
     */
    private final ConcurrentHashMap<Long, ConnectionTableEntry<? extends NetworkConnectionDescriptor>> items = new ConcurrentHashMap<>(3000); 
    /**
     * Keyed by local port, not record id. A later connection on the same port replaces the earlier
     * one here; when the listening port arrives, every row on that port is marked INCOMING.
     */
    private final ConcurrentHashMap<Long, ConnectionTableEntry<? extends NetworkConnectionDescriptor>> unresolved = new ConcurrentHashMap<>(3000); 
    /**
     * TCP listening ports keyed by local port, passed live to ConnectionTableEntry.newInstance;
     * filled only while determineDirection is true.
     */
    private final ConcurrentHashMap<Long, CTListeningPort> listeningPorts =  new ConcurrentHashMap<>(3000); 
    private boolean determineDirection = true; // some targets don't have enough info to reliably determine the direction
    /**
     * Set after the first host check so later calls skip the lock; a NumberFormatException still
     * sets it, so the check is not retried.
     */
    private final AtomicBoolean targetInfoLoaded = new AtomicBoolean(false);
    

    @Override
    public List<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> getItems() {
        return items.values().stream().collect(Collectors.toList());
    }

    @Override
    public boolean process(ThreatItem item) {
        
        if (!targetInfoLoaded.get()) {
            synchronized(this) {
                try {
                    final String ntVersion = CachedHostInfo.get().getHostInfo(item.getCollectionId()).isPresent() ? ((CTHostInfo) CachedHostInfo.get().getHostInfo(item.getCollectionId()).get()).getWinNTVersion() : "";
                    final String volatilityProfile = CachedCollectionInfo.get().getCollectionInfo(item.getCollectionId()).isPresent() ? ((CTCollectionInfo) CachedCollectionInfo.get().getCollectionInfo(item.getCollectionId()).get()).getVolatilityProfile() : "";
                    // isNoneBlank is false if either value is blank, so missing info leaves
                    // direction on and Double.valueOf only sees non-blank text; e.g. version "5.1"
                    // gives 5.1, intValue 5, which is below 6 and turns direction off, while "6.1"
                    // gives 6 and keeps it on.
                    if (StringUtils.isNoneBlank(volatilityProfile, ntVersion) && (Double.valueOf(ntVersion).intValue() < 6)) {
                        // XP does not reliably get connections for listening ports. 
                        determineDirection = false;
                    }
                } catch (NumberFormatException nfe) {
                    // An NT version that is not a number leaves determineDirection unchanged.
                    ;
                }
                targetInfoLoaded.set(true);
            }
        }
        
        // A repeated record id reloads the row on the FX thread and reports false; its direction
        // is not recomputed.
        if (items.containsKey(item.getRecordId())) {
            final ConnectionTableEntry<? extends NetworkConnectionDescriptor> tableEntry = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);
            return false;
        }

        if (item instanceof CTActiveConnection) {
            final NetworkConnectionDescriptor connection = (NetworkConnectionDescriptor) item;

            final ConnectionTableEntry<? extends NetworkConnectionDescriptor> tableEntry = ConnectionTableEntry.newInstance(connection, listeningPorts);
            // Rows not already INCOMING are parked under their local port so a later listening
            // port can flip them; a later row on the same port replaces the parked one.
            if (tableEntry.directionProperty().get() != RelativeDirection.INCOMING) {
                unresolved.put(tableEntry.localPortProperty().get(), tableEntry);
            }

            // With direction turned off the row shows UNKNOWN whatever newInstance chose, and
            // listening ports are then ignored, so unresolved is never read.
            if (!determineDirection) {
                tableEntry.directionProperty().set(RelativeDirection.UNKNOWN);
            }

            items.put(item.getRecordId(), tableEntry);
            return true;

        } else if (item instanceof CTListeningPort && determineDirection && ((CTListeningPort) item).getConnectionType().equalsIgnoreCase("TCP")) {

            final Long localPort = ((CTListeningPort) item).getLocalPort();
            listeningPorts.put(localPort, (CTListeningPort) item);

            // The scan walks all rows, not only the parked one, so every row on this port becomes
            // INCOMING, including rows displaced from unresolved; the port itself yields no row,
            // hence false.
            if (unresolved.containsKey(localPort)) {
                // A connection on this port was seen before its listening port
                items.values().stream()
                        .filter(entry -> localPort.equals(entry.localPortProperty().get()))
                        .forEach(entry -> entry.directionProperty().set(RelativeDirection.INCOMING));
                return false;
            }
        }

        // UDP ports, ports arriving while direction is off, and ports with no earlier connection
        // are stored or dropped without producing a row.
        return false;
    }

    @Override
    public boolean canProcess(ThreatItem item) {
        // Both record types are accepted here; the TCP and determineDirection filters apply inside
        // process.
        return (item instanceof CTActiveConnection || item instanceof CTListeningPort);
    }

    /**
     * Affects only records processed afterwards; a true set before the first process call can
     * still be turned false by the host check, but false is never turned back to true.
     */
    void setDetermineDirection(boolean determineDirection) {
        this.determineDirection = determineDirection;
    }

}
