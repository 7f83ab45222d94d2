// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

/**
 * A host name or IP address seen in a case (row of tsk_host_addresses).
 */
public class HostAddress extends Content {

    /**
     * Kind of address; DNS_AUTO asks for the kind to be worked out from the text.
     */
    public enum HostAddressType {
        DNS_AUTO(0),
        IPV4(1),
        IPV6(2),
        HOSTNAME(3);

        private final int id;

        HostAddressType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static HostAddressType fromID(int id) {
            for (HostAddressType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown host address type " + id);
        }
    }

    private final HostAddressType addressType;
    private final String address;

    HostAddress(SleuthkitCase sleuthkitCase, long id, HostAddressType addressType, String address) {
        super(sleuthkitCase, id);
        this.addressType = addressType;
        this.address = address;
    }

    public HostAddressType getAddressType() {
        return addressType;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String getName() {
        return address;
    }
}
