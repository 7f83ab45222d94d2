/*
 * Builds incident case databases directly through the Sleuthkit case API and runs the program's
 * extension-table code against them, once for every TskData database type. newCase makes either a
 * SQLite file case in the temp directory or a PostgreSQL case, and skips the test when no server
 * answers. dispose closes the case and, for PostgreSQL, drops its database. The tests cover table
 * creation and the app info version row, path lookup of files added inside a transaction, and
 * filtered process and logon-session counts.
 */
package com.dorrolia.df.cybertriage.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.sleuthkit.datamodel.AbstractFile;
import org.sleuthkit.datamodel.CaseDbConnectionInfo;
import org.sleuthkit.datamodel.FileSystem;
import org.sleuthkit.datamodel.FsContent;
import org.sleuthkit.datamodel.Image;
import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;

/**
 * The incident case database as the program builds and uses it: its own tables next to the case
 * tables, the app info rows, and files added during ingest found again by path. Runs on SQLite
 * and on PostgreSQL (server from TestDatabases.postgresInfo, skipped when none answers).
 */
class IncidentCaseDatabaseTest {

    @TempDir
    Path caseDir;

    @ParameterizedTest
    @EnumSource(TskData.DbType.class)
    void aNewIncidentGetsItsTablesAndKeepsItsSchemaVersion(TskData.DbType type) throws Exception {
        // Each test makes its own case and frees it in finally, even when an assertion fails.
        SleuthkitCase tskCase = newCase(type);
        try {
            // as IncidentDatabaseProvider.createIncidentDatabase
            CTFileExtTable.createTable(tskCase);
            IncidentErrorsTable.createTable(tskCase);
            CTAppInfoTable.createTableIfDoesntExist(tskCase, new VersionString("4.5.0"), new VersionString("4.5.0"));
            CTProcessConfigExtTable.createTableIfDoesntExist(tskCase);
            CTProcessInstanceExtTable.createTableIfDoesntExist(tskCase);
            CTSourceInfoExtTable.createTableIfDoesntExist(tskCase);
            CTUserAccessedDataTable.createTableIfDoesntExist(tskCase);
            CTProcessDllTable.createTableIfDoesntExist(tskCase);
            CTLogonSessionExtTable.createTableIfDoesntExist(tskCase);
            CTWindowsEventExtTable.createTableIfDoesntExist(tskCase);
            CTSourceFileTable.createTableIfDoesntExist(tskCase);
            // as the case loader does on every open of an existing case
            CTAppInfoTable.createTableIfDoesntExist(tskCase, new VersionString("4.0.0"), new VersionString("4.0.0"));
            // The schema updates run on an already-current case without error.
            CTSourceInfoExtTable.updateForSchema430(tskCase);
            CTFileExtTable.updateFromSchema440toSchema450(tskCase);
            CTSourceInfoExtTable.updateFromSchema440toSchema450(tskCase);

            // App info rows are keyed by the enum constant's name.
            String current = FieldName.SCHEMA_CURRENT_VERSION.name();
            assertEquals(Optional.of("4.5.0"), CTAppInfoTable.getAppInfoByName(current, tskCase));
            SleuthkitCase.CaseDbTransaction transaction = tskCase.beginTransaction();
            // update takes a transaction, which is committed here before the value is read back.
            CTAppInfoTable.update(current, "4.6.0", tskCase, transaction);
            transaction.commit();
            assertEquals(Optional.of("4.6.0"), CTAppInfoTable.getAppInfoByName(current, tskCase));
            // A missing name gives an empty Optional, not an exception.
            assertEquals(Optional.empty(), CTAppInfoTable.getAppInfoByName("NO_SUCH_NAME", tskCase));
            // one row per name
            assertThrows(TskCoreException.class, () -> CTAppInfoTable.insert(current, "5.0.0", tskCase, null));
            // The failed insert of a second row under the same name leaves 4.6.0 in place.
            assertEquals(Optional.of("4.6.0"), CTAppInfoTable.getAppInfoByName(current, tskCase));
        } finally {
            dispose(tskCase);
        }
    }

