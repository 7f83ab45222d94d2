package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * Immutable key for network bound ports. Translates CTListeningPort and CTActiveConnection records into a hashable key.
 */
@Immutable
public class BoundPort {

    private final String ip;
    private final long port;
    private final String protocol;
    private final long pid;

    public BoundPort(final String ip, final long port, final String protocol, final long pid) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.pid = pid;
    }

    BoundPort(final CTListeningPort listeningPort) {
        this.ip = listeningPort.getLocalIP();
        this.port = listeningPort.getLocalPort();
        this.protocol = listeningPort.getConnectionType();
        this.pid = listeningPort.getPID();
    }

    BoundPort(final CTActiveConnection activeConnection) {
        this.ip = activeConnection.getLocalIP();
        this.port = activeConnection.getLocalPort();
        this.protocol = activeConnection.getConnectionType();
        this.pid = activeConnection.getPID();
    }

    BoundPort createGeneric() {
        return new BoundPort("0.0.0.0", this.port, this.protocol, this.pid);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.ip);
        // Folds the high and low 32 bits of the long together, as Long.hashCode does, so ports and
        // pids above the int range still spread.
        hash = 37 * hash + (int) (this.port ^ (this.port >>> 32));
        hash = 37 * hash + Objects.hashCode(this.protocol);
        hash = 37 * hash + (int) (this.pid ^ (this.pid >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a BoundPort.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BoundPort other = (BoundPort) obj;
        // Objects.equals treats two null values as equal; text is compared case-sensitively, so
        // "TCP" and "tcp" give different keys.
        if (!Objects.equals(this.ip, other.ip)) {
            return false;
        }
        if (this.port != other.port) {
            return false;
        }
        if (!Objects.equals(this.protocol, other.protocol)) {
            return false;
        }
        return this.pid == other.pid;
    }
}
