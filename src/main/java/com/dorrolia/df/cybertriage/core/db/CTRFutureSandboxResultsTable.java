/*
 * Stores sandbox triage reports keyed by SHA-256 hash in a database reached through DBProvider.
 * createTableIfNotExists sets up the table and its hash index on a Connection the caller supplies.
 * insert appends a timestamped row, and getReportJSON returns the report JSON from the newest row
 * for a hash.
 */
package com.dorrolia.df.cybertriage.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CTRFutureSandboxResultsTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTRFutureSandboxResultsTable.class);

    private static final String TABLE_NAME = "ct_rfuture_results";

    // Cols    
    private static final String SHA_256 = "sha256";
    private static final String TIMESTAMP = "timestamp";  // long
    private static final String REPORT_TRIAGE_JSON = "report_triage_json";       

    /**
     * Each insert adds a new row and never replaces an older one, so several reports can build up
     * for the same hash.
     */
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + " ( " + SHA_256 + ", " + TIMESTAMP + ", " + REPORT_TRIAGE_JSON + " ) VALUES (?,?,?)";
   
    /**
     * Sorting by timestamp in descending order and taking one row picks the newest report. For
     * example, with rows at timestamps 100 and 200 for one hash, the report from 200 is returned.
     */
    private static final String SELECT_SQL = "SELECT " + REPORT_TRIAGE_JSON + " FROM " + TABLE_NAME + " WHERE " + SHA_256 + " = ? " 
            + " ORDER BY " + TIMESTAMP + " DESC "
            + " LIMIT 1 ";

    static void createTableIfNotExists(Connection conn, SQLHelper dbQueryHelper) throws SQLException {

        // IF NOT EXISTS on both the table and the index makes repeated calls harmless.
        String createTableSql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
                + "\"" + SHA_256 + "\"" + " TEXT NOT NULL, " + "\"" + TIMESTAMP + "\"" + " " + dbQueryHelper.getBigIntType() + " NOT NULL, " + "\"" + REPORT_TRIAGE_JSON + "\"" + " TEXT NOT NULL "                
                + ") ";
        String createSha256Index = "CREATE INDEX IF NOT EXISTS idx_" + TABLE_NAME + "_" + SHA_256 + " ON " + TABLE_NAME + " (" + SHA_256 + ")";

        try (Statement stmt = conn.createStatement();) {
            stmt.execute(createTableSql);
            stmt.execute(createSha256Index);
        }
    }

    /**
     * The Long timestamp is unboxed by setLong, so a null timestamp throws NullPointerException.
     */
    public static void insert(DBProvider systemDbProvider, String sha256Hash, Long timestamp, String reportTriageJson) throws TskCoreException {

        systemDbProvider.executeUpdate(INSERT_SQL, (PreparedStatement ps) -> {
            ps.setString(1, sha256Hash);
            ps.setLong(2, timestamp);
            ps.setString(3, reportTriageJson);

        });

    }
    
    public static String getReportJSON(DBProvider systemDbProvider, String sha256Hash) throws TskCoreException {
        
        String reportJson = systemDbProvider.executeQueryStatement(SELECT_SQL, (PreparedStatement ps) -> {
            ps.setString(1, sha256Hash);
        }, (rs) -> {
            String result = null;
            // When no row matches the hash, the result stays null.
            if (rs.next()) {
                result = rs.getString(REPORT_TRIAGE_JSON);
            }
            return result;
        });
        
        return reportJson;
    }
}