    @ParameterizedTest
    @EnumSource(TskData.DbType.class)
    void filesAddedDuringIngestAreFoundByPathOnlyOnceCommitted(TskData.DbType type) throws Exception {
        SleuthkitCase tskCase = newCase(type);
        try {
            CTFileExtTable.createTable(tskCase);
            CTSourceFileTable.createTableIfDoesntExist(tskCase);

            // as BufferedItemIngestConsumer adds the image, a file system with its root and files
            SleuthkitCase.CaseDbTransaction transaction = tskCase.beginTransaction();
            // The image, file system, root directory and files all go into one transaction.
            Image image = tskCase.addImage(TskData.TSK_IMG_TYPE_ENUM.TSK_IMG_TYPE_RAW_SING, 0, 0, "ws01", Collections.emptyList(),
                    "", "", "", "", "17", transaction);
            FileSystem fs = tskCase.addFileSystem(image.getId(), 1048576, TskData.TSK_FS_TYPE_ENUM.valueOf(1), 4096, 100, 5, 0, 100, "", transaction);
            // The root has an empty name and the file system as its parent, and Windows and
            // Notepad.exe hang below it.
            FsContent root = addFile(tskCase, image, fs, "", false, fs, transaction);
            FsContent windows = addFile(tskCase, image, fs, "Windows", false, root, transaction);
            // The directory and the file each get an extension-table row as well as their case
            // row.
            CTFileExtTable.insert(windows, 0, transaction);
            FsContent notepad = addFile(tskCase, image, fs, "Notepad.exe", true, windows, transaction);
            CTFileExtTable.insert(notepad, 0, transaction);
            // Notepad.exe is also recorded as a found source file of the image.
            CTSourceFileTable.insertFoundSourceFile(notepad, transaction);
            transaction.commit();

            // The lookup ignores case: "/WINDOWS/notepad.exe" finds the file stored as
            // /Windows/Notepad.exe.
            List<AbstractFile> found = CTFileExtTable.getFilesByPath("/WINDOWS/notepad.exe", image.getId(), tskCase);
            assertEquals(List.of(notepad.getId()), found.stream().map(AbstractFile::getId).collect(Collectors.toList()));
            // The parent path comes back in its stored case, not in the case of the query.
            assertEquals("/Windows/", found.get(0).getParentPath());
            assertEquals(windows.getId(), found.get(0).getParent().getId());
            // Only notepad, the one file inserted as a found source, is listed for the image.
            assertEquals(List.of(notepad.getId()), CTSourceFileTable.getFoundSourceFileIds(image.getId(), tskCase));

            transaction = tskCase.beginTransaction();
            // A file is added and given an extension row, then the transaction is rolled back.
            CTFileExtTable.insert(addFile(tskCase, image, fs, "gone.txt", true, windows, transaction), 0, transaction);
            transaction.rollback();
            // After the rollback the lookup finds nothing, even with the path in the stored
            // folder's case changed.
            assertTrue(CTFileExtTable.getFilesByPath("/windows/gone.txt", image.getId(), tskCase).isEmpty());
        } finally {
            dispose(tskCase);
        }
    }

