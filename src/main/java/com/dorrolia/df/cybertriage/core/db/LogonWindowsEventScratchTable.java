/*
 * Stages the logon events of one collection in the scratch database. write() turns each event's
 * property map into a ScratchEvent and adds it to a shared in-memory buffer. Whenever the buffer
 * reaches INSERT_BATCH_SIZE, or flush() is called, persistScratchEvents moves the whole buffer
 * into logon_windows_events in one DBProvider transaction. The read methods query only the table,
 * so buffered events stay invisible to them until they are written. processResultSet turns rows
 * back into property maps, leaving out NULL columns and adding the caller's collectionId.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.ingest.windowsevent.WindowsEventDescriptionFactory;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logon-related Windows events in the scratch DB. Events are buffered in memory and inserted in
 * batches; the payload fields that logon processing needs are stored as columns of their own.
 * Events are read back per account, in time order, as maps with flat keys: the account ids as
 * "osAccountId" and "remoteOsAccountId", the event object id as SOURCE_OBJ_ID, the target logon id
 * as LOGON_ID, and "failure_reason", "terminal_session_id", "target_info" and
 * "target_server_name".
 */
public class LogonWindowsEventScratchTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogonWindowsEventScratchTable.class);

    /**
     * Guards eventItems, which is a plain ArrayList.
     */
    private final ReentrantLock eventItemsLock = new ReentrantLock();
    /**
     * Filled by write() and emptied only by persistScratchEvents, which takes a snapshot under the
     * lock.
     */
    private final List<ScratchEvent> eventItems = new ArrayList<>();
    /**
     * All reads and the batch inserts go through this provider; its pooled connections let readers
     * and the batch writer work from different threads.
     */
    private final DBProvider scratchDb;

    /**
     * write persists once the buffer holds this many events; fewer stay in memory until flush().
     */
    private static final long INSERT_BATCH_SIZE = 10000;

    /**
     * Column names are used by name both in INSERT_SQL and when processResultSet reads rows back,
     * so each constant must match the table's column.
     */
    private static final String TABLE_NAME = "logon_windows_events";
    private static final String WINDOWS_EVENT_OBJ_ID = "windows_event_obj_id";
    private static final String OS_ACCOUNT_OBJ_ID = "os_account_obj_id";
    private static final String REMOTE_OS_ACCOUNT_OBJ_ID = "remote_os_account_obj_id";
    private static final String LOG_NAME = "log_name";
    private static final String EVENT_ID = "event_id";
    private static final String RECORD_ID = "record_id";
    private static final String TIME = "time";
    private static final String REMOTE_HOST_NAME = "remote_host_name";
    private static final String REMOTE_HOST_ADDRESS_OBJECT_ID = "remote_host_address_object_id";
    private static final String FAILURE_REASON = "failure_reason";
    private static final String LOGON_TYPE = "logon_type";
    private static final String TERMINAL_SESSION_ID = "terminal_session_id";
    private static final String TARGET_LOGON_ID = "target_logon_id";
    private static final String TARGET_INFO = "target_info";
    private static final String TARGET_SERVER_NAME = "target_server_name";
    private static final String PATH = "path";

    /**
     * The column order fixes parameter indices 1 to 16 in persistScratchEvents.
     */
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + " ( "
            + String.join(", ", WINDOWS_EVENT_OBJ_ID, OS_ACCOUNT_OBJ_ID, REMOTE_OS_ACCOUNT_OBJ_ID,
                    LOG_NAME, EVENT_ID, RECORD_ID, TIME, REMOTE_HOST_NAME, REMOTE_HOST_ADDRESS_OBJECT_ID,
                    FAILURE_REASON, LOGON_TYPE, TERMINAL_SESSION_ID, TARGET_LOGON_ID, TARGET_INFO,
                    TARGET_SERVER_NAME, PATH)
            + " ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * The alias e is what the WHERE clauses and ORDER_BY refer to.
     */
    private static final String SELECT_ALL = "SELECT e.* FROM " + TABLE_NAME + " AS e ";

    /**
     * Time, then record id, matches the index on (os_account_obj_id, time, record_id).
     */
    private static final String ORDER_BY = " ORDER BY e." + TIME + ", e." + RECORD_ID;

    /**
     * GROUP BY puts all NULL account ids into one group, which becomes the null key in
     * getEventCounts.
     */
    private static final String COUNT_BY_ACCOUNT_SQL = "SELECT " + OS_ACCOUNT_OBJ_ID + ", COUNT(*) AS event_count FROM "
            + TABLE_NAME + " GROUP BY " + OS_ACCOUNT_OBJ_ID;

    /**
     * An event linked to the session more than once is returned once.
     */
    private static final String SELECT_FOR_SESSION_SQL = SELECT_ALL + " WHERE e." + WINDOWS_EVENT_OBJ_ID
            + " IN (SELECT " + LogonSessionSourceScratchTable.EVENT_ID + " FROM " + LogonSessionSourceScratchTable.TABLE_NAME
            + " WHERE " + LogonSessionSourceScratchTable.SESSION_ID + " = ?)" + ORDER_BY;

    public LogonWindowsEventScratchTable(DBProvider scratchDb) {
        this.scratchDb = scratchDb;
    }

    /**
     * Buffers one logon event. The accounts come from the resolved OsAccount references, or else
     * the raw account ids; logon type, terminal session id, target logon id, target info and
     * target server name come from the payload. collectionId is not stored: the scratch DB
     * belongs to one collection.
     */
    public void write(Long collectionId, Long windowsEventObjId, Map<String, Object> properties) {
        // The payload, when present, must be a Map, or the cast throws ClassCastException.
        Map<String, Object> payload = (Map<String, Object>) properties.get(FieldName.PAYLOAD.toString());

        String failureReason = null;
        Long logonType = null;
        Long terminalSessionId = null;
        Long targetLogonId = null;
        String targetInfo = null;
        String targetServerName = null;
        // Without a payload, only the logon type is recovered, from the top-level LOGON_TYPE
        // field; the other payload-derived columns stay null.
        if (payload != null) {
            // The failure reason is derived from the whole property map, not the payload alone;
            // trimToNull turns a blank reason into null.
            failureReason = StringUtils.trimToNull(WindowsEventDescriptionFactory.getInstance().getFailureReason(properties));
            logonType = toLong(payload.get("LogonType"));
            terminalSessionId = toLong(payload.get("SessionID"));
            targetLogonId = toLong(payload.get("TargetLogonId"));
            // Objects.toString with a null default keeps a missing value null instead of storing
            // the text "null".
            targetInfo = Objects.toString(payload.get("TargetInfo"), null);
            targetServerName = Objects.toString(payload.get("TargetServerName"), null);
        } else {
            logonType = toLong(properties.get(FieldName.LOGON_TYPE.toString()));
        }

        ScratchEvent event = new ScratchEvent(
                windowsEventObjId,
                accountId(properties, "osAccountReference", "osAccountId"),
                accountId(properties, "remoteOsAccountReference", "remoteOsAccountId"),
                (String) properties.get(FieldName.LOG_NAME.toString()),
                toLong(properties.get(FieldName.EVENT_ID.toString())),
                toLong(properties.get(FieldName.RECORD_ID.toString())),
                TimestampUtil.parseDateTimeValueAsLong(properties.get(FieldName.TIME.toString()), "MILLISECOND", null),
                (String) properties.get(FieldName.REMOTE_HOST_NAME.toString()),
                toLong(properties.get(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString())),
                failureReason,
                logonType,
                terminalSessionId,
                targetLogonId,
                targetInfo,
                targetServerName,
                (String) properties.get(FieldName.PATH.toString()));

        try {
            eventItemsLock.lock();
            eventItems.add(event);
            // persistScratchEvents runs with this lock still held. ReentrantLock lets it lock
            // again, and other threads calling write() wait until the batch has been inserted.
            if (eventItems.size() >= INSERT_BATCH_SIZE) {
                persistScratchEvents();
            }
        } finally {
            eventItemsLock.unlock();
        }
    }

    /**
     * Writes the buffered events. Call this before reading, or recent events are missing.
     */
    public void flush() {
        // Takes the lock only for the snapshot, so other threads can keep calling write() while
        // the batch is inserted; with nothing buffered it does nothing.
        persistScratchEvents();
    }

    /**
     * @return number of events per account; events without an account are counted under the null
     *         key
     */
    public Map<Long, Long> getEventCounts(Long collectionId) throws TskCoreException {
        return scratchDb.executeQueryString(COUNT_BY_ACCOUNT_SQL, rs -> {
            Map<Long, Long> counts = new HashMap<>();
            while (rs.next()) {
                // getLongOrNull keeps NULL account ids apart from account 0, and HashMap accepts
                // the resulting null key.
                counts.put(getLongOrNull(rs, OS_ACCOUNT_OBJ_ID), rs.getLong("event_count"));
            }
            return counts;
        });
    }

    /**
     * Gets a page of one account's events in time order.
     *
     * @param collectionId put into every map
     * @param logName      only events of this log, or null for all logs
     * @param userId       account object id; null selects the events that have no account
     * @param offset       events to skip; null or negative means 0
     * @param limit        page size; null or negative means 1000, and at most 5000. Without limit
     *                     and offset all events are returned.
     */
    public List<Map<String, Object>> getEvents(Long collectionId, String logName, Long userId, Long offset, Long limit) throws TskCoreException {
        // A null userId is matched with IS NULL and binds no parameter, because = NULL matches no
        // row in SQL.
        String sql = SELECT_ALL + " WHERE e." + OS_ACCOUNT_OBJ_ID + (userId == null ? " IS NULL" : " = ?");
        if (logName != null) {
            sql += " AND e." + LOG_NAME + " = ?";
        }
        sql += ORDER_BY;
        if ((limit != null) || (offset != null)) {
            // Limit and offset are numbers written into the SQL text, not bound. E.g. limit null
            // with offset 2000 gives LIMIT 1000 OFFSET 2000, limit 8000 gives LIMIT 5000, and
            // limit 0 gives LIMIT 0, an empty page.
            sql += " LIMIT " + ((limit == null || limit < 0) ? 1000L : Math.min(limit, 5000L))
                    + " OFFSET " + ((offset == null || offset < 0) ? 0L : offset);
        }

        return scratchDb.executeQueryStatement(sql, ps -> {
            // Parameter numbers follow the order in which the conditions were added: with userId
            // null and logName set, the log name is parameter 1.
            int index = 1;
            if (userId != null) {
                ps.setLong(index++, userId);
            }
            if (logName != null) {
                ps.setString(index, logName);
            }
        }, rs -> processResultSet(rs, collectionId));
    }

    /**
     * @return the events linked to the scratch logon session, in time order
     */
    public List<Map<String, Object>> getForSession(Long collectionId, Long sessionId) throws TskCoreException {
        return scratchDb.executeQueryStatement(SELECT_FOR_SESSION_SQL,
                ps -> ps.setLong(1, sessionId),
                rs -> processResultSet(rs, collectionId));
    }

    /**
     * Snapshots and clears the buffer under the lock, then inserts the snapshot in one
     * transaction. A failed batch is rolled back and logged, not retried.
     */
    private void persistScratchEvents() {
        List<ScratchEvent> eventsToProcess;
        try {
            eventItemsLock.lock();
            // List.copyOf gives an unmodifiable copy, so clearing the shared list below does not
            // affect the batch.
            eventsToProcess = List.copyOf(eventItems);
            eventItems.clear();
        } finally {
            eventItemsLock.unlock();
        }

        // An empty snapshot, e.g. a flush right after a full batch was written, returns without
        // opening a transaction.
        if (eventsToProcess.isEmpty()) {
            LOGGER.trace("No logon events to write to scratch db");
            return;
        }

        // Stays null if beginTransaction fails, so the catch block knows there is nothing to roll
        // back.
        DBProvider.CaseDbTransaction tx = null;
        try {
            tx = scratchDb.beginTransaction();
            for (ScratchEvent event : eventsToProcess) {
                // Each event is its own insert on the transaction's connection; the returned key
                // is not used.
                scratchDb.executeInsert(tx, INSERT_SQL, pstmt -> {
                    setLongOrNull(pstmt, 1, event.windowsEventObjId);
                    setLongOrNull(pstmt, 2, event.osAccountObjId);
                    setLongOrNull(pstmt, 3, event.remoteOsAccountObjId);
                    pstmt.setString(4, event.logName);
                    setLongOrNull(pstmt, 5, event.eventId);
                    setLongOrNull(pstmt, 6, event.recordId);
                    setLongOrNull(pstmt, 7, event.time);
                    pstmt.setString(8, event.remoteHostName);
                    setLongOrNull(pstmt, 9, event.remoteHostAddressObjId);
                    pstmt.setString(10, event.failureReason);
                    setLongOrNull(pstmt, 11, event.logonType);
                    setLongOrNull(pstmt, 12, event.terminalSessionId);
                    setLongOrNull(pstmt, 13, event.targetLogonId);
                    pstmt.setString(14, event.targetInfo);
                    pstmt.setString(15, event.targetServerName);
                    pstmt.setString(16, event.path);
                });
            }
            // If the commit fails, commit() has already rolled back and ended the transaction, so
            // the rollback below returns without doing anything.
            tx.commit();
        } catch (TskCoreException ex) {
            LOGGER.error("Error writing {} logon events to scratch database.", eventsToProcess.size(), ex);
            // Reached after a failed insert or commit; a failure of beginTransaction leaves tx
            // null.
            if (tx != null) {
                try {
                    tx.rollback();
                } catch (TskCoreException exx) {
                    LOGGER.error("Scratch database rollback failed. Logon events table. Data may be corrupted.", exx);
                }
            }
        }
    }

    /**
     * NULL columns are left out of the map.
     */
    private List<Map<String, Object>> processResultSet(ResultSet rs, Long collectionId) throws SQLException {
        // Each row becomes its own HashMap. Keys are FieldName strings where one exists, otherwise
        // the column name constants.
        List<Map<String, Object>> results = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> properties = new HashMap<>();
            // collectionId is put in every map, even when null; only column values go through
            // putIfNotNull.
            properties.put(FieldName.COLLECTION_ID.toString(), collectionId);
            putIfNotNull(properties, FieldName.SOURCE_OBJ_ID.toString(), getLongOrNull(rs, WINDOWS_EVENT_OBJ_ID));
            putIfNotNull(properties, "osAccountId", getLongOrNull(rs, OS_ACCOUNT_OBJ_ID));
            putIfNotNull(properties, "remoteOsAccountId", getLongOrNull(rs, REMOTE_OS_ACCOUNT_OBJ_ID));
            putIfNotNull(properties, FieldName.LOG_NAME.toString(), rs.getString(LOG_NAME));
            putIfNotNull(properties, FieldName.EVENT_ID.toString(), getLongOrNull(rs, EVENT_ID));
            putIfNotNull(properties, FieldName.RECORD_ID.toString(), getLongOrNull(rs, RECORD_ID));
            putIfNotNull(properties, FieldName.TIME.toString(), getLongOrNull(rs, TIME));
            putIfNotNull(properties, FieldName.REMOTE_HOST_NAME.toString(), rs.getString(REMOTE_HOST_NAME));
            putIfNotNull(properties, FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString(), getLongOrNull(rs, REMOTE_HOST_ADDRESS_OBJECT_ID));
            putIfNotNull(properties, FAILURE_REASON, rs.getString(FAILURE_REASON));
            putIfNotNull(properties, FieldName.LOGON_TYPE.toString(), getLongOrNull(rs, LOGON_TYPE));
            putIfNotNull(properties, TERMINAL_SESSION_ID, getLongOrNull(rs, TERMINAL_SESSION_ID));
            // The target logon id is returned under LOGON_ID, not under a key of its own.
            putIfNotNull(properties, FieldName.LOGON_ID.toString(), getLongOrNull(rs, TARGET_LOGON_ID));
            putIfNotNull(properties, TARGET_INFO, rs.getString(TARGET_INFO));
            putIfNotNull(properties, TARGET_SERVER_NAME, rs.getString(TARGET_SERVER_NAME));
            putIfNotNull(properties, FieldName.PATH.toString(), rs.getString(PATH));
            results.add(properties);
        }
        return results;
    }

    private static void putIfNotNull(Map<String, Object> properties, String key, Object value) {
        if (value != null) {
            properties.put(key, value);
        }
    }

    /**
     * getLong returns 0 for SQL NULL; wasNull tells the two apart.
     */
    private static Long getLongOrNull(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    private static void setLongOrNull(PreparedStatement statement, int parameterIndex, Long value) throws SQLException {
        if (null == value) {
            // A Java null is bound as SQL NULL through setObject, since setLong takes a primitive.
            statement.setObject(parameterIndex, null);
        } else {
            statement.setLong(parameterIndex, value);
        }
    }

    /**
     * The id of the resolved account if there is one, else the raw id.
     */
    private static Long accountId(Map<String, Object> properties, String referenceKey, String idKey) {
        // Throws ClassCastException if the reference key holds anything but an OsAccount.
        OsAccount account = (OsAccount) properties.get(referenceKey);
        if (account != null) {
            // When both keys are present, the resolved account wins and the raw id is ignored.
            return account.getId();
        }
        return toLong(properties.get(idKey));
    }

    /**
     * Numbers are widened; text is parsed with Long.decode, so logon ids such as "0x3e7" and plain
     * decimals both work. Anything unparseable gives null.
     */
    private static Long toLong(Object value) {
        if (value instanceof Number) {
            // longValue truncates, e.g. a Double 3.7 becomes 3.
            return ((Number) value).longValue();
        }
        if (value instanceof String && StringUtils.isNotBlank((String) value)) {
            try {
                // Long.decode also accepts # for hex and reads a leading 0 as octal: "0x3e7" gives
                // 999, "010" gives 8, and " 42 " gives 42 after trim.
                return Long.decode(((String) value).trim());
            } catch (NumberFormatException ex) {
                LOGGER.debug("Error parsing {}", value, ex);
            }
        }
        // Null, blank strings and any other type, e.g. Boolean, also give null.
        return null;
    }

    /**
     * One buffered event; its fields follow INSERT_SQL's column order, and any of them may be
     * null.
     */
    private record ScratchEvent(Long windowsEventObjId, Long osAccountObjId, Long remoteOsAccountObjId,
            String logName, Long eventId, Long recordId, Long time, String remoteHostName,
            Long remoteHostAddressObjId, String failureReason, Long logonType, Long terminalSessionId,
            Long targetLogonId, String targetInfo, String targetServerName, String path) {
    }
}
