/*
 * Writes user-accessed-data items into the case database for one collection while merging repeats.
 * One processor per collection id is built lazily by getInstance, kept in a static cache until
 * removeInstance, and fetches that collection's image and data mapper once. Each process call keys
 * the input by lowercased path, OS account id and access time. An unseen key creates a new
 * artifact with any source info. A seen key only attaches extra source info to the existing
 * artifact. The key map lives only in memory.
 */
package com.dorrolia.df.cybertriage.core.ingest;

import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.db.CTSourceInfoExtTable;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatFactory;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.Image;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAccessedDataProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserAccessedDataProcessor.class);
    private final long collectionId;
    private final Image tskCollectionImage;
    private final TSKDataMapper tskDataMapper;
    /**
     * Maps each key to the item first created for it; nothing removes entries, so it grows with
     * every distinct key.
     */
    private final Map<UserAccessedDataKey, CTUserAccessedData> userAccessedDataKeyMap = new ConcurrentHashMap<>();

    /**
     * Private so instances come only from the cache loader; a TskCoreException here becomes a
     * RuntimeException that getInstance turns back into a TskCoreException.
     */
    private UserAccessedDataProcessor(long collectionId) {
        this.collectionId = collectionId;
        try {
            this.tskCollectionImage = IncidentDatabaseProvider.getInstance().getCollectionImage(collectionId);
            this.tskDataMapper = IncidentDatabaseProvider.getInstance().getTSKDataMapper(collectionId);
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to initialize UserAccessedDataProcessor ", ex);
            throw new RuntimeException("Error initializing UserAccessedDataProcessor for collection " 
                    + collectionId, ex);
        }
    }

    /**
     * Synchronized so the containsKey check and the later put act as one step; otherwise two calls
     * with one key could both create artifacts. Every write uses the caller's transaction, which
     * this method never commits.
     */
    public synchronized Result process(Map<String, Object> properties, SleuthkitCase caseDb, SleuthkitCase.CaseDbTransaction caseDbTransaction) throws TskCoreException {
        UserAccessedDataKey userAccessedDataKey = generateUserAccessedDataKey(properties);
        if (userAccessedDataKeyMap.containsKey(userAccessedDataKey)) {
            CTUserAccessedData userAccessedDataItem = userAccessedDataKeyMap.get(userAccessedDataKey);
            Long userAccessedDataObjId = userAccessedDataItem.getRecordId();
            // A repeat with source info attaches it to the existing artifact's record id under the
            // collection image id, so one item gathers several sources.
            if (properties.containsKey(FieldName.SOURCE_INFO.toString())) {
                Map<String, Object> sourceInfoProperties = (Map<String, Object>) 
                        properties.getOrDefault(FieldName.SOURCE_INFO.toString(), Collections.emptyMap());            
                CTSourceInfoExtTable.getInstance().persist(userAccessedDataObjId, tskCollectionImage.getId(), sourceInfoProperties, 
                        tskDataMapper, caseDb, caseDbTransaction);
                // Copies before appending because a new item's sources are set with List.of, which
                // is immutable.
                List<SourceInfo> sources = new ArrayList<>();
                sources.addAll(userAccessedDataItem.getSources());
                sources.add(new SourceInfo(sourceInfoProperties));
                userAccessedDataItem.setSources(sources);
                return new Result(Optional.of(userAccessedDataItem), ResultType.SOURCE_ADDED);
            }
            // A repeat without source info changes nothing, so no item is returned.
            return new Result(Optional.empty(), ResultType.NO_OP);
        }
        
        // New key: writes the artifact, passing the collection image id for both id arguments; the
        // returned attribute map feeds the factory that builds the typed item.
        Pair<DataArtifact, Map<String, Object>> userAccessedDataDArtifactAttrPair = IngestHelper.addThreatItemAsTskDataArtifactWithExternalAttributes(
                                            DataTypeName.USER_ACCESSED_DATA.toString(), 
                                            properties, 
                                            tskCollectionImage.getId(), 
                                            tskCollectionImage.getId(), 
                                            tskDataMapper, 
                                            caseDb, 
                                            caseDbTransaction);
        ThreatFactory<?> _tfactory = ThreatFactory.get(DataTypeName.USER_ACCESSED_DATA);
        CTUserAccessedData userAccessedDataItem = (CTUserAccessedData) _tfactory.newThreatItem(userAccessedDataDArtifactAttrPair.getValue());

        // Without source info the item's sources stay as the factory left them.
        if (properties.containsKey(FieldName.SOURCE_INFO.toString())) {
            Map<String, Object> sourceInfoMap = CTSourceInfoExtTable.getInstance().persist(userAccessedDataDArtifactAttrPair.getKey(), 
                    (Map<String, Object>) properties.get(FieldName.SOURCE_INFO.toString()),
                    tskDataMapper, caseDb, caseDbTransaction);
            userAccessedDataItem.setSources(List.of(new SourceInfo(sourceInfoMap)));
        }
        
        // Stored only after all writes succeed, so if one throws the key stays unseen and a later
        // call retries creation.
        userAccessedDataKeyMap.put(userAccessedDataKey, userAccessedDataItem);
        
        return new Result(Optional.of(userAccessedDataItem), ResultType.NEW_ITEM);  
    }
    
    /**
     * Example: path "C:\Temp\A.TXT", account id 7, access date 1000 gives ("c:\temp\a.txt", 7,
     * 1000), equal to the key for "c:\temp\a.txt"; a missing path becomes "", a missing account or
     * date becomes null, and nulls match under record equality.
     */
    private UserAccessedDataKey generateUserAccessedDataKey(Map<String, Object> properties) {
        String path = (String) properties.getOrDefault(FieldName.PATH.toString(), "");
        OsAccount userAccount = (OsAccount) properties.get("osAccountReference");
        Long userAccountId = userAccount != null ? userAccount.getId() : null;
        Long timestamp = properties.containsKey(FieldName.ACCESS_DATE.toString())
                ? ((Number) properties.get(FieldName.ACCESS_DATE.toString())).longValue()
                : null;

        return new UserAccessedDataKey(path.toLowerCase(), userAccountId, timestamp);
    }
    
    private record UserAccessedDataKey(String path, Long userAccountId, Long timestamp) {}
    
    /**
     * Non-static inner class, so each result references its processor; the item is empty only for
     * NO_OP.
     */
    public class Result {
        private final Optional<CTUserAccessedData> item;
        private final ResultType type;

        public Result(Optional<CTUserAccessedData> item, ResultType type) {
            this.item = item;
            this.type = type;
        }

        public Optional<CTUserAccessedData> getItem() {
            return item;
        }

        public ResultType getType() {
            return type;
        }
    }

    public enum ResultType {
        NO_OP,
        NEW_ITEM,
        SOURCE_ADDED
    }
    
    /**
     * No size limit or expiry is set, so a processor stays until removeInstance invalidates it.
     */
    private static final LoadingCache<Long, UserAccessedDataProcessor> PROCESSORS = CacheBuilder.newBuilder().build(
            new CacheLoader<Long, UserAccessedDataProcessor>() {
                @Override
                public UserAccessedDataProcessor load(Long _collectionId) throws Exception {
                    UserAccessedDataProcessor userAccessedDataProcessor = new UserAccessedDataProcessor(_collectionId);
                    return userAccessedDataProcessor;
                }
            });

    /**
     * Any failure from the cache, including the wrapped constructor error, is rethrown as a
     * TskCoreException.
     */
    public static UserAccessedDataProcessor getInstance(Long collectionId) throws TskCoreException {
        try {
            return PROCESSORS.get(collectionId);
        } catch (Exception ex) {
            throw new TskCoreException("Error initializing UserAccessedDataProcessor for collection " 
                     + collectionId, ex);
        }
    }
    
    /**
     * Drops the processor and its key map, so the next getInstance for this id treats every key as
     * new; errors are only logged.
     */
    public static void removeInstance(Long collectionId) {
        try{
            PROCESSORS.invalidate(collectionId);
        } catch (Exception ex) {
            LOGGER.error("Error removing UserAccessedDataProcessor from cache for collectionId: " + collectionId);
        }
    }
}
