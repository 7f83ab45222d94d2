/*
 * Stores logon sessions as rows of a logon_sessions table in a scratch database reached through
 * DBProvider, and reads them back. Callers pass and receive sessions as maps keyed by FieldName
 * strings. write inserts one map as a new row and returns the id that executeInsert reports, and
 * update rewrites only the fields a later map supplies for that id. getSessions returns (id, map)
 * pairs with the collection id added. The column constants are shared by the create, insert and
 * select SQL, so a column change must be made in all three and in the parameter indexes bound
 * against them.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogonSessionScratchTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogonSessionScratchTable.class);

    private final DBProvider scratchDb;

    /* DB related constants */
    private static final String TABLE_NAME = "logon_sessions";
    private static final String ID = "id";
    private static final String START_TIME = "start_time";
    private static final String END_TIME = "end_time";
    private static final String LOGON_TYPE = "logon_type";
    private static final String DIRECTION = "direction";
    private static final String STATUS = "status";
    private static final String DESTINATION_OS_ACCOUNT_OBJ_ID = "destination_os_account_obj_id";
    private static final String DESTINATION_HOST_NAME = "destination_host_name";
    private static final String SOURCE_OS_ACCOUNT_OBJ_ID = "source_os_account_obj_id";
    private static final String SOURCE_HOST_NAME = "source_host_name";

    /**
     * Package-visible so another class in this package can run it, and IF NOT EXISTS lets it run
     * again on an existing database. The id column is not in INSERT_SQL, so its value comes from
     * the database.
     */
    static final String CREATE_TBL_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
            + ID + " INTEGER PRIMARY KEY, "
            + START_TIME + " INTEGER, "
            + END_TIME + " INTEGER, "
            + LOGON_TYPE + " TEXT, "
            + DIRECTION + " TEXT, "
            + STATUS + " TEXT, "
            + DESTINATION_OS_ACCOUNT_OBJ_ID + " INTEGER, "
            + DESTINATION_HOST_NAME + " TEXT, "
            + SOURCE_OS_ACCOUNT_OBJ_ID + " INTEGER, "
            + SOURCE_HOST_NAME + " TEXT "
            + " );";

    /**
     * The nine placeholders follow the column order listed here, and write binds them by these
     * positions.
     */
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME
            + " ( "
            + START_TIME + ", "
            + END_TIME + ", "
            + LOGON_TYPE + ", "
            + DIRECTION + ", "
            + STATUS + ", "
            + DESTINATION_OS_ACCOUNT_OBJ_ID + ", "
            + DESTINATION_HOST_NAME + ", "
            + SOURCE_OS_ACCOUNT_OBJ_ID + ", "
            + SOURCE_HOST_NAME
            + " ) "
            + "VALUES (?,?,?,?,?,?,?,?,?)";

    /**
     * Columns are read back by name in processResultSet, so this list and those reads must name
     * the same columns.
     */
    private static final String SELECT_ALL = "SELECT "
            + ID + ", "
            + START_TIME + ", "
            + END_TIME + ", "
            + LOGON_TYPE + ", "
            + DIRECTION + ", "
            + STATUS + ", "
            + DESTINATION_OS_ACCOUNT_OBJ_ID + ", "
            + DESTINATION_HOST_NAME + ", "
            + SOURCE_OS_ACCOUNT_OBJ_ID + ", "
            + SOURCE_HOST_NAME
            + " FROM " + TABLE_NAME;

    public LogonSessionScratchTable(DBProvider scratchDb) {
        this.scratchDb = scratchDb;
    }

    /**
     * Reads the properties by FieldName key and casts them, so the account ids must be Longs and
     * the text fields Strings or the cast fails. A missing key becomes null, and only the start
     * time is forced to a non-null value.
     */
    public Long write(Long collectionId, Map<String,Object> properties) throws TskCoreException {
        Long scratchSessionId = null;
        Long sourceOsAccId = (Long)properties.get(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString());
        Long destinationOsAccId = (Long)properties.get(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString());

        // Both times go through TimestampUtil as millisecond values. The start time falls back to
        // 0 below when parsing yields null, while a null end time is stored as SQL NULL.
        Long startTime = TimestampUtil.parseDateTimeValueAsLong(properties.get(FieldName.START_TIME.toString()), "MILLISECOND", null);
        Long endTime = TimestampUtil.parseDateTimeValueAsLong(properties.get(FieldName.END_TIME.toString()), "MILLISECOND", null);
        if (startTime == null ) {
            LOGGER.debug("Logon Session without start time found. {}", properties);
            startTime = 0L;
        }
        // startTime and direction are reassigned above, so final copies are needed for the lambda
        // to capture them.
        final Long startTimeFinal = startTime;
        final String logonType = (String)properties.get(FieldName.LOGIN_TYPE.toString());
        String direction = (String)properties.get(FieldName.DIRECTION.toString());
        if (direction != null) {
            // Locale.ENGLISH keeps the upper-casing independent of the default locale, so a value
            // like "in" always becomes "IN", even under a Turkish default.
            direction = direction.toUpperCase(Locale.ENGLISH);
        }
        final String directionFinal = direction;
        final String status = (String)properties.get(FieldName.LOGIN_STATUS.toString());
        final String destinationHostName = (String)properties.get(FieldName.DESTINATION_HOST_NAME.toString());
        final String sourceHostName = (String)properties.get(FieldName.SOURCE_HOST_NAME.toString());

        // Binds positions 1 to 9 in INSERT_SQL order. The nullable Long values go through
        // setLongOrNull because setLong takes a primitive, and a null would fail on unboxing.
        scratchSessionId = this.scratchDb.executeInsert(INSERT_SQL, pstmt -> {
            pstmt.setLong(1, startTimeFinal);
            setLongOrNull(pstmt, 2, endTime);
            pstmt.setString(3, logonType);
            pstmt.setString(4, directionFinal);
            pstmt.setString(5, status);
            setLongOrNull(pstmt, 6, destinationOsAccId);
            pstmt.setString(7, destinationHostName);
            setLongOrNull(pstmt, 8, sourceOsAccId);
            pstmt.setString(9, sourceHostName);
        });
        return scratchSessionId;
    }

    /**
     * Builds an UPDATE whose SET list holds only the end time, status, logon type and host names
     * that are non-null in the map; start time, direction and account ids are not changed here.
     * Placeholder numbers are handed out in the order the clauses are added, and the id takes the
     * next number last. For example, with only status and source host name present the SQL is SET
     * status = ?, source_host_name = ? WHERE id = ?, bound at indexes 1, 2 and 3. With none
     * present nothing is executed.
     */
    public void update(Long collectionId, Long scratchSessionId, Map<String,Object> properties) throws TskCoreException {
        
        Long endTime = TimestampUtil.parseDateTimeValueAsLong(properties.get(FieldName.END_TIME.toString()), "MILLISECOND", null);
        final String status = (String)properties.get(FieldName.LOGIN_STATUS.toString());
        final String logonType = (String)properties.get(FieldName.LOGIN_TYPE.toString());
        final String sourceHostName = (String)properties.get(FieldName.SOURCE_HOST_NAME.toString());
        final String destinationHostName = (String)properties.get(FieldName.DESTINATION_HOST_NAME.toString());

        List<String> updateStatements = new ArrayList<>();
        // Consumer cannot throw the checked SQLException, so each binding lambda catches it
        // itself. The consumers run in list order against one statement.
        List<Consumer < PreparedStatement >> stmtConsumerList = new ArrayList<>();

        int index = 1;
        
        if (endTime != null) {
            updateStatements.add("end_time = ?");
            // Each branch captures its own index in a final local, because index keeps changing
            // after the lambda is created.
            final int _idx = index++;
            stmtConsumerList.add((stmt) -> {
                try {
                    setLongOrNull(stmt, _idx, endTime);
                } catch (SQLException ex) { }
            });
        }
        if (status != null) {
            updateStatements.add("status = ?");
            final int _idx = index++;
            stmtConsumerList.add((stmt) -> {
                try {
                    stmt.setString(_idx, status);
                } catch (SQLException ex) { }
            });
        }
        if (logonType != null) {
            updateStatements.add("logon_type = ?");
            final int _idx = index++;
            stmtConsumerList.add((stmt) -> {
                try {
                    stmt.setString(_idx, logonType);
                } catch (SQLException ex) { }
            });
        }
        if (sourceHostName != null) {
            updateStatements.add("source_host_name = ?");
            final int _idx = index++;
            stmtConsumerList.add((stmt) -> {
                try {
                    stmt.setString(_idx, sourceHostName);
                } catch (SQLException ex) { }
            });
        }
        if (destinationHostName != null) {
            updateStatements.add("destination_host_name = ?");
            final int _idx = index++;
            stmtConsumerList.add((stmt) -> {
                try {
                    stmt.setString(_idx, destinationHostName);
                } catch (SQLException ex) { }
            });
        }

        if (!updateStatements.isEmpty()) {
            final String updateSQL = "UPDATE " + TABLE_NAME + " SET "
            + String.join(", ", updateStatements)
            + " WHERE id = ? ";
        
            // The WHERE id placeholder comes after all SET placeholders, so its index is taken
            // only once every SET clause is in place.
            final int _idx = index++;
            stmtConsumerList.add((stmt) -> {
                try {
                    setLongOrNull(stmt, _idx, scratchSessionId);
                } catch (SQLException ex) { }
            });

            scratchDb.executeUpdate(updateSQL, pstmt -> {
                for (Consumer<PreparedStatement> consumer : stmtConsumerList) {
                    consumer.accept(pstmt);
                }
            });
        }


    }

    /**
     * Reads rows of the table into (id, properties) pairs. LIMIT and OFFSET are appended only when
     * either argument is non-null, with the same clamping as the query constraints getters: a null
     * limit with offset 200 gives LIMIT 1000 OFFSET 200, and limit 8000 gives LIMIT 5000. With
     * both null, every row is returned.
     */
    public List<Pair<Long, Map<String, Object>>> getSessions(Long collectionId, Long userId, Long offset, Long limit) throws TskCoreException {
        List<Pair<Long, Map<String, Object>>> results = new ArrayList<>();
        String sql = SELECT_ALL;

        if ((limit != null) || (offset != null)) {
            // limit defaults to 1000 and is capped at 5000; offset defaults to 0
            sql = sql + " LIMIT  " +
                ((limit == null || limit < 0) ? 1000L : limit > 5000L ? 5000L : limit) + 
                " OFFSET  " + (offset == null || offset < 0 ? 0L : offset);
        }
        // Times the query for the debug log, which reports the row count and the elapsed
        // milliseconds.
        Instant start = Instant.now();
        results = this.scratchDb.executeQueryString(sql, (ResultSet r) -> {
            return processResultSet(r, collectionId);
        });
        LOGGER.debug("Collection {}. Scratch table Logon sessions count {}. Query took {}ms", collectionId, results.size(), (Instant.now().toEpochMilli() - start.toEpochMilli()));
        return results;
    }

    /**
     * Turns each row into a pair of its id and a map that uses the same FieldName keys write
     * reads, so a returned map can be fed back to write or update. Only non-null columns are put
     * in the map. The collection id, which is not a column, is added to every map.
     */
    private List<Pair<Long, Map<String, Object>>> processResultSet(ResultSet rs, long collectionId) throws SQLException {
        List<Pair<Long, Map<String, Object>>> results = new ArrayList<>();

        while (rs.next()) {

            // getLong returns 0 for SQL NULL, so the wasNull check after each numeric read is what
            // tells a stored 0 from a missing value; the String reads already return null.
            Long id = rs.getLong(ID);
            if (rs.wasNull()) {
                id = null;
            }

            Long startTime = rs.getLong(START_TIME);
            if (rs.wasNull()) {
                startTime = null;
            }

            Long endTime = rs.getLong(END_TIME);
            if (rs.wasNull()) {
                endTime = null;
            }

            String logonType = rs.getString(LOGON_TYPE);

            String direction = rs.getString(DIRECTION);

            String status = rs.getString(STATUS);

            Long destinationOsAccountObjId = rs.getLong(DESTINATION_OS_ACCOUNT_OBJ_ID);
            if (rs.wasNull()) {
                destinationOsAccountObjId = null;
            }

            String destinationHostName = rs.getString(DESTINATION_HOST_NAME);

            Long sourceOsAccountObjId = rs.getLong(SOURCE_OS_ACCOUNT_OBJ_ID);
            if (rs.wasNull()) {
                sourceOsAccountObjId = null;
            }

            String sourceHostName = rs.getString(SOURCE_HOST_NAME);

            Map<String, Object> properties = new HashMap<>();
            properties.put(FieldName.COLLECTION_ID.toString(), collectionId);

            if (startTime != null) {
                properties.put(FieldName.START_TIME.toString(), startTime);
            }
            if (endTime != null) {
                properties.put(FieldName.END_TIME.toString(), endTime);
            }

            if (logonType != null) {
                properties.put(FieldName.LOGIN_TYPE.toString(), logonType);
            }
            if (direction != null) {
                properties.put(FieldName.DIRECTION.toString(), direction);
            }
            if (status != null) {
                properties.put(FieldName.LOGIN_STATUS.toString(), status);
            }
            if (destinationOsAccountObjId != null) {
                properties.put(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString(), destinationOsAccountObjId);
            }
            if (destinationHostName != null) {
                properties.put(FieldName.DESTINATION_HOST_NAME.toString(), destinationHostName);
            }
            if (sourceOsAccountObjId != null) {
                properties.put(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString(), sourceOsAccountObjId);
            }
            if (sourceHostName != null) {
                properties.put(FieldName.SOURCE_HOST_NAME.toString(), sourceHostName);
            }

            results.add(Pair.of(id, properties));

        }

        return results;
    }

    /**
     * setLong takes a primitive long, so a null Long is bound through setObject with null instead.
     */
    private void setLongOrNull(PreparedStatement statement, int parameterIndex, Long value) throws SQLException {
        if (null == value) {
            statement.setObject(parameterIndex, null);
        } else {
            statement.setLong(parameterIndex, value);
        }
    }

}
