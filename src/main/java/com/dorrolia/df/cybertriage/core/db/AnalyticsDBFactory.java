/*
 * Builds the schema of a new analytics database: addDbInfo writes the schema version rows,
 * addTables creates one correlation table per SignatureType constant, and addIndexes indexes each
 * of those tables. All three turn any SQLException into a TskCoreException. Table and index names
 * are concatenated into the SQL from SignatureType.getTableName() and FieldName strings. The
 * version rows written here are the ones DBProvider.getInfoValueString later reads from
 * ct_app_info.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.correlation.SignatureType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.sleuthkit.datamodel.CaseDbConnectionInfo;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the analytics database, which holds one correlation table per signature type. Each row
 * records that an item (obj_id) of a collection in an incident has the signature, with the
 * item's score and the user's comment, so that items can be matched across collections.
 */
public class AnalyticsDBFactory extends AbstractDBFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsDBFactory.class.getName());

    /**
     * Version written into a new database as both created and current schema version.
     */
    private static final VersionString CURRENT_SCHEMA_VERSION = new VersionString("1.0.0");

    /**
     * Run once per row with the same PreparedStatement; name is the primary key, so inserting the
     * same name twice fails.
     */
    private static final String INSERT_INFO_SQL = "INSERT INTO ct_app_info ( name , value ) VALUES ( ?, ? )";

    /**
     * Single-user case, where the database is a file.
     */
    AnalyticsDBFactory(String dbPath) {
        super(dbPath);
    }

    /**
     * Multi-user case, where the database is on the server in connectionInfo.
     */
    AnalyticsDBFactory(String dbName, CaseDbConnectionInfo connectionInfo) {
        super(dbName, connectionInfo);
    }

    @Override
    void addDbInfo(Connection conn) throws TskCoreException {
        try (Statement stmt = conn.createStatement()) {
            // There is no IF NOT EXISTS here, unlike the correlation tables: on a database that
            // already has ct_app_info the statement fails and the call ends in TskCoreException.
            // The PRIMARY KEY on name is what DBProvider's upsert relies on for ON CONFLICT
            // (name).
            stmt.execute("CREATE TABLE ct_app_info ( name TEXT PRIMARY KEY, value TEXT )");
        } catch (SQLException ex) {
            throw new TskCoreException("Error initializing ct_app_info tables", ex);
        }
        // The statement is reused: the second pair of setString calls replaces both parameters
        // before the second executeUpdate. This gives two rows, current version and created
        // version, each holding CURRENT_SCHEMA_VERSION.
        try (PreparedStatement ps = conn.prepareStatement(INSERT_INFO_SQL)) {
            ps.setString(1, FieldName.SCHEMA_CURRENT_VERSION.toString());
            ps.setString(2, CURRENT_SCHEMA_VERSION.toString());
            ps.executeUpdate();
            ps.setString(1, FieldName.SCHEMA_CREATED_VERSION.toString());
            ps.setString(2, CURRENT_SCHEMA_VERSION.toString());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new TskCoreException("Error initializing ct_app_info tables", ex);
        }
    }

    /**
     * The id column comes first so that it is the key an insert returns. Scores are stored as the
     * ids of significance and priority, 0 when the entry ignores the score.
     */
    @Override
    void addTables(Connection conn) throws TskCoreException {
        try (Statement stmt = conn.createStatement()) {
            // Adding a constant to SignatureType adds a table the next time this runs; IF NOT
            // EXISTS leaves existing tables, and their columns, unchanged.
            for (SignatureType signatureType : SignatureType.values()) {
                // Key and big-integer column types come from dbQueryHelper instead of literal SQL
                // types. DBProvider.executeInsert reads column 1 of the generated keys, which is
                // why id must stay the first column.
                stmt.execute("CREATE TABLE IF NOT EXISTS " + signatureType.getTableName()
                        + " ( id " + dbQueryHelper.getPrimaryKeyAutoIncrement() + ", "
                        + FieldName.SIGNATURE.toString() + " TEXT NOT NULL, "
                        + FieldName.INCIDENT_ID.toString() + " " + dbQueryHelper.getBigIntType() + " NOT NULL, "
                        + FieldName.COLLECTION_ID.toString() + " " + dbQueryHelper.getBigIntType() + " NOT NULL, "
                        + FieldName.OBJ_ID.toString() + " " + dbQueryHelper.getBigIntType() + " NOT NULL, "
                        + FieldName.SIGNIFICANCE.toString() + " INTEGER DEFAULT 0, "
                        + FieldName.PRIORITY.toString() + " INTEGER DEFAULT 0, "
                        + FieldName.USER_COMMENT.toString() + " TEXT )");
            }
        } catch (SQLException ex) {
            throw new TskCoreException("Error initializing tables", ex);
        }
    }

    /**
     * Lookups go by signature; updates and deletes go by collection and item.
     */
    @Override
    void addIndexes(Connection conn) throws TskCoreException {
        try (Statement stmt = conn.createStatement()) {
            for (SignatureType signatureType : SignatureType.values()) {
                String tableName = signatureType.getTableName();
                // Because collection_id leads the second index, that index also serves queries
                // that filter on collection_id alone.
                stmt.execute("CREATE INDEX IF NOT EXISTS " + tableName + "_signature_index ON "
                        + tableName + " (" + FieldName.SIGNATURE.toString() + ")");
                stmt.execute("CREATE INDEX IF NOT EXISTS " + tableName + "_collection_obj_index ON "
                        + tableName + " (" + FieldName.COLLECTION_ID.toString() + ", " + FieldName.OBJ_ID.toString() + ")");
            }
        } catch (SQLException ex) {
            throw new TskCoreException("Error initializing indexes", ex);
        }
    }
}
