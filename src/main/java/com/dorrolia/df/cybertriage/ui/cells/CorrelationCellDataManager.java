package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.correlation.CorrelationInfo;
import com.dorrolia.df.cybertriage.core.correlation.CorrelationQueryManager;
import com.dorrolia.df.cybertriage.core.correlation.SignatureEntry;
import com.dorrolia.df.cybertriage.core.correlation.SignatureGenerator;
import com.dorrolia.df.cybertriage.core.correlation.SignatureType;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.utils.ThrottledAsyncExecutor;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Table;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages correlation data requests from the table cells.
 *
 * A correlation data request is triggered from a cell factory class by calling
 * requestCorrelationData function in this class. The actual call to backend
 * is run on a throttled executor, in order to aggregate multiple requests into
 * one lookup for multiple signature hashes.
 */
public class CorrelationCellDataManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CorrelationCellDataManager.class.getName());
    /**
     * API call schedule monitor, this flag determines whether API schedule has been called
     * and helps to prevent rescheduling if previous task is still pending.
     */
    private final AtomicBoolean apiCallScheduleMonitor = new AtomicBoolean(false);
    /**
     * Requests arriving while a lookup task is pending are not submitted separately; that task
     * drains them all in one pass, so several cells can share one backend call.
     */
    private final ThrottledAsyncExecutor correlationLookupTaskExecutor = new ThrottledAsyncExecutor(300, "Correlation-lookup-task");
    /**
     * A fair single-permit semaphore used as a mutex around itemsTable. Cell callers and the
     * executor task both touch the table, so every read or write of it must hold this permit.
     */
    private final Semaphore itemsLock = new Semaphore(1, true);
    private final Map<String, List<WeakReference<ThreatItemTableEntry>>> itemsMap = new HashMap<>();
    /**
     * Queued rows, keyed by the entry's hashCode, with the collection#threat key as the column.
     * Weak references let rows the table has dropped be collected before the lookup runs; those
     * rows are then skipped.
     */
    private final Table<Integer, String, WeakReference<ThreatItemTableEntry>> itemsTable = HashBasedTable.create();
    /**
     * Results keyed by signature hash, holding at most 3000 entries, each expiring 10 minutes
     * after it is written. Hashes found here are not sent to the backend.
     */
    private final Cache<String, CorrelationInfo> cachedCorrelationResults =
            CacheBuilder.newBuilder().maximumSize(3000).expireAfterWrite(10, TimeUnit.MINUTES).build();

    /**
     * Handler for grabbing correlation related information. The item is queued
     * for lookup and a lookup task is scheduled if none is pending, so that
     * other requests can be aggregated into the same call to the backend.
     *
     * @param tableEntry Item for which correlation data update needs to occur
     */
    void requestCorrelationData(ThreatItemTableEntry tableEntry) {

        // A row with no collection id but with children is a grouping row. Its children are queued
        // one by one, and the row itself is still queued below.
        if (Objects.isNull(tableEntry.getCollectionId()) && tableEntry.hasChildren()) {
             /*
             * Fetch correlation info for all the children recursively.
             */
            List<ThreatItemTableEntry> childTableEntries = tableEntry.getChildEntries();
            for (ThreatItemTableEntry childTableEntry: childTableEntries) {
                requestCorrelationData(childTableEntry);
            }
        }

        try {
            itemsLock.acquire();
            // For collection 5 this gives "5#" followed by the threat UUID. A null collection id
            // gives "null#" followed by the UUID.
            String key = tableEntry.getCollectionId() + "#" + tableEntry.getThreatUUID();
            Integer tableRefKey =  tableEntry.hashCode();

            // Cells redraw often while a value is pending. Checking the row key keeps an entry
            // that is already queued from being added twice before the task drains the table.
            if (!itemsTable.containsRow(tableRefKey)) {
                itemsTable.put(tableRefKey, key, new WeakReference<>(tableEntry));
            }

            itemsLock.release();
        }
        catch (InterruptedException ex) {
            // The entry is not queued in this case, but a task may still be scheduled below.
            LOGGER.info("Lock acquisition interrupted", ex);
        }

        // After adding item to the queue, check if API call schedule monitor needs to be tripped, if yes, schedule a API call
        if (apiCallScheduleMonitor.compareAndSet(false, true)) {
            // The compareAndSet lets only one caller submit, so at most one task is pending. The
            // task resets the flag when it finishes.
            scheduleUpdateTask(correlationLookupTaskExecutor, apiCallScheduleMonitor);
        }
    }

    /**
     * This function will schedule a task on the passed scheduler which looks up
     * the correlation data of all queued items and updates their rows.
     *
     * @param scheduler The ThrottledAsyncExecutor used for correlation data
     *                      fetch operations.
     * @param scheduleMonitor The atomic boolean field to reset once the task is done
     */
    private void scheduleUpdateTask(ThrottledAsyncExecutor scheduler, AtomicBoolean scheduleMonitor) {

        // Create a submit task and submit the task.
        scheduler.submit(() -> {
            // The queue is drained under the lock, and the lock is released before any backend
            // work. New requests can therefore queue while lookups run.
            try {

                List<ThreatItemTableEntry> items = Collections.EMPTY_LIST;

                // Acquire a lock
                itemsLock.acquire();

                // Collect items of interest
                items = itemsTable.values().stream()
                        .map(ref -> ref.get())
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                // Clear the items listing
                itemsTable.clear();

                // Release the lock
                itemsLock.release();

                // Maps each signature hash to every row that has it, so one result updates all
                // duplicate rows.
                Multimap<String, ThreatItemTableEntry> hashItemMultimap = ArrayListMultimap.create();
                // Groups hashes by collection and then by signature type. Set values mean a hash
                // repeated within one collection is looked up once.
                Map<Long, Multimap<SignatureType, String>> collectionIdMultimap = new HashMap<>();

                for (ThreatItemTableEntry item : items) {
                    ThreatItem ti = item.getBackingThreatItem();
                    // Only the first generated signature of each item is used for correlation.
                    List<SignatureEntry> entries = new SignatureGenerator().generateSignatures(ti);
                    if (entries.isEmpty() == false) {
                        hashItemMultimap.put(entries.get(0).getHash(), item);

                        if (collectionIdMultimap.containsKey(item.getCollectionId())) {
                            collectionIdMultimap.get(item.getCollectionId()).put(entries.get(0).getSignatureType(), entries.get(0).getHash());
                        }
                        else {
                            SetMultimap<SignatureType, String> hashTypeMultimap = MultimapBuilder.enumKeys(SignatureType.class).hashSetValues().build();
                            hashTypeMultimap.put(entries.get(0).getSignatureType(), entries.get(0).getHash());
                            collectionIdMultimap.put(item.getCollectionId(), hashTypeMultimap);
                        }
                    }
                    else {
                        // An item with no signature shows a single space, which is neither
                        // "PENDING" nor the empty string used on failure. Row properties are only
                        // changed on the FX thread.
                        FXUtils.executeOnFxThread(() -> {
                            item.setGlobalCorrelation(" ");
                            item.setIncidentCorrelation(" ");
                        });
                    }
                }

                for ( Map.Entry<Long, Multimap<SignatureType, String>> entry : collectionIdMultimap.entrySet()) {
                    Long collectionId = entry.getKey();
                    Long incidentId = CachedCollections.get().getCollection(collectionId).get().getIncidentId();
                    Map<SignatureType, java.util.Collection<String>> hashesMapping = entry.getValue().asMap();
                    for (Map.Entry<SignatureType, java.util.Collection<String>> hm : hashesMapping.entrySet()) {
                        // Each signature type within a collection is one backend call. A failure
                        // blanks only that group's rows.
                        try {
                            List<String> lookups = new ArrayList<>();
                            List<CorrelationInfo> results = new ArrayList<>();
                            for (String signatureHash : hm.getValue()) {
                                CorrelationInfo cachedResp = cachedCorrelationResults.getIfPresent(signatureHash);
                                if (Objects.nonNull(cachedResp)) {
                                    results.add(cachedResp);
                                }
                                else {
                                    lookups.add(signatureHash);
                                }
                            }

                            // The backend is queried only for hashes the cache did not hold.
                            if (lookups.size() > 0) {
                                List<CorrelationInfo> lookupResults = CorrelationQueryManager.getInstance().getCorrelationInfo(hm.getKey(), incidentId, collectionId, lookups);
                                results.addAll(lookupResults);
                            }

                            for (CorrelationInfo correlationInfo : results) {
                                // Every row sharing the hash receives the same global and incident
                                // statistics.
                                java.util.Collection<ThreatItemTableEntry> rows = hashItemMultimap.get(correlationInfo.getHash());
                                FXUtils.executeOnFxThread(() -> {
                                    rows.forEach(row -> {
                                        row.setGlobalCorrelation(correlationInfo.getGlobalStats());
                                        row.setIncidentCorrelation(correlationInfo.getIncidentStats());
                                    });
                                });
                            }
                        }
                        catch (AppException ex) {
                            LOGGER.error("Error looking up correlation data", ex);

                            // On failure the rows are set to an empty string so they stop showing
                            // the pending indicator.
                            for (String hash : hm.getValue()) {
                                java.util.Collection<ThreatItemTableEntry> rows = hashItemMultimap.get(hash);
                                FXUtils.executeOnFxThread(() -> {
                                    rows.forEach(row -> {
                                        row.setGlobalCorrelation("");
                                        row.setIncidentCorrelation("");
                                    });
                                });
                            }
                        }
                    }
                }
            }
            catch (InterruptedException ex) {
                LOGGER.error("Error acquireing lock", ex);
            }
            finally {
                // The flag is cleared in finally so that an exception still lets later requests
                // schedule a new task. Without this, every further lookup would stop.
                scheduleMonitor.set(false);
                // Entries queued after the drain above would otherwise wait for an unrelated
                // request, so a new task is scheduled for them here.
                itemsLock.acquireUninterruptibly();
                boolean pending = !itemsTable.isEmpty();
                itemsLock.release();
                if (pending && scheduleMonitor.compareAndSet(false, true)) {
                    scheduleUpdateTask(scheduler, scheduleMonitor);
                }
            }

        });
    }

    /**
     * Returns the single shared manager, created on first call by the holder class.
     */
    static CorrelationCellDataManager getInstance() {
        return CorrelationCellDataManagerHolder.INSTANCE;
    }

    // Singleton pattern with the initialization on demand holder idiom
    private static class CorrelationCellDataManagerHolder {
        private final static CorrelationCellDataManager INSTANCE = new CorrelationCellDataManager();
    }
}
