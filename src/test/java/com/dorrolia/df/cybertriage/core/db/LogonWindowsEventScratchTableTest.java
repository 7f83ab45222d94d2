/*
 * Writes four logon events into a collection's scratch table and checks that nothing is readable
 * until flush. It then reads them back as counts per account, as time-ordered pages and as the
 * events linked to a session. The events for account 7 are written out of time order, so the pages
 * only come out right if the table sorts them. One event has no account, which covers the null
 * group. After the database is closed, reads fail, and a new table on the reopened file must
 * report the same counts.
 */
package com.dorrolia.df.cybertriage.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.ingest.windowsevent.WindowsEventHelper;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sleuthkit.datamodel.TskCoreException;

/**
 * Logon events in a collection's scratch database, as the logon post-processing reads them back.
 */
class LogonWindowsEventScratchTableTest {

    @TempDir
    Path tempDir;

    @Test
    void eventsAreReadBackPerAccountInTimeOrderAndPerSession() throws Exception {
        String dbPath = tempDir.resolve("collection").resolve("scratch.cdb").toString();
        DBProvider scratchDb = DBProvider.openDb(DBProvider.DBTarget.SCRATCH_DATABASE, dbPath);
        LogonWindowsEventScratchTable events = new LogonWindowsEventScratchTable(scratchDb);
        // Kept in a variable so that the logon type derived from the map as written can be
        // compared with the one derived from the map as read back.
        Map<String, Object> remoteLogon = event(4624, 3000L, 7L, Map.of("LogonType", "10", "TargetLogonId", "0x3e7"));
        events.write(1L, 101L, remoteLogon);
        events.write(1L, 102L, event(4634, 5000L, 7L, Map.of("TargetLogonId", "0x3e7")));
        events.write(1L, 103L, event(4624, 1000L, 7L, Map.of("LogonType", "2")));
        events.write(1L, 104L, event(4624, 2000L, null, Map.of("LogonType", "3")));
        // Writes are buffered, so before flush the table reports no counts at all.
        assertTrue(events.getEventCounts(1L).isEmpty());

        events.flush();
        Map<Long, Long> counts = events.getEventCounts(1L);
        // Events 101, 102 and 103 belong to account 7. Event 104 was written without an account
        // and is counted under the null key.
        assertEquals(Long.valueOf(3), counts.get(7L));
        assertEquals(Long.valueOf(1), counts.get(null));

        // Account 7 sorted by time gives 103 (1000), 101 (3000), 102 (5000). The last two
        // arguments act as offset and limit: offset 0 with limit 2 yields 103, 101, and offset 2
        // yields 102.
        List<Map<String, Object>> page = events.getEvents(1L, null, 7L, 0L, 2L);
        assertEquals(List.of(103L, 101L), sourceIds(page));
        Map<String, Object> readBack = page.get(1);
        // TargetLogonId "0x3e7" is read back as the number 999 under LOGON_ID.
        assertEquals(999L, readBack.get(FieldName.LOGON_ID.toString()));
        assertEquals(7L, readBack.get("osAccountId"));
        assertEquals(CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE, WindowsEventHelper.getLogonType(readBack));
        assertEquals(WindowsEventHelper.getLogonType(remoteLogon), WindowsEventHelper.getLogonType(readBack));
        assertEquals(List.of(102L), sourceIds(events.getEvents(1L, null, 7L, 2L, 2L)));
        // A null account selects only the event stored without one. Null paging arguments return
        // all of its events.
        assertEquals(List.of(104L), sourceIds(events.getEvents(1L, null, null, null, null)));

        LogonSessionSourceScratchTable sources = new LogonSessionSourceScratchTable(scratchDb);
        // 102 is linked before 101, and 101 is linked twice. getForSession must still return each
        // event once, with 101 first.
        sources.write(1L, 5L, 102L);
        sources.write(1L, 5L, 101L);
        sources.write(1L, 5L, 101L);
        sources.write(1L, 6L, 104L);
        sources.flush();
        assertEquals(List.of(101L, 102L), sourceIds(events.getForSession(1L, 5L)));
        // Once its database is closed, the table's reads throw TskCoreException.
        scratchDb.close();
        assertThrows(TskCoreException.class, () -> events.getEventCounts(1L));

        // an existing scratch file is opened as it is
        DBProvider reopened = DBProvider.openDb(DBProvider.DBTarget.SCRATCH_DATABASE, dbPath);
        // Counts survive on disk: a fresh table on the reopened file returns the same map.
        assertEquals(counts, new LogonWindowsEventScratchTable(reopened).getEventCounts(1L));
        reopened.close();
    }

    /**
     * The record id is derived from the time, for example 3000 gives 3, so time must not be null.
     * The osAccountId key is left out entirely when the account is null.
     */
    private static Map<String, Object> event(long eventId, Long time, Long osAccountId, Map<String, Object> payload) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(FieldName.LOG_NAME.toString(), "Security");
        properties.put(FieldName.EVENT_ID.toString(), eventId);
        properties.put(FieldName.RECORD_ID.toString(), time / 1000);
        properties.put(FieldName.TIME.toString(), time);
        properties.put(FieldName.PAYLOAD.toString(), payload);
        if (osAccountId != null) {
            properties.put("osAccountId", osAccountId);
        }
        return properties;
    }

    /**
     * Collects each event's SOURCE_OBJ_ID, the value passed as the second argument of write, in
     * the order the events were returned.
     */
    private static List<Long> sourceIds(List<Map<String, Object>> events) {
        return events.stream()
                .map(e -> (Long) e.get(FieldName.SOURCE_OBJ_ID.toString()))
                .collect(Collectors.toList());
    }
}
