/*
 * Lists the listening ports tied to the selected threat item. The first-level supplier handles
 * processes, keeping ports in the process's collection whose PID equals the process PID; any other
 * item gives an empty Optional. The full supplier handles active connections, keeping ports whose
 * PID and remote host identifier both match the connection, and hands every other item to the
 * first-level supplier.
 */
package com.dorrolia.df.cybertriage.ui.controls.suppliers;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatedPortsSupplier {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelatedPortsSupplier.class.getName());

    private ThreatItem selectedThreatItem;

    public final void setSelectedThreatItem(ThreatItem selectedThreatItem) {
        this.selectedThreatItem = selectedThreatItem;
    }

    public final Supplier<Optional<List<CTListeningPort>>> get() {
        return allRelatedPortsSupplier;
    }

    public final Supplier<Optional<List<CTListeningPort>>> getFirstLevel() {
        return firstLevelRelatedPortsSupplier;
    }

    private final Supplier<Optional<List<CTListeningPort>>> firstLevelRelatedPortsSupplier = () -> {
        List<CTListeningPort> relatedPorts = new ArrayList<>();

        if (Objects.nonNull(selectedThreatItem)
                && selectedThreatItem instanceof CTProcessInstance) {
            CTProcessInstance process = (CTProcessInstance) selectedThreatItem;
            Collection session = selectedThreatItem.getCollection();
            relatedPorts.addAll(CachedSessionItems.getListeningPorts(session.getCollectionId()).stream()
                    .filter(port -> Objects.equals(Long.valueOf(port.getPID()), process.getPID()))
                    .collect(Collectors.toList())
            );
            // Present even when the list is empty, so "a process with no ports" differs from "not
            // a process".
            return Optional.of(relatedPorts);
        }
        return Optional.empty();
    };

    private final Supplier<Optional<List<CTListeningPort>>> allRelatedPortsSupplier = () -> {
        List<CTListeningPort> relatedPorts = new ArrayList<>();

        if (Objects.nonNull(selectedThreatItem)) {
            if (selectedThreatItem instanceof CTActiveConnection) {
                CTActiveConnection activeConnection = (CTActiveConnection) selectedThreatItem;
                Collection session = selectedThreatItem.getCollection();
                relatedPorts.addAll(CachedSessionItems.getListeningPorts(session.getCollectionId()).stream()
                        .filter(port -> ((port.getPID() == activeConnection.getPID())
                        && (port.getRemoteHostIdentifier().equals(activeConnection.getRemoteHostIdentifier()))))
                        .collect(Collectors.toList())
                );
                return Optional.of(relatedPorts);
            } else {
                // Non-connection items, including processes, get the first-level result unchanged.
                return firstLevelRelatedPortsSupplier.get();
            }
        }
        return Optional.empty();
    };
}
