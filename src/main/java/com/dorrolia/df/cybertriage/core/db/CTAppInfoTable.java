package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a way to save information about the application or an instance of the 
 * application to the case databse so it is persistent.
 */
public class CTAppInfoTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTAppInfoTable.class.getName());
    private static final String TABLE_NAME = "ct_app_info";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    
    /**
     * Get the name of the table.
     * @return the table
     */
    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Create the table if it doesn't aleady exist.
     *
     * @param tskCase                 The case to be updated.
     * @param createdSchemaVersion    Version the schema was created at.
     * @param currentSchemaVersion    Current version of the schema.
     *
     * @throws org.sleuthkit.datamodel.TskCoreException
     */
    public static void createTableIfDoesntExist(SleuthkitCase tskCase, VersionString createdSchemaVersion, VersionString currentSchemaVersion) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        // An existing table means both version rows were already written, so returning here keeps
        // them from being inserted again and hitting UNIQUE(name).
        if (tskCase.getCaseDbAccessManager().tableExists(getTableName())) {
            return;
        }

        createAppInfoTable(caseDbAccessManager, tskCase.getDatabaseType());
        // Each version row is inserted in its own new transaction. If the second insert fails, the
        // table keeps only the created-version row.
        insert(FieldName.SCHEMA_CREATED_VERSION.name(), createdSchemaVersion.toString(), tskCase, null);
        insert(FieldName.SCHEMA_CURRENT_VERSION.name(), currentSchemaVersion.toString(), tskCase, null);
    }

    /**
     * Creates the app_info table.
     *
     * @param caseDatabaseManger The CaseDbAccessManager to use.
     * @param dbType the db type
     *
     * @throws TskCoreException
     */
    private static void createAppInfoTable(CaseDbAccessManager caseDatabaseManger, TskData.DbType dbType) throws TskCoreException {
        // Create the main table
        // INTEGER PRIMARY KEY auto-increments in SQLite while BIGSERIAL is Postgres specific.
        String primaryKeyType = "BIGSERIAL";
        // Only SQLite gets INTEGER; every other database type, PostgreSQL included, gets
        // BIGSERIAL.
        if (dbType.equals(TskData.DbType.SQLITE)) {
            primaryKeyType = "INTEGER";
        }
        // UNIQUE(name) allows one row per name, so inserting an existing name is rejected by the
        // database and existing values must be changed through update.
        caseDatabaseManger.createTable(TABLE_NAME, " ( id " + primaryKeyType + " PRIMARY KEY, name TEXT, value TEXT NOT NULL, UNIQUE(name) );");
    }

    /**
     * Insert a key value pair into the app info table.
     *
     * @param name the name
     * @param value the value
     * @param tskCase The case object for the current case being processed.
     * @param transaction A case database transaction that completes after
     * control of this method returns, or null to use a new transaction.
     *
     * @throws TskCoreException exception thrown if a critical error occurs
     * within tsk core and the entry could not be inserted.
     */
    public static void insert(String name, String value, SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        // Both texts go inside single-quoted literals, so quotes are doubled first: it's becomes
        // it''s.
        String insertStatement = String.format("(name, value) VALUES ('%s', '%s')", escapeSqlString(name), escapeSqlString(value));
        if (transaction != null) {
            caseDbAccessManager.insert(TABLE_NAME, insertStatement, transaction);
        } else {
            caseDbAccessManager.insert(TABLE_NAME, insertStatement);
        }
    }

    /**
     * Update a name value pair in the table.
     *
     * @param name Name to update
     * @param value new value for the name.
     * @param tskCase The case database to update.
     * @param transaction A case database transaction that completes after
     * control of this method returns, or null to use a new transaction.
     *
     * @throws TskCoreException
     */
    public static void update(String name, String value, SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        // An UPDATE that matches no row changes nothing and does not add the name; the name must
        // already exist through insert.
        String updateStatement = String.format(" SET value = '%s' WHERE name = '%s';", escapeSqlString(value), escapeSqlString(name));
        if (transaction != null) {
            caseDbAccessManager.update(TABLE_NAME, updateStatement, transaction);
        } else {
            caseDbAccessManager.update(TABLE_NAME, updateStatement);
        }
    }

    /**
     * Get the value for the given name.
     *
     * @param name name of entry to get..
     * @param caseDb Case instance to query.
     *
     * @return Value if a value is found.
     *
     * @throws TskCoreException Exception throw if query fails.
     */
    public static Optional<String> getAppInfoByName(String name, SleuthkitCase caseDb) throws TskCoreException {
        // get the entry from the database by name
        GetAppInfoByNameCallback callBack = new GetAppInfoByNameCallback();
        // UNIQUE(name) limits this select to at most one row.
        caseDb.getCaseDbAccessManager().select("name, value FROM " + TABLE_NAME + " WHERE name = '" + escapeSqlString(name) + "' ", callBack);

        // Process the results
        try {
            Map<String, String> extInfoMap = callBack.getAppInfo();
            // Several rows for one name are reported as an error rather than picking one of them.
            if (extInfoMap.size() > 1) {
                throw new TskCoreException(String.format("Found more than one entry for name %s in table %s", name, TABLE_NAME));
            }
            if (extInfoMap.isEmpty()) {
                return Optional.empty();
            }
            // could do a check if getValue returns null or empty but then there is no way to
            // distinguish between empty entry and no entry.
            Map.Entry<String, String> entry = extInfoMap.entrySet().iterator().next();
            String value = entry.getValue();
            // Optional.of needs a non-null value; the value column is NOT NULL, so a stored row
            // always supplies one.
            return Optional.of(value);
        } catch (SQLException ex) {
            LOGGER.error("SQL error getting extended info for name {}", name, ex);
            // The SQLException is logged here and wrapped, so callers only deal with
            // TskCoreException.
            throw new TskCoreException("SQL error getting extended info", ex);
        }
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

    /**
     * Handles the ResultSet for the getAppInfoByName method.
     */
    static class GetAppInfoByNameCallback implements CaseDbAccessManager.CaseDbAccessQueryCallback {

        private final Map<String, String> extInfoMap = new HashMap<>();
        private SQLException sqlException;

        @Override
        public void process(ResultSet resultSet) {
            try {
                while (resultSet.next()) {
                    String name = resultSet.getString(NAME);
                    String value = resultSet.getString(VALUE);
                    // The map is keyed by name, so a repeated name would overwrite the earlier
                    // value.
                    extInfoMap.put(name, value);
                }
            } catch (SQLException ex) {
                // process declares no checked exception, so the failure is kept and rethrown by
                // getAppInfo.
                this.sqlException = ex;
            }
        }

        /**
         * Get the app info. This method returns the Map of name/value pairs
         * stored in the app info table.
         *
         * @return The unmodifiable Map of name/value pairs; empty if there
         * are none
         *
         * @throws SQLException Exception thrown if the query fails.
         */
        public Map<String, String> getAppInfo() throws SQLException {
            if (sqlException != null) {
                throw sqlException;
            }
            // This is a read-only view of the callback's own map, not a copy.
            return Collections.unmodifiableMap(extInfoMap);
        }
    }
}
