/*
 * Records files submitted to a sandbox service, with one row per submission holding the
 * collection, hash, path, file object ID, sample ID, times and status name. insert adds a
 * submission, and updateStatus later sets the status and response time by sample ID. selectPending
 * lists PENDING rows across all collections, getSubmissions lists one collection's rows, and
 * getStatus reduces a file's rows to a single status. Times are stored as epoch milliseconds and
 * are turned into ZonedDateTime values in the user's preferred time zone when read.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.malware.rfuture.model.RecordedFutureSandboxSubmission;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CTRFutureSandboxSubmissionsTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTRFutureSandboxSubmissionsTable.class);

    private static final String TABLE_NAME = "ct_rfuture_submissions";

    // Cols    
    private static final String SHA_256 = "sha256";
    private static final String FILE_PATH = "file_path";
    private static final String FILE_OBJ_ID = "file_obj_id";
    private static final String SUBMITTED_DATE = "submitted_date";  // long  epoch time
    private static final String RESPONSE_RECEIVED_DATE = "response_received_date";  // long  epoch time
    private static final String SAMPLE_ID = "sample_id";
    private static final String STATUS = "status";

    /**
     * The response date is left out here, so it stays NULL until updateStatus sets it.
     */
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "( "
            + FieldName.COLLECTION_ID.toString() + ", " 
            + SHA_256 + ", " 
            + SAMPLE_ID + ", " 
            + FILE_PATH + ", " 
            + FILE_OBJ_ID + ", " 
            + SUBMITTED_DATE + ", " 
            + STATUS 
            + " ) VALUES (?,?,?,?,?,?,?)";

    /**
     * The pending query has no collection filter, so it returns pending submissions from every
     * collection.
     */
    private static final String SELECT_PENDING_SQL = "SELECT "
            + SAMPLE_ID + ", " 
            + SHA_256 + ", " 
            + FILE_PATH + ", " 
            + FieldName.COLLECTION_ID.toString() + ", " 
            + FILE_OBJ_ID + ", " 
            + SUBMITTED_DATE 
            + " FROM " + TABLE_NAME 
            + " WHERE " + STATUS + " = ? ";
  
    private static final String SELECT_FOR_COLLECTION_SQL = "SELECT "
            + SAMPLE_ID + ", " 
            + SHA_256 + ", " 
            + FILE_PATH + ", " 
            + FILE_OBJ_ID + ", " 
            + SUBMITTED_DATE + ", " 
            + RESPONSE_RECEIVED_DATE + ", " 
            + STATUS 
            + " FROM " + TABLE_NAME 
            + " WHERE " + FieldName.COLLECTION_ID.toString() + " = ? ";
    
    /**
     * A file submitted more than once matches several rows; getStatus decides which status to
     * report.
     */
    private static final String SELECT_STATUS_SQL = "SELECT " 
            + SUBMITTED_DATE + ", "    
            + STATUS + " "
            + "FROM " + TABLE_NAME + " WHERE " 
            + FieldName.COLLECTION_ID.toString() + " = ? "
            + " AND " + FILE_OBJ_ID + " = ? ";
            
    static void createTableIfNotExists(Connection conn, SQLHelper dbQueryHelper) throws SQLException {

        // submitted_date is nullable, but readers use getLong, which turns SQL NULL into 0. That
        // reads back as the instant 1970-01-01T00:00Z.
        String createTableSql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
                + "\"" + FieldName.COLLECTION_ID.toString() + "\"" + " " + dbQueryHelper.getBigIntType() + " NOT NULL, " + "\"" + SHA_256 + "\"" + " "  + " TEXT NOT NULL, " + "\"" + FILE_PATH + "\"" + " "  + " TEXT , " + "\"" + FILE_OBJ_ID + "\"" + " " + dbQueryHelper.getBigIntType() + " NOT NULL, " + "\"" + SUBMITTED_DATE + "\"" + " " + dbQueryHelper.getBigIntType() + ", " + "\"" + RESPONSE_RECEIVED_DATE + "\"" + " " + dbQueryHelper.getBigIntType() + ", " + "\"" + SAMPLE_ID + "\"" + " "  + " TEXT , " + "\"" + STATUS + "\"" + " " + " TEXT NOT NULL "
                + ") ";
        String createCollectionIndex = "CREATE INDEX IF NOT EXISTS idx_" + TABLE_NAME + "_" + FieldName.COLLECTION_ID.toString() + " ON " + TABLE_NAME + " (" + FieldName.COLLECTION_ID.toString() + ")";
        // The status index backs the pending query, which filters on status alone.
        String createStatusIndex = "CREATE INDEX IF NOT EXISTS idx_" + TABLE_NAME + "_status ON " + TABLE_NAME + " (" + STATUS + ")";

        try (Statement stmt = conn.createStatement();) {
            stmt.execute(createTableSql);
            stmt.execute(createCollectionIndex);
            stmt.execute(createStatusIndex);
        }
    }

    /**
     * The CTFile record ID is stored as the file object ID. The status is stored by its enum name
     * so that valueOf can rebuild it when reading.
     */
    public static void insert(DBProvider systemDbProvider, CTFile ctFile, Instant submittedDate, String sampleId, RecordedFutureSandboxSubmission.Status status) throws TskCoreException {

        systemDbProvider.executeUpdate(INSERT_SQL, (PreparedStatement ps) -> {
            ps.setLong(1, ctFile.getCollectionId());
            ps.setString(2, ctFile.getSHA256Hash());
            ps.setString(3, sampleId);
            ps.setString(4, ctFile.getPath());
            ps.setLong(5, ctFile.getRecordId());             
            ps.setLong(6, submittedDate.toEpochMilli());
            ps.setString(7, status.name());

        });

    }

    /**
     * Every row with the given sample ID is updated. If there is no such row, nothing changes and
     * no error is raised.
     */
    public static void updateStatus(DBProvider systemDbProvider, String sampleId, Long timestamp, RecordedFutureSandboxSubmission.Status status) throws TskCoreException {
        String updateSql = "UPDATE " + TABLE_NAME + " SET " + STATUS + " = ? , " + RESPONSE_RECEIVED_DATE + " = ? WHERE " + SAMPLE_ID + " = ? ";
        systemDbProvider.executeUpdate(updateSql, (PreparedStatement ps) -> {
            ps.setString(1, status.name());
            ps.setLong(2, timestamp);
            ps.setString(3, sampleId);
        });
    }

    public static List<RecordedFutureSandboxSubmission> selectPending(DBProvider systemDbProvider) throws TskCoreException {

        List<RecordedFutureSandboxSubmission> results = systemDbProvider.executeQueryStatement(SELECT_PENDING_SQL, (PreparedStatement ps) -> {
            ps.setString(1, RecordedFutureSandboxSubmission.Status.PENDING.name());
        }, (rs) -> {
            List<RecordedFutureSandboxSubmission> submissions = new ArrayList<>();

            while (rs.next()) {
                String sampleId = rs.getString(SAMPLE_ID);
                String sha256 = rs.getString(SHA_256);
                String filePath = rs.getString(FILE_PATH);
                Long collectionId = rs.getLong(FieldName.COLLECTION_ID.toString());
                Long fileObjId = rs.getLong(FILE_OBJ_ID);
                Long submitted = rs.getLong(SUBMITTED_DATE);
                // Stored milliseconds go through Instant into the preferred zone, so the same
                // value reads back as the same instant whatever zone the user has set.
                ZonedDateTime submittedDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(submitted), TimestampUtil.getUserPreferredTimezone());
                
                // The response date is passed as null and the status is fixed to PENDING, because
                // the query selected only PENDING rows.
                RecordedFutureSandboxSubmission submission = new RecordedFutureSandboxSubmission(sampleId, collectionId, fileObjId, filePath, sha256, submittedDate, null, RecordedFutureSandboxSubmission.Status.PENDING);
                submissions.add(submission);

            }
            return submissions;
        });
        
        return results;
    }
    
    public static List<RecordedFutureSandboxSubmission> getSubmissions(DBProvider systemDbProvider, Long collectionId) throws TskCoreException {

        // This empty list is replaced by the query result on the next statement.
        List<RecordedFutureSandboxSubmission> results = List.of();

        results = systemDbProvider.executeQueryStatement(SELECT_FOR_COLLECTION_SQL, (PreparedStatement ps) -> {
            ps.setLong(1, collectionId);
        }, (rs) -> {
            List<RecordedFutureSandboxSubmission> submissions = new ArrayList<>();

            while (rs.next()) {
                String sampleId = rs.getString(SAMPLE_ID);
                String sha256 = rs.getString(SHA_256);
                String filePath = rs.getString(FILE_PATH);
                Long fileObjId = rs.getLong(FILE_OBJ_ID);
                Long submitted = rs.getLong(SUBMITTED_DATE);
                ZonedDateTime submittedDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(submitted), TimestampUtil.getUserPreferredTimezone());
                
                ZonedDateTime responseReceivedDate = null;
                // getLong returns 0 for SQL NULL. wasNull tells a missing response apart from a
                // stored value of 0, so a missing response gives a null date.
                Long responseReceived = rs.getLong(RESPONSE_RECEIVED_DATE);
                if (rs.wasNull()) {
                    responseReceived = null;
                }
                if(responseReceived != null){
                    responseReceivedDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(responseReceived), TimestampUtil.getUserPreferredTimezone());
                }
                
                String statusString = rs.getString(STATUS);

                // The status column is NOT NULL, so the only failure expected from valueOf is a
                // name that is not one of the enum's constants.
                RecordedFutureSandboxSubmission.Status status = null;
                try {
                    status = RecordedFutureSandboxSubmission.Status.valueOf(statusString);
                } catch (IllegalArgumentException ex) {
                    // unknown status values are left as null
                }

                
                RecordedFutureSandboxSubmission submission = new RecordedFutureSandboxSubmission(sampleId, collectionId, fileObjId, filePath, sha256, submittedDate, responseReceivedDate, status);
                submissions.add(submission);

            }
            return submissions;
        });
        
        return results;
    }
    
    public static RecordedFutureSandboxSubmission.Status getStatus(DBProvider systemDbProvider, Long collectionId, Long fileObjId) throws TskCoreException {

        RecordedFutureSandboxSubmission.Status result = null;

        result = systemDbProvider.executeQueryStatement(SELECT_STATUS_SQL, (PreparedStatement ps) -> {
            ps.setLong(1, collectionId);
            ps.setLong(2, fileObjId);
        }, (rs) -> {
            
            RecordedFutureSandboxSubmission.Status status = null;
            
            // Without an ORDER BY, rows arrive in no fixed order. The last readable status wins
            // unless a COMPLETED row is met first, which ends the loop. For example, rows in the
            // order COMPLETED then PENDING give COMPLETED, and no rows give null.
            while (rs.next()) {
                String statusString = rs.getString(STATUS);
                try{
                    status = RecordedFutureSandboxSubmission.Status.valueOf(statusString);
                    // COMPLETED is final, so stop looking as soon as it is found
                    if(status == RecordedFutureSandboxSubmission.Status.COMPLETED){
                        break;
                    }
                } catch(IllegalArgumentException ex){
                    // unknown status values are skipped
                }

            }
            return  status;
        });

        return result;
    }

}
