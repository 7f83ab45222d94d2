// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

/**
 * Where a server-hosted (PostgreSQL) case database lives and how to log in to it.
 */
public class CaseDbConnectionInfo {

    private final String host;
    private final String port;
    private final String userName;
    private final String password;

    /**
     * The database kind is always PostgreSQL for a server-hosted case, so it is not kept.
     */
    public CaseDbConnectionInfo(String host, String port, String userName, String password, TskData.DbType dbType) {
        // Unlike the library, which rejects SQLite with IllegalArgumentException, this stub
        // accepts any dbType.
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * JDBC URL of the given database on this server.
     */
    String getUrl(String databaseName) {
        return "jdbc:postgresql://" + host + ":" + port + "/" + databaseName;
    }
}
