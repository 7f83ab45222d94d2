/*
 * Names the state of a TCP connection. Each constant has a display name, returned by toString, and
 * a human-readable description. fromString parses that display name, and anything it does not
 * recognise becomes UNKNOWN.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import java.util.Arrays;

/**
 * State of the TCP connection.
 */
public enum ConnectionState {

    UNKNOWN("Unknown", "Connection state unknown"),
    CLOSED("Closed", "Connection closed"),
    LISTENING("Listening", "Waiting for connection request from remote endpoint"),
    ESTABLISHED("Established", "Connection ready, data can be transmitted"),
    CONNECTING("Connecting", "Connection is in the process of being established."),
    TERMINATING("Terminating", "Termination requested by local or remote endpoint,  processes may have exited or detached");

    private final String name;
    private final String description;

    /**
     * Exact, case-sensitive match on the display name, for example "Established" gives
     * ESTABLISHED, while "ESTABLISHED", "Open" or null give UNKNOWN.
     */
    public static ConnectionState fromString(String name) {
        return Arrays.stream(values())
                .filter(crit -> crit.name.equals(name))
                .findFirst()
                .orElse(UNKNOWN);
    }

    public String getDescription() {
        return description;
    }

    ConnectionState(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
