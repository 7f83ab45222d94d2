/*
 * Stores logon events in a scratch database table and reads them back as property maps. write
 * pulls the account object ids, time, logon type and logon id out of a property map, turns each
 * into a Long or null, and inserts one row through the DBProvider it was given. getData selects
 * rows, optionally for one account, sorted by time, and processResultSet rebuilds one map per row,
 * leaving out absent columns. Values go through setLongOrNull on the way in and wasNull checks on
 * the way out, so a missing value stays distinct from zero.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the logon memory data table in the scratch database.
 */
public class LogonMemoryDataScratchTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogonMemoryDataScratchTable.class);

    /**
     * Scratch database handle supplied by the caller; every insert and query goes through it.
     */
    private final DBProvider scratchDb;

    private static final String TABLE_NAME = "logon_memory_data";
    private static final String OS_ACCOUNT_OBJ_ID = "os_account_obj_id";
    private static final String REMOTE_OS_ACCOUNT_OBJ_ID = "remote_os_account_obj_id";

    private static final String TIME = "time";
    private static final String LOGON_TYPE = "logon_type";
    private static final String LOGON_ID = "logon_id";

    /**
     * All columns are nullable integers, so any field that could not be read is stored as NULL.
     */
    static final String CREATE_TBL_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
            OS_ACCOUNT_OBJ_ID + " INTEGER, " +
            REMOTE_OS_ACCOUNT_OBJ_ID + " INTEGER, " +
            TIME + " INTEGER, " +
             LOGON_TYPE + " INTEGER, " +
            LOGON_ID + " INTEGER  " +
            ");";

    /**
     * Indexes the account id column, which is the only filter getData can apply.
     */
    static final String CREATE_INDEX_OS_ACCOUNT_OBJ_ID
            = "CREATE INDEX " + TABLE_NAME + "_" + OS_ACCOUNT_OBJ_ID + "_index "
            + " ON " + TABLE_NAME + " (" + OS_ACCOUNT_OBJ_ID + ")";

    /**
     * The placeholder order here is the order write binds in: 1 account, 2 remote account, 3 time,
     * 4 logon type, 5 logon id.
     */
    private static final String INSRT_INTO_TBL = "INSERT INTO " + TABLE_NAME + " ( " +
            OS_ACCOUNT_OBJ_ID + ", " +
            REMOTE_OS_ACCOUNT_OBJ_ID + ", " +
            TIME + ", " +
            LOGON_TYPE +  ", " +
            LOGON_ID +
            " ) VALUES (?,?,?,?,?)";


    /**
     * Columns are referenced through the alias m. getData appends its WHERE and ORDER BY clauses
     * to this text.
     */
    private static final String SELECT_ALL = "SELECT "
            + "m." + OS_ACCOUNT_OBJ_ID + ", "
            + "m." + REMOTE_OS_ACCOUNT_OBJ_ID + ", "
            + "m." + TIME + ", "
            + "m." + LOGON_TYPE + ", "
            + "m." + LOGON_ID
            + " FROM " + TABLE_NAME + " AS m ";

    public LogonMemoryDataScratchTable(DBProvider scratchDb) {
        this.scratchDb = scratchDb;
    }

    /**
     * Insert failures are logged and not rethrown, so a failed row does not stop the caller.
     */
    public void write(Long collectionId, Map<String, Object> properties) {
        LOGGER.trace("Writing scratch db records ..");

        // Account references are cast to OsAccount. A missing entry gives a null id, while a value
        // of another type throws ClassCastException.
        OsAccount userAccount = (OsAccount) properties.get("osAccountReference");
        Long osAccId = (userAccount == null) ? null : userAccount.getId();

        OsAccount remoteUserAccount = (OsAccount) properties.get("remoteOsAccountReference");
        Long remoteOsAccId = (remoteUserAccount == null) ? null : remoteUserAccount.getId();

        Long time = TimestampUtil.parseDateTimeValueAsLong(properties.get(FieldName.TIME.toString()), "MILLISECOND", null);

        Long logonType = null;
        // The logon type must be a plain decimal string. Text such as "abc" leaves it null and
        // nothing is logged.
        String sLogonType = (String) properties.get(FieldName.LOGON_TYPE.toString());
        if (sLogonType != null) {
            try {
                logonType = Long.parseLong(sLogonType);

            } catch (NumberFormatException ex) {
            }
        }
        // Copied into effectively final locals so the insert lambda can capture them.
        Long logonTypeFinal = logonType;

        Long logonId = null;
        String sLogonId = (String) properties.get(FieldName.LOGON_ID.toString());
        if (sLogonId != null) {
            try {
                // Long.decode also accepts hex and octal forms, so "0x3E7" becomes 999 and "010"
                // becomes 8. Unparsable text is logged at debug and stored as NULL.
                logonId = Long.decode(sLogonId);
            } catch (NumberFormatException nfe) {
                LOGGER.debug("Error parsing " + sLogonId, nfe);
            }

        }
        Long logonIdFinal = logonId;
        
        

        try {
            // The lambda binds all five parameters before the insert runs, and each null value
            // becomes a SQL NULL through setLongOrNull.
            scratchDb.executeInsert(INSRT_INTO_TBL,
                    (pstmt) -> {
                        setLongOrNull(pstmt, 1, osAccId);
                        setLongOrNull(pstmt, 2, remoteOsAccId);
                        setLongOrNull(pstmt, 3, time);
                        setLongOrNull(pstmt, 4, logonTypeFinal);
                        setLongOrNull(pstmt, 5, logonIdFinal);
                    });

        } catch (TskCoreException ex) {
            LOGGER.error("Failed to insert into scratch database ", ex);
        }
    }

    /**
     * Returns every row when userId is null or not positive; otherwise it returns only rows for
     * that account. collectionId is not part of the query; it is only copied into each result map.
     */
    public List<Map<String, Object>> getData(Long collectionId, Long userId) throws TskCoreException {
        List<Map<String, Object>> results = new ArrayList<>();
        List<Consumer<PreparedStatement>> stmtConsumerList = new ArrayList<>();

        // index tracks the next placeholder position so each added filter binds to the ? it
        // introduced. With one filter, that position is 1.
        int index = 1;
        List<String> filters = new ArrayList<>();

        if (userId != null && userId > 0) {
            filters.add(OS_ACCOUNT_OBJ_ID + " = ?");
            int _idx = index++;
            // Binding is deferred: this consumer runs later against the prepared statement, and a
            // SQLException from setLong is caught here rather than passed to the caller.
            stmtConsumerList.add((stmt) -> {
                try {
                    stmt.setLong(_idx, userId);
                } catch (SQLException ex) {
                    // pass
                }
            });

        }
        
        // With a user id of 42, this yields SELECT ... FROM logon_memory_data AS m  WHERE
        // os_account_obj_id = ? ORDER BY time ASC, with 42 bound later.
        String sql = SELECT_ALL
                + (filters.isEmpty() ? "" : (" WHERE " + String.join(" AND ", filters)))
                + " ORDER BY "+ TIME + " ASC";

        results = scratchDb.executeQueryStatement(sql,
                (stmt) -> {
                    for (Consumer<PreparedStatement> consumer : stmtConsumerList) {
                        consumer.accept(stmt);
                    }
                },
                (resultSet) -> {
                    return processResultSet(resultSet, collectionId);
                }
        );

        return results;
    }

    /**
     * Builds one map per row. The collection id is always set; every other key is set only when
     * its column is non-NULL.
     */
    private List<Map<String, Object>> processResultSet(ResultSet rs, long collectionId) throws SQLException {
        List<Map<String, Object>> results = new ArrayList<>();

        while (rs.next()) {
            // getLong returns 0 for SQL NULL, so wasNull is checked right after each read to
            // restore null.
            Long osAccountObjId = rs.getLong(OS_ACCOUNT_OBJ_ID);
            if (rs.wasNull()) {
                osAccountObjId = null;
            }

            Long remoteOsAccountObjId = rs.getLong(REMOTE_OS_ACCOUNT_OBJ_ID);
            if (rs.wasNull()) {
                remoteOsAccountObjId = null;
            }

            Long time = rs.getLong(TIME);
            if (rs.wasNull()) {
                time = null;
            }

            Long logonType = rs.getLong(LOGON_TYPE);
            if (rs.wasNull()) {
                logonType = null;
            }

            Long logonId = rs.getLong(LOGON_ID);
            if (rs.wasNull()) {
                logonId = null;
            }
            
            Map<String, Object> properties = new HashMap<>();
            properties.put(FieldName.COLLECTION_ID.toString(), collectionId);
            if (osAccountObjId != null) {
                // Account ids come back under osAccountId and remoteOsAccountId, not under the
                // reference keys that write reads, and they come back as ids rather than OsAccount
                // objects.
                properties.put("osAccountId", osAccountObjId);
            }

            if (remoteOsAccountObjId != null) {
                properties.put("remoteOsAccountId", remoteOsAccountObjId);
            }
 
            if (time != null) {
                properties.put(FieldName.TIME.toString(), time);
            }

            if (logonType != null) {
                properties.put(FieldName.LOGON_TYPE.toString(), logonType);
            }

            if (logonId != null) {
                properties.put(FieldName.LOGON_ID.toString(), logonId);
            }
            results.add(properties);
        }

        return results;

    }

    /**
     * setObject with null stores SQL NULL, while passing a null Long to setLong would unbox it and
     * throw NullPointerException.
     */
    private void setLongOrNull(PreparedStatement statement, int parameterIndex, Long value) throws SQLException {
        if (null == value) {
            statement.setObject(parameterIndex, null);
        } else {
            statement.setLong(parameterIndex, value);
        }
    }
}
