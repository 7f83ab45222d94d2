/*
 * Gives callers one object per program database through which every statement runs. openDb
 * resolves the target to a SQLite file or a PostgreSQL database, lets the target's factory create
 * or upgrade it, then keeps the JDBC URL and connection properties for later connections. Each
 * execute method takes a connection from the idle pool (or opens a new one), runs one statement,
 * and puts the connection back on success or closes it on SQLException. beginTransaction instead
 * hands a connection to a CaseDbTransaction, which alone uses it until commit or rollback returns
 * it to the same pool. close() marks the provider closed, after which acquire refuses and release
 * closes whatever comes back.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.CaseDbConnectionInfo;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;

/**
 * Access to one of the program's own databases (system, analytics, threat intel, local settings or
 * a collection's scratch database), either a SQLite file or a PostgreSQL database. Opening runs the
 * target's factory first, which creates a missing database or upgrades an existing one.
 *
 * Every statement runs on a connection of its own, taken from a small pool of idle connections,
 * so threads may share one provider. Statements inside a CaseDbTransaction all run on the
 * transaction's connection until it is committed or rolled back. SQL errors surface as
 * TskCoreException.
 */
public class DBProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DBProvider.class);

    /**
     * The databases the program keeps. The name is the PostgreSQL database name, and with ".cdb"
     * appended the SQLite file name in the configured database directory.
     */
    public enum DBTarget {
        SYSTEM("ct_system"),
        ANALYTICS("ct_analytics"),
        THREAT_INTEL("ct_threat_intel"),
        LOCAL_SETTINGS("ct_local_settings"),
        SCRATCH_DATABASE("ct_scratch");

        private final String dbName;

        DBTarget(String dbName) {
            this.dbName = dbName;
        }

        public String getDbName() {
            return dbName;
        }
    }

    /**
     * Binds the parameters of a prepared statement.
     */
    @FunctionalInterface
    public interface StatementSetter {

        void set(PreparedStatement statement) throws SQLException;
    }

    /**
     * Turns a query result into a value. The result set is closed after this returns.
     */
    @FunctionalInterface
    public interface ResultSetProcessor<T> {

        T process(ResultSet resultSet) throws SQLException;
    }

    /**
     * name is the primary key of ct_app_info, so this yields at most one row.
     */
    static final String SELECT_INFO_VALUE_SQL = "SELECT value FROM ct_app_info WHERE name = ?";

    /**
     * Inserts the row, or replaces the value of an existing row with the same name. The value is
     * bound twice, as parameters 2 and 3.
     */
    private static final String UPSERT_INFO_VALUE_SQL = "INSERT INTO ct_app_info (name, value) VALUES ( ?, ? ) "
            + "ON CONFLICT (name) DO UPDATE SET value = ? ";

    /**
     * openDb and connectSqlite both build their URLs by putting this in front of the file path
     * unchanged.
     */
    private static final String SQLITE_URL_PREFIX = "jdbc:sqlite:";

    /**
     * Database every PostgreSQL server has; used when no database is named and to create the
     * program's databases.
     */
    static final String POSTGRES_MAINTENANCE_DB = "postgres";

    /**
     * How long a SQLite statement waits for another connection's write lock before failing.
     */
    private static final int SQLITE_BUSY_TIMEOUT_MS = 60000;

    /**
     * Connections beyond this many are closed when returned instead of being kept.
     */
    private static final int MAX_IDLE_CONNECTIONS = 4;

    private final DBTarget target;
    /**
     * Fixed at construction; every connection acquire opens is made from url and
     * connectionProperties.
     */
    private final String url;
    private final Properties connectionProperties;

    /**
     * Guards itself and closed.
     */
    private final Deque<Connection> idleConnections = new ArrayDeque<>();
    /**
     * Set once by close() and never reset.
     */
    private boolean closed = false;

    /**
     * Reached only from openDb, after the factory has created or upgraded the database.
     */
    private DBProvider(DBTarget target, String url, Properties connectionProperties) {
        this.target = target;
        this.url = url;
        this.connectionProperties = connectionProperties;
    }

    /**
     * Opens the target as the runtime configuration says: a PostgreSQL database when the
     * configured database type is PostgreSQL and the target can live on the server (system,
     * analytics and threat intel), otherwise the SQLite file named after the target in the
     * configured database directory.
     *
     * @throws TskCoreException if the database cannot be reached, created or upgraded
     */
    public static DBProvider openDb(DBTarget target) throws TskCoreException {
        RuntimeConfig config = LocalRuntimeConfigMgr.getRuntimeConfig();
        if (config.getDatabaseType() == DatabaseType.POSTGRESQL) {
            String host = config.getDatabaseHostNameOrIP();
            // A blank host fails at once rather than falling back to SQLite.
            if (StringUtils.isBlank(host)) {
                throw new TskCoreException("PostgreSQL is configured, but no database host is set.");
            }
            // The port number is passed as text, and the password is looked up by host name.
            CaseDbConnectionInfo info = new CaseDbConnectionInfo(host, String.valueOf(config.getDatabasePortNumber()),
                    config.getDatabaseUserName(), config.getDatabasePassword(host), TskData.DbType.POSTGRESQL);
            AbstractDBFactory factory = DBFactoryProvider.getDBFactory(target, info);
            // A null factory for this connection info sends the target on to the SQLite path
            // below, which is how the targets that cannot live on the server stay local even with
            // PostgreSQL configured.
            if (factory != null) {
                factory.createOrUpgrade();
                LOGGER.info("Opened PostgreSQL database {} on {}:{}", target.getDbName(), info.getHost(), info.getPort());
                return new DBProvider(target, postgresUrl(info, target.getDbName()), postgresProperties(info));
            }
        }
        // E.g. the scratch target resolves to ct_scratch.cdb inside the configured database
        // directory.
        return openDb(target, config.getDatabaseDirectory().resolve(target.getDbName() + ".cdb").toString());
    }

    /**
     * Opens the target as the SQLite file at dbPath, creating the file and its folders if needed.
     *
     * @throws TskCoreException if the file cannot be created, opened or upgraded
     */
    public static DBProvider openDb(DBTarget target, String dbPath) throws TskCoreException {
        AbstractDBFactory factory = DBFactoryProvider.getDBFactory(target, dbPath);
        if (factory == null) {
            throw new TskCoreException("No database factory for " + target);
        }
        // createOrUpgrade runs before the provider is constructed, so no connection this provider
        // hands out sees the old schema.
        factory.createOrUpgrade();
        LOGGER.info("Opened SQLite database {} at {}", target.getDbName(), dbPath);
        return new DBProvider(target, SQLITE_URL_PREFIX + dbPath, sqliteProperties());
    }

    /**
     * Checks that a PostgreSQL server accepts the given credentials, on the server's maintenance
     * database (the callers pass a blank dbName).
     *
     * @param info   host, port, user and password
     * @param dbName not used
     *
     * @throws TskCoreException with a message for the user when the connection fails
     */
    public static void tryConnect(CaseDbConnectionInfo info, String dbName) throws TskCoreException {
        // The maintenance database always exists, so the test does not depend on the program's
        // databases having been created yet.
        String database = POSTGRES_MAINTENANCE_DB;
        try (Connection conn = connectPostgres(info, database);
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT 1")) {
            // Reading one row forces a full round trip; the value itself is not checked.
            rs.next();
        } catch (SQLException ex) {
            LOGGER.warn("Connection test to {}:{}/{} failed: {}", info.getHost(), info.getPort(), database, ex.getMessage());
            throw new TskCoreException(String.format("Unable to connect to PostgreSQL database '%s' on %s:%s. %s",
                    database, info.getHost(), info.getPort(), ex.getMessage()), ex);
        }
    }

    /**
     * Opens a connection to a SQLite file with foreign keys enforced.
     */
    static Connection connectSqlite(String dbPath) throws SQLException {
        // Not taken from the pool, so the caller must close it. It uses the same properties as
        // pooled SQLite connections, busy timeout included.
        return DriverManager.getConnection(SQLITE_URL_PREFIX + dbPath, sqliteProperties());
    }

    static Connection connectPostgres(CaseDbConnectionInfo info, String dbName) throws SQLException {
        // Also outside the pool, so the caller closes it; tryConnect does so with
        // try-with-resources.
        return DriverManager.getConnection(postgresUrl(info, dbName), postgresProperties(info));
    }

    /**
     * Foreign keys are off by default in SQLite; the system tables rely on ON DELETE CASCADE.
     */
    private static Properties sqliteProperties() {
        SQLiteConfig config = new SQLiteConfig();
        config.enforceForeignKeys(true);
        config.setBusyTimeout(SQLITE_BUSY_TIMEOUT_MS);
        // toProperties turns these settings into JDBC properties, so they apply to every
        // connection opened with them.
        return config.toProperties();
    }

    private static String postgresUrl(CaseDbConnectionInfo info, String dbName) {
        return "jdbc:postgresql://" + info.getHost() + ":" + info.getPort() + "/" + dbName;
    }

    private static Properties postgresProperties(CaseDbConnectionInfo info) {
        Properties props = new Properties();
        // defaultString turns a null user or password into an empty string, because Properties, a
        // Hashtable, throws NullPointerException on a null value.
        props.setProperty("user", StringUtils.defaultString(info.getUserName()));
        props.setProperty("password", StringUtils.defaultString(info.getPassword()));
        return props;
    }

    /**
     * Runs an INSERT, UPDATE, DELETE or DDL statement on its own connection.
     */
    public void executeUpdate(String sql, StatementSetter setter) throws TskCoreException {
        // The connection is put back only after success; on SQLException it is closed instead, as
        // closeQuietly's comment explains.
        Connection conn = acquire();
        try {
            executeUpdate(conn, sql, setter);
        } catch (SQLException ex) {
            closeQuietly(conn);
            throw new TskCoreException("Error executing update on " + target.getDbName() + ": " + sql, ex);
        }
        release(conn);
    }

    /**
     * Runs an INSERT, UPDATE, DELETE or DDL statement within the transaction.
     */
    public void executeUpdate(CaseDbTransaction transaction, String sql, StatementSetter setter) throws TskCoreException {
        try {
            // A failure here leaves the transaction open, so the caller still has to roll it back.
            // An ended transaction makes getConnection throw TskCoreException, which passes
            // through unwrapped.
            executeUpdate(transaction.getConnection(), sql, setter);
        } catch (SQLException ex) {
            throw new TskCoreException("Error executing update on " + target.getDbName() + ": " + sql, ex);
        }
    }

    /**
     * Runs an INSERT on its own connection.
     *
     * @return the key the database assigned to the new row, or -1 if it assigned none
     */
    public long executeInsert(String sql, StatementSetter setter) throws TskCoreException {
        Connection conn = acquire();
        long key;
        try {
            // Follows the same pattern as executeUpdate: close the connection on error, release it
            // on success.
            key = executeInsert(conn, sql, setter);
        } catch (SQLException ex) {
            closeQuietly(conn);
            throw new TskCoreException("Error executing insert on " + target.getDbName() + ": " + sql, ex);
        }
        release(conn);
        return key;
    }

    /**
     * Runs an INSERT within the transaction.
     *
     * @return the key the database assigned to the new row, or -1 if it assigned none
     */
    public long executeInsert(CaseDbTransaction transaction, String sql, StatementSetter setter) throws TskCoreException {
        try {
            // As with the transactional executeUpdate, a failure does not end the transaction.
            return executeInsert(transaction.getConnection(), sql, setter);
        } catch (SQLException ex) {
            throw new TskCoreException("Error executing insert on " + target.getDbName() + ": " + sql, ex);
        }
    }

    /**
     * Runs a parameterized query and hands its result to the processor.
     *
     * @return what the processor returned
     */
    public <T> T executeQueryStatement(String sql, StatementSetter setter, ResultSetProcessor<T> processor) throws TskCoreException {
        Connection conn = acquire();
        T result;
        // The processor runs while the statement and connection are still open. It must finish
        // with the ResultSet before returning, since both are closed before the connection goes
        // back to the pool.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            setter.set(ps);
            try (ResultSet rs = ps.executeQuery()) {
                result = processor.process(rs);
            }
        } catch (SQLException ex) {
            closeQuietly(conn);
            throw new TskCoreException("Error executing query on " + target.getDbName() + ": " + sql, ex);
        }
        release(conn);
        return result;
    }

    /**
     * Runs a query that takes no parameters and hands its result to the processor.
     *
     * @return what the processor returned
     */
    public <T> T executeQueryString(String sql, ResultSetProcessor<T> processor) throws TskCoreException {
        Connection conn = acquire();
        T result;
        // The SQL runs as given, with no parameters, so any values must already be in the string.
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            result = processor.process(rs);
        } catch (SQLException ex) {
            closeQuietly(conn);
            throw new TskCoreException("Error executing query on " + target.getDbName() + ": " + sql, ex);
        }
        release(conn);
        return result;
    }

    /**
     * Starts a transaction on a connection of its own. The caller must end it with commit() or
     * rollback().
     */
    public CaseDbTransaction beginTransaction() throws TskCoreException {
        Connection conn = acquire();
        try {
            // Pooled connections are kept in auto-commit mode, and commit and rollback switch it
            // back on before returning the connection. If switching it off fails, the connection
            // is discarded rather than pooled.
            conn.setAutoCommit(false);
        } catch (SQLException ex) {
            closeQuietly(conn);
            throw new TskCoreException("Error starting transaction on " + target.getDbName(), ex);
        }
        return new CaseDbTransaction(conn);
    }

    /**
     * @return the value stored under the name in ct_app_info, or null if there is none
     */
    public String getInfoValueString(FieldName name) throws TskCoreException {
        return executeQueryStatement(SELECT_INFO_VALUE_SQL,
                ps -> ps.setString(1, name.toString()),
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Stores the value under the name in ct_app_info, adding the row if it is missing.
     */
    public void updateInfoValueString(FieldName name, String value) throws TskCoreException {
        // Parameters 2 and 3 carry the same value: 2 for a new row, 3 for the UPDATE of an
        // existing one.
        executeUpdate(UPSERT_INFO_VALUE_SQL, ps -> {
            ps.setString(1, name.toString());
            ps.setString(2, value);
            ps.setString(3, value);
        });
    }

    /**
     * Closes the idle connections. Connections still in use are closed when they are given back,
     * and later calls fail with TskCoreException.
     */
    public void close() {
        List<Connection> toClose;
        // The flag is set and the pool emptied under the lock, so acquire and release see both at
        // once. The connections are closed after the lock is dropped, so a slow close does not
        // hold up other threads.
        synchronized (idleConnections) {
            closed = true;
            toClose = new ArrayList<>(idleConnections);
            idleConnections.clear();
        }
        // A second close() finds the pool empty and closes nothing.
        toClose.forEach(DBProvider::closeQuietly);
        LOGGER.debug("Database {} closed", target.getDbName());
    }

    private static void executeUpdate(Connection conn, String sql, StatementSetter setter) throws SQLException {
        // The statement is closed here; the connection is left to the caller.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            setter.set(ps);
            ps.executeUpdate();
        }
    }

    /**
     * PostgreSQL returns every column of the new row as generated keys; the key columns of the
     * program's tables come first. SQLite returns the row id.
     */
    private static long executeInsert(Connection conn, String sql, StatementSetter setter) throws SQLException {
        // E.g. an insert into a correlation table returns its id, the first column. A missing key
        // set, no row, or a non-numeric first column gives -1.
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            setter.set(ps);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys != null && keys.next()) {
                    Object key = keys.getObject(1);
                    if (key instanceof Number) {
                        return ((Number) key).longValue();
                    }
                }
            }
        }
        return -1;
    }

    private Connection acquire() throws TskCoreException {
        // The lock covers only the closed check and the pool. A new connection is opened after the
        // lock is released, so a slow connect blocks no other thread.
        synchronized (idleConnections) {
            if (closed) {
                throw new TskCoreException("Database " + target.getDbName() + " is closed.");
            }
            // pollFirst here, with addFirst in release, makes the pool last-in, first-out: the
            // connection given back most recently is reused first. Idle connections are handed out
            // without a check that they still work; one that has died fails its statement and is
            // then closed.
            Connection conn = idleConnections.pollFirst();
            if (conn != null) {
                return conn;
            }
        }
        try {
            return DriverManager.getConnection(url, connectionProperties);
        } catch (SQLException ex) {
            throw new TskCoreException("Error connecting to database " + target.getDbName(), ex);
        }
    }

    /**
     * Gives a connection in auto-commit mode back to the pool.
     */
    private void release(Connection conn) {
        synchronized (idleConnections) {
            // E.g. with four connections already idle, a fifth one given back is closed; after
            // close() every connection given back is closed.
            if (!closed && idleConnections.size() < MAX_IDLE_CONNECTIONS) {
                idleConnections.addFirst(conn);
                return;
            }
        }
        closeQuietly(conn);
    }

    /**
     * Also used for connections that saw an error: they are not reused, in case the error came
     * from the connection itself, e.g. a restarted server.
     */
    private static void closeQuietly(Connection conn) {
        try {
            conn.close();
        } catch (SQLException ex) {
            // Errors on close are only logged, so callers can go on to throw their own, more
            // useful, exception.
            LOGGER.warn("Error closing database connection", ex);
        }
    }

    /**
     * A transaction on one connection of the provider. After commit or rollback the connection
     * goes back to the provider; a rollback after that does nothing.
     */
    public final class CaseDbTransaction {

        /**
         * Non-null while the transaction is open; commit and rollback set it to null, which is how
         * both detect an ended transaction.
         */
        private Connection connection;

        /**
         * As an inner class, it releases its connection into the pool of the provider that began
         * it.
         */
        private CaseDbTransaction(Connection connection) {
            this.connection = connection;
        }

        /**
         * Throws once the transaction has ended, so statements after commit or rollback fail
         * instead of running in auto-commit mode on a pooled connection.
         */
        private synchronized Connection getConnection() throws TskCoreException {
            if (connection == null) {
                throw new TskCoreException("Transaction on " + target.getDbName() + " has already ended.");
            }
            return connection;
        }

        /**
         * Commits the transaction. If the commit fails, the transaction is rolled back.
         */
        public synchronized void commit() throws TskCoreException {
            Connection conn = getConnection();
            // Cleared before the commit, so the transaction counts as ended whether or not the
            // commit succeeds; a caller's rollback in a catch block then returns without doing
            // anything.
            connection = null;
            try {
                conn.commit();
                // Auto-commit goes back on before the connection rejoins the pool, as release
                // requires.
                conn.setAutoCommit(true);
            } catch (SQLException ex) {
                try {
                    // After a failed commit the connection's state is unknown, so it is rolled
                    // back if possible and then closed instead of pooled.
                    conn.rollback();
                } catch (SQLException ex2) {
                    LOGGER.error("Error rolling back transaction after failed commit", ex2);
                }
                closeQuietly(conn);
                throw new TskCoreException("Error committing transaction on " + target.getDbName(), ex);
            }
            release(conn);
        }

        /**
         * Rolls the transaction back. Does nothing if it has already ended.
         */
        public synchronized void rollback() throws TskCoreException {
            if (connection == null) {
                return;
            }
            Connection conn = connection;
            // Cleared first, so a failing rollback still ends the transaction; that connection is
            // closed, not pooled.
            connection = null;
            try {
                conn.rollback();
                conn.setAutoCommit(true);
            } catch (SQLException ex) {
                closeQuietly(conn);
                throw new TskCoreException("Error rolling back transaction on " + target.getDbName(), ex);
            }
            release(conn);
        }
    }
}
