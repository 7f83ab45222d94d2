/*
 * Builds the local settings database: a name/value table that holds two schema version entries,
 * and a job queue table, with no indexes. addDbInfo, addTables and addIndexes override hooks of
 * the base factory, and the dbQueryHelper used for column types comes from that base class.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalSettingsDBFactory extends AbstractDBFactory {

    private static final Logger logger = LoggerFactory.getLogger(LocalSettingsDBFactory.class.getName());

    /**
     * Name of the job queue table that addTables creates.
     */
    public static final String JOBS_TABLE_NAME = "ct_batch_job_queue";

    LocalSettingsDBFactory(String dbPath) {
        super(dbPath);
    }

    @Override
    void addDbInfo(Connection conn) throws TskCoreException {
        try (Statement stmt = conn.createStatement()) {
            // This statement has no IF NOT EXISTS, so running it on a database that already has
            // ct_app_info fails and is rethrown as TskCoreException.
            stmt.execute("CREATE TABLE ct_app_info ( name TEXT PRIMARY KEY, value TEXT )");
            // The current and created schema version entries both get the same local settings
            // schema version at creation time.
            stmt.execute(String.format("INSERT INTO  ct_app_info ( name , value ) VALUES ('%s', '%s')", FieldName.SCHEMA_CURRENT_VERSION.toString(), VersionInfo.getLocalSettingsSchemaVersion().toString()));
            stmt.execute(String.format("INSERT INTO  ct_app_info ( name , value ) VALUES ('%s', '%s')", FieldName.SCHEMA_CREATED_VERSION.toString(), VersionInfo.getLocalSettingsSchemaVersion().toString()));

        } catch (SQLException ex) {
            throw new TskCoreException("Error initializing ct_app_info tables", ex);
        }
    }

    @Override
    void addTables(Connection conn) throws TskCoreException {
        try (Statement stmt = conn.createStatement()) {

            // Column types come from dbQueryHelper so the id and bigint columns match the database
            // dialect. IF NOT EXISTS makes a repeat call a no-op.
            stmt.execute("CREATE TABLE IF NOT EXISTS " + JOBS_TABLE_NAME + "(\"id\" " + dbQueryHelper.getPrimaryKeyAutoIncrement() + " , \"timestamp\"" + dbQueryHelper.getBigIntType()
                    + ", \"sessionWizardData\" TEXT, \"collectionId\"" + dbQueryHelper.getBigIntType() + ", \"state\"TEXT )");

        } catch (SQLException ex) {
            throw new TskCoreException("Error initializing tables", ex);
        }
    }

    /**
     * No indexes are created for this database.
     */
    @Override
    void addIndexes(Connection conn) throws TskCoreException {
    }

}
