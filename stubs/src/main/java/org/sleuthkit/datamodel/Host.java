// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

/**
 * A host data was collected from (row of tsk_hosts).
 */
public class Host {

    private final long hostId;
    private final String name;

    Host(long hostId, String name) {
        this.hostId = hostId;
        this.name = name;
    }

    public long getHostId() {
        return hostId;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Host other && other.hostId == hostId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(hostId);
    }

    @Override
    public String toString() {
        return name;
    }
}
