/*
 * Creates and upgrades the system database that holds incidents, collections, collection job
 * status, collection data sources, the malware scan cache and an application info table. The add
 * methods build a fresh database at schema 1.2.0: tables first, then indexes over them, then
 * name/value rows in ct_app_info. updateSchema reads the stored schema version from ct_app_info
 * and runs a chain of upgrade steps inside one transaction, each step taking the version the
 * previous one returned. Column types that differ between database engines come from the inherited
 * dbQueryHelper.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.CaseDbConnectionInfo;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles creation and schema update of cyber triage system database
 */
public class SystemDBFactory extends AbstractDBFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemDBFactory.class.getName());

    /**
     * Written as both the created and current schema version of a new database, and the target
     * updateSchema compares against. updateSchema stores the version its chain of steps reaches,
     * not this constant, so a new value here needs a matching upgrade step.
     */
    private static final VersionString CURRENT_SCHEMA_VERSION = new VersionString("1.2.0");


    
    /**
     * Constructs system DB factory
     *
     * @param dbPath - path of system DB
     */
    SystemDBFactory(String dbPath) {
        super(dbPath);
    }

     /**
     * Constructs system DB factory
     */
    SystemDBFactory(String caseName, CaseDbConnectionInfo info) {
        super(caseName, info);
    }
    
    /**
     * Add app info to the DB
     *
     * @throws TskCoreException
     */
    @Override
    final void addDbInfo(Connection conn) throws TskCoreException {
        // Read once so that the created and current application version rows get the same value.
        VersionString currentCTVersion = VersionInfo.getAppVersion();
        // The CREATE TABLE has no IF NOT EXISTS, so on a database that already has ct_app_info it
        // throws, and the SQLException comes back as a TskCoreException.
        try (Statement stmt = conn.createStatement()) {
            
            // first create the info table
            stmt.execute("CREATE TABLE ct_app_info "
                    + "( name TEXT PRIMARY KEY, "
                    + "value TEXT )" );
            
            // insert the basic info
            stmt.execute(String.format("INSERT INTO  ct_app_info ( name , value ) VALUES ('%s', '%s')",
                    FieldName.CYBER_TRIAGE_APP_CREATED_VERSION.toString(), currentCTVersion.toString()));
            
            stmt.execute(String.format("INSERT INTO  ct_app_info ( name , value ) VALUES ('%s', '%s')",
                    FieldName.CYBER_TRIAGE_APP_CURRENT_VERSION.toString(), currentCTVersion.toString()));
            
            // This row holds the schema version reported by VersionInfo, which is separate from
            // CURRENT_SCHEMA_VERSION stored in the rows below.
            stmt.execute(String.format("INSERT INTO  ct_app_info ( name , value ) VALUES ('%s', '%s')",
                    FieldName.CYBER_TRIAGE_APP_SCHEMA_VERSION.toString(), VersionInfo.getSchemaVersion().toString()));

            // SCHEMA_CURRENT_VERSION is the row updateSchema reads. A new database starts at
            // 1.2.0, so updateSchema takes its early return on that database.
            stmt.execute(String.format("INSERT INTO  ct_app_info ( name , value ) VALUES ('%s', '%s')",
                    FieldName.SCHEMA_CURRENT_VERSION.toString(), CURRENT_SCHEMA_VERSION.toString()));

            stmt.execute(String.format("INSERT INTO  ct_app_info ( name , value ) VALUES ('%s', '%s')",
                    FieldName.SCHEMA_CREATED_VERSION.toString(), CURRENT_SCHEMA_VERSION.toString()));
            
            // Generate a random REST API key; only its first characters are logged
            UUID uuid = UUID.randomUUID();
            // The UUID string is 36 characters, and only its first four plus "..." reach the log.
            LOGGER.info("Generated REST API key {}", uuid.toString().substring(0, 4).concat("..."));
            // The full key is stored as the UUID's standard hyphenated text.
            stmt.execute(String.format("INSERT INTO  ct_app_info ( name , value ) VALUES ('%s', '%s')",
                    FieldName.REST_API_KEY.toString(), uuid.toString()));
            
            // The port is stored as text, like every other value in ct_app_info.
            stmt.execute(String.format("INSERT INTO  ct_app_info ( name , value ) VALUES ('%s', '%s')",
                    FieldName.COLLECTION_TOOL_PORT_NUM.toString(), "443"));

        } catch (SQLException ex) {
            throw new TskCoreException("Error initializing ct_app_info tables", ex);
        }
    }

    /**
     * Builds every table of schema 1.2.0 in one pass. Older databases get the same tables through
     * the upgrade steps instead. The statement-based tables come first, then the helper classes
     * that take the connection itself.
     */
    @Override
    void addTables(Connection conn) throws TskCoreException {
        try (Statement stmt = conn.createStatement()) {
            createSystemTables(stmt);
            createMalwareResultsCacheTables(stmt);
        } catch (SQLException ex) {
            throw new TskCoreException("Error initializing tables", ex);
        }
        
        
        try {
            // The same create-if-missing calls are repeated by updateToSchema1_1_0 and
            // updateFromSchema1_1_1_to_1_2_0.
            CTReportOptionsTable.createTableIfNotExists(conn);
             // Added in version 1.2
            CTRFutureSandboxSubmissionsTable.createTableIfNotExists(conn, dbQueryHelper);
            CTRFutureSandboxResultsTable.createTableIfNotExists(conn, dbQueryHelper);
        } catch (SQLException ex) {
            throw new TskCoreException("Error initializing tables", ex);
        }
    }

    /**
     * The indexes need the tables from addTables to exist. IF NOT EXISTS makes running this again
     * harmless.
     */
    @Override
    void addIndexes(Connection conn) throws TskCoreException {
        try (Statement stmt = conn.createStatement()) {
            //Post-processing indexes
            stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_inc_name ON ct_incident(\""
                    + FieldName.NAME.toString() + "\")");

            // A unique index on the collection ID allows at most one job status row per
            // collection.
            stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_collection_job_id ON ct_collection_job_status(\""
                    + FieldName.COLLECTION_ID.toString() + "\")");

            stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_collection_id ON ct_collection(\""
                    + FieldName.COLLECTION_ID.toString() + "\")");

            // REFERENCE_ID is the primary key of the cache, and this index also keeps FILE_HASH
            // unique, so each hash has at most one cached scan response.
            stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_file_hash ON ct_malware_cache(\""
                    + FieldName.FILE_HASH.toString() + "\")");
        } catch (SQLException ex) {
            throw new TskCoreException("Error initializing indexes", ex);
        }
    }

    /**
     * Creates system tables
     *
     * @param stmt database statement
     * @throws SQLException
     */
    private void createSystemTables(Statement stmt) throws SQLException {
        // Each table is created after the table its foreign key references. The incident name is
        // declared UNIQUE here and also has the unique index idx_inc_name.
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_incident" //NON-NLS
                + "( \"" + FieldName.INCIDENT_ID.toString() + "\" " + dbQueryHelper.getPrimaryKeyAutoIncrement() + " , " //NON-NLS
                + "\"" + FieldName.NAME.toString() + "\" TEXT NOT NULL UNIQUE, " //NON-NLS
                + "\"" + FieldName.TIMESTAMP.toString() + "\"" + dbQueryHelper.getBigIntType() + ", " //NON-NLS
                + "\"" + FieldName.DESCRIPTION.toString() + "\" TEXT, " //NON-NLS
                + "\"" + FieldName.DATABASE_FOLDER.toString() + "\" TEXT, " //NON-NLS
                + "\"" + FieldName.DATABASE_NAME.toString() + "\" TEXT, " //NON-NLS
                + "\"" + FieldName.IS_ACTIVE.toString() + "\" INTEGER DEFAULT 1 ) " //NON-NLS
        );

        // ON DELETE CASCADE removes an incident's collections when the incident is deleted. The
        // job status and data source tables cascade in turn from ct_collection.
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_collection" //NON-NLS
                + "( \"" + FieldName.COLLECTION_ID.toString() + "\" " + dbQueryHelper.getPrimaryKeyAutoIncrement() + " , " //NON-NLS
                + "\"" + FieldName.INCIDENT_ID.toString() + "\" " + dbQueryHelper.getBigIntType() + ", " //NON-NLS
                + "\"" + FieldName.DATA_SRC_ID.toString() + "\" " + dbQueryHelper.getBigIntType() + ", " // NON-NLS
                + "\"" + FieldName.COLLECTION_HOST_NAME.toString() + "\" TEXT NOT NULL, " //NON-NLS
                + "\"" + FieldName.COLLECTION_TIMESTAMP.toString() + "\"" + dbQueryHelper.getBigIntType() + ", " //NON-NLS
                + "\"" + FieldName.IS_ACTIVE.toString() + "\" INTEGER DEFAULT 1, " //NON-NLS
                + "\"" + FieldName.CYBER_TRIAGE_CREATED_WITH_VERSION.toString() + "\" TEXT, " //NON-NLS
                + "CONSTRAINT fk_session_incidentId FOREIGN KEY(\"" + FieldName.INCIDENT_ID.toString() + "\") REFERENCES ct_incident(" //NON-NLS
                + "\"" + FieldName.INCIDENT_ID.toString() + "\") ON DELETE CASCADE" //NON-NLS
                + ")"); //NON-NLS

        // LAST_JOB_STATUS_CHANGE is part of the table for new databases. Databases created before
        // 1.1.1 get it from updateFromSchema1_1_0_to_1_1_1.
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_collection_job_status" //NON-NLS
                + "( \"" + FieldName.ID.toString() + "\" " + dbQueryHelper.getPrimaryKeyAutoIncrement() + " , " //NON-NLS
                + "\"" + FieldName.COLLECTION_ID.toString() + "\"" + dbQueryHelper.getBigIntType() + ", " //NON-NLS
                + "\"" + FieldName.COLLECTION_STATE.toString() + "\" TEXT , " //NON-NLS
                + "\"" + FieldName.PHASE1_STATE.toString() + "\" TEXT , " //NON-NLS
                + "\"" + FieldName.PHASE2_STATE.toString() + "\" TEXT , " //NON-NLS
                + "\"" + FieldName.MALWARE_SCAN_HASH_STATE.toString() + "\" TEXT , " //NON-NLS
                + "\"" + FieldName.MALWARE_SCAN_FILE_UPLOAD_STATE.toString() + "\" TEXT, "//NON-NLS
                + "\""+ FieldName.LAST_JOB_STATUS_CHANGE.toString() + "\"" + dbQueryHelper.getBigIntType()//NON-NLS
                + ", CONSTRAINT fk_session_job_session FOREIGN KEY(\"" + FieldName.COLLECTION_ID.toString() + "\") REFERENCES ct_collection("//NON-NLS
                + "\"" + FieldName.COLLECTION_ID.toString() + "\") ON DELETE CASCADE"//NON-NLS
                + ")");//NON-NLS

        // The same DDL appears in updateToSchema1_1_0, so a change to one needs the same change in
        // the other.
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_collection_datasource" //NON-NLS
                + "( \"" + FieldName.ID.toString() + "\" " + dbQueryHelper.getPrimaryKeyAutoIncrement() + " , " //NON-NLS
                + "\"" + FieldName.COLLECTION_ID.toString() + "\"" + dbQueryHelper.getBigIntType() + ", " //NON-NLS
                + "\"" + FieldName.COLLECTION_DATA_SRC_PATH.toString() + "\" TEXT , " //NON-NLS
                + "\"" + FieldName.RELATIVE_PATH.toString() + "\" INTEGER , "//NON-NLS
                + "CONSTRAINT fk_coll_data_src FOREIGN KEY(\"" + FieldName.COLLECTION_ID.toString() + "\") REFERENCES ct_collection("//NON-NLS
                + "\"" + FieldName.COLLECTION_ID.toString() + "\") ON DELETE CASCADE"//NON-NLS
                + ")");//NON-NLS

       
    }
    
    /**
     * The same DDL appears in updateToSchema1_1_0, so a change to one needs the same change in the
     * other.
     */
    private void createMalwareResultsCacheTables(Statement stmt) throws SQLException {

        stmt.execute("CREATE TABLE IF NOT EXISTS ct_malware_cache" //NON-NLS
                + "( \"" + FieldName.REFERENCE_ID.toString() + "\" TEXT PRIMARY KEY, " //NON-NLS
                + "\"" + FieldName.FILE_HASH.toString() + "\" TEXT NOT NULL, " //NON-NLS
                + "\"" + FieldName.SERVICE_PROVIDER.toString() + "\" TEXT, " //NON-NLS
                + "\"" + FieldName.TIMESTAMP.toString() + "\" INTEGER, " //NON-NLS
                + "\"" + FieldName.SCAN_RESPONSE.toString() + "\" TEXT " //NON-NLS
                + ")"); //NON-NLS

    }

    /**
     * Upgrades the system database schema to the current version
     *
     * @param conn            database connection
     * @throws TskCoreException
     */
   
    @Override
    void updateSchema(Connection conn) throws TskCoreException {
        // check schema version
        VersionString systemDbVersion = null;
        // A missing or blank value leaves systemDbVersion null, which is then rejected below.
        String systemDbVerStr = getInfoValueString(FieldName.SCHEMA_CURRENT_VERSION);
        if (StringUtils.isNotBlank(systemDbVerStr)) {
            systemDbVersion = new VersionString(systemDbVerStr);
        }

        if (systemDbVersion == null) {
            throw new TskCoreException("Failed to get System schema version.");
        }
        // A database already at the current version needs no work.
        if (systemDbVersion.compareTo(SystemDBFactory.CURRENT_SCHEMA_VERSION) == 0) {
            return;
        }
        // Refuses to open a database when compareMajorTo reports its version ahead of the one this
        // code knows.
        if (systemDbVersion.compareMajorTo(SystemDBFactory.CURRENT_SCHEMA_VERSION) > 0) { //schema versions are incompatible
            throw new TskCoreException(String.format("System schema version %s in the database is incompatible with the expected current version %s",
                    systemDbVersion.toString(), SystemDBFactory.CURRENT_SCHEMA_VERSION.toString()));
        }
        // A stored version that is ahead but passed the major check above only logs a warning. The
        // database is used as it is and left unchanged.
        if (systemDbVersion.compareTo(SystemDBFactory.CURRENT_SCHEMA_VERSION) > 0) {
            // minor versions are compatible
            LOGGER.warn(String.format("System schema version %s in the database is higher than the expected current version %s",
                    systemDbVersion.toString(), SystemDBFactory.CURRENT_SCHEMA_VERSION.toString()));

            return;
        }

        // update version
        LOGGER.info(String.format("System database schema version %s is not the latest, initiating database upgrade to %s",
                systemDbVersion.toString(), SystemDBFactory.CURRENT_SCHEMA_VERSION.toString()));

        try {
            // With auto-commit off, all upgrade steps and the version write form one transaction.
            // A TskCoreException from any of them is rolled back as a whole.
            conn.setAutoCommit(false);

            // Example for a stored 1.0.0: updateToSchema1_1_0 returns 1.1.0, the next step sees
            // 1.1.0 and returns 1.1.1, and the last returns 1.2.0. For a stored 1.1.1, the first
            // two steps return it unchanged and only the last step runs.
            VersionString updatedSchemaVersion = systemDbVersion;
            updatedSchemaVersion = updateToSchema1_1_0(updatedSchemaVersion, conn);
            updatedSchemaVersion = updateFromSchema1_1_0_to_1_1_1(updatedSchemaVersion, conn);
            updatedSchemaVersion = updateFromSchema1_1_1_to_1_2_0(updatedSchemaVersion, conn);
            
            // Each step only runs when the version matches its starting point,
            // so the upgrades chain in order.

            updateSchemaVersion(updatedSchemaVersion, conn);
            // The commit runs after updateSchemaVersion, so the new version is stored only
            // together with the schema changes.
            conn.commit();
        } catch (TskCoreException ex) {
            // Only the TskCoreException path rolls back. A failed rollback is logged, and the
            // original exception is still rethrown.
            try {
                conn.rollback();
            } catch (SQLException ex2) {
                LOGGER.error("Error rolling back transaction", ex2);
            }
            throw ex;
        } catch (SQLException ex) {
            // Reached when setAutoCommit(false) or commit fails.
            throw new TskCoreException("Error creating/committing transaction", ex);
        } finally {
            try {

                // The connection is returned to auto-commit whether or not the upgrade succeeded.
                // An exception thrown here replaces any exception already leaving the try block.
                conn.setAutoCommit(true);
            } catch (SQLException ex) {
                throw new TskCoreException("Error resetting auto-commit state", ex);
            }
        }
    }

    /**
     * Updates schema to 1.2.0. Adds the future sandbox submissions and
     * results tables
     *
     * @param version starting version
     * @param conn    database connection
     *
     * @returns new version if upgraded or starting version
     *
     * @throws TskCoreException
     */
    private VersionString updateFromSchema1_1_1_to_1_2_0(VersionString version, Connection conn) throws TskCoreException {
        // Runs only for exactly 1.1.1. Any other version passes through unchanged, so the step
        // runs after the earlier steps in the chain.
        if (version.compareTo(new VersionString("1.1.1")) != 0) {
            return version;
        }
        LOGGER.info("Upgrading database to 1.2.0");

        try {
            // Both calls are create-if-missing, matching what addTables does for a new database.
            CTRFutureSandboxSubmissionsTable.createTableIfNotExists(conn, dbQueryHelper);
            CTRFutureSandboxResultsTable.createTableIfNotExists(conn, dbQueryHelper);
        } catch (SQLException ex) {
            throw new TskCoreException("Error creating tables during schema upgrade to 1.2.0", ex);
        }
        
        return new VersionString("1.2.0");
    }
    
    /**
     * Updates schema to 1.1.1. Adds LAST_JOB_STATUS_CHANGE to
     * ct_collection_job_status table
     *
     * @param version starting version
     * @param conn    database connection
     *
     * @returns new version if upgraded or starting version
     *
     * @throws TskCoreException
     */
    private VersionString updateFromSchema1_1_0_to_1_1_1(VersionString version, Connection conn) throws TskCoreException {
        // Runs only for exactly 1.1.0, which is also what updateToSchema1_1_0 returns.
        if (version.compareTo(new VersionString("1.1.0")) != 0) {
            return version;
        }
        LOGGER.info("Upgrading database to 1.1.1");

        // Used as the column default, so every existing job status row gets the upgrade time as
        // its last status change.
        long currentTime = Instant.now().toEpochMilli();
        try (Statement stmt = conn.createStatement()) {
            // Adding last_job_status_change column

            stmt.execute("ALTER TABLE ct_collection_job_status ADD "
                    + FieldName.LAST_JOB_STATUS_CHANGE.toString() + " " + dbQueryHelper.getBigIntType()
                    + " DEFAULT " + currentTime
            );
        } catch (SQLException ex) {
            throw new TskCoreException("Error upgrading database", ex);
        }
        return new VersionString("1.1.1");
    }

    /**
     * Updates schema to 1.1.0. Adds new ct_collection_datasource and
     * ct_malware_cache table.
     *
     * @param version starting version
     * @param conn    database connection
     *
     * @returns new version if upgraded or starting version
     *
     * @throws TskCoreException
     */
    private VersionString updateToSchema1_1_0(VersionString version, Connection conn) throws TskCoreException {
        // Unlike the later steps, this one runs for any version below 1.1.0, not just one exact
        // version.
        if (version.compareTo(new VersionString("1.1.0")) >= 0) {
            return version;
        }
        LOGGER.info("Upgrading database to 1.1.0");
        // The DDL matches what createSystemTables and createMalwareResultsCacheTables use for new
        // databases.
        try (Statement stmt = conn.createStatement()) {

            // Adding new collection_data_source table
            stmt.execute("CREATE TABLE IF NOT EXISTS ct_collection_datasource" //NON-NLS
                    + "( \"" + FieldName.ID.toString() + "\" " + dbQueryHelper.getPrimaryKeyAutoIncrement() + " , " //NON-NLS
                    + "\"" + FieldName.COLLECTION_ID.toString() + "\"" + dbQueryHelper.getBigIntType() + ", " //NON-NLS
                    + "\"" + FieldName.COLLECTION_DATA_SRC_PATH.toString() + "\" TEXT , " //NON-NLS
                    + "\"" + FieldName.RELATIVE_PATH.toString() + "\" INTEGER , "//NON-NLS
                    + "CONSTRAINT fk_coll_data_src FOREIGN KEY(\"" + FieldName.COLLECTION_ID.toString() + "\") REFERENCES ct_collection("//NON-NLS
                    + "\"" + FieldName.COLLECTION_ID.toString() + "\") ON DELETE CASCADE"//NON-NLS
                    + ")");//NON-NLS

            // Create Malware Cache table
            stmt.execute("CREATE TABLE IF NOT EXISTS ct_malware_cache" //NON-NLS
                    + "( \"" + FieldName.REFERENCE_ID.toString() + "\" TEXT PRIMARY KEY, " //NON-NLS
                    + "\"" + FieldName.FILE_HASH.toString() + "\" TEXT NOT NULL, " //NON-NLS
                    + "\"" + FieldName.SERVICE_PROVIDER.toString() + "\" TEXT, " //NON-NLS
                    + "\"" + FieldName.TIMESTAMP.toString() + "\" INTEGER, " //NON-NLS
                    + "\"" + FieldName.SCAN_RESPONSE.toString() + "\" TEXT " //NON-NLS
                    + ")"); //NON-NLS

        } catch (SQLException ex) {
            throw new TskCoreException("Error creating system tables/indexes");
        }
        
        try {
            // The report options table is added as part of the same 1.1.0 step, on the same
            // connection and so inside the caller's transaction.
            CTReportOptionsTable.createTableIfNotExists(conn);
        } catch (SQLException ex) {
            throw new TskCoreException("Error creating CTReportOptionsTable", ex);
        }
        
        return new VersionString("1.1.0");
    }

    /**
     * Updates the schema version in the database.
     *
     * @param version
     * @param conn    database connection
     *
     * @throws TskCoreException
     */
    private void updateSchemaVersion(VersionString version, Connection conn) throws TskCoreException {
        // This is an upsert keyed on name, the primary key of ct_app_info. It inserts the row when
        // it is missing and otherwise overwrites its value.
        String updateSql = "INSERT INTO ct_app_info (name, value) VALUES ( ?, ? ) ON CONFLICT (name) DO UPDATE SET value = ? ";

        try (PreparedStatement ps = conn.prepareStatement(updateSql)) {
            ps.setString(1, FieldName.SCHEMA_CURRENT_VERSION.toString());
            // The version is bound twice, once for the INSERT values and once for the UPDATE SET.
            ps.setString(2, version.toString());
            ps.setString(3, version.toString());

            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new TskCoreException("Error updating version number", ex);
        }
    }
}
