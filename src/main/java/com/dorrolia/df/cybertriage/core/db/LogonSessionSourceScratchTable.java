/*
 * Buffers pairs that link a logon session id to an event id, and writes them to a session_events
 * table in the scratch database in batches. write appends to an in-memory list under a lock and,
 * once the list holds 10000 pairs, persists them. flush persists whatever remains, so it has to be
 * called after the last write or the tail of the list is never stored. Each persist drains the
 * list under the lock and inserts the drained pairs in one transaction.
 */
package com.dorrolia.df.cybertriage.core.db;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogonSessionSourceScratchTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogonSessionSourceScratchTable.class);

    /**
     * Session/event pairs are collected in the following list and inserted
     * in batches.
     */
    private final ReentrantLock sourceItemsLock = new ReentrantLock();
    /**
     * Guarded by sourceItemsLock; every read and change of the list happens while that lock is
     * held.
     */
    private final List<SessionSource> sourceItems = new ArrayList<>();
    private final static long INSERT_BATCH_SIZE = 10000;

    private final DBProvider scratchDb;

    /* DB related constants */
    static final String TABLE_NAME = "session_events";
    static final String SESSION_ID = "session_id";
    static final String EVENT_ID = "event_id";

    static final String CREATE_TBL_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
            + SESSION_ID + " INTEGER, "
            + EVENT_ID + " INTEGER "
            + " );";

    /**
     * Indexes on each column let lookups go by session id or by event id.
     */
    static final String CREATE_INDEX_SESSION_ID = "CREATE INDEX " + TABLE_NAME + "_" + SESSION_ID + "_index "
            + " ON " + TABLE_NAME + " (" + SESSION_ID + ")";
    static final String CREATE_INDEX_EVENT_ID = "CREATE INDEX " + TABLE_NAME + "_" + EVENT_ID + "_index "
            + " ON " + TABLE_NAME + " (" + EVENT_ID + ")";

    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME
            + " ( "
            + SESSION_ID + ", "
            + EVENT_ID
            + " ) "
            + "VALUES (?,?)";

    public LogonSessionSourceScratchTable(DBProvider scratchDb) {
        this.scratchDb = scratchDb;
    }

    /**
     * Write the given session/event pair in a scratch DB.
     *
     * Pairs are collected and inserted in the DB in batches.
     *
     * @param collectionId
     * @param sessionId
     * @param eventId
     */
    public final void write(Long collectionId, Long sessionId, Long eventId) {
        // The lock is reentrant, so the nested lock in persistScratchItems succeeds. When the
        // batch size is reached here, the inserts therefore run while this lock is still held, and
        // other writers wait.
        try {
            sourceItemsLock.lock();
            sourceItems.add(new SessionSource(sessionId, eventId));
            if (sourceItems.size() >= INSERT_BATCH_SIZE) {
                persistScratchItems();
            }
        } finally {
            sourceItemsLock.unlock();
        }
    }

    /**
     * Write the collected event items into the DB.
     */
    private void persistScratchItems() {
        // The list is copied and cleared under the lock, so the database work uses a snapshot and
        // pairs added after the copy go to the next batch. Because the list is cleared first, a
        // batch whose transaction fails is rolled back and logged, not re-queued.
        List<SessionSource> sourcesToProcess = List.of();
        try {
            sourceItemsLock.lock();
            sourcesToProcess = List.copyOf(sourceItems);
            sourceItems.clear();
        } finally {
            sourceItemsLock.unlock();
        }

        if (sourcesToProcess.isEmpty()) {
            LOGGER.trace("No sources to write to scratch db");
        } else {
            DBProvider.CaseDbTransaction tx = null;
            try {
                tx = this.scratchDb.beginTransaction();
                for (SessionSource sessionSource : sourcesToProcess) {

                    scratchDb.executeInsert(tx, INSERT_SQL, pstmt -> {
                        // Both ids are unboxed here, so write must be given non-null session and
                        // event ids.
                        pstmt.setLong(1, sessionSource.sessionId);
                        pstmt.setLong(2, sessionSource.eventId);
                    });
                }
                tx.commit();
            } catch (TskCoreException ex) {
                LOGGER.error("Error writing to scratch database. sources table ", ex);
                if (tx != null) {
                    try {
                        tx.rollback();
                    } catch (TskCoreException exx) {
                        LOGGER.error("Scratch database Rollback failed. sources table . Data may be corrupted.", exx);
                    }
                }
            }
        }
    }

    /**
     * Persists the remaining pairs outside any caller-held lock; with an empty list it only logs a
     * trace message.
     */
    public void flush() {
        this.persistScratchItems();
    }

    // A session/event pair waiting to be written to the scratch DB.
    private record SessionSource(Long sessionId, Long eventId) { }
}
