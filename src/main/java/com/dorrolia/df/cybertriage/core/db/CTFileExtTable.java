package com.dorrolia.df.cybertriage.core.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.sleuthkit.datamodel.AbstractFile;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.FsContent;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides lookup for files in case by path.
 */
public class CTFileExtTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTFileExtTable.class.getName());
    private static final String TABLE_NAME = "ct_file_ext";
    private static final String OBJECT_ID = "obj_id";
    private static final String FILE_SYSTEM_ID = "fs_obj_id";
    private static final String DATA_SOURCE_ID = "data_source_obj_id";
    private static final String PATH_MD5 = "path_md5";
    private static final String SIGN_STATUS = "signature_status";

    
    /**
     * Creates the ct_file_ext table.
     *
     * @param tskCase The sleuthkit case that we are adding the table to.
     *
     * @throws TskCoreException
     */
    public static void createTable(SleuthkitCase tskCase) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        // Create the main table
        if (tskCase.getDatabaseType() == TskData.DbType.POSTGRESQL) {
            // The hash index supports exact matches only; path_md5 is only ever queried with = and
            // IN.
            createPostgresTable(caseDbAccessManager);

            // Hash indexes are smaller and faster for exact column matches in PostgreSQL
            caseDbAccessManager.createIndex(TABLE_NAME + "_" + PATH_MD5 + "_index", TABLE_NAME, "USING HASH (" + PATH_MD5 + ")");
        } else {
            createSQLiteTable(caseDbAccessManager);

            // Every non-PostgreSQL database gets a plain index, because USING HASH is PostgreSQL
            // syntax.
            caseDbAccessManager.createIndex(TABLE_NAME + "_" + PATH_MD5 + "_index", TABLE_NAME, "(" + PATH_MD5 + ")");
        }

        // Other supporting indexes
        caseDbAccessManager.createIndex(TABLE_NAME + "_" + DATA_SOURCE_ID + "_index", TABLE_NAME, "(" + DATA_SOURCE_ID + ")");
        // These two index names match the ones the schema upgrade creates, so new and upgraded
        // cases share them.
        caseDbAccessManager.createIndex(TABLE_NAME + "_" + SIGN_STATUS + "_index", TABLE_NAME, "(" + SIGN_STATUS + ")");
        caseDbAccessManager.createIndex(TABLE_NAME + "_" + OBJECT_ID + "_index", TABLE_NAME, "(" + OBJECT_ID + ")");
    }

    /**
     * Creates the initial table for Postgres.
     *
     * @param caseDbAccessManager the case db manager to be used for table
     * creation in this case
     *
     * @throws TskCoreException
     */
    private static void createPostgresTable(CaseDbAccessManager caseDbAccessManager) throws TskCoreException {
        // ON DELETE CASCADE removes a data source's rows here when its data_source_info row is
        // deleted. The table has no primary key or unique constraint, so the same obj_id can be
        // stored more than once.
        caseDbAccessManager.createTable(TABLE_NAME,
                " (obj_id BIGINT NOT NULL, fs_obj_id BIGINT NOT NULL, data_source_obj_id BIGINT NOT NULL, path_md5 TEXT NOT NULL, " + SIGN_STATUS + " INTEGER,  "
                + "CONSTRAINT " + DATA_SOURCE_ID + "_fkey FOREIGN KEY ("
                + DATA_SOURCE_ID
                + ") REFERENCES "
                + "data_source_info" + "(" + "obj_id" + ")"
                + " ON UPDATE NO ACTION ON DELETE CASCADE);");
    }

    /**
     * Creates the initial table for SQLite.
     *
     * @param caseDbAccessManager the case db manager to be used for table
     * creation in this case
     *
     * @throws TskCoreException
     */
    private static void createSQLiteTable(CaseDbAccessManager caseDbAccessManager) throws TskCoreException {
        // This is the same layout as the PostgreSQL table, with INTEGER used in place of BIGINT.
        caseDbAccessManager.createTable(TABLE_NAME,
                " (" + OBJECT_ID + "  INTEGER NOT NULL, fs_obj_id  INTEGER NOT NULL, data_source_obj_id INTEGER NOT NULL, "
                + "path_md5 TEXT NOT NULL, " + SIGN_STATUS + " INTEGER,  "
                + "FOREIGN KEY(" + DATA_SOURCE_ID + ") REFERENCES " + "data_source_info"
                + "(" + "obj_id" + ")"
                + " ON UPDATE NO ACTION ON DELETE CASCADE);");
    }

    /**
     * Updates the ct_file_ext table when updating from schema 4.4.0 to schema
     * 4.5.0.
     *
     * @param tskCase The SleuthkitCase being updated.
     *
     * @throws TskCoreException
     */
    public static void updateFromSchema440toSchema450(SleuthkitCase tskCase) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        // The column check lets the upgrade run again without ADD COLUMN failing on an existing
        // column. Rows that already exist get a null signature_status.
        if (!caseDbAccessManager.columnExists(TABLE_NAME, SIGN_STATUS)) {
            caseDbAccessManager.alterTable(TABLE_NAME, " ADD COLUMN " + SIGN_STATUS + " INTEGER ");
        }

        // Other supporting indexes
        caseDbAccessManager.createIndex(TABLE_NAME + "_" + SIGN_STATUS + "_index", TABLE_NAME, "(" + SIGN_STATUS + ")");
        caseDbAccessManager.createIndex(TABLE_NAME + "_" + OBJECT_ID + "_index", TABLE_NAME, "(" + OBJECT_ID + ")");
    }

    /**
     * Stores one file's normalized path hash. The full path is trimmed, lowercased with
     * Locale.ENGLISH so the result does not depend on the default locale, then MD5-hashed as 32
     * uppercase hex characters. For example, "/Windows/" plus "Notepad.exe" gives
     * "/windows/notepad.exe" before hashing. A blank path inserts nothing and raises no error.
     */
    public static void insert(final FsContent fileContent, int signStatus, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = fileContent.getSleuthkitCase().getCaseDbAccessManager();
        String path = (fileContent.getParentPath() + fileContent.getName()).trim().toLowerCase(Locale.ENGLISH);
        if (path.length() > 0) {
            String md5 = DigestUtils.md5Hex(path).toUpperCase();
            final String FILE_EXT_INSERT_SQL = "(obj_id, fs_obj_id, data_source_obj_id, path_md5, " + SIGN_STATUS + ") VALUES (?, ?, ?, ?, ?)";

            try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDbAccessManager.prepareInsert(TABLE_NAME,
                    FILE_EXT_INSERT_SQL, caseDbTransaction)) {
                statement.setLong(1, fileContent.getId());
                statement.setLong(2, fileContent.getFileSystemId());
                statement.setLong(3, fileContent.getDataSourceObjectId());
                statement.setString(4, md5);
                statement.setInt(5, signStatus);
                // The insert runs in the caller's transaction; committing or rolling it back is
                // left to the caller.
                caseDbAccessManager.insert(statement);
            } catch (SQLException ex) {
                LOGGER.error("Error inserting {} item. {}", TABLE_NAME, path, ex);
                throw new TskCoreException("Error inserting file extension - path index. ", ex);
            }
        }
    }

    /**
     * Normalizes the given full path the same way insert does (trim, ENGLISH lowercase, uppercase
     * MD5 hex), so "/WINDOWS/notepad.exe" and "/windows/Notepad.exe" match the same rows. Matches
     * are limited to data source dsObjId. A SQL failure is logged and yields an empty list instead
     * of an exception. Files that fail to load are logged and dropped.
     */
    public static List<AbstractFile> getFilesByPath(String path, long dsObjId, SleuthkitCase caseDb) throws TskCoreException {
        List<AbstractFile> files = new ArrayList<>();
        String md5 = DigestUtils.md5Hex(path.trim().toLowerCase(Locale.ENGLISH)).toUpperCase();
        GetFilesByPathCallback callBack = new GetFilesByPathCallback();
        
        String selectSQL = OBJECT_ID + " " +
                "FROM " + TABLE_NAME + " " +
                "WHERE " + DATA_SOURCE_ID + " = ? " +
                "AND " + PATH_MD5 + " = ? ";
        try (CaseDbAccessManager.CaseDbPreparedStatement statement = caseDb.getCaseDbAccessManager().prepareSelect(selectSQL)) {
            statement.setLong(1, dsObjId);
            statement.setString(2, md5);
            caseDb.getCaseDbAccessManager().select(statement, callBack);
            
            List<Long> objIds = callBack.getFileObjectIds();
            // convert the object ids to files
            files = objIds.stream()
                    .map(id -> {
                        try{
                            // insert stores FsContent ids, and FsContent is an AbstractFile.
                            return (AbstractFile) caseDb.getContentById(id);
                        }catch(TskCoreException ex) {
                            LOGGER.error("Error looking up file by obj id {}", id, ex);
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (SQLException ex) {
            LOGGER.error("Error getting files for path {}", path, ex);
        }

        return files;
    }

    /**
     * Handles the ResultSet
     */
    static class GetFilesByPathCallback implements CaseDbAccessManager.CaseDbAccessQueryCallback {

        private final List<Long> fileObjectIds = new ArrayList<>();
        private SQLException sqlException;

        @Override
        public void process(ResultSet resultSet) {
            try {
                while (resultSet.next()) {
                    // Column 1 is obj_id, the only selected column.
                    Long oid = resultSet.getLong(1);
                    fileObjectIds.add(oid);
                }
            } catch (SQLException ex) {
                // process declares no checked exception, so the failure is kept and rethrown by
                // getFileObjectIds.
                this.sqlException = ex;
            }
        }

        /**
         * Get the objids of the files.
         *
         * @return The unmodifiable list of object ids
         *
         * @throws SQLException Exception thrown if the query fails.
         */
        public List<Long> getFileObjectIds() throws SQLException {
            if (sqlException != null) {
                throw sqlException;
            }
            return Collections.unmodifiableList(fileObjectIds);
        }
    }
    
    /**
     * Get object ids for given path md5 values as a single query.
     *
     * @param dsObjId    Data source object id
     * @param db Case database to query.
     * @param md5Paths   path md5 values to look up.
     *
     * @return Map of path md5 to object id.
     * @throws org.sleuthkit.datamodel.TskCoreException
     */
    public static Map<String, Long> getFileObjIdsByPathMd5(long dsObjId, SleuthkitCase db, Set<String> md5Paths) throws TskCoreException {
        // Returning early avoids an empty IN (), which is not valid SQL.
        if (md5Paths == null || md5Paths.isEmpty()) {
            return new HashMap<>();
        }

        final Map<String, Long> results = new HashMap<>();
        // The hashes are inlined as quoted literals because the set size varies; only dsObjId is
        // bound as a parameter. The query grows with the set, and no limit is applied here.
        String selectSQL = ""
                + OBJECT_ID + ", " + PATH_MD5
                + " FROM " + TABLE_NAME
                + " WHERE " + DATA_SOURCE_ID + " = ? "
                + "AND " + PATH_MD5 + " in "
                + md5Paths.stream()
                        .map(i -> "'" + escapeSqlString(i) + "'")
                        .collect(Collectors.joining(",", "(", ")"))
                + " ";

        try (CaseDbAccessManager.CaseDbPreparedStatement statement = db.getCaseDbAccessManager().prepareSelect(selectSQL)) {
            int idx = 1;
            statement.setLong(idx++, dsObjId);
            
            db.getCaseDbAccessManager().select(statement,
                    (resultSet) -> {
                        try {
                            while (resultSet.next()) {
                                // Column 2 is path_md5 and column 1 is obj_id. When several rows
                                // share a hash, the last one read wins, so each hash maps to a
                                // single id.
                                results.put(resultSet.getString(2), resultSet.getLong(1));
                            }
                        } catch (SQLException ex) {
                            // Errors here are only logged, so the returned map may be partial; no
                            // exception reaches the caller.
                            LOGGER.error("Error processing results ", ex);
                        }

                    });
        } catch (SQLException ex) {
            LOGGER.error("Error getting files by path md5 {}", md5Paths, ex);
        }

        return results;
    }

    /**
     * Escapes single quotes so the text can be used inside a SQL string
     * literal.
     *
     * @param str the text to escape, may be null
     *
     * @return the escaped text, or null if the input was null
     */
    private static String escapeSqlString(String str) {
        return str == null ? null : str.replace("'", "''");
    }
}
