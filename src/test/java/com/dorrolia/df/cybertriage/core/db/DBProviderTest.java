/*
 * Checks the system database's schema-version handling on each database type, and the message of
 * the connection test. Each parameterized run sets up its databases in a fresh content directory
 * through TestDatabases, and the after-each hook drops them through TestDatabases so the next run
 * starts empty.
 */
package com.dorrolia.df.cybertriage.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.sleuthkit.datamodel.CaseDbConnectionInfo;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;

/**
 * Opening existing databases of other schema versions, and the connection test of the database
 * settings.
 */
class DBProviderTest {

    @TempDir
    Path contentDir;

    @AfterEach
    void dropDatabases() {
        TestDatabases.dropAfterPostgres();
    }

    @ParameterizedTest
    @EnumSource(DatabaseType.class)
    void anOlderSystemDatabaseIsUpgradedAndANewerOneIsRefused(DatabaseType type) throws Exception {
        RuntimeConfig config = TestDatabases.use(type, contentDir);
        // Opened once to create a current database, which the steps below turn back into a 1.1.1
        // one.
        DBProvider system = DBProvider.openDb(DBProvider.DBTarget.SYSTEM);
        // as a database of schema 1.1.1 was, before the sandbox tables
        system.executeUpdate("DROP TABLE ct_rfuture_results", ps -> { });
        system.executeUpdate("DROP TABLE ct_rfuture_submissions", ps -> { });
        // The version row is lowered to match the dropped tables.
        system.updateInfoValueString(FieldName.SCHEMA_CURRENT_VERSION, "1.1.1");
        system.close();

        // On reopening, the database reads 1.1.1 and is upgraded to 1.2.0, which recreates the
        // sandbox tables the inserts below need.
        system = DBProvider.openDb(DBProvider.DBTarget.SYSTEM);
        assertEquals("1.2.0", system.getInfoValueString(FieldName.SCHEMA_CURRENT_VERSION));
        CTRFutureSandboxResultsTable.insert(system, "sha", 1L, "{\"old\":1}");
        CTRFutureSandboxResultsTable.insert(system, "sha", 2L, "{\"new\":2}");
        // Two rows for one hash, and the report read back is the later one, {"new":2}.
        assertEquals("{\"new\":2}", CTRFutureSandboxResultsTable.getReportJSON(system, "sha"));

        // A version newer than the program knows, so the next open must fail.
        system.updateInfoValueString(FieldName.SCHEMA_CURRENT_VERSION, "2.0.0");
        system.close();
        // Refused with TskCoreException rather than opened.
        assertThrows(TskCoreException.class, () -> DBProvider.openDb(DBProvider.DBTarget.SYSTEM));

        if (type == DatabaseType.SQLITE) {
            // a refused database is kept, not removed like a half-made one
            assertTrue(Files.exists(config.getDatabaseDirectory().resolve("ct_system.cdb")));
        }
    }

    @Test
    void connectionTestNamesTheServerItCouldNotReach() throws Exception {
        int port;
        // A port that was free and is closed again, so nothing listens there when tryConnect runs.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        CaseDbConnectionInfo info = new CaseDbConnectionInfo("127.0.0.1", String.valueOf(port), "postgres", "postgres", TskData.DbType.POSTGRESQL);
        TskCoreException ex = assertThrows(TskCoreException.class, () -> DBProvider.tryConnect(info, ""));
        assertTrue(ex.getMessage().contains("'postgres' on 127.0.0.1:" + port), ex.getMessage());
    }
}
