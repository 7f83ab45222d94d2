package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.data.BoundPort;

/**
 * Base interface for Network connection items that are bound.
 */
public interface BoundPortNWDescriptor extends NetworkConnectionDescriptor {

    /**
     * Returns the connection type.
     *
     * @return ConnectionType
     */
    String getConnectionType();

    /**
     * Returns the local IP.
     *
     * @return local IP string
     */
    String getLocalIP();

    /**
     * Returns the local port.
     *
     * @return local port number
     */
    long getLocalPort();

    /**
     * Returns the process id.
     *
     * @return process id
     */
    long getPID();

    /**
     * Get the BoundPort object for the item.
     *
     * @return bound port object
     */
    default BoundPort getBoundPort() {
        // A new BoundPort is built on every call from the current getter values, in the order IP,
        // port, connection type, PID.
        return new BoundPort(getLocalIP(), getLocalPort(), getConnectionType(), getPID());
    }
}
