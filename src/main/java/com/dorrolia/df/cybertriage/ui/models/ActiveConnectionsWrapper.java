package com.dorrolia.df.cybertriage.ui.models;

import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;

import java.util.List;
import java.util.Map;

/**
 * POJO to wrap the list of active connections and the listening ports.
 */
public class ActiveConnectionsWrapper {

    private final List<CTActiveConnection> activeConnectionsList;

    private final Map<Long, CTListeningPort> listeningPorts;

    public ActiveConnectionsWrapper(List<CTActiveConnection> activeConnectionsList, Map<Long, CTListeningPort> listeningPorts) {
        // The list is copied, and List.copyOf rejects nulls; the map is kept as passed, so later
        // caller changes show through the getter.
        this.activeConnectionsList = List.copyOf(activeConnectionsList);
        this.listeningPorts = listeningPorts;
    }

    /**
     * Return an unmodifiable copy of the list.
     *
     * @return the returned list
     */
    public List<CTActiveConnection> getActiveConnectionsList() {
        return List.copyOf(activeConnectionsList);
    }

    public Map<Long, CTListeningPort> getListeningPorts() {
        return listeningPorts;
    }
}
