/*
 * Buffers Windows service-creation events in memory and stores them in batches in a scratch
 * database table, then reads them back a page at a time. write turns each event's property map
 * into a ScratchEvent, choosing the service-name field by the host's Windows NT version, and adds
 * it to a list guarded by eventItemsLock. When the list reaches INSERT_BATCH_SIZE,
 * persistScratchEvents takes a snapshot, clears the list and inserts the snapshot in one
 * transaction. Callers must call flush after their last write, because a partial batch stays only
 * in memory until then. getEvents returns rows ordered by time as maps keyed by FieldName strings.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCreatedEventScratchTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCreatedEventScratchTable.class);
    
    /**
     * Guards eventItems, which is a plain ArrayList shared by every thread that calls write or
     * flush.
     */
    private final ReentrantLock eventItemsLock = new ReentrantLock();
    private final List<ScratchEvent> eventItems = new ArrayList<>();
    private final DBProvider scratchDb;
    private final Long collectionId;
    
    /**
     * Once this many events are buffered, write persists them all in one transaction.
     */
    private static final long INSERT_BATCH_SIZE = 10000;

    // Windows event table definition
    private static final String TABLE_NAME = "service_windows_events";
    
    private static final String WINDOWS_EVENT_OBJ_ID = "windows_event_obj_id";
    private static final String LOG_NAME = "log_name";
    private static final String EVENT_ID = "event_id";
    private static final String RECORD_ID = "record_id";
    private static final String TIME = "time";
    public static final String PATH = "path";
    private static final String SERVICE_NAME = "service_name";

    /**
     * The columns mirror the fields of ScratchEvent. The table has no primary key, so identical
     * events inserted twice are stored as two rows.
     */
    static final String CREATE_TBL_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
            + "windows_event_obj_id INTEGER, "
            + "log_name TEXT, "
            + "event_id INTEGER, "
            + "record_id INTEGER, "
            + "time INTEGER, "
            + "path TEXT, "
            + "service_name TEXT "
            + " );";

    static final String CREATE_INDEX_WINDOWS_EVENT_OBJ_ID = "CREATE INDEX " 
            + TABLE_NAME + "_" + WINDOWS_EVENT_OBJ_ID + "_index "
            + " ON " + TABLE_NAME + " (" + WINDOWS_EVENT_OBJ_ID + ")";

    // Insert prepared statement
    private static final String INSRT_INTO_EVT_TBL = "INSERT INTO " + TABLE_NAME + " ( "
            + WINDOWS_EVENT_OBJ_ID + ", "
            + LOG_NAME + ", "
            + EVENT_ID + ", "
            + RECORD_ID + ", "
            + TIME + ", "
            + PATH  + ", "
            + SERVICE_NAME
            + " ) "
            + "VALUES (?,?,?,?,?,?,?)";

    private static final String SELECT_ALL = "SELECT e.windows_event_obj_id, e.log_name, e.event_id, e.record_id, "
            + "e.time, e.path, e.service_name FROM " + TABLE_NAME + " AS e ";
    
    
    /**
     * Construct a scratch table
     *
     * @param scratchDb
     * @param collectionId
     */
    public ServiceCreatedEventScratchTable(DBProvider scratchDb,
            Long collectionId){
        this.scratchDb = scratchDb;
        this.collectionId = collectionId;
    }

    /**
     * Write data to scratch db
     *
     * @param collectionId
     * @param windowsEventObjId
     * @param properties
     */
    public void write(Long collectionId, Long windowsEventObjId, Map<String, Object> properties) {
        
        // On hosts with a Windows NT version below 6.0, the service name is taken from the
        // payload's "Service Name" or "String: 2" field instead of "ServiceName".
        int winMajorVersionNumber = 7;
        // The host is looked up by the collectionId argument, not by the constructor's field.
        // Without cached host info the default of 7 stands, so only "ServiceName" is read.
        Optional<CTHostInfo> hostInfo = CachedHostInfo.get().getHostInfo(collectionId);
        if (hostInfo.isPresent()) {
            String winNtVer = hostInfo.get().getWinNTVersion();
            if (winNtVer.isBlank() == false) {
                // Example: "5.1" parses to 5.1, which is below 6.0, so the major version becomes
                // 5. "10.0" leaves it at 7.
                Double version = Double.valueOf(winNtVer);
                if (version < 6.0) {
                    winMajorVersionNumber = 5;                            
                }
            }
        }        
        
        String logName = (String)properties.get(FieldName.LOG_NAME.toString());
        // A present value must be a Number and is widened to long. An absent key gives null, which
        // is later stored as SQL NULL.
        Long eventId = properties.containsKey(FieldName.EVENT_ID.toString()) ? Long.valueOf(((Number)properties.get(FieldName.EVENT_ID.toString())).longValue()) : null;
        Long recordId = properties.containsKey(FieldName.RECORD_ID.toString()) ? Long.valueOf(((Number)properties.get(FieldName.RECORD_ID.toString())).longValue()) : null;
        Long time = TimestampUtil.parseDateTimeValueAsLong(properties.get(FieldName.TIME.toString()), "MILLISECOND", null);
        String path = (String)properties.get(FieldName.PATH.toString());
                String serviceName = "";
        Map<String, Object> payload = (Map<String, Object>)properties.get(FieldName.PAYLOAD.toString());
        
        // Copy service name from payload, if there is one
        if (payload!= null) {
            // On a version-5 host, "Service Name" takes priority over "String: 2". If neither key
            // exists, the "ServiceName" value, or "", is kept. Without a payload, the name stays
            // "".
            serviceName = (String)payload.getOrDefault("ServiceName", "");
            if (winMajorVersionNumber < 6) {
                if (payload.containsKey("Service Name")) {
                    serviceName= (String)payload.get("Service Name");
                } else if (payload.containsKey("String: 2")) {
                    serviceName= (String)payload.get("String: 2");
                }
            }
        } 

        ScratchEvent event = new ScratchEvent(
                windowsEventObjId, 
                logName, 
                eventId, 
                recordId, 
                time, 
                path, 
                serviceName);
        
        // The lock is reentrant, so persistScratchEvents can lock it again from here. Because this
        // outer hold lasts until write returns, other writers wait while a full batch is inserted.
        try{
            eventItemsLock.lock();
            eventItems.add(event);
            
            if ((long)eventItems.size() >= INSERT_BATCH_SIZE) {
                persistScratchEvents();
            } 
        } finally {
            eventItemsLock.unlock();
        }
    }

    /**
     * The buffer is snapshotted and cleared under the lock, so events added afterwards go into the
     * next batch. The inserts share one transaction, so a batch is committed or rolled back as a
     * whole. Because the buffer was already cleared, the events of a rolled-back batch are not
     * queued again.
     */
    private void persistScratchEvents() {
        // > Add in batches to avoid locking the resource while building up the data
        //  We will lock only during the list query and list clear to avoid concurrency issues.
        // > eventItems is not thread safe so this copy operation must be locked
        List<ScratchEvent> eventsToProcess = List.of();
        try {
            eventItemsLock.lock();
            eventsToProcess = List.copyOf(eventItems);
            eventItems.clear();
        } finally {
            eventItemsLock.unlock();
        }
        
        // A flush with nothing buffered returns here without opening a transaction.
        if (eventsToProcess.isEmpty()) {
            LOGGER.trace("No events to write to scratch db");
            return;
        }
        
        DBProvider.CaseDbTransaction tx = null;
        try {
            tx = this.scratchDb.beginTransaction();
            for (ScratchEvent event : eventsToProcess) {
                this.scratchDb.executeInsert(tx, INSRT_INTO_EVT_TBL, (pstmt) -> {
                    pstmt.setLong(1, event.windowsEventObjId);
                    pstmt.setString(2, event.logName);
                    setLongOrNull(pstmt, 3, event.eventId);
                    setLongOrNull(pstmt, 4, event.recordId);
                    setLongOrNull(pstmt, 5, event.time);
                    pstmt.setString(6, event.path);
                    pstmt.setString(7, event.serviceName);
                });
            }
            tx.commit();
        } catch (TskCoreException ex) {
            LOGGER.error("Error writing to scratch database.  ", ex);
            try {
                tx.rollback();
            } catch (TskCoreException exx) {
                LOGGER.error("Cscratch database Rollback failed. . Data may be corrupted.", exx);
            }

        }

    }
    
    /**
     * Persists whatever is buffered, even below the batch size. It must be called after the last
     * write so that no events remain only in memory.
     */
    public void flush() {
        persistScratchEvents();
    }   

    /**
     * Get a page of service creation events
     *
     * @param offset Number of events to skip
     * @param limit Maximum number of events to return
     * @return list of events as maps of field names to pojo values.
     * @throws TskCoreException
     */
    public List<Map<String, Object>> getEvents(Long offset, Long limit) throws TskCoreException{

       String sql = SELECT_ALL;

       // ORDER BY DIRECTION DEFAULT ASC
       sql += " ORDER BY time, record_id ASC";

       // LIMIT
       if ((limit != null) || (offset != null)){

           // Enforce max limit
           final long LIMIT_MAX = 5000;
           final long LIMIT_DEFAULT = 1000;
           final long OFFSET_DEFAULT = 0;

           Long resolvedLimit = limit;
           if (limit == null) {
               resolvedLimit = LIMIT_DEFAULT;

           } else if (limit < 0) {
               resolvedLimit = LIMIT_DEFAULT;

           } else if (limit > LIMIT_MAX) {
               resolvedLimit = LIMIT_MAX;
           }
           sql += " LIMIT  " + resolvedLimit;

           // OFFSET
           Long resolvedOffset = offset;
           if (offset == null) {
               resolvedOffset = OFFSET_DEFAULT;
           } else if (offset < 0) {
               resolvedOffset = OFFSET_DEFAULT;
           }
           sql += " OFFSET  " + resolvedOffset;
       }
       List<Map<String, Object>> results = this.scratchDb.executeQueryStatement(sql, pstmt -> { }, this::processResultSet);

       return results;
    }
    
    /**
     * ResultSet.getLong returns 0 for SQL NULL, so wasNull turns those values back into null. Null
     * columns are left out of the map rather than stored as null. The object id is returned under
     * SOURCE_OBJ_ID and the service name under NAME, not under their column names.
     */
    private List<Map<String, Object>> processResultSet(ResultSet rs) throws SQLException {
        List<Map<String, Object>> results = new ArrayList<>();
        while (rs.next()) {
                Long windowsEventObjId = rs.getLong(WINDOWS_EVENT_OBJ_ID);
                if (rs.wasNull()) {
                    windowsEventObjId = null;
                }

                String logName = rs.getString(LOG_NAME);
                
                Long eventId = rs.getLong(EVENT_ID);
                if (rs.wasNull()) {
                    eventId = null;
                }
                Long recordId = rs.getLong(RECORD_ID);
                if (rs.wasNull()) {
                    recordId = null;
                }
                
                Long time = rs.getLong(TIME);
                if (rs.wasNull()) {
                    time = null;
                }
                
                String path = rs.getString(PATH);
                
                String serviceName = rs.getString(SERVICE_NAME);
                
                Map<String, Object> properties = new HashMap<>();
                
                if (windowsEventObjId != null) {
                    properties.put(FieldName.SOURCE_OBJ_ID.toString(), windowsEventObjId);
                }
                
                if (logName != null) {
                    properties.put(FieldName.LOG_NAME.toString(), logName);
                }
                if (eventId != null) {
                    properties.put(FieldName.EVENT_ID.toString(), eventId);
                }
                
                if (recordId != null) {
                    properties.put(FieldName.RECORD_ID.toString(), recordId);
                }
                
                if (time != null) {
                    properties.put(FieldName.TIME.toString(), time);
                }
                
                if (path != null) {
                    properties.put(FieldName.PATH.toString(), path);
                }
                
                if (serviceName != null) {
                    properties.put(FieldName.NAME.toString(), serviceName);
                }
               
                results.add(properties);
            }
        return results;
    }

    /**
     * Binds SQL NULL for a missing value, because setLong cannot take null.
     */
    private void setLongOrNull(PreparedStatement statement, int parameterIndex, Long value) throws SQLException {
        if (null == value) {
            statement.setObject(parameterIndex, null);
        } else {
            statement.setLong(parameterIndex, value);
        }
    }

    /**
     * An immutable copy of one event's column values, held in the buffer until it is inserted.
     */
    private record ScratchEvent(Long windowsEventObjId, String logName, Long eventId, Long recordId, Long time, String path, String serviceName) {}
    
}
