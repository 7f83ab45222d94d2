/*
 * createOrUpgrade drives the work. It checks whether the database exists and, if not, prepares an
 * empty file folder or PostgreSQL database. It then opens one connection and either hands it to
 * updateSchema or runs the three abstract creation steps under a single commit. While that call
 * runs, the connection is kept in a field so subclass steps can read info values through
 * getInfoValueString; outside it the field is null and such reads fail. The constructor used fixes
 * each instance to SQLite or PostgreSQL, and a non-null dbPath is the test for SQLite everywhere.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.sleuthkit.datamodel.CaseDbConnectionInfo;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the factories that create one of the program's own databases, either a SQLite file or a
 * PostgreSQL database, or bring an existing one up to the current schema. A new database gets its
 * info rows, tables and indexes in one transaction; if that fails, the half-made database is
 * removed so the next start creates it again. An existing database is passed to updateSchema.
 */
public abstract class AbstractDBFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDBFactory.class);

    /**
     * Column type spellings of the database type this factory creates.
     */
    final SQLHelper dbQueryHelper;

    /**
     * SQLite file, or null for PostgreSQL.
     */
    private final String dbPath;

    /**
     * PostgreSQL database name and server, or null for SQLite.
     */
    private final String dbName;
    /**
     * Server host and port for PostgreSQL; null for SQLite, and only read on the PostgreSQL paths.
     */
    private final CaseDbConnectionInfo connectionInfo;

    /**
     * The connection createOrUpgrade works on; getInfoValueString reads through it.
     */
    private Connection connection;

    /**
     * Factory for a SQLite database file.
     */
    AbstractDBFactory(String dbPath) {
        this.dbPath = dbPath;
        this.dbName = null;
        this.connectionInfo = null;
        this.dbQueryHelper = SQLHelper.get(TskData.DbType.SQLITE);
    }

    /**
     * Factory for a PostgreSQL database on the server in connectionInfo.
     */
    AbstractDBFactory(String dbName, CaseDbConnectionInfo connectionInfo) {
        this.dbPath = null;
        this.dbName = dbName;
        this.connectionInfo = connectionInfo;
        this.dbQueryHelper = SQLHelper.get(TskData.DbType.POSTGRESQL);
    }

    /**
     * Creates the info table of a new database and its first rows.
     */
    abstract void addDbInfo(Connection conn) throws TskCoreException;

    /**
     * Creates the tables of a new database at the current schema.
     */
    abstract void addTables(Connection conn) throws TskCoreException;

    /**
     * Creates the indexes of a new database; runs after addTables.
     */
    abstract void addIndexes(Connection conn) throws TskCoreException;

    /**
     * Upgrades an existing database to the current schema. Databases without schema versions keep
     * this, which does nothing.
     */
    void updateSchema(Connection conn) throws TskCoreException {
    }

    /**
     * Creates the database if it does not exist yet, otherwise upgrades it.
     *
     * @throws TskCoreException if the server or file cannot be reached, or creation or upgrade
     *                          fails
     */
    final synchronized void createOrUpgrade() throws TskCoreException {
        // Must run before connect: a PostgreSQL database has to exist before a connection to it
        // can open, which prepareNewDatabase arranges.
        boolean exists = databaseExists();
        if (!exists) {
            // If this throws, it does so before the try below, so removeNewDatabase never runs for
            // a database that was never made.
            prepareNewDatabase();
        }

        boolean created = false;
        try (Connection conn = connect()) {
            // Published for getInfoValueString during the steps below, and cleared again in
            // finally whatever happens.
            connection = conn;
            if (exists) {
                // A failing upgrade propagates and the existing database is left in place, because
                // exists keeps the finally block from removing it.
                updateSchema(conn);
            } else {
                create(conn);
                // Set only after create returns, which is after the commit; any earlier exception
                // leaves it false.
                created = true;
            }
        } catch (SQLException ex) {
            // A SQLException from opening, from create or from closing the connection is wrapped;
            // a TskCoreException from the steps passes through unchanged.
            throw new TskCoreException("Error opening database " + getDisplayName(), ex);
        } finally {
            connection = null;
            // By this point try-with-resources has already closed the connection, so a PostgreSQL
            // database can be dropped without this factory's own session still attached to it.
            if (!exists && !created) {
                removeNewDatabase();
            }
        }
    }

    /**
     * @return the value stored under the name in the info table of the database being opened, or
     *         null if there is none
     */
    String getInfoValueString(FieldName name) throws TskCoreException {
        // Only set inside createOrUpgrade, so this works only from the steps it calls, for example
        // from updateSchema reading a stored version.
        if (connection == null) {
            throw new TskCoreException("Database " + getDisplayName() + " is not open.");
        }
        try (PreparedStatement ps = connection.prepareStatement(DBProvider.SELECT_INFO_VALUE_SQL)) {
            ps.setString(1, name.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException ex) {
            throw new TskCoreException("Error reading " + name + " from " + getDisplayName(), ex);
        }
    }

    private void create(Connection conn) throws TskCoreException, SQLException {
        LOGGER.info("Creating database {}", getDisplayName());
        // With auto-commit off, the three steps form one transaction, so after a rollback a
        // failure leaves no partial tables behind.
        conn.setAutoCommit(false);
        try {
            addDbInfo(conn);
            addTables(conn);
            addIndexes(conn);
            conn.commit();
        } catch (TskCoreException | SQLException ex) {
            // A rollback failure is only logged, so the original exception is the one thrown.
            try {
                conn.rollback();
            } catch (SQLException ex2) {
                LOGGER.error("Error rolling back creation of {}", getDisplayName(), ex2);
            }
            throw ex;
        } finally {
            conn.setAutoCommit(true);
        }
    }

    private boolean isSqlite() {
        return dbPath != null;
    }

    private String getDisplayName() {
        return isSqlite() ? dbPath : dbName + " on " + connectionInfo.getHost() + ":" + connectionInfo.getPort();
    }

    private Connection connect() throws SQLException {
        return isSqlite() ? DBProvider.connectSqlite(dbPath) : DBProvider.connectPostgres(connectionInfo, dbName);
    }

    /**
     * An empty SQLite file counts as missing; SQLite may leave one behind when it is opened and
     * nothing is written.
     */
    private boolean databaseExists() throws TskCoreException {
        if (isSqlite()) {
            Path path = Paths.get(dbPath);
            try {
                return Files.exists(path) && Files.size(path) > 0;
            } catch (IOException ex) {
                throw new TskCoreException("Error reading database file " + dbPath, ex);
            }
        }
        // Existence is checked from the maintenance database, because a connection to dbName would
        // fail when it is missing; a row in pg_database with that name means it exists.
        try (Connection conn = DBProvider.connectPostgres(connectionInfo, DBProvider.POSTGRES_MAINTENANCE_DB);
                PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
            ps.setString(1, dbName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException ex) {
            throw new TskCoreException("Error connecting to PostgreSQL server " + connectionInfo.getHost() + ":" + connectionInfo.getPort(), ex);
        }
    }

    /**
     * Creates the folders of a SQLite file, or the empty PostgreSQL database.
     */
    private void prepareNewDatabase() throws TskCoreException {
        if (isSqlite()) {
            // toAbsolutePath gives a bare file name a parent folder; without it getParent would
            // return null.
            Path parent = Paths.get(dbPath).toAbsolutePath().getParent();
            try {
                Files.createDirectories(parent);
            } catch (IOException ex) {
                throw new TskCoreException("Error creating database folder " + parent, ex);
            }
            return;
        }
        // A database name is an identifier and cannot be a statement parameter. The names come
        // from DBProvider.DBTarget.
        try (Connection conn = DBProvider.connectPostgres(connectionInfo, DBProvider.POSTGRES_MAINTENANCE_DB);
                Statement stmt = conn.createStatement()) {
            // The name goes through quoteIdentifier, so its case is kept and an embedded quote
            // cannot end the identifier.
            stmt.execute("CREATE DATABASE " + quoteIdentifier(dbName));
        } catch (SQLException ex) {
            throw new TskCoreException("Error creating database " + getDisplayName(), ex);
        }
    }

    /**
     * Deletes a SQLite file or drops a PostgreSQL database whose creation failed.
     */
    private void removeNewDatabase() {
        // Errors in here are only logged: this runs from a finally block, and throwing would
        // replace the exception that led to the removal.
        LOGGER.warn("Removing incompletely created database {}", getDisplayName());
        if (isSqlite()) {
            try {
                Files.deleteIfExists(Paths.get(dbPath));
            } catch (IOException ex) {
                LOGGER.error("Error deleting database file {}", dbPath, ex);
            }
            return;
        }
        try (Connection conn = DBProvider.connectPostgres(connectionInfo, DBProvider.POSTGRES_MAINTENANCE_DB);
                Statement stmt = conn.createStatement()) {
            // IF EXISTS lets the drop succeed even if the database is already gone.
            stmt.execute("DROP DATABASE IF EXISTS " + quoteIdentifier(dbName));
        } catch (SQLException ex) {
            LOGGER.error("Error dropping database {}", getDisplayName(), ex);
        }
    }

    private static String quoteIdentifier(String identifier) {
        // Wraps the name in double quotes and doubles any quote inside, so my"db becomes "my""db"
        // and is read as one identifier.
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
