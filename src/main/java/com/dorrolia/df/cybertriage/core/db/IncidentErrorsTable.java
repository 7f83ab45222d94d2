package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles SQL operations in the errors table.
 *  */
public class IncidentErrorsTable {
 
    private static final Logger LOGGER = LoggerFactory.getLogger(IncidentErrorsTable.class.getName());

    // Table name and columns
    private static final String TABLE_NAME = "ct_errors";
    private static final String ID_COLUMN = "id";
    private static final String DATA_SOURCE_ID_COLUMN = "data_source_id";
    private static final String TITLE_COLUMN = "title";
    private static final String DESCRIPTION_COLUMN = "description";
    private static final String STACK_TRACE_COLUMN = "stack_trace";
    private static final String TIME_STAMP_COLUMN = "time_stamp";
    private static final String SEVERITY_COLUMN = "severity";

    /**
     * Creates a table in the case database for storing errors triages
     * @param tskCase The case database.
     * @throws TskCoreException If there is an error creating the table.
     */
    public static void createTable(SleuthkitCase tskCase) throws TskCoreException {
        // The table is created per backend because the auto-increment key is declared differently:
        // BIGSERIAL on PostgreSQL, INTEGER PRIMARY KEY AUTOINCREMENT on SQLite. Index creation is
        // shared and must run after the table exists.
        CaseDbAccessManager caseDbAccessManager = tskCase.getCaseDbAccessManager();
        if (tskCase.getDatabaseType() == TskData.DbType.POSTGRESQL) {
            createPostgresTable(caseDbAccessManager);
        } else {
            createSQLiteTable(caseDbAccessManager);
        }
        // The data_source_id index serves select, which filters on that column.
        caseDbAccessManager.createIndex(TABLE_NAME + "_" + DATA_SOURCE_ID_COLUMN + "_index", TABLE_NAME, "(" + DATA_SOURCE_ID_COLUMN + ")");
        caseDbAccessManager.createIndex(TABLE_NAME + "_" + SEVERITY_COLUMN + "_index", TABLE_NAME, "(" + SEVERITY_COLUMN + ")");
    }

    private static void createPostgresTable(CaseDbAccessManager caseDbAccessManager) throws TskCoreException {
        // ON DELETE CASCADE to data_source_info(obj_id) removes error rows together with their
        // data source.
        caseDbAccessManager.createTable(TABLE_NAME, " (" + ID_COLUMN + " BIGSERIAL PRIMARY KEY, "
                + DATA_SOURCE_ID_COLUMN + " BIGINT NOT NULL, "
                + TITLE_COLUMN + " TEXT NOT NULL, "
                + DESCRIPTION_COLUMN + " TEXT NOT NULL, "
                + STACK_TRACE_COLUMN + " TEXT NOT NULL, "
                + TIME_STAMP_COLUMN + " BIGINT NOT NULL, "
                + SEVERITY_COLUMN + " TEXT NOT NULL, "
                + "CONSTRAINT data_source_id_fkey FOREIGN KEY (" + DATA_SOURCE_ID_COLUMN + ") REFERENCES data_source_info(obj_id) ON UPDATE NO ACTION ON DELETE CASCADE);");
    }

    private static void createSQLiteTable(CaseDbAccessManager caseDbAccessManager) throws TskCoreException {
        caseDbAccessManager.createTable(TABLE_NAME, " (" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                DATA_SOURCE_ID_COLUMN + " INTEGER NOT NULL, " +
                TITLE_COLUMN + " TEXT NOT NULL, " +
                DESCRIPTION_COLUMN + " TEXT NOT NULL, " +
                STACK_TRACE_COLUMN + " TEXT NOT NULL, " +
                TIME_STAMP_COLUMN + " INTEGER NOT NULL, " +
                SEVERITY_COLUMN + " TEXT NOT NULL, " +
                "FOREIGN KEY(" + DATA_SOURCE_ID_COLUMN + ") REFERENCES data_source_info(obj_id) ON UPDATE NO ACTION ON DELETE CASCADE);");
    }

