/*
 * Buffers correlation work in memory and writes it to the case database in the background. New
 * signature entries arrive through offer, and score and comment changes through the two update
 * methods. Each kind of work is kept in its own list, and one semaphore guards all three lists. A
 * single scheduled thread drains the lists: it inserts signature rows grouped by signature type,
 * then applies score and comment updates, each batch in its own transaction. initialize creates
 * the singleton, and the constructor also creates the listener that feeds in score changes.
 */
package com.dorrolia.df.cybertriage.core.correlation;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrelatedItemsPersistenceManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CorrelatedItemsPersistenceManager.class);

    /**
     * One worker thread, so scheduled runs never overlap one another.
     */
    private final ScheduledExecutorService SCHEDULED_WRITE_SERVICE = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().
            setNameFormat("Correlation-Write-Svc").build());

    /**
     * Single-permit fair semaphore used as a mutex over the three pending lists, handed to waiting
     * threads in arrival order. It is held only while the lists are copied, cleared or appended
     * to, never during database writes.
     */
    private final Semaphore CORRELATION_ITEMS_LOCK = new Semaphore(1, true);

    /**
     * Signature entries waiting to be inserted. Chunks whose write failed are appended back here
     * for the next run.
     */
    private final List<SignatureEntry> CORRELATION_INFO_LIST = new ArrayList<>();
    /**
     * Pending (item, comment) and (item, score) pairs. Several pairs for one item are all kept and
     * applied in queue order, so the last one queued wins.
     */
    private final List<Pair<ThreatItem, String>> CORRELATED_ITEM_USERCOMMENT_UPDATE_LIST = new ArrayList<>();
    private final List<Pair<ThreatItem, CTScore>> CORRELATED_ITEM_SCORE_UPDATE_LIST = new ArrayList<>();

    /**
     * %s takes the SignatureType's table name. The placeholders are bound for each row inside the
     * executeInsert or executeUpdate callback, and significance and priority are stored as ids.
     */
    private static final String INSERT_TEMPLATE = "INSERT INTO %s (signature, incident_id, collection_id, obj_id, significance, priority) VALUES (?, ?, ?, ?, ?, ?)";
    private static final String UPDATE_COMMENT_TEMPLATE = "UPDATE %s SET user_comment = ? WHERE collection_id = ? AND obj_id = ?";
    private static final String UPDATE_SCORE_TEMPLATE = "UPDATE %s SET significance = ?, priority = ? WHERE collection_id = ? AND obj_id = ?";

    private final DBProvider dbProvider;
    private final CorrelatedItemsEventListener correlatedItemsEventListener;
    
    /**
     * Set only by initialize; getInstance returns null until then.
     */
    private static CorrelatedItemsPersistenceManager INSTANCE;

    /**
     * Removes read-only entries from the caller's list in place, so that list must be mutable. The
     * remaining entries wait for the next scheduled run or a flush. If the thread is interrupted
     * while waiting for the lock, the entries are not queued.
     */
    public final void offer(List<SignatureEntry> signatureEntries) {
        //Dont consider readonly signatureEntries
        signatureEntries.removeIf(s -> s.isReadOnly());
        try {
            CORRELATION_ITEMS_LOCK.acquire();
            CORRELATION_INFO_LIST.addAll(signatureEntries);
            CORRELATION_ITEMS_LOCK.release();
        } catch (InterruptedException ex) {
            LOGGER.error("Error acquireing lock", ex);
        }
    }

    /**
     * shutdownNow interrupts a run in progress and cancels later runs. Anything still in the
     * pending lists is not written.
     */
    public final void shutdown() {
        SCHEDULED_WRITE_SERVICE.shutdownNow();
    }

    /**
     * Snapshots and clears the pending list under the lock, then releases the lock before any
     * database work, so the failure path below can take the lock again. Entries are grouped by
     * type because each type has its own table; entries of types A, B, A become {A: [1st, 3rd], B:
     * [2nd]}. The method is synchronized, so flush and the scheduled run never write at the same
     * time.
     */
    private synchronized void persistSignatureEntries() {

        LOGGER.trace("Writing correlation Records ..");
        Map<SignatureType, List<SignatureEntry>> signaturesByTypeMap = Collections.EMPTY_MAP;

        try {
            CORRELATION_ITEMS_LOCK.acquire();
            signaturesByTypeMap = CORRELATION_INFO_LIST.size()
                    > 0
                    ? CORRELATION_INFO_LIST.stream()
                            .collect(Collectors.groupingBy(SignatureEntry::getSignatureType))
                    : Collections.EMPTY_MAP;
            CORRELATION_INFO_LIST.clear();
            CORRELATION_ITEMS_LOCK.release();

            if (signaturesByTypeMap.isEmpty()) {
                LOGGER.trace("No items to write to analytics db");
            } else {
                for (Map.Entry<SignatureType, List<SignatureEntry>> entry : signaturesByTypeMap.entrySet()) {

                    SignatureType signatureType = entry.getKey();
                    List<SignatureEntry> sigEntries = entry.getValue();

                    // Writes at most 5000 rows per transaction. For example, 12,000 entries make
                    // three transactions of 5000, 5000 and 2000 rows. A failure affects only its
                    // own chunk; chunks committed earlier stay committed.
                    Iterables.partition(sigEntries, 5000).forEach(sublist -> {
                        long startTime = System.currentTimeMillis();
                            DBProvider.CaseDbTransaction tx = null;
                        try {
                        
                        tx = dbProvider.beginTransaction();
                        for (SignatureEntry sigEntry : sublist) {

                            dbProvider.executeInsert(tx,String.format(INSERT_TEMPLATE, signatureType.getTableName()),
                                    ps -> {
                                        ps.setString(1, sigEntry.getHash());
                                        ps.setLong(2, sigEntry.getIncidentId()); 
                                        ps.setLong(3, sigEntry.getCollectionId());
                                        ps.setLong(4, sigEntry.getItemObjectId());
                                        
                                        // Significance is written as 0 when the entry has none or
                                        // its score is to be ignored. The priority check below
                                        // follows the same rule.
                                        if(Objects.nonNull(sigEntry.getSignificance()) && !sigEntry.isIgnoreScore()){
                                            ps.setInt(5, sigEntry.getSignificance().getId());
                                        } else{
                                            ps.setInt(5, 0);
                                        }
                                        
                                        if(Objects.nonNull(sigEntry.getPriority()) && !sigEntry.isIgnoreScore()){
                                            ps.setInt(6, sigEntry.getPriority().getId());
                                        } else{
                                            ps.setInt(6, 0);
                                        }
                                    });
                                    }
                            tx.commit();
                        } catch (TskCoreException ex) {
                            LOGGER.error("Error writing to correlation database. Table {}", signatureType.getTableName(), ex);
                                try {
                                    if (tx != null) {
                                        tx.rollback();
                                    }
                                    CORRELATION_ITEMS_LOCK.acquire();
                                    CORRELATION_INFO_LIST.addAll(sublist); //If write to correlation failed. add back for next try
                                    CORRELATION_ITEMS_LOCK.release();
                                } catch (TskCoreException exx) {
                                    LOGGER.error("Correlation database Rollback failed. Table {}. Data may be corrupted.", signatureType.getTableName(), exx);
                                } catch (InterruptedException exi) {
                                    LOGGER.error("Correlation database Rollback failed. Table {}. Data may be corrupted.", signatureType.getTableName(), exi);
                                }
                            }
                        
                        LOGGER.debug("Correlation Records ({}) written: {} in {}ms", signatureType.name(), sublist.size(), System.currentTimeMillis() - startTime);
                    });
                }   //End for
            }
        } catch (InterruptedException ex) {
            LOGGER.error("Error acquiring lock", ex);
        }

    }

    /**
     * Copies and clears both update lists under the lock, then applies them outside it: all score
     * updates first, then all comment updates. Each pair gets its own transaction. A pair that
     * fails is rolled back and logged but not queued again.
     */
    private synchronized void persistCorrelatedItemUpdates(){
        LOGGER.trace("Updating correlation Records ..");

        List<Pair<ThreatItem, CTScore>> scoreUpdatesList = new ArrayList<>();
        List<Pair<ThreatItem, String>> commentUpdatesList = new ArrayList<>();

        try {
            CORRELATION_ITEMS_LOCK.acquire();
            scoreUpdatesList = CORRELATED_ITEM_SCORE_UPDATE_LIST.stream().collect(Collectors.toList());

            commentUpdatesList = CORRELATED_ITEM_USERCOMMENT_UPDATE_LIST.stream().collect(Collectors.toList());

            CORRELATED_ITEM_SCORE_UPDATE_LIST.clear();
            CORRELATED_ITEM_USERCOMMENT_UPDATE_LIST.clear();

            CORRELATION_ITEMS_LOCK.release();
            
            scoreUpdatesList.stream().forEach(t -> processCorrelatedItemScoreUpdate(t.getKey(), t.getValue()));
            commentUpdatesList.stream().forEach(t -> processCorrelatedItemCommentUpdate(t.getKey(), t.getValue()));
      
        } catch (InterruptedException ex) {
            LOGGER.error("Error acquiring lock", ex);
        }
    }
    
    
    /**
     * Only queues the change; it reaches the database on the next scheduled run. Because the
     * method is synchronized, it waits while a persist method holds this object's monitor.
     */
    public synchronized void updateCorrelatedItemComment(ThreatItem item, String userComment){
         try {
            CORRELATION_ITEMS_LOCK.acquire();
            CORRELATED_ITEM_USERCOMMENT_UPDATE_LIST.add(Pair.of(item, userComment));
            CORRELATION_ITEMS_LOCK.release();
        } catch (InterruptedException ex) {
            LOGGER.error("Error acquireing lock", ex);
        }
    }

    /**
     * Asks SignatureGenerator which signature types the item has; an item with none is skipped. In
     * one transaction it sets user_comment on the item's row in each type's table, matching
     * collection id and record id (as obj_id). A failure rolls back the comment in every table.
     * correlationTableName records the last table tried, for the log message.
     */
    private synchronized void processCorrelatedItemCommentUpdate(ThreatItem item, String userComment){
        
        final SignatureGenerator signatureGen = new SignatureGenerator();
        List<SignatureType> signatureTypes = signatureGen.getSignatureTypes(item);
        
        if(Objects.isNull(signatureTypes) || signatureTypes.isEmpty()){
            return;
        }
         DBProvider.CaseDbTransaction tx = null;
         String correlationTableName = "";
        try {
            tx = dbProvider.beginTransaction();
           
         for(SignatureType sigType: signatureTypes){
             correlationTableName = sigType.getTableName();
              dbProvider.executeUpdate(tx,String.format(UPDATE_COMMENT_TEMPLATE, correlationTableName),
                                    ps -> {
                                        ps.setString(1, userComment);
                                        ps.setLong(2, item.getCollectionId());
                                        ps.setLong(3, item.getRecordId());
                                    });
         }
            tx.commit();
            
        } catch (TskCoreException ex) {
            LOGGER.error("Error updating item comment {} in to correlation database. Table {}", item.getRecordId(), correlationTableName, ex);
            try {
                if (tx != null) {
                    tx.rollback();
                }
            } catch (TskCoreException exx) {
                LOGGER.error("Correlation database Rollback failed. Table {}. Data may be corrupted.", correlationTableName, exx);
            }
        }
    }
    
    /**
     * Queues the score for the next scheduled run. CorrelatedItemsEventListener calls this for
     * every score change of a cached item.
     */
    public synchronized void updateCorrelatedItemScore(ThreatItem item, CTScore score){
        try {
            CORRELATION_ITEMS_LOCK.acquire();
            CORRELATED_ITEM_SCORE_UPDATE_LIST.add(Pair.of(item, score));
            CORRELATION_ITEMS_LOCK.release();
        } catch (InterruptedException ex) {
            LOGGER.error("Error acquireing lock", ex);
        }
    }
    
    /**
     * Regenerates the item's signature entries to find the tables that hold its rows. It then
     * updates significance and priority in one transaction, skipping ignore-score entries
     * (inserted with 0) and read-only ones (dropped by offer). score must have a non-null
     * significance and priority. If every entry is skipped, the empty transaction is still
     * committed.
     */
    private synchronized void processCorrelatedItemScoreUpdate(ThreatItem item, CTScore score){
        final SignatureGenerator sigGen = new SignatureGenerator();
        List<SignatureEntry> signatureEntries = sigGen.generateSignatures(item);

        if(Objects.isNull(signatureEntries) || signatureEntries.isEmpty()){
            return;
        }
        
         DBProvider.CaseDbTransaction tx = null;
         String correlationTableName = "";
        try {
            tx = dbProvider.beginTransaction();
        
         for(SignatureEntry signature: signatureEntries){
             
             if(signature.isIgnoreScore() || signature.isReadOnly()){
                 continue;
             }
             
             correlationTableName = signature.getSignatureType().getTableName();
             dbProvider.executeUpdate(tx,String.format(UPDATE_SCORE_TEMPLATE, correlationTableName),
                                    ps -> {
                                        ps.setInt(1, score.getSignificance().getId());
                                        ps.setInt(2, score.getPriority().getId());
                                        ps.setLong(3, item.getCollectionId());
                                        ps.setLong(4, item.getRecordId());
                                    });
         }
         
            tx.commit();
        } catch (TskCoreException ex) {
            LOGGER.error("Error updating score for item {} in correlation database. Table {}", item.getRecordId(), correlationTableName, ex);
            try {
                if (tx != null) {
                    tx.rollback();
                }
            } catch (TskCoreException exx) {
                LOGGER.error("Correlation database Rollback failed. Table {}. Data may be corrupted.", correlationTableName, exx);
            }
        }
        
    }

    /**
     * The task first runs 15 seconds after construction, then 15 seconds after each run ends.
     * Inserts run before updates, so rows added in the same run exist for the UPDATE statements to
     * match. Exceptions are caught because a scheduled task that throws is never run again.
     */
    private CorrelatedItemsPersistenceManager(DBProvider dbProvider) {
        this.dbProvider = dbProvider;
        this.correlatedItemsEventListener = new CorrelatedItemsEventListener();
   
        SCHEDULED_WRITE_SERVICE.scheduleWithFixedDelay(() -> {
            try {
                persistSignatureEntries();
                persistCorrelatedItemUpdates();
            } catch (Exception ex) {
                LOGGER.error("Exception in writing/updating correlation item. ", ex);
            }
        }, 15, 15, TimeUnit.SECONDS);
    }

    /**
     * Writes the pending signature entries of every collection on the calling thread, whatever
     * collectionId is. Queued score and comment updates still wait for the scheduled run.
     */
    public final void flush(Long collectionId) {
        persistSignatureEntries();
    }

    /**
     * Only the first call creates the instance. Later calls, even with another DBProvider, leave
     * it unchanged.
     */
    public synchronized static void initialize(DBProvider dbProvider) throws TskCoreException {

        if (INSTANCE == null) {
            INSTANCE = new CorrelatedItemsPersistenceManager(dbProvider);
        }
    }

    public static CorrelatedItemsPersistenceManager getInstance() {
        return INSTANCE;

    }

}
