/*
 * Creates and upgrades the threat intel database schema by filling in the AbstractDBFactory hooks.
 * On creation, addDbInfo writes a ct_app_info key/value table holding the schema current and
 * created versions, and addTables builds the dynamic DNS table plus one watchlist table per entry
 * kind. Each watchlist table has the same shape: an auto-increment watchlist_id, then the shared
 * watchlist column template, then quoted kind-specific columns. updateSchema compares the stored
 * version with CURRENT_SCHEMA_VERSION. It runs ordered upgrade steps in a single transaction, each
 * returning the version it reached, and then stores that final version.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntryManager;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.CaseDbConnectionInfo;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to generate the threat intel db
 *
 */
public class ThreatIntelDBFactory extends AbstractDBFactory{
    
    
    /**
     * Used only by updateSchema and its steps, for upgrade progress, version warnings and rollback
     * failures.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ThreatIntelDBFactory.class.getName());
        
    /**
     * Written into both version rows at creation and used as the upgrade target; updateSchema
     * stores whatever the last upgrade step returns, so raising this value needs a matching step,
     * or a database would be stored at 1.1.1 and seen as outdated again on the next check.
     */
    private static final VersionString CURRENT_SCHEMA_VERSION = new VersionString("1.1.1");
    
    ThreatIntelDBFactory(String dbPath) {
        super(dbPath);
    }
    
    /**
     * Constructor for postgres and multiuser case init
     * @param dbName      The database name
     * @param connectionInfo  Database connection info
     */
    ThreatIntelDBFactory(String dbName, CaseDbConnectionInfo connectionInfo){
        super(dbName, connectionInfo);
    }

   
    /**
     * Add tables for version number
     * @param conn
     * @throws TskCoreException
     */
    @Override
    final void addDbInfo(Connection conn) throws TskCoreException{       
        //create _info table
        try (Statement stmt = conn.createStatement()) {
            // There is no IF NOT EXISTS here, so running this on a database that already has
            // ct_app_info fails and is reported as a TskCoreException; name is the primary key, so
            // each setting has exactly one row.
            stmt.execute("CREATE TABLE ct_app_info ( name TEXT PRIMARY KEY, value TEXT )");
            // Both rows start at 1.1.1; later upgrades rewrite only the current-version row, so
            // the created-version row keeps the schema the database was first built with.
            stmt.execute(String.format("INSERT INTO  ct_app_info ( name , value ) VALUES ('%s', '%s')",
                    FieldName.SCHEMA_CURRENT_VERSION.toString(), CURRENT_SCHEMA_VERSION.toString()));
            stmt.execute(String.format("INSERT INTO  ct_app_info ( name , value ) VALUES ('%s', '%s')",
                    FieldName.SCHEMA_CREATED_VERSION.toString(), CURRENT_SCHEMA_VERSION.toString()));

        }catch(SQLException ex){
            throw new TskCoreException("Error initializing ct_app_info tables", ex);
        } 
    }
    
    @Override
    void addTables(Connection conn)  throws TskCoreException{
        
        // The single statement is shared by every CREATE in createThreatintelTables and is closed
        // by try-with-resources even when one of them fails.
        try (Statement stmt = conn.createStatement()) {
            createThreatintelTables(stmt);

        } catch (SQLException ex) {
            throw new TskCoreException("Error initializing tables", ex);
        }
    }
    
    /**
     * Add indices to tables
     * @throws TskCoreException 
     */
    @Override
    void addIndexes(Connection conn) throws TskCoreException {
        // no indexes are added for this database
        try {
            // No SQL is run; the statement is opened and closed only, so the sole effect is that a
            // connection that cannot create statements surfaces as a TskCoreException.
            Statement stmt = conn.createStatement();
            if (stmt != null) {
                stmt.close();
            }
            
        } catch (SQLException ex) {
            throw new TskCoreException("Error initializing indexes", ex);
        }
    }
    
