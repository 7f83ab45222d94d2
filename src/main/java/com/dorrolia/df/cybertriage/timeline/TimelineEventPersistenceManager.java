/*
 * Buffers timeline events in memory, keyed by the SQLite file each belongs to, and writes them in
 * batches to a warehouse table in that file. Callers queue events through write. A single
 * scheduled thread drains every buffered list every 15 seconds, and flush drains one file on
 * demand. The buffer map is shared state guarded by a one-permit fair semaphore, while persisting
 * and table creation are serialized by the class monitor. Each file name is derived from the
 * incident and collection, and the table and timestamp index are ensured before each file's batch
 * is inserted.
 */
package com.dorrolia.df.cybertriage.timeline;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.items.type.TimelineEvent;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;

public class TimelineEventPersistenceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimelineEventPersistenceManager.class);

    /**
     * A single worker thread, so scheduled drains never overlap one another; shutdown stops it.
     */
    private static final ScheduledExecutorService SCHEDULED_ANALYTICS_WRITE_SERVICE = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("Timeline-evt-Write-Svc").build());

    /**
     * One permit makes this a mutex over TIMELINE_ITEMS_MAP; fairness grants it in arrival order,
     * so the drain thread cannot starve writers or be starved by them.
     */
    private static final Semaphore TIMELINE_ITEMS_LOCK = new Semaphore(1, true);
    /**
     * Maps a timeline file name, relative to the incident DB folder, to events not yet written.
     * HashMap is not thread-safe, so every access here goes through the semaphore.
     */
    private static final Map<String, List<TimelineEvent>> TIMELINE_ITEMS_MAP = new HashMap<>();

    private static final String CREATE_TBL_CMD_SQL = "CREATE TABLE IF NOT EXISTS "
            + "warehouse (evt_timestamp INTEGER, recordId INTEGER NOT NULL, type text, short_desc text, desc text);";
    private static final String CREATE_IDX_CMD_SQL = "CREATE INDEX IF NOT EXISTS "
            + "timestamp_idx ON warehouse (evt_timestamp);";

    /**
     * Placeholders 1 to 5 are bound in this column order in persistTimelineEvents.
     */
    private static final String INSRT_INTO_WHS_TBL = "INSERT INTO warehouse (evt_timestamp, "
            + "recordId, type, short_desc, desc) VALUES(?,?,?,?,?)";

    static {
        // Passing null applies no file filter, so each run writes every buffered file. The first
        // run starts 15 seconds after class load, and each later run starts 15 seconds after the
        // previous one ends.
        SCHEDULED_ANALYTICS_WRITE_SERVICE.scheduleWithFixedDelay(() -> {
            persistTimelineEvents(null);
        }, 15, 15, TimeUnit.SECONDS);
    }

    /**
     * Resolves the collection first, so an unknown id throws IllegalStateException before anything
     * is buffered. The event is only queued in memory and reaches disk on the next scheduled run
     * or flush. Events for one file keep their arrival order.
     */
    public static final void write(Incident incident, Long collectionId, TimelineEvent event) {
        Collection collection = CachedCollections.get().getCollection(collectionId)
                .orElseThrow(() -> new IllegalStateException("Collection by id: " + collectionId + " not found"));
        String timelineDBName = getTimelineDBName(incident, collection);
        try {
            TIMELINE_ITEMS_LOCK.acquire();
            List<TimelineEvent> lst;
            if (TIMELINE_ITEMS_MAP.containsKey(timelineDBName)) {
                lst = TIMELINE_ITEMS_MAP.get(timelineDBName);
            } else {
                lst = new ArrayList<>();
                TIMELINE_ITEMS_MAP.put(timelineDBName, lst);
            }
            lst.add(event);
            TIMELINE_ITEMS_LOCK.release();
        } catch (InterruptedException ex) {
            LOGGER.error("Error acquireing lock", ex);
        }
    }

    /**
     * Picks the file name by collection age. When the literal version compares greater than the
     * collection's created version, the name is the filesystem-safe host name plus the collection
     * timestamp; for example, host web01 with timestamp 1700 gives <incident
     * folder>/web01_1700.tdb. Otherwise the collection id is used, for example <incident
     * folder>/42.tdb. Callers join the result to the incident DB folder path.
     */
    static String getTimelineDBName(Incident incident, Collection collection) {
        VersionString dbNameVersion = new VersionString("3.5.0");
        String timelineDBName;
        if (dbNameVersion.compareTo(collection.getCreatedVersion()) > 0) {
            String hostName = collection.getHostName();
            Long timestamp = collection.getTimestamp();
            timelineDBName = incident.getDatabaseFolderName() + File.separator + FileUtils.getFilesystemSafeName(hostName)
                + "_" + timestamp + ".tdb";
        } else {
            timelineDBName = incident.getDatabaseFolderName() + File.separator + collection.getCollectionId() + ".tdb";
        }
        return timelineDBName;
    }

    /**
     * Builds the same path that persistTimelineEvents opens. deleteQuietly returns false instead
     * of throwing when the file is absent or cannot be removed. Events still buffered for this
     * file stay queued.
     */
    public static boolean deleteTimelineDB(Incident incident, Long collectionId) {
        Collection collection = CachedCollections.get().getCollection(collectionId)
                .orElseThrow(() -> new IllegalStateException("Collection by id: " + collectionId + " not found"));
        String timelinedbPath = LocalRuntimeConfigMgr.getRuntimeConfig().getIncidentDBFolderPath()
                + File.separator + getTimelineDBName(incident, collection);
        return org.apache.commons.io.FileUtils.deleteQuietly(new File(timelinedbPath));
    }

    /**
     * Interrupts the writer thread and cancels future runs; this call does not write events that
     * are still buffered.
     */
    public static final void shutdown() {
        SCHEDULED_ANALYTICS_WRITE_SERVICE.shutdownNow();
    }

    /**
     * Drains the buffer and writes each file's events in one transaction. With a non-blank
     * timelineDBName, only the file whose name matches ignoring case is written and the others are
     * put back; with null or blank, all are written. synchronized keeps a flush and a scheduled
     * run from working at the same time.
     */
    private static synchronized void persistTimelineEvents(String timelineDBName) {
        LOGGER.trace("Writing analytics Records ..");
        String dbFolder;
        try {
            // Returns before touching the buffer, so events stay queued when the folder cannot be
            // looked up.
            dbFolder = LocalRuntimeConfigMgr.getRuntimeConfig().getIncidentDBFolderPath();
        } catch (IllegalStateException ex) {
            LOGGER.warn("Analytics db folder lookup failed.");
            return;
        }

        try {
            TIMELINE_ITEMS_LOCK.acquire();
            // Copies and clears the map under the lock, so writers wait only for the copy and not
            // for database work. The lists move into the copy, and new events start fresh lists.
            Map<String, List<TimelineEvent>> dbTimelineMap = TIMELINE_ITEMS_MAP.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            TIMELINE_ITEMS_MAP.clear();
            TIMELINE_ITEMS_LOCK.release();

            if (dbTimelineMap.isEmpty()) {
                LOGGER.trace("No items to write to analytics db");
                return;
            }

            for (Map.Entry<String, List<TimelineEvent>> entry : dbTimelineMap.entrySet()) {
                String dbName = entry.getKey();
                if (StringUtils.isNotBlank(timelineDBName) && !StringUtils.equalsIgnoreCase(dbName, timelineDBName)) {
                    // Not requested now; keep these events for the next run
                    TIMELINE_ITEMS_LOCK.acquire();
                    // Merges with any events queued since the snapshot, appending the held-back
                    // ones after them.
                    TIMELINE_ITEMS_MAP.computeIfAbsent(dbName, k -> new ArrayList<>()).addAll(entry.getValue());
                    TIMELINE_ITEMS_LOCK.release();
                    continue;
                }
                // Failures in creation are only logged, so a missing table makes the insert below
                // fail and its events are re-queued.
                createDatabaseIfNotExists(dbName);
                Connection connection = null;
                SQLiteConfig config = new SQLiteConfig();
                // WAL journaling with synchronous OFF favours write speed over durability on a
                // crash or power loss.
                config.setPragma(SQLiteConfig.Pragma.JOURNAL_MODE, SQLiteConfig.JournalMode.WAL.getValue());
                config.setPragma(SQLiteConfig.Pragma.SYNCHRONOUS, SQLiteConfig.SynchronousMode.OFF.getValue());
                try {
                    String url = "jdbc:sqlite:" + dbFolder + File.separator + entry.getKey();
                    connection = DriverManager.getConnection(url, config.toProperties());
                    long startTime = System.currentTimeMillis();
                    // With auto-commit off, the whole batch is one transaction: either every event
                    // for this file commits or the rollback leaves none.
                    connection.setAutoCommit(false);
                    try (PreparedStatement pstmt = connection.prepareStatement(INSRT_INTO_WHS_TBL);) {
                        for (TimelineEvent timelineEvent : entry.getValue()) {
                            // Stored as epoch seconds in UTC; TimelineItem turns them back into a
                            // display time with Instant.ofEpochSecond.
                            pstmt.setLong(1, timelineEvent.getZonedDateTimeUTC().toEpochSecond());
                            pstmt.setLong(2, timelineEvent.getThreatItemRID()); // Event creator items rid
                            pstmt.setString(3, timelineEvent.getThreatType());
                            pstmt.setString(4, timelineEvent.getShortDescription());
                            pstmt.setString(5, timelineEvent.getDescription());
                            pstmt.addBatch();
                            LOGGER.trace("Writing timeline event {}", timelineEvent);
                        }
                        pstmt.executeBatch();
                    } catch (SQLException e) {
                        LOGGER.error("Failed to insert into analytics database {}", dbName, e);
                        throw e;
                    }
                    // Batch, connect and commit failures all reach the retry path below.
                    connection.commit();
                    Long timeTaken = System.currentTimeMillis() - startTime;

                    // Logs only batches that took longer than one second.
                    if (timeTaken > 1000) {
                        LOGGER.info("Timeline Records written: {} in {}ms", entry.getValue().size(), timeTaken);
                    }
                } catch (SQLException ex) {
                    LOGGER.error("Error adding timeline entries to databse {}", dbName, ex);
                    try {
                        if (connection != null) {
                            // Discards any partly applied batch before re-queueing, so the retry
                            // does not duplicate rows.
                            connection.rollback();
                        }
                    } catch (SQLException ex1) {
                        LOGGER.error("Roll back failed {}", dbName, ex1);
                    }
                    try {
                        // Retry next persisting
                        TIMELINE_ITEMS_LOCK.acquire();
                        // Re-queued events land after any queued since the snapshot; getOrDefault
                        // with put creates the list when none exists. A file that keeps failing
                        // has its events retried on every run.
                        List<TimelineEvent> lst = TIMELINE_ITEMS_MAP.getOrDefault(dbName, new ArrayList<>());
                        lst.addAll(entry.getValue());
                        TIMELINE_ITEMS_MAP.put(dbName, lst);
                        TIMELINE_ITEMS_LOCK.release();
                    } catch (InterruptedException iex) {
                        // When interrupted here, this file's batch is neither written nor
                        // re-queued.
                        LOGGER.error("Restoring timeline items for retry failed {}", dbName, iex);
                    }
                    LOGGER.error("Timeline db rolled back, timelineevent items restored. {}", dbName, ex);
                } finally {
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (SQLException ex) {
                        LOGGER.error("Error closing connection", ex);
                    }
                }
            }
        } catch (InterruptedException ex) {
            // An interrupt on any acquire ends the run. Snapshot entries not yet reached are then
            // neither written nor put back.
            LOGGER.error("Error acquiring lock. Timeline db Name: {}", timelineDBName, ex);
        }
    }

    /**
     * Writes this collection's buffered events right away instead of waiting for the schedule. It
     * blocks while a scheduled run holds the class monitor.
     */
    public static final void flush(Incident incident, Collection collection) {
        persistTimelineEvents(getTimelineDBName(incident, collection));
    }

    /**
     * Opens the file, which the SQLite driver creates when the path does not exist, and checks
     * metadata for a table named warehouse. It creates the table and index only when the table is
     * absent. Errors are logged, not thrown.
     */
    private static synchronized void createDatabaseIfNotExists(String timelineDBName) {
        String dbFolder;
        try {
            dbFolder = LocalRuntimeConfigMgr.getRuntimeConfig().getIncidentDBFolderPath();
        } catch (IllegalStateException ex) {
            LOGGER.warn("Analytics db folder lookup failed.");
            return;
        }

        Connection connection = null;
        SQLiteConfig config = new SQLiteConfig();
        try {
            String url = "jdbc:sqlite:" + dbFolder + File.separator + timelineDBName;
            connection = DriverManager.getConnection(url, config.toProperties());
            try {
                DatabaseMetaData metadata = connection.getMetaData();
                ResultSet rs = metadata.getTables(null, null, "warehouse", null);
                rs.next();
                // After next() on an empty result set getRow returns 0, so zero means no warehouse
                // table was found.
                if (rs.getRow() == 0) {
                    // warehouse table doesn't exists. create one
                    try (Statement stmt = connection.createStatement();) {
                        stmt.execute(CREATE_TBL_CMD_SQL);
                        stmt.execute(CREATE_IDX_CMD_SQL);
                        LOGGER.info("DB and Index created for {}", timelineDBName);
                    } catch (SQLException e) {
                        LOGGER.error("Error creating timeline warehouse db {}", timelineDBName, e);
                        throw e;
                    }
                }
            } catch (SQLException ex) {
                LOGGER.error("Error looking up metadata - timeline db {}", timelineDBName, ex);
                throw ex;
            }
        } catch (SQLException ex) {
            LOGGER.error("Error creating timeline warehouse db {}", timelineDBName, ex);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ex) {
                LOGGER.error("Error closing connection", ex);
            }
        }
    }

    /**
     * Looks up the owning incident from the cache and throws AppException with code 404 when it is
     * absent.
     */
    public static void createDatabaseIfNotExists(Collection collection) throws AppException {
        Incident incident = CachedIncidents.get().getIncident(collection.getIncidentId())
                .orElseThrow(() -> new AppException(404, "Incident not found for collection " + collection.getCollectionId()));
        createDatabaseIfNotExists(collection, incident);
    }

    /**
     * Uses the same naming as write and flush, so the table is created in the file those methods
     * later fill.
     */
    public static void createDatabaseIfNotExists(Collection collection, Incident incident) {

        String timelineDBName = getTimelineDBName(incident, collection);
        createDatabaseIfNotExists(timelineDBName);
    }
}
