// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import com.google.common.eventbus.EventBus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A case database: a SQLite file or a PostgreSQL database holding the data sources, file
 * systems, files, blackboard artifacts, scores, hosts and OS accounts of one incident.
 * <p>
 * All writes go through one connection guarded by a re-entrant write lock: a transaction holds
 * the lock from begin to commit or rollback, a nested transaction (or a write made outside a
 * transaction by the thread that holds one) becomes a savepoint of the open one. Reads from a
 * thread that holds the lock run on that connection, so they see its uncommitted rows; other
 * threads read on pooled connections and see committed data only.
 */
public class SleuthkitCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(SleuthkitCase.class);

    // tsk_objects.type codes
    static final int OBJ_IMAGE = 1;
    static final int OBJ_VOLUME_SYSTEM = 2;
    static final int OBJ_VOLUME = 3;
    static final int OBJ_FILE_SYSTEM = 4;
    static final int OBJ_FILE = 5;
    static final int OBJ_ARTIFACT = 6;
    static final int OBJ_OS_ACCOUNT = 7;
    static final int OBJ_HOST_ADDRESS = 8;

    /**
     * The library's tables; "%PK%" becomes the auto-numbered key of the database kind.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE tsk_objects (obj_id %PK%, par_obj_id BIGINT, type INTEGER NOT NULL)",
        "CREATE INDEX tsk_objects_par_obj_id_index ON tsk_objects (par_obj_id)",
        "CREATE TABLE data_source_info (obj_id BIGINT PRIMARY KEY, device_id TEXT NOT NULL, time_zone TEXT, "
        + "acquisition_details TEXT, acquisition_tool_name TEXT, acquisition_tool_version TEXT, "
        + "acquisition_tool_settings TEXT, added_date_time BIGINT, host_id BIGINT)",
        "CREATE TABLE tsk_image_info (obj_id BIGINT PRIMARY KEY, type INTEGER, ssize BIGINT, size BIGINT, "
        + "tzone TEXT, md5 TEXT, sha1 TEXT, sha256 TEXT, display_name TEXT)",
        "CREATE TABLE tsk_image_names (obj_id BIGINT NOT NULL, name TEXT NOT NULL, sequence INTEGER NOT NULL)",
        "CREATE TABLE tsk_vs_info (obj_id BIGINT PRIMARY KEY, vs_type BIGINT, img_offset BIGINT, block_size BIGINT)",
        "CREATE TABLE tsk_vs_parts (obj_id BIGINT PRIMARY KEY, addr BIGINT, start BIGINT, length BIGINT, "
        + "descr TEXT, flags BIGINT)",
        "CREATE TABLE tsk_fs_info (obj_id BIGINT PRIMARY KEY, data_source_obj_id BIGINT NOT NULL, img_offset BIGINT, "
        + "fs_type INTEGER, block_size BIGINT, block_count BIGINT, root_inum BIGINT, first_inum BIGINT, "
        + "last_inum BIGINT, display_name TEXT)",
        "CREATE TABLE tsk_files (obj_id BIGINT PRIMARY KEY, fs_obj_id BIGINT, data_source_obj_id BIGINT NOT NULL, "
        + "attr_type INTEGER, attr_id INTEGER, name TEXT NOT NULL, meta_addr BIGINT, meta_seq BIGINT, "
        + "dir_flags INTEGER, meta_flags INTEGER, meta_type INTEGER, size BIGINT, ctime BIGINT, crtime BIGINT, "
        + "atime BIGINT, mtime BIGINT, md5 TEXT, sha256 TEXT, sha1 TEXT, mime_type TEXT, parent_path TEXT, "
        + "extension TEXT, owner_uid TEXT, os_account_obj_id BIGINT)",
        "CREATE INDEX tsk_files_data_source_obj_id_index ON tsk_files (data_source_obj_id)",
        "CREATE INDEX tsk_files_md5_index ON tsk_files (md5)",
        "CREATE INDEX tsk_files_parent_path_index ON tsk_files (parent_path)",
        "CREATE INDEX tsk_files_fs_meta_addr_index ON tsk_files (fs_obj_id, meta_addr)",
        "CREATE TABLE tsk_file_attributes (id %PK%, obj_id BIGINT NOT NULL, attribute_type_id BIGINT NOT NULL, "
        + "value_type INTEGER NOT NULL, value_text TEXT, value_int32 INTEGER, value_int64 BIGINT, value_double DOUBLE PRECISION)",
        "CREATE INDEX tsk_file_attributes_obj_id_index ON tsk_file_attributes (obj_id)",
        "CREATE TABLE blackboard_artifact_types (artifact_type_id BIGINT PRIMARY KEY, type_name TEXT NOT NULL UNIQUE, "
        + "display_name TEXT, category_type INTEGER NOT NULL)",
        "CREATE TABLE blackboard_attribute_types (attribute_type_id BIGINT PRIMARY KEY, type_name TEXT NOT NULL UNIQUE, "
        + "display_name TEXT, value_type INTEGER NOT NULL)",
        "CREATE TABLE blackboard_artifacts (artifact_id %PK%, obj_id BIGINT NOT NULL, artifact_obj_id BIGINT NOT NULL UNIQUE, "
        + "data_source_obj_id BIGINT, artifact_type_id BIGINT NOT NULL)",
        "CREATE INDEX blackboard_artifacts_obj_id_index ON blackboard_artifacts (obj_id)",
        "CREATE INDEX blackboard_artifacts_data_source_type_index ON blackboard_artifacts (data_source_obj_id, artifact_type_id)",
        "CREATE TABLE blackboard_attributes (artifact_id BIGINT NOT NULL, artifact_type_id BIGINT NOT NULL, source TEXT, "
        + "attribute_type_id BIGINT NOT NULL, value_type INTEGER NOT NULL, value_text TEXT, value_int32 INTEGER, "
        + "value_int64 BIGINT, value_double DOUBLE PRECISION)",
        "CREATE INDEX blackboard_attributes_artifact_id_index ON blackboard_attributes (artifact_id)",
        "CREATE TABLE tsk_analysis_results (artifact_obj_id BIGINT PRIMARY KEY, conclusion TEXT, significance INTEGER NOT NULL, "
        + "priority INTEGER NOT NULL, configuration TEXT, justification TEXT)",
        "CREATE TABLE tsk_data_artifacts (artifact_obj_id BIGINT PRIMARY KEY, os_account_obj_id BIGINT)",
        "CREATE TABLE tsk_aggregate_score (obj_id BIGINT PRIMARY KEY, data_source_obj_id BIGINT, significance INTEGER NOT NULL, "
        + "priority INTEGER NOT NULL)",
        "CREATE INDEX tsk_aggregate_score_data_source_index ON tsk_aggregate_score (data_source_obj_id, significance)",
        "CREATE TABLE tsk_hosts (id %PK%, name TEXT NOT NULL UNIQUE)",
        "CREATE TABLE tsk_host_addresses (id BIGINT PRIMARY KEY, address_type INTEGER NOT NULL, address TEXT NOT NULL, "
        + "UNIQUE (address_type, address))",
        "CREATE TABLE tsk_host_address_map (id %PK%, host_id BIGINT NOT NULL, addr_obj_id BIGINT NOT NULL, "
        + "source_obj_id BIGINT, time BIGINT)",
        "CREATE TABLE tsk_host_address_dns_ip_map (id %PK%, dns_address_id BIGINT NOT NULL, ip_address_id BIGINT NOT NULL, "
        + "source_obj_id BIGINT, time BIGINT, UNIQUE (dns_address_id, ip_address_id))",
        "CREATE TABLE tsk_host_address_usage (id %PK%, addr_obj_id BIGINT NOT NULL, obj_id BIGINT NOT NULL, "
        + "data_source_obj_id BIGINT NOT NULL, UNIQUE (addr_obj_id, obj_id))",
        "CREATE TABLE tsk_os_account_realms (id %PK%, realm_name TEXT, realm_addr TEXT, scope_host_id BIGINT)",
        "CREATE TABLE tsk_os_accounts (os_account_obj_id BIGINT PRIMARY KEY, login_name TEXT, realm_id BIGINT NOT NULL, "
        + "addr TEXT, signature TEXT NOT NULL, full_name TEXT, status INTEGER, type TEXT, created_date BIGINT)",
        "CREATE TABLE tsk_os_account_attributes (id %PK%, os_account_obj_id BIGINT NOT NULL, host_id BIGINT, "
        + "source_obj_id BIGINT, attribute_type_id BIGINT NOT NULL, value_type INTEGER NOT NULL, value_text TEXT, "
        + "value_int32 INTEGER, value_int64 BIGINT, value_double DOUBLE PRECISION)",
        "CREATE TABLE tsk_os_account_instances (id %PK%, os_account_obj_id BIGINT NOT NULL, data_source_obj_id BIGINT NOT NULL, "
        + "instance_type INTEGER NOT NULL, UNIQUE (os_account_obj_id, data_source_obj_id))"
    };

    private final TskData.DbType dbType;
    private final String databaseName;
    private final String url;
    private final Properties loginProperties;
    private final Connection writeConnection;
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Deque<Connection> idleReadConnections = new ConcurrentLinkedDeque<>();
    private final EventBus eventBus = new EventBus("case-database-events");
    private volatile boolean closed;

    /**
     * Number of open transactions of the lock holder; guarded by the write lock.
     */
    private int transactionDepth;

    private final CaseDbAccessManager caseDbAccessManager = new CaseDbAccessManager(this);
    private final Blackboard blackboard = new Blackboard(this);
    private final ScoringManager scoringManager = new ScoringManager(this);
    private final HostManager hostManager = new HostManager(this);
    private final HostAddressManager hostAddressManager = new HostAddressManager(this);
    private final OsAccountRealmManager osAccountRealmManager = new OsAccountRealmManager(this);
    private final OsAccountManager osAccountManager = new OsAccountManager(this);

    private SleuthkitCase(TskData.DbType dbType, String databaseName, String url, Properties loginProperties) throws TskCoreException {
        this.dbType = dbType;
        this.databaseName = databaseName;
        this.url = url;
        this.loginProperties = loginProperties;
        try {
            this.writeConnection = connect();
            if (dbType == TskData.DbType.SQLITE) {
                try (Statement statement = writeConnection.createStatement()) {
                    statement.execute("PRAGMA journal_mode = WAL");
                }
            }
        } catch (SQLException ex) {
            throw new TskCoreException("Cannot connect to case database " + databaseName, ex);
        }
    }

    /**
     * Creates a new SQLite case database file.
     */
    public static SleuthkitCase newCase(String dbPath) throws TskCoreException {
        Path path = Paths.get(dbPath);
        if (Files.exists(path)) {
            throw new TskCoreException("Case database already exists: " + dbPath);
        }
        SleuthkitCase tskCase = new SleuthkitCase(TskData.DbType.SQLITE, path.getFileName().toString(), "jdbc:sqlite:" + dbPath, new Properties());
        tskCase.createSchema();
        return tskCase;
    }

    /**
     * Creates a new PostgreSQL case database named after the case (plus a time stamp, so names
     * never clash); getDatabaseName tells the name it got.
     */
    public static SleuthkitCase newCase(String caseName, CaseDbConnectionInfo info, String caseDirPath) throws TskCoreException {
        Properties login = loginProperties(info);
        String baseName = caseName.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_]", "_");
        if (baseName.isEmpty() || !Character.isLetter(baseName.charAt(0))) {
            baseName = "case_" + baseName;
        }
        baseName = baseName.substring(0, Math.min(baseName.length(), 40)) + "_"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String dbName = baseName;
        try (Connection connection = DriverManager.getConnection(info.getUrl("postgres"), login)) {
            for (int i = 1; databaseExists(connection, dbName); i++) {
                dbName = baseName + "_" + i;
            }
            try (Statement statement = connection.createStatement()) {
                // the name holds only [a-z0-9_], so quoting it is enough
                statement.execute("CREATE DATABASE \"" + dbName + "\"");
            }
        } catch (SQLException ex) {
            throw new TskCoreException("Cannot create case database for " + caseName + " on " + info.getHost(), ex);
        }
        SleuthkitCase tskCase = new SleuthkitCase(TskData.DbType.POSTGRESQL, dbName, info.getUrl(dbName), login);
        tskCase.createSchema();
        return tskCase;
    }

    /**
     * Opens an existing SQLite case database file.
     */
    public static SleuthkitCase openCase(String dbPath) throws TskCoreException {
        Path path = Paths.get(dbPath);
        if (!Files.exists(path)) {
            throw new TskCoreException("Case database not found: " + dbPath);
        }
        SleuthkitCase tskCase = new SleuthkitCase(TskData.DbType.SQLITE, path.getFileName().toString(), "jdbc:sqlite:" + dbPath, new Properties());
        tskCase.checkSchema();
        return tskCase;
    }

    /**
     * Opens an existing PostgreSQL case database.
     */
    public static SleuthkitCase openCase(String databaseName, CaseDbConnectionInfo info, String caseDir) throws TskCoreException {
        SleuthkitCase tskCase = new SleuthkitCase(TskData.DbType.POSTGRESQL, databaseName, info.getUrl(databaseName), loginProperties(info));
        tskCase.checkSchema();
        return tskCase;
    }

    private static Properties loginProperties(CaseDbConnectionInfo info) {
        Properties login = new Properties();
        login.setProperty("user", info.getUserName());
        login.setProperty("password", info.getPassword() == null ? "" : info.getPassword());
        return login;
    }

    private static boolean databaseExists(Connection connection, String name) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
            statement.setString(1, name);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next();
            }
        }
    }

    private void createSchema() throws TskCoreException {
        String key = dbType == TskData.DbType.SQLITE ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGSERIAL PRIMARY KEY";
        write(null, connection -> {
            try (Statement statement = connection.createStatement()) {
                for (String sql : SCHEMA) {
                    statement.execute(sql.replace("%PK%", key));
                }
            }
            for (BlackboardAttribute.ATTRIBUTE_TYPE builtIn : BlackboardAttribute.ATTRIBUTE_TYPE.values()) {
                update(connection, "INSERT INTO blackboard_attribute_types (attribute_type_id, type_name, display_name, value_type) VALUES (?, ?, ?, ?)",
                        builtIn.getTypeID(), builtIn.getLabel(), builtIn.getDisplayName(), builtIn.getValueType().getType());
            }
            return null;
        });
    }

    private void checkSchema() throws TskCoreException {
        if (!caseDbAccessManager.tableExists("tsk_objects")) {
            close();
            throw new TskCoreException("Not a case database: " + databaseName);
        }
    }

    public TskData.DbType getDatabaseType() {
        return dbType;
    }

    /**
     * The file name of a SQLite case, the database name of a PostgreSQL case.
     */
    public String getDatabaseName() {
        return databaseName;
    }

    public CaseDbAccessManager getCaseDbAccessManager() {
        return caseDbAccessManager;
    }

    public Blackboard getBlackboard() {
        return blackboard;
    }

    public ScoringManager getScoringManager() {
        return scoringManager;
    }

    public HostManager getHostManager() {
        return hostManager;
    }

    public HostAddressManager getHostAddressManager() {
        return hostAddressManager;
    }

    public OsAccountRealmManager getOsAccountRealmManager() {
        return osAccountRealmManager;
    }

    public OsAccountManager getOsAccountManager() {
        return osAccountManager;
    }

    /**
     * This replacement never derives timeline events from what is stored, so there is nothing to
     * switch off; the call is accepted for the callers that ask for it.
     */
    public void disableTimelineEventCreation() {
        LOGGER.debug("Timeline events are not created for {}", databaseName);
    }

    /**
     * Registers a listener for case events (e.g. {@link AnalysisResultAdded}); its Guava
     * {@code @Subscribe} methods are called.
     */
    public void registerForEvents(Object listener) {
        eventBus.register(listener);
    }

    void fireEvent(Object event) {
        eventBus.post(event);
    }

    /**
     * Doubles single quotes so the text can sit inside a SQL string literal.
     */
    public static String escapeSingleQuotes(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * Takes the case write lock: no other thread writes until the matching release.
     */
    public void acquireSingleUserCaseWriteLock() {
        // This stub takes the lock for every case, unlike the library, which takes it only for a
        // single-user (SQLite) case and does nothing for a PostgreSQL case.
        writeLock.lock();
    }

    public void releaseSingleUserCaseWriteLock() {
        writeLock.unlock();
    }

    /**
     * Starts a transaction; it holds the case write lock until commit or rollback. Begun while
     * the thread already has one open, it is a savepoint inside that one.
     */
    public CaseDbTransaction beginTransaction() throws TskCoreException {
        if (closed) {
            throw new TskCoreException("Case database is closed: " + databaseName);
        }
        writeLock.lock();
        try {
            Savepoint savepoint = null;
            if (transactionDepth == 0) {
                writeConnection.setAutoCommit(false);
            } else {
                savepoint = writeConnection.setSavepoint();
            }
            transactionDepth++;
            return new CaseDbTransaction(savepoint);
        } catch (SQLException ex) {
            writeLock.unlock();
            throw new TskCoreException("Cannot begin transaction", ex);
        }
    }

    /**
     * A case database transaction (see {@link #beginTransaction()}).
     */
    public final class CaseDbTransaction {

        private final Savepoint savepoint;
        private boolean open = true;

        private CaseDbTransaction(Savepoint savepoint) {
            this.savepoint = savepoint;
        }

        public void commit() throws TskCoreException {
            end(true);
        }

        /**
         * Undoes the work of this transaction; does nothing once it has ended.
         */
        public void rollback() throws TskCoreException {
            end(false);
        }

        boolean isOpen() {
            return open;
        }

        private void end(boolean commit) throws TskCoreException {
            if (!open) {
                if (commit) {
                    throw new TskCoreException("Transaction already ended");
                }
                return;
            }
            open = false;
            transactionDepth--;
            try {
                if (savepoint != null) {
                    if (commit) {
                        writeConnection.releaseSavepoint(savepoint);
                    } else {
                        writeConnection.rollback(savepoint);
                    }
                } else {
                    try {
                        if (commit) {
                            writeConnection.commit();
                        } else {
                            writeConnection.rollback();
                        }
                    } catch (SQLException ex) {
                        if (commit) {
                            writeConnection.rollback();
                        }
                        throw ex;
                    } finally {
                        writeConnection.setAutoCommit(true);
                    }
                }
            } catch (SQLException ex) {
                throw new TskCoreException("Cannot " + (commit ? "commit" : "roll back") + " transaction", ex);
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Closes the connections; the case cannot be used afterwards.
     */
    public void close() {
        closed = true;
        writeLock.lock();
        try {
            writeConnection.close();
        } catch (SQLException ex) {
            LOGGER.warn("Error closing case database {}", databaseName, ex);
        } finally {
            writeLock.unlock();
        }
        for (Connection connection = idleReadConnections.poll(); connection != null; connection = idleReadConnections.poll()) {
            closeQuietly(connection);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Connection plumbing used by the managers of this package.

    /**
     * Work on a connection.
     */
    @FunctionalInterface
    interface SqlWork<T> {

        T run(Connection connection) throws SQLException, TskCoreException;
    }

    /**
     * Maps the current row of a result set.
     */
    @FunctionalInterface
    interface RowMapper<T> {

        T map(ResultSet rs) throws SQLException, TskCoreException;
    }

    private Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(url, loginProperties);
        if (dbType == TskData.DbType.SQLITE) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA busy_timeout = 60000");
            }
        }
        return connection;
    }

    private static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException ex) {
            LOGGER.debug("Error closing connection", ex);
        }
    }

    boolean holdsWriteLock() {
        return writeLock.isHeldByCurrentThread();
    }

    Connection getWriteConnection() {
        return writeConnection;
    }

    Connection borrowReadConnection() throws SQLException {
        if (closed) {
            throw new SQLException("Case database is closed: " + databaseName);
        }
        Connection connection = idleReadConnections.poll();
        return connection != null ? connection : connect();
    }

    void returnReadConnection(Connection connection) {
        if (closed) {
            closeQuietly(connection);
        } else {
            idleReadConnections.push(connection);
        }
    }

    /**
     * Runs a read. The lock holder reads on the write connection (inside a savepoint, so a
     * failed read does not spoil its transaction); other threads read on a pooled connection.
     */
    <T> T read(SqlWork<T> work) throws TskCoreException {
        if (holdsWriteLock()) {
            return write(null, work);
        }
        Connection connection = null;
        try {
            connection = borrowReadConnection();
            return work.run(connection);
        } catch (SQLException ex) {
            throw new TskCoreException("Error reading case database: " + ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                returnReadConnection(connection);
            }
        }
    }

    /**
     * Runs a write in the given transaction, or, with none, as a transaction of its own (a
     * savepoint when the thread already has one open), so the work is all or nothing.
     */
    <T> T write(CaseDbTransaction transaction, SqlWork<T> work) throws TskCoreException {
        if (transaction != null && transaction.isOpen()) {
            try {
                return work.run(writeConnection);
            } catch (SQLException ex) {
                throw new TskCoreException("Error writing case database: " + ex.getMessage(), ex);
            }
        }
        CaseDbTransaction own = beginTransaction();
        try {
            T result = work.run(writeConnection);
            own.commit();
            return result;
        } catch (SQLException ex) {
            throw new TskCoreException("Error writing case database: " + ex.getMessage(), ex);
        } finally {
            own.rollback();
        }
    }

    static void bind(PreparedStatement statement, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    static <T> List<T> query(Connection connection, String sql, RowMapper<T> mapper, Object... params) throws SQLException, TskCoreException {
        List<T> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    rows.add(mapper.map(rs));
                }
            }
        }
        return rows;
    }

    static <T> T queryOne(Connection connection, String sql, RowMapper<T> mapper, Object... params) throws SQLException, TskCoreException {
        List<T> rows = query(connection, sql, mapper, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    static int update(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        }
    }

    /**
     * Runs an INSERT and returns the value the database generated for the id column.
     */
    static long insert(Connection connection, String sql, String idColumn, Object... params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql + " RETURNING " + idColumn)) {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    static long insertObject(Connection connection, Long parentId, int type) throws SQLException {
        return insert(connection, "INSERT INTO tsk_objects (par_obj_id, type) VALUES (?, ?)", "obj_id", parentId, type);
    }

    /**
     * The data source (image) an object lies in, found by walking up tsk_objects.
     */
    static Long dataSourceOf(Connection connection, long objId) throws SQLException, TskCoreException {
        Long current = objId;
        while (current != null) {
            long id = current;
            long[] row = queryOne(connection, "SELECT par_obj_id, type FROM tsk_objects WHERE obj_id = ?",
                    rs -> new long[]{rs.getObject(1) == null ? -1 : rs.getLong(1), rs.getInt(2)}, id);
            if (row == null) {
                return null;
            }
            if (row[1] == OBJ_IMAGE) {
                return id;
            }
            current = row[0] < 0 ? null : row[0];
        }
        return null;
    }

    static Long getLongOrNull(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    // ---------------------------------------------------------------------------------------
    // Objects

    /**
     * The object with the given id, of its own kind (file, file system, artifact, account...);
     * null when there is none.
     */
    public Content getContentById(long id) throws TskCoreException {
        Integer type = read(connection -> queryOne(connection, "SELECT type FROM tsk_objects WHERE obj_id = ?", rs -> rs.getInt(1), id));
        if (type == null) {
            return null;
        }
        switch (type) {
            case OBJ_IMAGE:
                return getImageById(id);
            case OBJ_VOLUME_SYSTEM:
                return new VolumeSystem(this, id);
            case OBJ_VOLUME:
                return read(connection -> queryOne(connection, "SELECT descr FROM tsk_vs_parts WHERE obj_id = ?",
                        rs -> new Volume(this, id, rs.getString(1)), id));
            case OBJ_FILE_SYSTEM:
                return read(connection -> queryOne(connection, "SELECT * FROM tsk_fs_info WHERE obj_id = ?",
                        rs -> new FileSystem(this, rs), id));
            case OBJ_FILE:
                return getAbstractFileById(id);
            case OBJ_ARTIFACT:
                return blackboard.getArtifactById(id);
            case OBJ_OS_ACCOUNT:
                return osAccountManager.getOsAccountByObjectId(id);
            case OBJ_HOST_ADDRESS:
                return hostAddressManager.getHostAddress(id);
            default:
                throw new TskCoreException("Unknown object type " + type + " of object " + id);
        }
    }

    Content getParentOf(long objId) throws TskCoreException {
        Long parentId = read(connection -> queryOne(connection, "SELECT par_obj_id FROM tsk_objects WHERE obj_id = ?",
                rs -> getLongOrNull(rs, "par_obj_id"), objId));
        return parentId == null ? null : getContentById(parentId);
    }

    List<Content> getChildrenOf(long objId) throws TskCoreException {
        List<Content> children = new ArrayList<>(read(connection -> query(connection,
                "SELECT tsk_files.* FROM tsk_files JOIN tsk_objects ON tsk_objects.obj_id = tsk_files.obj_id "
                + "WHERE tsk_objects.par_obj_id = ? ORDER BY tsk_files.obj_id", rs -> AbstractFile.fromRow(this, rs), objId)));
        List<Long> others = read(connection -> query(connection,
                "SELECT obj_id FROM tsk_objects WHERE par_obj_id = ? AND type <> ? ORDER BY obj_id", rs -> rs.getLong(1), objId, OBJ_FILE));
        for (long id : others) {
            children.add(getContentById(id));
        }
        return children;
    }

    // ---------------------------------------------------------------------------------------
    // Data sources, volumes and file systems

    /**
     * Adds an image data source with its own host.
     */
    public Image addImage(TskData.TSK_IMG_TYPE_ENUM type, long sectorSize, long size, String displayName, List<String> imagePaths,
            String timezone, String md5, String sha1, String sha256, String deviceId, CaseDbTransaction transaction) throws TskCoreException {
        long imageId = write(transaction, connection -> {
            long id = insertObject(connection, null, OBJ_IMAGE);
            update(connection, "INSERT INTO tsk_image_info (obj_id, type, ssize, size, tzone, md5, sha1, sha256, display_name) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, type.getValue(), sectorSize, size, timezone, md5, sha1, sha256, displayName);
            for (int i = 0; i < imagePaths.size(); i++) {
                update(connection, "INSERT INTO tsk_image_names (obj_id, name, sequence) VALUES (?, ?, ?)", id, imagePaths.get(i), i);
            }
            long hostId = hostManager.newHost(connection, displayName + "_" + id + " Host");
            update(connection, "INSERT INTO data_source_info (obj_id, device_id, time_zone, added_date_time, host_id) VALUES (?, ?, ?, ?, ?)",
                    id, deviceId, timezone, System.currentTimeMillis() / 1000, hostId);
            return id;
        });
        return write(transaction, connection -> loadImage(connection, imageId));
    }

    private Image loadImage(Connection connection, long id) throws SQLException, TskCoreException {
        return queryOne(connection, "SELECT * FROM tsk_image_info JOIN data_source_info ON data_source_info.obj_id = tsk_image_info.obj_id "
                + "WHERE tsk_image_info.obj_id = ?", rs -> new Image(this, rs), id);
    }

    private Image getImageById(long id) throws TskCoreException {
        return read(connection -> loadImage(connection, id));
    }

    /**
     * The data source with the given object id.
     */
    public DataSource getDataSource(long objId) throws TskCoreException, TskDataException {
        Image image = getImageById(objId);
        if (image == null) {
            throw new TskDataException("No data source with id " + objId);
        }
        return image;
    }

    public List<DataSource> getDataSources() throws TskCoreException {
        return read(connection -> query(connection, "SELECT * FROM tsk_image_info JOIN data_source_info ON data_source_info.obj_id = tsk_image_info.obj_id "
                + "ORDER BY tsk_image_info.obj_id", rs -> new Image(this, rs)));
    }

    public VolumeSystem addVolumeSystem(long parentObjId, TskData.TSK_VS_TYPE_ENUM type, long imgOffset, long blockSize,
            CaseDbTransaction transaction) throws TskCoreException {
        return write(transaction, connection -> {
            long id = insertObject(connection, parentObjId, OBJ_VOLUME_SYSTEM);
            update(connection, "INSERT INTO tsk_vs_info (obj_id, vs_type, img_offset, block_size) VALUES (?, ?, ?, ?)",
                    id, type.getValue(), imgOffset, blockSize);
            return new VolumeSystem(this, id);
        });
    }

    public Volume addVolume(long parentObjId, long addr, long start, long length, String desc, long flags,
            CaseDbTransaction transaction) throws TskCoreException {
        return write(transaction, connection -> {
            long id = insertObject(connection, parentObjId, OBJ_VOLUME);
            update(connection, "INSERT INTO tsk_vs_parts (obj_id, addr, start, length, descr, flags) VALUES (?, ?, ?, ?, ?, ?)",
                    id, addr, start, length, desc, flags);
            return new Volume(this, id, desc);
        });
    }

    public FileSystem addFileSystem(long parentObjId, long imgOffset, TskData.TSK_FS_TYPE_ENUM type, long blockSize, long blockCount,
            long rootInum, long firstInum, long lastInum, String displayName, CaseDbTransaction transaction) throws TskCoreException {
        return write(transaction, connection -> {
            Long dataSourceId = dataSourceOf(connection, parentObjId);
            if (dataSourceId == null) {
                throw new TskCoreException("Parent " + parentObjId + " of the file system is not in a data source");
            }
            long id = insertObject(connection, parentObjId, OBJ_FILE_SYSTEM);
            update(connection, "INSERT INTO tsk_fs_info (obj_id, data_source_obj_id, img_offset, fs_type, block_size, block_count, "
                    + "root_inum, first_inum, last_inum, display_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    id, dataSourceId, imgOffset, type.getValue(), blockSize, blockCount, rootInum, firstInum, lastInum, displayName);
            return queryOne(connection, "SELECT * FROM tsk_fs_info WHERE obj_id = ?", rs -> new FileSystem(this, rs), id);
        });
    }

    /**
     * The file systems of an image, by image offset.
     */
    public List<FileSystem> getImageFileSystems(Image image) throws TskCoreException {
        return read(connection -> query(connection, "SELECT * FROM tsk_fs_info WHERE data_source_obj_id = ? ORDER BY img_offset",
                rs -> new FileSystem(this, rs), image.getId()));
    }

    // ---------------------------------------------------------------------------------------
    // Files

    /**
     * Adds a file or directory of a file system under the given parent (the file system for its
     * root directory, else a directory); the file's parent path is derived from the parent.
     */
    public FsContent addFileSystemFile(long dataSourceObjId, long fsObjId, String fileName, long metaAddr, int metaSeq,
            TskData.TSK_FS_ATTR_TYPE_ENUM attrType, int attrId, TskData.TSK_FS_NAME_FLAG_ENUM dirFlag, int metaFlags,
            long size, long ctime, long crtime, long atime, long mtime, String md5Hash, String sha256Hash, String sha1Hash,
            boolean isFile, Content parent, String ownerUid, OsAccount osAccount, List<Attribute> fileAttributes,
            CaseDbTransaction transaction) throws TskCoreException {
        return addFileSystemFile(dataSourceObjId, fsObjId, fileName, metaAddr, metaSeq, attrType, attrId, dirFlag, metaFlags, size,
                ctime, crtime, atime, mtime, md5Hash, sha256Hash, sha1Hash, null, isFile, parent, ownerUid, osAccount, fileAttributes, transaction);
    }

    /**
     * As above, with the file's MIME type.
     */
    public FsContent addFileSystemFile(long dataSourceObjId, long fsObjId, String fileName, long metaAddr, int metaSeq,
            TskData.TSK_FS_ATTR_TYPE_ENUM attrType, int attrId, TskData.TSK_FS_NAME_FLAG_ENUM dirFlag, int metaFlags,
            long size, long ctime, long crtime, long atime, long mtime, String md5Hash, String sha256Hash, String sha1Hash,
            String mimeType, boolean isFile, Content parent, String ownerUid, OsAccount osAccount, List<Attribute> fileAttributes,
            CaseDbTransaction transaction) throws TskCoreException {
        String parentPath;
        if (parent instanceof AbstractFile parentFile) {
            parentPath = parentFile.getName().isEmpty() ? "/" : parentFile.getParentPath() + parentFile.getName() + "/";
        } else {
            parentPath = "/";
        }
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH) : "";
        TskData.TSK_FS_META_TYPE_ENUM metaType = isFile ? TskData.TSK_FS_META_TYPE_ENUM.TSK_FS_META_TYPE_REG : TskData.TSK_FS_META_TYPE_ENUM.TSK_FS_META_TYPE_DIR;
        FsContent file = write(transaction, connection -> {
            long id = insertObject(connection, parent.getId(), OBJ_FILE);
            update(connection, "INSERT INTO tsk_files (obj_id, fs_obj_id, data_source_obj_id, attr_type, attr_id, name, meta_addr, "
                    + "meta_seq, dir_flags, meta_flags, meta_type, size, ctime, crtime, atime, mtime, md5, sha256, sha1, mime_type, "
                    + "parent_path, extension, owner_uid, os_account_obj_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    id, fsObjId, dataSourceObjId, attrType.getValue(), attrId, fileName, metaAddr, metaSeq, dirFlag.getValue(), metaFlags,
                    metaType.getValue(), size, ctime, crtime, atime, mtime, md5Hash, sha256Hash, sha1Hash, mimeType, parentPath, extension,
                    ownerUid, osAccount == null ? null : osAccount.getId());
            for (Attribute attribute : fileAttributes) {
                update(connection, "INSERT INTO tsk_file_attributes (obj_id, attribute_type_id, " + AbstractAttribute.VALUE_COLUMNS
                        + ") VALUES (?, ?, ?, ?, ?, ?, ?)", attribute.rowValues(id));
            }
            return (FsContent) queryOne(connection, "SELECT * FROM tsk_files WHERE obj_id = ?", rs -> AbstractFile.fromRow(this, rs), id);
        });
        file.setParent(parent);
        return file;
    }

    /**
     * Marks a file as deleted: both its directory entry and its metadata become unallocated.
     */
    public void setFileUnalloc(AbstractFile file) throws TskCoreException {
        write(null, connection -> update(connection, "UPDATE tsk_files SET dir_flags = ?, meta_flags = ? WHERE obj_id = ?",
                TskData.TSK_FS_NAME_FLAG_ENUM.UNALLOC.getValue(), TskData.TSK_FS_META_FLAG_ENUM.UNALLOC.getValue(), file.getId()));
    }

    public AbstractFile getAbstractFileById(long id) throws TskCoreException {
        return read(connection -> queryOne(connection, "SELECT * FROM tsk_files WHERE obj_id = ?", rs -> AbstractFile.fromRow(this, rs), id));
    }

    /**
     * The files matching a WHERE clause over tsk_files columns.
     */
    public List<AbstractFile> findAllFilesWhere(String sqlWhereClause) throws TskCoreException {
        return read(connection -> query(connection, "SELECT * FROM tsk_files WHERE " + sqlWhereClause, rs -> AbstractFile.fromRow(this, rs)));
    }

    public long countFilesWhere(String sqlWhereClause) throws TskCoreException {
        return read(connection -> queryOne(connection, "SELECT COUNT(*) FROM tsk_files WHERE " + sqlWhereClause, rs -> rs.getLong(1)));
    }

    /**
     * The files of a data source with the given name whose parent path contains the given text,
     * both ignoring case.
     */
    public List<AbstractFile> findFiles(Content dataSource, String fileName, String parentSubString) throws TskCoreException {
        // The name is compared with = in this stub, so % or _ in fileName match only themselves;
        // the library matches the name with LIKE, so callers' patterns such as "%.db" find files
        // there but nothing here.
        return read(connection -> query(connection, "SELECT * FROM tsk_files WHERE data_source_obj_id = ? AND LOWER(name) = LOWER(?) "
                + "AND LOWER(parent_path) LIKE LOWER(?) ORDER BY obj_id", rs -> AbstractFile.fromRow(this, rs),
                dataSource.getId(), fileName, "%" + parentSubString + "%"));
    }
}
