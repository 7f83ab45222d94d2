/*
 * Collects the active network connections tied to the selected threat item and wraps them for the
 * UI. The setter stores the item, and the supplier branches on its runtime type each time it runs.
 * A process instance is matched by PID and also gets a map of TCP listening ports. A web artifact
 * or DNS cache entry is matched by remote host identifier. A listening port is matched by both
 * remote host identifier and PID. Any other type, or no selection, yields an empty Optional.
 */
package com.dorrolia.df.cybertriage.ui.controls.suppliers;

import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTDNSCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ActiveConnectionsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatedActiveConnectionsSupplier {

    private final static Logger LOGGER = LoggerFactory.getLogger(RelatedActiveConnectionsSupplier.class.getName());

    private ThreatItem selectedThreatItem;

    public final void setSelectedThreatItem(ThreatItem selectedThreatItem) {
        this.selectedThreatItem = selectedThreatItem;
    }

    public final Supplier<Optional<ActiveConnectionsWrapper>> get() {
        return relatedActiveConnectionsSupplier;
    }

    /**
     * Every branch reads connections from the session cache for the selected item's own
     * collection, so matches never cross collections.
     */
    private final Supplier<Optional<ActiveConnectionsWrapper>> relatedActiveConnectionsSupplier = () -> {
        List<CTActiveConnection> relatedActiveConnections = new ArrayList<>();
        if (Objects.nonNull(selectedThreatItem)) {
            if (selectedThreatItem instanceof CTProcessInstance) {
                CTProcessInstance selProcess = (CTProcessInstance) selectedThreatItem;
                relatedActiveConnections
                        .addAll(CachedSessionItems.getActiveConnections(selProcess.getCollectionId())
                                .stream()
                                .filter(con -> Objects.equals(con.getPID(),selProcess.getPID()))
                                .collect(Collectors.toList()));
                // The second wrapper argument maps the local port to the listening port, keeping
                // only TCP entries (compared ignoring case). The merge function keeps the later
                // entry when two ports share a local port, so two TCP entries on port 445 leave
                // only the second. Without it, toMap would throw IllegalStateException.
                return Optional.of(new ActiveConnectionsWrapper(relatedActiveConnections,
                        CachedSessionItems.getListeningPorts(selProcess.getCollectionId()).stream()
                        .filter(localPort -> localPort.getConnectionType().equalsIgnoreCase("TCP"))
                        .collect(Collectors.toMap(CTListeningPort::getLocalPort, Function.identity(), (p1, p2) -> p2))));
            } else if (selectedThreatItem instanceof CTWebArtifact) {
                CTWebArtifact webArtifact = (CTWebArtifact) selectedThreatItem;
                relatedActiveConnections
                        .addAll(CachedSessionItems.getActiveConnections(webArtifact.getCollectionId())
                                .stream()
                                .filter(con -> con.getRemoteHostIdentifier().equals(webArtifact.getRemoteHostIdentifier()))
                                .collect(Collectors.toList()));
                // Only the process branch builds a port map. This branch and the two below pass
                // null, so wrapper consumers get no port lookup for these types.
                return Optional.of(new ActiveConnectionsWrapper(relatedActiveConnections,null));
            }else if(selectedThreatItem instanceof  CTListeningPort){
             CTListeningPort port = (CTListeningPort) selectedThreatItem;
                relatedActiveConnections
                        .addAll(CachedSessionItems.getActiveConnections(port.getCollectionId())
                                .stream()
                                .filter(con -> con.getRemoteHostIdentifier().equals(port.getRemoteHostIdentifier()) && (con.getPID()==port.getPID()))
                                .collect(Collectors.toList()));
                return Optional.of(new ActiveConnectionsWrapper(relatedActiveConnections,null));
            }else if(selectedThreatItem instanceof CTDNSCacheEntry){
                CTDNSCacheEntry dnsEntry = (CTDNSCacheEntry) selectedThreatItem;
                            relatedActiveConnections
                        .addAll(CachedSessionItems.getActiveConnections(dnsEntry.getCollectionId())
                                .stream()
                                .filter(con -> con.getRemoteHostIdentifier().equals(dnsEntry.getRemoteHostIdentifier()))
                                .collect(Collectors.toList()));
                             // Returns a present wrapper even when the list is empty, unlike the
                             // fall-through case below.
                             return Optional.of(new ActiveConnectionsWrapper(relatedActiveConnections,null));
            }
        }
        // Reached with no selection, or with a type other than the four handled above.
        return Optional.empty();
    };
}