    /**
     * Inserts an error record into the errors table in the case database.
     */
    public static void insert(SessionErrorRecord record, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {

        // Get the connection to the correct incident database.
        SleuthkitCase incidentDatabase = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(record.getCollectionId());

        // Get the datasource id from the collection.
        Collection session = CachedCollections.get().getCollection(record.getCollectionId())
                .orElseThrow(() -> new TskCoreException("Collection not found"));

        // Format and insert the error triage.
        CaseDbAccessManager caseDbAccessManager = incidentDatabase.getCaseDbAccessManager();
        // Runs only after the collection resolved, so an unknown collection id throws before
        // anything is written. Values are formatted into the SQL text, so the three free-text
        // fields go through escapeSingleQuotes. The column list and the VALUES list must keep the
        // same order, with %d for the two numeric columns.
        String insertStatement = String.format(
                "(%s, %s, %s, %s, %s, %s) VALUES (%d, '%s', '%s', '%s', %d, '%s')",
                DATA_SOURCE_ID_COLUMN,
                TITLE_COLUMN,
                DESCRIPTION_COLUMN,
                STACK_TRACE_COLUMN,
                TIME_STAMP_COLUMN,
                SEVERITY_COLUMN,
                session.getDataSourceObjId(),
                SleuthkitCase.escapeSingleQuotes(record.getTitle()),
                SleuthkitCase.escapeSingleQuotes(record.getDescription()),
                SleuthkitCase.escapeSingleQuotes(record.getStackTrace()),
                record.getTimestamp(),
                record.getSeverityString());

        LOGGER.debug("Inserting error into tsk_errors {}", insertStatement);
        // With a transaction, the insert joins the caller's transaction. With null, it runs on its
        // own at once.
        if (caseDbTransaction != null) {
            caseDbAccessManager.insert(TABLE_NAME, insertStatement, caseDbTransaction);
        } else {
            caseDbAccessManager.insert(TABLE_NAME, insertStatement);
        }
    }
    
    
    /**
     * Selects all triages for a given session/collection
     *
     * @param collectionId Session/collection id for the triage record
     * @return List of error triage records
     * @throws TskCoreException if there is an error selecting from the case
     * database.
     * @throws SQLException if there is an error querying the case database.
     */
    @SuppressWarnings("squid:S2077") // Suppress "hotspot" warnings about string interpolation in SQL.
    public static List<SessionErrorRecord> select(Long collectionId) throws TskCoreException, SQLException {

        // Get the connection to the correct incident database.
        SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);

        // Get the datasource id for the collection and then use it to query the case database.
        Long tskDatasourceId = IncidentDatabaseProvider.getInstance().getDatasourceId(collectionId);
        // Rows are found by data source id, not by collection id. The collection id is handed to
        // the callback so that every returned record carries it.
        CaseDbAccessManager caseDbAccessManager = caseDb.getCaseDbAccessManager();
        ErrorRecordCallback callBack = new ErrorRecordCallback(collectionId);
        // If the data source id is null, the clause reads "= null", which matches no rows, and an
        // empty list comes back.
        caseDbAccessManager.select(" * FROM " + TABLE_NAME + " WHERE " + DATA_SOURCE_ID_COLUMN + " = " + tskDatasourceId, callBack);

        // Return the results of the query.
        return callBack.getRecords();
    }

    /**
     * The query callback cannot throw SQLException. So the error is kept, rows read before it stay
     * in the list, and getRecords rethrows it rather than returning the partial list.
     */
    static class ErrorRecordCallback implements CaseDbAccessManager.CaseDbAccessQueryCallback {

        private final List<SessionErrorRecord> records;
        private SQLException sqlException;
        private final Long collectionId;

        public ErrorRecordCallback(Long collectionId) {
            records = new ArrayList<>();
            this.collectionId = collectionId;
        }

        @Override
        public void process(ResultSet resultSet) {
            try {
                while (resultSet.next()) {
                    // The id and data_source_id columns are not read. The collection id always
                    // comes from the constructor.
                    SessionErrorRecord error = new SessionErrorRecord.Builder(collectionId)
                            .withTitle(resultSet.getString(TITLE_COLUMN))
                            .withDescription(resultSet.getString(DESCRIPTION_COLUMN))
                            .withStackTrace(resultSet.getString(STACK_TRACE_COLUMN))
                            .withSeverity(ErrorSeverity.fromString(resultSet.getString(SEVERITY_COLUMN)))
                            .atTime(resultSet.getLong(TIME_STAMP_COLUMN))
                            .build();
                    records.add(error);
                }

            } catch (SQLException ex) {
                sqlException = ex;
            }
        }

        /**
         * Returns a read-only view. It throws the SQLException recorded during process, if there
         * was one.
         */
        public List<SessionErrorRecord> getRecords() throws SQLException {

            if (sqlException != null) {
                throw sqlException;
            }
            return Collections.unmodifiableList(records);
        }
    }
}