    /**
     * Every CREATE uses IF NOT EXISTS, so tables already present are left untouched, and the first
     * SQLException stops the remaining tables and propagates to addTables for wrapping. The common
     * template is concatenated straight before the next quoted column, so by SQL syntax it must
     * end with a column separator. In ct_dynamic_dns the domain column is NOT NULL UNIQUE, so a
     * duplicate or missing domain is rejected by the database on insert.
     */
    private void createThreatintelTables(Statement stmt) throws SQLException{
        
        // Dynamic DNS domains
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_dynamic_dns ( id " + dbQueryHelper.getPrimaryKeyAutoIncrement()
                + " , \"" + FieldName.DNS_DOMAIN_NAME.toString() + "\" TEXT NOT NULL UNIQUE, \""
                + FieldName.DESCRIPTION.toString() + "\" TEXT )");
          
        // Watchlist Hashes
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_watchlist_hash ( watchlist_id " + dbQueryHelper.getPrimaryKeyAutoIncrement() 
                + " , " + WatchlistEntryManager._WATCHLIST_COMMON_SCHEMA_TEMPLATE 
                + "\"" + FieldName.MD5_HASH.toString() + "\" TEXT, \"" + FieldName.SHA1_HASH.toString() + "\" TEXT, \"" + FieldName.SHA256_HASH.toString() + "\" TEXT  ) ");
        
        // Watchlist Ports
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_watchlist_port ( watchlist_id " + dbQueryHelper.getPrimaryKeyAutoIncrement() 
                + " , " + WatchlistEntryManager._WATCHLIST_COMMON_SCHEMA_TEMPLATE 
                + "\"" + FieldName.PATH_SUBSTRING.toString() + "\" TEXT, \"" + FieldName.LOCAL_PORT.toString() + "\" INTEGER, \"" + FieldName.CONNECTION_TYPE.toString() + "\" TEXT  ) ");
        
        // Watchlist IP addresses
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_watchlist_ip ( watchlist_id " + dbQueryHelper.getPrimaryKeyAutoIncrement() 
                + " , " + WatchlistEntryManager._WATCHLIST_COMMON_SCHEMA_TEMPLATE 
                + "\"" + FieldName.IP_ADDRESS.toString() + "\" TEXT  ) ");
        
        // Watchlist hostnames 
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_watchlist_hostname ( watchlist_id " + dbQueryHelper.getPrimaryKeyAutoIncrement() 
                + " , " + WatchlistEntryManager._WATCHLIST_COMMON_SCHEMA_TEMPLATE 
                + "\"" + FieldName.REMOTE_HOST_NAME.toString() + "\" TEXT  ) ");
                            
       // Watchlist, process names and user
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_watchlist_process ( watchlist_id " + dbQueryHelper.getPrimaryKeyAutoIncrement() 
                + " , " + WatchlistEntryManager._WATCHLIST_COMMON_SCHEMA_TEMPLATE 
                + "\"" + FieldName.FIELD_SHOULD_MATCH.toString() + "\" TEXT, \"" + FieldName.USER_ID.toString()
                + "\" TEXT, \"" + FieldName.NAME.toString() + "\" TEXT, \"" + FieldName.PARENT_PROCESS.toString() + "\" TEXT  ) ");
        
        // Watchlist - scheduled tasks
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_watchlist_scheduled_task ( watchlist_id " + dbQueryHelper.getPrimaryKeyAutoIncrement() 
                + " , " + WatchlistEntryManager._WATCHLIST_COMMON_SCHEMA_TEMPLATE 
                + "\"" + FieldName.TASK_NAME.toString() + "\" TEXT, \"" + FieldName.TASK_PATH.toString() 
                + "\" TEXT, \"" + FieldName.ARGUMENTS.toString() + "\" TEXT  ) ");
        
        // Watchlist - user id 
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_watchlist_user ( watchlist_id " + dbQueryHelper.getPrimaryKeyAutoIncrement() 
                + " , " + WatchlistEntryManager._WATCHLIST_COMMON_SCHEMA_TEMPLATE 
                + "\"" + FieldName.USER_ID.toString() + "\" TEXT  ) ");
   
        // Watchlist - url 
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_watchlist_url ( watchlist_id " + dbQueryHelper.getPrimaryKeyAutoIncrement() 
                + " , " + WatchlistEntryManager._WATCHLIST_COMMON_SCHEMA_TEMPLATE 
                + "\"" + FieldName.URL.toString() + "\" TEXT  ) ");
        
        // Watchlist - paths of interest
        stmt.execute("CREATE TABLE IF NOT EXISTS ct_watchlist_path ( watchlist_id " + dbQueryHelper.getPrimaryKeyAutoIncrement() 
                + " , " + WatchlistEntryManager._WATCHLIST_COMMON_SCHEMA_TEMPLATE 
                + "\"" + FieldName.IS_PROGRAM_RUN_CHECK.toString() + "\" TEXT, \"" 
                + FieldName.PARENT_FOLDER.toString() + "\" TEXT, \"" + FieldName.PARENT_FOLDER_CONSTRAINT.toString() + "\" TEXT, \"" 
                + FieldName.FILE_NAME.toString() + "\" TEXT, \"" + FieldName.FILE_NAME_CONSTRAINT.toString() + "\" TEXT, \""
                + FieldName.EXTENSION.toString() + "\" TEXT, \"" + FieldName.EXTENSION_CONSTRAINT.toString() + "\" TEXT, \"" 
                + FieldName.PATH_SUBSTRING.toString() + "\" TEXT  ) ");
    }

