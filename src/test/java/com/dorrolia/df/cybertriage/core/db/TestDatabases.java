/*
 * Switches the loaded runtime configuration between a new SQLite content folder and a PostgreSQL
 * server, loading that configuration into a temp folder the first time it is needed. For
 * PostgreSQL, every database named by DBProvider.DBTarget is dropped after its other sessions are
 * terminated. A server that cannot be reached turns into a skipped test. startWithCollection and
 * stop bracket a test that needs the core databases with one incident and one collection.
 */
package com.dorrolia.df.cybertriage.core.db;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.sleuthkit.datamodel.CaseDbConnectionInfo;
import org.sleuthkit.datamodel.TskData;

/**
 * Points the program's runtime configuration at a new SQLite folder or at a PostgreSQL server,
 * through the same settings the options panel writes. The server is read from the system
 * properties test.pg.host, test.pg.port, test.pg.user and test.pg.password, or the environment
 * variables TEST_PG_HOST etc., default localhost:15432 with postgres/postgres: the tests' own
 * server (.ci/test-postgres), as the program's database names are fixed. Tests on PostgreSQL are
 * skipped when no server answers; when one does, the program's databases on it are dropped first
 * so that each test creates them anew, and again after the test (dropAfterPostgres).
 */
public final class TestDatabases {

    private TestDatabases() {
    }

    /**
     * Configures the database type; SQLite files go under contentDir, as do the local settings in
     * either case.
     */
    public static RuntimeConfig use(DatabaseType type, Path contentDir) {
        // On the first call in a JVM this loads the configuration under a new temp folder.
        RuntimeConfig config = runtimeConfig();
        config.setContentDirectoryPath(contentDir.toString());
        config.setDatabaseType(type);
        if (type == DatabaseType.POSTGRESQL) {
            CaseDbConnectionInfo info = postgresInfo();
            // Dropping runs first, so an unreachable server skips the test before the PostgreSQL
            // settings are written.
            dropProgramDatabases(info);
            config.setDatabaseHostNameOrIP(info.getHost());
            // The port setting is a string. A non-numeric value throws NumberFormatException here.
            config.setDatabasePortNumber(Long.parseLong(info.getPort()));
            config.setDatabaseUserName(info.getUserName());
            // The password is stored under the host name rather than set as a plain field.
            config.saveDatabasePassword(info.getHost(), info.getPassword());
        }
        return config;
    }

    /**
     * Starts the core databases on a new SQLite folder and adds an incident with one collection of
     * host ws01, as the wizard does; returns the collection id.
     */
    public static long startWithCollection(Path contentDir, SessionIngestType ingestType) throws Exception {
        // Always SQLite, whatever the ingest type.
        use(DatabaseType.SQLITE, contentDir);
        CoreDatabaseProvider.initialize();
        // The nanoTime suffix keeps incident names distinct when several tests run in one JVM.
        Incident incident = IncidentManager.getInstance().addIncident("Incident-" + System.nanoTime(), "");
        return IncidentManager.getInstance().addCollection(incident.getIncidentId(), "ws01", System.currentTimeMillis(),
                false, false, false, ingestType, Map.of()).getCollectionId();
    }

    /**
     * Closes what startWithCollection opened.
     */
    public static void stop() {
        // The threat-intel provider is closed before the core provider shuts down.
        CoreDatabaseProvider.get().getThreatIntelDbProvider().close();
        CoreDatabaseProvider.shutdown();
    }

    public static CaseDbConnectionInfo postgresInfo() {
        return new CaseDbConnectionInfo(setting("test.pg.host", "localhost"), setting("test.pg.port", "15432"),
                setting("test.pg.user", "postgres"), setting("test.pg.password", "postgres"), TskData.DbType.POSTGRESQL);
    }

    /**
     * For the tests' teardown: drops the program's databases if the test ran on PostgreSQL.
     */
    public static void dropAfterPostgres() {
        // This reads the configuration as the test left it, so it must run before anything
        // switches the type back.
        if (runtimeConfig().getDatabaseType() == DatabaseType.POSTGRESQL) {
            dropProgramDatabases(postgresInfo());
        }
    }

    /**
     * The configuration is loaded once per JVM, by whichever test comes first.
     */
    private static RuntimeConfig runtimeConfig() {
        // getRuntimeConfig throws IllegalStateException until initialize has run. That case falls
        // through to the loading code below.
        try {
            return LocalRuntimeConfigMgr.getRuntimeConfig();
        } catch (IllegalStateException notLoadedYet) {
            // loaded below
        }
        try {
            Path appData = Files.createTempDirectory("appdata");
            // Settings, the local folder and the install folder all go under one new temp folder.
            // An install tree is laid over it later by TestInstallTree or TestCollectionTool.
            LocalRuntimeConfigMgr.initialize(appData.toString(), appData.resolve("local").toString(), appData.resolve("install").toString());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return LocalRuntimeConfigMgr.getRuntimeConfig();
    }

    /**
     * A system property wins, then the environment variable, then the default. For example,
     * test.pg.port is looked up as TEST_PG_PORT and falls back to "15432".
     */
    private static String setting(String property, String defaultValue) {
        String value = System.getProperty(property);
        if (value == null) {
            value = System.getenv(property.toUpperCase().replace('.', '_'));
        }
        return value != null ? value : defaultValue;
    }

    private static void dropProgramDatabases(CaseDbConnectionInfo info) {
        Connection conn;
        try {
            // The connection goes to the maintenance database, since PostgreSQL will not drop the
            // database a session is connected to.
            conn = DBProvider.connectPostgres(info, DBProvider.POSTGRES_MAINTENANCE_DB);
        } catch (SQLException ex) {
            // assumeTrue(false) throws and marks the test skipped. The return is only there so
            // that conn is definitely assigned below.
            assumeTrue(false, "No PostgreSQL server at " + info.getHost() + ":" + info.getPort() + ": " + ex.getMessage());
            return;
        }
        // Listing conn closes the already-open connection together with both statements.
        try (conn;
                PreparedStatement terminate = conn.prepareStatement(
                        "SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = ? AND pid <> pg_backend_pid()");
                Statement stmt = conn.createStatement()) {
            for (DBProvider.DBTarget target : DBProvider.DBTarget.values()) {
                terminate.setString(1, target.getDbName());
                // Only the side effect matters, so the result set is closed straight away.
                terminate.executeQuery().close();
                // The name is quoted as an identifier, and IF EXISTS lets a first run on an empty
                // server succeed.
                stmt.execute("DROP DATABASE IF EXISTS \"" + target.getDbName() + "\"");
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Error dropping test databases", ex);
        }
    }
}
