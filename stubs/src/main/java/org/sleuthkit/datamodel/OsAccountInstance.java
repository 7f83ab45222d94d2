// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

/**
 * That an OS account was seen in a data source, and how (row of tsk_os_account_instances).
 */
public class OsAccountInstance {

    /**
     * How an account was seen, strongest first.
     */
    public enum OsAccountInstanceType {
        LAUNCHED(0, "Launched", "The account logged on or ran a program on the host"),
        ACCESSED(1, "Accessed", "The account accessed files or services on the host"),
        REFERENCED(2, "Referenced", "The account was referenced on the host, with no observed actions");

        private final int id;
        private final String name;
        private final String description;

        OsAccountInstanceType(int id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        static OsAccountInstanceType fromID(int id) {
            for (OsAccountInstanceType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown account instance type " + id);
        }

        /**
         * The type with this name (as given by getName, or the constant name), ignoring case.
         */
        public static OsAccountInstanceType fromString(String name) {
            for (OsAccountInstanceType type : values()) {
                if (type.name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown account instance type " + name);
        }
    }

    private final SleuthkitCase sleuthkitCase;
    private final long dataSourceObjId;
    private final OsAccountInstanceType instanceType;

    OsAccountInstance(SleuthkitCase sleuthkitCase, long dataSourceObjId, OsAccountInstanceType instanceType) {
        this.sleuthkitCase = sleuthkitCase;
        this.dataSourceObjId = dataSourceObjId;
        this.instanceType = instanceType;
    }

    public OsAccountInstanceType getInstanceType() {
        return instanceType;
    }

    public DataSource getDataSource() throws TskCoreException {
        try {
            return sleuthkitCase.getDataSource(dataSourceObjId);
        } catch (TskDataException ex) {
            throw new TskCoreException("Data source of the account instance not found", ex);
        }
    }
}