    /**
     * Relies on getInfoValueString from the base class to read the stored current-version row from
     * ct_app_info.
     */
    @Override
    void updateSchema(Connection conn) throws TskCoreException{
                
        VersionString systemDbVersion = null;
        
        // A missing or blank value leaves systemDbVersion null, which is rejected just below
        // instead of being treated as an old schema.
        String systemDbVerStr = getInfoValueString(FieldName.SCHEMA_CURRENT_VERSION);
        
        if(StringUtils.isNotBlank(systemDbVerStr)){
            systemDbVersion = new VersionString(systemDbVerStr);
        }

        // if DB version doesnt exist
        if(systemDbVersion==null){
           throw new TskCoreException("Failed to get System schema version.");
        }
        
        // An exact match, such as a stored 1.1.1, needs no work and opens no transaction.
        if(systemDbVersion.compareTo(CURRENT_SCHEMA_VERSION) == 0 ) {
            // nothing to update
            return;
        }
        
        else if(systemDbVersion.compareMajorTo(CURRENT_SCHEMA_VERSION) > 0 ) {
            // A newer major version, for example a stored 2.0.0 against 1.1.1, is refused because
            // this code cannot know that schema.
            throw new TskCoreException(String.format("Threat Intel database schema version %s in the database is incompatible with the expected current version %s", systemDbVersion.toString(), CURRENT_SCHEMA_VERSION.toString()));
        }
        
        else if(systemDbVersion.compareTo(CURRENT_SCHEMA_VERSION) > 0 ) {
            // The same major version but a newer one, for example 1.2.0, is only logged: no steps
            // run and the stored version is left as it is.
            LOGGER.warn(String.format("Threat Intel database schema version %s in the database is higher than the expected current version %s", systemDbVersion.toString(), CURRENT_SCHEMA_VERSION.toString()));
            return;
        }
        
        // Only an older stored version reaches this point, for example 1.0.0 or 1.1.0.
        LOGGER.info(String.format("Threat Intel database schema version %s is not the latest, initiating database upgrade to %s", systemDbVersion.toString(), CURRENT_SCHEMA_VERSION.toString()));
        
        try {
            // Turning auto-commit off makes all steps and the version write one unit, committed
            // together or rolled back together.
            conn.setAutoCommit(false);
            
            // The steps must stay in ascending order. Each one returns its input unchanged when
            // the version is already at or past its target. Starting from 1.0.0, the first step
            // creates the hash table and returns 1.1.0, and the second adds the SHA columns and
            // returns 1.1.1. Starting from 1.1.0, the first step is skipped.
            systemDbVersion = updateToSchema1_1_0(systemDbVersion, conn);
            systemDbVersion = updateFromSchema1_1_0_to_1_1_1(systemDbVersion, conn);
            
            updateSchemaVersion(systemDbVersion, conn);
            
            conn.commit();
            
        } catch (TskCoreException ex) {
            // Rollback if error occurs
            try {
                // The steps and updateSchemaVersion wrap their SQLExceptions as TskCoreException,
                // so their failures arrive here and undo the partial upgrade before the error is
                // rethrown.
                conn.rollback();
            } catch (SQLException ex2) {
                LOGGER.error("Error rolling back transaction", ex2);
            }
            throw ex;
        } catch (SQLException ex) {
            throw new TskCoreException("Error creating/committing transaction", ex);  
        } finally {
            try {
                // Restores auto-commit on every path; an exception thrown here replaces any
                // exception already leaving the try or catch blocks.
                conn.setAutoCommit(true);

            } catch (SQLException ex) {
                throw new TskCoreException("Error resetting auto-commit state", ex);
            }
        }
    }
   
    
    /**
     * Runs only for versions below 1.1.1, where the hash table has only the MD5 column from the
     * 1.1.0 step; tables created fresh at 1.1.1 already have both SHA columns and never reach
     * these ALTERs.
     */
    private VersionString updateFromSchema1_1_0_to_1_1_1(VersionString version, Connection conn) throws TskCoreException{
        if (version.compareTo(new VersionString("1.1.1")) >= 0){
            return version;
        }
        LOGGER.info("Upgrading database to 1.1.1");
        // Create new columns for sha1 and sha256 hashes for all existing hash watchlists
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE ct_watchlist_hash ADD " + FieldName.SHA1_HASH.toString() + " TEXT DEFAULT NULL;");
            stmt.execute("ALTER TABLE ct_watchlist_hash ADD " + FieldName.SHA256_HASH.toString() + " TEXT DEFAULT NULL;");

        } catch (SQLException ex) {
            throw new TskCoreException("Error upgrading threat intel database", ex);
        }
        return new VersionString("1.1.1");
    }
    

    /**
     * Update to schema 1.1.0
     * @param version
     * @param conn
     * @return
     * @throws org.sleuthkit.datamodel.TskCoreException
     */
    private VersionString updateToSchema1_1_0(VersionString version, Connection conn) throws TskCoreException{
        // Runs only for versions below 1.1.0; it creates the hash table with the MD5 column only,
        // which is the shape the 1.1.1 step then extends.
        if(version.compareTo(new VersionString("1.1.0")) >= 0){
            return version;
        }
        LOGGER.info("Upgrading database to 1.1.0");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS ct_watchlist_hash ( watchlist_id " + dbQueryHelper.getPrimaryKeyAutoIncrement() 
                    + " , " + WatchlistEntryManager._WATCHLIST_COMMON_SCHEMA_TEMPLATE 
                    + "\"" + FieldName.MD5_HASH.toString() + "\" TEXT  ) ");
            
        } catch (SQLException ex) {
            throw new TskCoreException("Error creating threat intel tables/indexes");
        }  
        return new VersionString("1.1.0");
    }
    
    /**
     * Upserts the current-version row: it inserts the row if missing, and otherwise the name
     * primary key triggers ON CONFLICT and overwrites the value. The same version string is bound
     * to both the insert and the update parameter. The created-version row is never touched here.
     */
    private void updateSchemaVersion(VersionString version, Connection conn) throws TskCoreException {
        
        final String updateSql = "INSERT INTO ct_app_info (name, value) VALUES ( ?, ? ) "
                + "ON CONFLICT (name) DO UPDATE SET value = ? ";
        
        try (PreparedStatement ps = conn.prepareStatement(updateSql);) {
            ps.setString(1, FieldName.SCHEMA_CURRENT_VERSION.toString());
            ps.setString(2, version.toString());
            ps.setString(3, version.toString());
            ps.executeUpdate();
        } catch(SQLException ex) {
            throw new TskCoreException("Error updating version number", ex);
        }
    }
}