    @ParameterizedTest
    @EnumSource(TskData.DbType.class)
    void filteredCountsOfProcessesAndLogonSessionGroupsAreQueried(TskData.DbType type) throws Exception {
        SleuthkitCase tskCase = newCase(type);
        try {
            CTFileExtTable.createTable(tskCase);
            CTProcessConfigExtTable.createTableIfDoesntExist(tskCase);
            CTProcessInstanceExtTable.createTableIfDoesntExist(tskCase);
            CTProcessDllTable.createTableIfDoesntExist(tskCase);
            CTLogonSessionExtTable.createTableIfDoesntExist(tskCase);

            // processes run from a path or loading a DLL from it
            ProcessQueryConstraints processes = new ProcessQueryConstraints();
            // The path is given in normalized, lower-case form.
            processes.setPathNormalized("/windows/system32/version.dll");
            processes.setMatchDLLPath(true);
            // On empty tables the count is 0, and the check is that the query built from these
            // constraints runs on this database type.
            assertEquals(0, CTProcessInstanceExtTable.getInstance().getProcessCount(tskCase, 1L, 1L, processes).getData());

            // incoming logon sessions of notable significance, grouped by host
            LogonSessionQueryConstraints sessions = new LogonSessionQueryConstraints();
            sessions.setDirection(RelativeDirection.INCOMING.name());
            sessions.setGroupByOptions(List.of("host"));
            sessions.setSignificance(List.of(Score.Significance.NOTABLE.getName()));
            // Likewise 0 on empty tables, with the direction, grouping and significance filters
            // all in the query.
            assertEquals(0, CTLogonSessionExtTable.getInstance().getLogonSessionCount(tskCase, 1L, 1L, sessions).getData());
        } finally {
            dispose(tskCase);
        }
    }

    private static FsContent addFile(SleuthkitCase tskCase, Image image, FileSystem fs, String name, boolean isFile,
            org.sleuthkit.datamodel.Content parent, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        return tskCase.addFileSystemFile(image.getId(), fs.getId(), name, 0L, 0, TskData.TSK_FS_ATTR_TYPE_ENUM.TSK_FS_ATTR_TYPE_NOT_FOUND, 0,
                TskData.TSK_FS_NAME_FLAG_ENUM.ALLOC, TskData.TSK_FS_META_FLAG_ENUM.ALLOC.getValue(), 10L, 0L, 0L, 0L, 0L,
                null, null, null, isFile, parent, null, null, Collections.emptyList(), transaction);
    }

    /**
     * Makes a fresh case for the given type, and skips rather than fails a PostgreSQL test when
     * the server from TestDatabases.postgresInfo cannot be reached.
     */
    private SleuthkitCase newCase(TskData.DbType type) throws TskCoreException {
        if (type == TskData.DbType.SQLITE) {
            return SleuthkitCase.newCase(caseDir.resolve("incident.ind").toString());
        }
        CaseDbConnectionInfo info = TestDatabases.postgresInfo();
        try (Connection connection = DriverManager.getConnection(postgresUrl(info), info.getUserName(), info.getPassword())) {
            // A connection that opens but is not valid within 5 s also skips the test.
            assumeTrue(connection.isValid(5));
        } catch (SQLException ex) {
            // assumeTrue(false) aborts the test as skipped, with the host, port and driver error
            // as the reason.
            assumeTrue(false, "No PostgreSQL server at " + info.getHost() + ":" + info.getPort() + ": " + ex.getMessage());
        }
        // caseDir holds the case's files, while the database itself lives on the server.
        return SleuthkitCase.newCase("Incident Test", info, caseDir.toString());
    }

    private static String postgresUrl(CaseDbConnectionInfo info) {
        // Connects to the server's postgres database, which is separate from any case database.
        return "jdbc:postgresql://" + info.getHost() + ":" + info.getPort() + "/postgres";
    }

    private static void dispose(SleuthkitCase tskCase) throws SQLException {
        // Closed first, because PostgreSQL refuses to drop a database that still has open
        // connections.
        tskCase.close();
        if (tskCase.getDatabaseType() == TskData.DbType.POSTGRESQL) {
            CaseDbConnectionInfo info = TestDatabases.postgresInfo();
            try (Connection connection = DriverManager.getConnection(postgresUrl(info), info.getUserName(), info.getPassword());
                    Statement statement = connection.createStatement()) {
                // The name is quoted so PostgreSQL takes it exactly as written.
                statement.execute("DROP DATABASE IF EXISTS \"" + tskCase.getDatabaseName() + "\"");
            }
        }
    }
}
