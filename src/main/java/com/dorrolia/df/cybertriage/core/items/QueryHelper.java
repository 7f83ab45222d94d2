/*
 * Reads the items of a collection out of its Sleuthkit case database and returns them as
 * ThreatItem objects, counts or grouped reports. Most query methods follow one pattern: open an
 * ITEM_QUERY SessionActivity through SessionTasksAdmin, return an empty or zero result if it
 * cannot start, get the case database from IncidentDatabaseProvider, run the query, and end the
 * activity in a finally block. Raw TSK content is converted by getThreatItemsFromContentList,
 * which bulk-loads analysis results and item scores for the whole list and then hands each content
 * to getThreatItemFromContent. Items read from extension tables are already ThreatItems and only
 * get their analysis results attached in place by populateAnalysisResultsForThreatItems. The class
 * itself keeps only a logger, SQL fragments and a batch size; everything else comes from
 * IncidentDatabaseProvider and ItemScoreCache.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.ItemScoreCache;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.db.CTFileExtTable;
import com.dorrolia.df.cybertriage.core.db.CTLogonSessionExtTable;
import com.dorrolia.df.cybertriage.core.db.CTProcessConfigExtTable;
import com.dorrolia.df.cybertriage.core.db.CTProcessDllTable;
import com.dorrolia.df.cybertriage.core.db.CTProcessInstanceExtTable;
import com.dorrolia.df.cybertriage.core.db.CTSourceFileTable;
import com.dorrolia.df.cybertriage.core.db.CTWindowsEventExtTable;
import com.dorrolia.df.cybertriage.core.db.LogonSessionFilters;
import com.dorrolia.df.cybertriage.core.db.LogonSessionQueryConstraints;
import com.dorrolia.df.cybertriage.core.db.SQLHelper;
import com.dorrolia.df.cybertriage.core.db.SourceFileQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.model.LogonSessionGroup;
import com.dorrolia.df.cybertriage.core.items.model.LogonSessionSummaryReport;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.model.SourceFileInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessGroup;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.core.items.type.ThreatFactory;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.ThreatTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.utils.JSONUtil;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.AbstractFile;
import org.sleuthkit.datamodel.AnalysisResult;
import org.sleuthkit.datamodel.BlackboardArtifact;
import org.sleuthkit.datamodel.CaseDbAccessManager;
import org.sleuthkit.datamodel.Content;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.DataSource;
import org.sleuthkit.datamodel.FileSystem;
import org.sleuthkit.datamodel.HostAddress;
import org.sleuthkit.datamodel.Image;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.OsAccountInstance;
import org.sleuthkit.datamodel.OsAccountRealm;
import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskDataException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so callers use these helpers without an instance and share the logger
 * and constants below.
 */
class QueryHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(com.dorrolia.df.cybertriage.core.items.QueryHelper.class);

    /**
     * String.format template for one page of files: the first %d is the exclusive lower bound on
     * obj_id, the second the data source object id, and %s a comma-separated list of obj_ids to
     * leave out. ORDER BY obj_id with limit 1000 makes pages ascend by id, so the last id of one
     * page can serve as the bound for the next.
     */
    private static final String PAGED_FILES = " obj_id > %d and data_source_obj_id = %d and obj_id not in (%s) ORDER BY obj_id limit 1000";

    /**
     * WHERE fragment for getDataArtifactsWhere; a parenthesised id list such as ( 4, 9 ) is
     * appended to it, and those ids are matched against artifact_obj_id.
     */
    private static final String ARTIFACTS_IN_QUERY = " artifacts.artifact_obj_id in ";

    /**
     * Largest number of record ids placed in one IN list by getItemsByIdFromTSK; Lists.partition
     * splits the id list into chunks of this size, and the last chunk may be shorter.
     */
    private static int MAX_BATCH_SIZE = 50;

    /**
     * Exception thrown by getThreatItemFromContent() when the given type
     * of content is not supported.
     *
     */
    static public class NotSupportedTypeException extends Exception {

        /**
         * Creates the NotSupportedTypeException exception.
         *
         * @param message the message.
         */
        public NotSupportedTypeException(String message) {
            // Only the message is kept and no cause is chained. Callers in this class catch it and
            // log at debug level, so an unsupported content is skipped and does not fail the
            // batch.
            super(message);
        }
    }

    //Get Analysis Results based on a List of Tsk Content objects.
    private static Map<Long, List<AnalysisResult>> getAnalysisResultMap(List<? extends Content> contentList, SleuthkitCase caseDb) throws TskCoreException {

        // Joins content ids into a parenthesised list, e.g. ids 7, 12 and 30 give "( 7, 12, 30 )",
        // which the String overload appends to its WHERE fragment. An empty list returns the
        // shared immutable empty map without running a query.
        if (!contentList.isEmpty()) {
            String artifactIds = contentList.stream().map(c -> String.valueOf(c.getId()))
                    .collect(Collectors.joining(", ", "( ", " )"));
            return getAnalysisResultMap(artifactIds, caseDb);
        }
        return Collections.EMPTY_MAP;
    }

    /**
     * Works like the content overload but builds the id list from each item's record id, so
     * results can be found for items loaded from extension tables rather than as TSK content. An
     * empty input again returns the shared immutable empty map.
     */
    private static Map<Long, List<AnalysisResult>> getAnalysisResultMapForThreatItems(List<? extends ThreatItem> threatItemList, SleuthkitCase caseDb) throws TskCoreException {

        if (!threatItemList.isEmpty()) {
            String artifactIds = threatItemList.stream().map(c -> String.valueOf(c.getRecordId()))
                    .collect(Collectors.joining(", ", "( ", " )"));
            return getAnalysisResultMap(artifactIds, caseDb);
        }
        return Collections.EMPTY_MAP;
    }

    /**
     * Fetches every analysis result whose artifacts.obj_id is in the list and loads their
     * attributes in one bulk call, so later reads need no per-result query. It then groups them by
     * getObjectID, the id of the object each result belongs to. Example: results 500 and 501 on
     * object 7 and result 502 on object 12 give {7=[500, 501], 12=[502]}. Ids with no result get
     * no key, so map lookups for them return null.
     */
    private static Map<Long, List<AnalysisResult>> getAnalysisResultMap(String listOfObjIds, SleuthkitCase caseDb)
            throws TskCoreException {
        if (!listOfObjIds.isEmpty()) {
            List<AnalysisResult> analysisResults
                    = caseDb.getBlackboard().getAnalysisResultsWhere(" artifacts.obj_id in " + listOfObjIds);
            caseDb.getBlackboard().loadBlackboardAttributes(analysisResults);
            Map<Long, List<AnalysisResult>> analysisResultsMapping
                    = analysisResults.stream().collect(Collectors.groupingBy(BlackboardArtifact::getObjectID));
            LOGGER.debug("Loading {} analysis results into memory", analysisResults.size());
            return analysisResultsMapping;
        }
        return Collections.EMPTY_MAP;

    }

    //convert a list of TSK content objects into a list of Threat item objects.
    //where 'content' may be an artifact, an AbstractFile or other supported content type.
    //(implemented using getThreatItemFromContent)
    private static <T extends ThreatItem> List<T> getThreatItemsFromContentList(List<? extends Content> contents, Long collectionId, SleuthkitCase caseDb) {
        // Empty input returns before any database work, including the TSKDataMapper lookup.
        if (contents.isEmpty()) {
            return Collections.emptyList();
        }
        List<T> items = new ArrayList<>();
        try {
            // One mapper for the collection is fetched here and reused for every content in the
            // list.
            TSKDataMapper tskDataMapper = IncidentDatabaseProvider.getInstance().getTSKDataMapper(collectionId);
            // Analysis results and scores are loaded once for the whole list before the loop, so
            // converting each content reads from this map and ItemScoreCache instead of querying
            // per item. The loadScores call has to come before the loop, because
            // getThreatItemFromContent reads each score through ItemScoreCache.getScore.
            Map<Long, List<AnalysisResult>> analysisResultsMapping = getAnalysisResultMap(contents, caseDb);
            ItemScoreCache.loadScores(collectionId,
                    contents.stream().map(c -> c.getId()).collect(Collectors.toList()),
                    caseDb);
            for (Content content : contents) {
                try {
                    // Failures are handled per content: an unsupported type is logged at debug
                    // level and a conversion error at error level, and in both cases the loop
                    // continues, so one bad content drops only its own item. An empty Optional,
                    // returned for an artifact with no fields, is dropped silently.
                    Optional<T> threatItem = getThreatItemFromContent(content,
                            analysisResultsMapping, tskDataMapper, caseDb, collectionId);
                    if (threatItem.isPresent()) {
                        items.add(threatItem.get());
                    }
                } catch (com.dorrolia.df.cybertriage.core.items.QueryHelper.NotSupportedTypeException ex) {
                    LOGGER.debug("Not supported type ex: ", ex);
                } catch (TskCoreException ex) {
                    LOGGER.error("Error converting content to threat item ", ex);
                }
            }
        } catch (TskCoreException ex) {
            // A failure in the bulk setup ends the whole conversion; the items built before it,
            // usually none, are returned and no exception reaches the caller.
            LOGGER.error("Error converting contents to threat items ", ex);
        }
        return items;
    }

    /**
     * Attaches analysis results to objects that already exist as ThreatItems, such as process
     * instances or logon sessions read from extension tables, by changing each item through
     * updateAnalysisResults. Callers in this class call it as a statement and keep using their own
     * list, whose elements have been updated in place.
     */
    private static <T extends ThreatItem> List<T> populateAnalysisResultsForThreatItems(List<? extends ThreatItem> threatItems, Long collectionId, SleuthkitCase caseDb) {
        if (threatItems.isEmpty()) {
            return Collections.emptyList();
        }
        List<T> items = new ArrayList<>();
        try {
            TSKDataMapper tskDataMapper = IncidentDatabaseProvider.getInstance().getTSKDataMapper(collectionId);
            Map<Long, List<AnalysisResult>> analysisResultsMapping = getAnalysisResultMapForThreatItems(threatItems, caseDb);
            ItemScoreCache.loadScores(collectionId,
                    threatItems.stream().map(c -> c.getRecordId()).collect(Collectors.toList()),
                    caseDb);

            for (ThreatItem threatItem : threatItems) {
                    // updateAnalysisResults is called only when the converted list is non-empty,
                    // so an item with no matching results keeps whatever analysis results it
                    // already had.
                    List<CTAnalysisResult> ctAnalysisResults = tskDataMapper.getCTAnalysisResults(analysisResultsMapping.get(threatItem.getRecordId()));
                    if (!ctAnalysisResults.isEmpty()) {
                        threatItem.updateAnalysisResults(ctAnalysisResults);
                    }
                
            }
        } catch (TskCoreException ex) {
            // A TskCoreException anywhere in the try stops the remaining updates; items updated
            // before it keep their new results.
            LOGGER.error("Error converting contents to threat items ", ex);
        }
        return items;
    }

    //convert a tsk content into a threat item
    private static <T extends ThreatItem> Optional<T> getThreatItemFromContent(
            Content content,
            Map<Long, List<AnalysisResult>> analysisResultsMapping,
            TSKDataMapper tskDataMapper,
            SleuthkitCase caseDb,
            Long collectionId) throws TskCoreException, com.dorrolia.df.cybertriage.core.items.QueryHelper.NotSupportedTypeException {

        // Builds a field map from the content according to its runtime type, then lets the
        // ThreatFactory for the map's data type create the item. Content of a type not matched
        // below leaves the map holding only the collection id and no data type, so it ends in the
        // TskCoreException at the bottom and not in a NotSupportedTypeException.
        Map<String, Object> attrMap = new HashMap<>();
        if (content instanceof DataArtifact) {
            DataArtifact threatItemArtifact = (DataArtifact) content;
            BlackboardArtifact.Type tskArtifactType = threatItemArtifact.getType();
            // Some artifact types keep their fields in extension tables, and the mapper's table
            // manager queries those through the case db access manager. For other types the fields
            // come from the artifact's own blackboard attributes, which loadItemsFromTSKDb and
            // getItemsByIdFromTSK load in bulk beforehand.
            if (tskDataMapper.isAttributesSavedInExternalTables(tskArtifactType)) {
                attrMap = tskDataMapper.getExternalTableDataManager(tskArtifactType)
                        .query(caseDb.getCaseDbAccessManager(), threatItemArtifact);
            } else {
                attrMap = tskDataMapper.getMapFromArtifact(threatItemArtifact);
            }
            // An artifact that yields no fields gives an empty Optional and not an error, so
            // callers skip it.
            if (attrMap.isEmpty()) {
                return Optional.empty();
            }
        } else if (content instanceof AbstractFile) {
            attrMap = tskDataMapper.getMapFromFile((AbstractFile) content);
        } else if (content instanceof FileSystem) {
            // FileSystem content is refused with the checked exception, which every caller here
            // catches and logs at debug level, so such content is skipped without an error log.
            throw new com.dorrolia.df.cybertriage.core.items.QueryHelper.NotSupportedTypeException("Content type FileSystem is not supported.");
        } else if (content instanceof OsAccount) {
            // This is constructed as a composite of os account and OS account instance

            Image tskSessionDatasourceImage = IncidentDatabaseProvider.getInstance().getCollectionImage(collectionId);
            // An OS account's map combines the account, its realm and the host of the collection's
            // image. The same image also decides which account instance is chosen below.
            OsAccountRealm osAccountRealm = caseDb.getOsAccountRealmManager().getRealmByRealmId(((OsAccount) content).getRealmId());
            attrMap = tskDataMapper.getMapFromOsAccount((OsAccount) content, osAccountRealm, tskSessionDatasourceImage.getHost());

            // Of the account's instances, the first whose data source id equals the collection
            // image id is kept. An instance whose data source cannot be read is logged and treated
            // as not matching, so the stream continues. If none match, the instance type field is
            // left out of the map.
            OsAccountInstance accountInstance = caseDb.getOsAccountManager().getOsAccountInstances((OsAccount) content)
                    .stream()
                    .filter(inst -> {
                        try {
                            return inst.getDataSource().getId() == tskSessionDatasourceImage.getId();
                        } catch (TskCoreException ex) {
                            LOGGER.error(String.format("Error getting account instance for account id = %d, and data source id = %d  ",
                                    content.getId(), tskSessionDatasourceImage.getId()), ex);
                            return false;
                        }
                    })
                    .findFirst().orElse(null);
            if (accountInstance != null) {
                attrMap.put(FieldName.OS_ACCOUNT_INSTANCE_TYPE.toString(), accountInstance.getInstanceType().getName());
            }

        } else if (content instanceof HostAddress) {
            // Host addresses are mapped directly by the mapper. Unlike artifacts, an empty map
            // here does not become an empty Optional; it goes on to the data type check.
            attrMap = tskDataMapper.getMapFromHostAddress((HostAddress) content);
        }

        //override the collection id from the one returned from getMapFromArtifact()
        attrMap.put(FieldName.COLLECTION_ID.toString(), collectionId);

        // The data type string picks the factory: DataTypeName.fromString turns it into an enum
        // value, and the factory from ThreatFactory.get builds the item from the whole map.
        String dataType = (String) attrMap.get(FieldName.DATA_TYPE.toString());
        if (StringUtils.isNotBlank(dataType)) {
            ThreatFactory<?> factory = ThreatFactory.get(DataTypeName.fromString(dataType));
            // The cast to T is unchecked, so if the factory builds a different type than the
            // caller expects, the ClassCastException appears only where the caller reads the
            // element.
            T threatItem = (T) factory.newThreatItem(attrMap);
            // Analysis results are looked up by the new item's record id in a map keyed by object
            // id; a record id with no entry passes null to getCTAnalysisResults. Results are
            // applied only when the converted list is non-empty, and then the aggregate score is
            // read from ItemScoreCache, which the calling bulk method filled before its loop.
            List<CTAnalysisResult> ctAnalysisResults = tskDataMapper.getCTAnalysisResults(analysisResultsMapping.get(threatItem.getRecordId()));
            if (!ctAnalysisResults.isEmpty()) {
                threatItem.updateAnalysisResults(ctAnalysisResults);
            }
            threatItem.updateAggregateScore(ItemScoreCache.getScore(collectionId, content));
            return Optional.of(threatItem);
        } else {
            // A missing or blank data type is logged together with the whole map and turned into a
            // TskCoreException, which callers log and skip per item.
            LOGGER.warn("Null or empty Data Type Name. Object {}. Class Name: {}", attrMap,
                    content.getClass().getName());
            throw new TskCoreException("Null or empty Data type name found");
        }
    }

    /**
     * Get data items sourced from the TSK case database. The code handles
     * config and other item types.
     *
     * @param <T> Type of object to be created
     * @param collectionId Session id for the query
     * @param datasourceObjectId Data source object id
     * @param objectType Type of the items to load
     * @return List of CTItems
     */
    static final <T extends ThreatItem> List<T> getItemsFromTSK(Long collectionId, Long datasourceObjectId, DataTypeName objectType) {
        // Each query here opens an ITEM_QUERY activity and ends it in finally. If
        // sessionItemQueryStart refuses, nothing is queried and an empty list is returned, so
        // callers cannot tell a refused start from an empty result.
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);

        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start get items query");
            return Collections.emptyList();
        }

        List<T> items = new ArrayList<>();
        try {
            // PROCESS gets an empty list inside the try, so the finally block still ends the
            // activity that was just started.
            if (objectType == DataTypeName.PROCESS) {
                return Collections.emptyList();
            }

            // The case, mapper and image for the collection are fetched once and passed to
            // whichever branch runs.
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);

            TSKDataMapper tskDataMapper = IncidentDatabaseProvider.getInstance().getTSKDataMapper(collectionId);

            // Every branch below scopes its query to this image's object id, not to the
            // datasourceObjectId argument; only COLLECTION_INFO uses that argument, to read
            // acquisition settings.
            Image tskSessionDatasourceImage = IncidentDatabaseProvider.getInstance().getCollectionImage(collectionId);

            if (objectType == DataTypeName.FILE) {
                // Files come from getFilesWithAnalysisResultOrHash, whose inner queries each open
                // and end their own ITEM_QUERY activity while this one is still open. The double
                // raw cast only retypes the CTFile list to the caller's T, without checking it.
                items.addAll((Collection<? extends T>) (Collection) getFilesWithAnalysisResultOrHash(collectionId, tskSessionDatasourceImage.getId()));
                return items;
            } else if (objectType == DataTypeName.USER) {
                // OS accounts on the image are converted through the OsAccount branch of
                // getThreatItemFromContent, which adds realm, host and instance type fields.
                List<OsAccount> osAccounts = caseDb.getOsAccountManager().getOsAccountsByDataSourceObjId(tskSessionDatasourceImage.getId());

                return getThreatItemsFromContentList(osAccounts, collectionId, caseDb);

            } else if (objectType == DataTypeName.HOST) {
                List<HostAddress> hostAddresses = caseDb.getHostAddressManager().getHostAddressesUsedOnDataSource(tskSessionDatasourceImage);
                return getThreatItemsFromContentList(hostAddresses, collectionId, caseDb);
            } else if (objectType == DataTypeName.PROCESS_CONFIG) {
                // Process configs are read from their extension table by getProcessConfig, which
                // opens its own nested activity and attaches analysis results; the raw cast
                // returns that list as List<T>.
                List<CTProcessConfig> processConfigs = com.dorrolia.df.cybertriage.core.items.QueryHelper.getProcessConfig(collectionId, tskSessionDatasourceImage.getId());
                return (List<T>) (List) processConfigs;
            } else if (objectType == DataTypeName.COLLECTION_INFO) {
                // Collection info is read like any other artifact, with an empty subtype; only the
                // first item is then enriched, and only if it is a CTCollectionInfo.
                items.addAll(loadItemsFromTSKDb(collectionId, objectType, "", tskSessionDatasourceImage, tskDataMapper, caseDb));
                //postprocess to apply the acquisition tool settings of the data source
                if (items.size() > 0 && items.get(0) instanceof CTCollectionInfo) {
                    CTCollectionInfo ctCollectionInfo = (CTCollectionInfo) items.get(0);
                    DataSource ds = caseDb.getDataSource(datasourceObjectId);
                    // The acquisition tool settings of the data source named by datasourceObjectId
                    // are parsed as JSON and merged into the item. If parsing fails, the error is
                    // logged and the item is still returned without those settings.
                    String acquisitionToolSettings = ds.getAcquisitionToolSettings();

                    try {
                        Map<String, Object> atsAsMap = JSONUtil.toMap(acquisitionToolSettings);
                        ctCollectionInfo.update(atsAsMap);
                    } catch (IOException ex) {
                        LOGGER.error("Error deserializing acquisitionToolSettings {}", acquisitionToolSettings, ex);
                    }
                }
                return items;
            } else {
                // Some item types span several artifact types, one per subtype, and these are
                // loaded in order into one list. STARTUP_ITEM and SCHEDULED_TASK are read as
                // CONFIG_ITEM subtypes, and each also includes registry entries. EVENT and
                // USER_LOGIN load nothing here and give an empty list. Any other type is looked up
                // with an empty subtype.
                switch (objectType) {
                    case CONFIG_ITEM:
                        items.addAll(loadItemsFromTSKDb(collectionId, objectType, CTConfig.ConfigItemType.STARTUP_PROGRAM.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        items.addAll(loadItemsFromTSKDb(collectionId, objectType, CTConfig.ConfigItemType.REGISTRY_ENTRY.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        items.addAll(loadItemsFromTSKDb(collectionId, objectType, CTConfig.ConfigItemType.SCHEDULED_TASK.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        break;
                    case STARTUP_ITEM:
                        items.addAll(loadItemsFromTSKDb(collectionId, DataTypeName.CONFIG_ITEM, CTConfig.ConfigItemType.STARTUP_PROGRAM.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        items.addAll(loadItemsFromTSKDb(collectionId, DataTypeName.CONFIG_ITEM, CTConfig.ConfigItemType.REGISTRY_ENTRY.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        break;
                    case SCHEDULED_TASK:
                        items.addAll(loadItemsFromTSKDb(collectionId, DataTypeName.CONFIG_ITEM, CTConfig.ConfigItemType.SCHEDULED_TASK.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        items.addAll(loadItemsFromTSKDb(collectionId, DataTypeName.CONFIG_ITEM, CTConfig.ConfigItemType.REGISTRY_ENTRY.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        break;
                    case REGISTRY_ENTRY:
                        items.addAll(loadItemsFromTSKDb(collectionId, DataTypeName.CONFIG_ITEM, CTConfig.ConfigItemType.REGISTRY_ENTRY.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        break;
                    case EVENT:
                        break;
                    case USER_LOGIN:
                        break;
                    case NW_CONNECTION_DESCRIPTOR:
                        items.addAll(loadItemsFromTSKDb(collectionId, objectType, NetworkConnectionDescriptor.NwConnDescriptorType.LISTENING_PORT.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        items.addAll(loadItemsFromTSKDb(collectionId, objectType, NetworkConnectionDescriptor.NwConnDescriptorType.MOUNTED_DRIVE.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        items.addAll(loadItemsFromTSKDb(collectionId, objectType, NetworkConnectionDescriptor.NwConnDescriptorType.ACTIVE_CONNECTION.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        break;
                    case WEB_ARTIFACT:
                        items.addAll(loadItemsFromTSKDb(collectionId, objectType, CTWebArtifact.ArtifactType.HISTORY.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        items.addAll(loadItemsFromTSKDb(collectionId, objectType, CTWebArtifact.ArtifactType.COOKIE.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        items.addAll(loadItemsFromTSKDb(collectionId, objectType, CTWebArtifact.ArtifactType.DOWNLOAD.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        items.addAll(loadItemsFromTSKDb(collectionId, objectType, CTWebArtifact.ArtifactType.BOOKMARK.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        items.addAll(loadItemsFromTSKDb(collectionId, objectType, CTWebArtifact.ArtifactType.SEARCH.toString(), tskSessionDatasourceImage, tskDataMapper, caseDb));
                        break;
                    default:
                        items.addAll(loadItemsFromTSKDb(collectionId, objectType, "", tskSessionDatasourceImage, tskDataMapper, caseDb));
                }

                return items;
            }
        } catch (TskCoreException | TskDataException e) {
            // A TSK or data failure part way through returns the items added before it, so a
            // multi-subtype load such as WEB_ARTIFACT can come back partial.
            LOGGER.error("TSK Case db access failed", e);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return items;
    }

    private static final <T extends ThreatItem> List<T> loadItemsFromTSKDb(Long collectionId, DataTypeName dataTypeName, String subType,
            Image tskSessionDatasourceImage, TSKDataMapper tskDataMapper, SleuthkitCase caseDb) throws TskCoreException {
        // The data type name and subtype pick one blackboard artifact type through the mapper, so
        // a type with five subtypes needs five calls, each reading all data artifacts of one type
        // on the image.
        BlackboardArtifact.Type artifactType = tskDataMapper.getArtifactType(dataTypeName.toString(), subType);
        List<DataArtifact> allDatatypeArtifacts = caseDb.getBlackboard().getDataArtifacts(artifactType.getTypeID(),
                tskSessionDatasourceImage.getId());
        //load the attributes in bulk

        caseDb.getBlackboard().loadBlackboardAttributes(allDatatypeArtifacts);
        // The whole artifact list is converted in one call, so its analysis results and scores are
        // each fetched in a single bulk query.
        return getThreatItemsFromContentList(allDatatypeArtifacts, collectionId, caseDb);
    }

    /**
     * Get data items sourced from the TSK case database by their record ids.
     *
     * @param <T> Type of object to be created
     * @param collectionId Session id for the query
     * @param rids Record ids of the query
     *
     * @return List of items sourced from TSK based on Record Ids.
     */
	static final <T extends ThreatItem> List<T> getItemsByIdFromTSK(Long collectionId, Set<Long> rids) {
		// Empty input returns before a session activity is opened.
		if (rids.isEmpty()) {
			return Collections.emptyList();
		}

        // The set is copied to a list because Lists.partition needs a List; for example, 120 ids
        // give batches of 50, 50 and 20.
        List<Long> ridList = new ArrayList<>(rids);
		SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);

		if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
			LOGGER.warn("Failed to start get items query.");
			return Collections.emptyList();
		}

        List<T> items = new ArrayList<>();
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);

            TSKDataMapper tskDataMapper = IncidentDatabaseProvider.getInstance().getTSKDataMapper(collectionId);
            
            //iterate through each batch of rids (batch size of 50 is used)
            Set<Long> loadedArtifactIds = new HashSet<>();
            List<List<Long>> batch = Lists.partition(ridList, MAX_BATCH_SIZE);
            for (List<Long> batchRids : batch) {
                if (!batchRids.isEmpty()) {
                    String _artifactIds = batchRids.stream().map(id -> String.valueOf(id))
                            .collect(Collectors.joining(", ", "( ", " )"));

                    LOGGER.debug("Artifact ids: {}", _artifactIds);
                    //query DataArtifacts for the list of objects in artifactIds
                    List<DataArtifact> _dataArtifacts
                            = caseDb.getBlackboard()
                                    .getDataArtifactsWhere(ARTIFACTS_IN_QUERY + _artifactIds);

                    //load corresponding blackboard attributes for those artifacts (via result Set)
                    caseDb.getBlackboard().loadBlackboardAttributes(_dataArtifacts);
                    // getId is the artifact's object id, the same value the query matched against
                    // artifact_obj_id, so this set can be subtracted from the requested ids below.
                    loadedArtifactIds.addAll(_dataArtifacts.stream().map(BlackboardArtifact::getId).collect(Collectors.toSet()));

                    //this method takes a list of Content objects and returns a list of loaded ThreatItem objects
                    items.addAll(getThreatItemsFromContentList(_dataArtifacts, collectionId, caseDb));

                }
            }
            LOGGER.debug("Artifacts loaded via bulk lookup: {} of {}", loadedArtifactIds.size(), rids.size());
            //ids not found among the data artifacts are looked up one by one as content objects
            Collection<Long> recordIds = CollectionUtils.subtract(rids, loadedArtifactIds);
            // Example: requesting {10, 11, 12} with artifacts found for 10 and 12 leaves {11}. The
            // analysis results and scores for these leftover ids are still bulk-loaded first, in
            // one IN list with no batching.
            if (!recordIds.isEmpty()) {
                //generate the analysisResults mapping
                String artifactIds = recordIds.stream().map(id -> String.valueOf(id))
                            .collect(Collectors.joining(", ", "( ", " )"));
                Map<Long, List<AnalysisResult>> analysisResultsMapping = getAnalysisResultMap(artifactIds, caseDb);
                ItemScoreCache.loadScores(collectionId,
                        new ArrayList<>(recordIds),
                        caseDb);
                //iterate through each record id. create Threat item using getThreatItemFromContent
                for (Long objectId : recordIds) {
                    Content content = null;
                    try {

                        // A null content and a failed lookup log the same warning and skip that
                        // id, so the item is simply missing from the result.
                        content = caseDb.getContentById(objectId);
                        if (Objects.isNull(content)) {
                            LOGGER.warn("Null content returned for Object Id {}. Skipping record lookup", objectId);
                            continue;
                        }
                    } catch (TskCoreException ex) {
                        LOGGER.warn("Null content returned for Object Id {}. Skipping record lookup", objectId);
                        continue;
                    }
                    try {
                        // Conversion errors are handled per id, as in
                        // getThreatItemsFromContentList; content is non-null here because both
                        // failure paths above continue the loop.
                        Optional<T> threatItem = getThreatItemFromContent(content,
                                analysisResultsMapping, tskDataMapper, caseDb, collectionId);
                        if (threatItem.isPresent()) {
                            items.add(threatItem.get());
                        }
                    } catch (com.dorrolia.df.cybertriage.core.items.QueryHelper.NotSupportedTypeException ex) {
                        LOGGER.debug("Not supported type ex: ", ex);
                    } catch (TskCoreException ex) {
                        LOGGER.error("getItemsByIdFromTSK : Failed to get create threat item instance from content. session {} for record id {}. Class Name: {}",
                                collectionId, objectId, content.getClass().getName(), ex);
                    }
                }
            }
        } catch (TskCoreException ex) {
            // A TSK failure, or any other Throwable, ends the lookup and returns the items
            // collected so far, so a caller can get fewer items than ids without any exception.
            LOGGER.error("Failed load by object id {}", rids, ex);
        } catch (Throwable e) {
            LOGGER.error("Unexpected error - getItemsById from tsk db: ", e);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return items;
    }

	/**
	 * Get count of items of content grouped by Datasource Id and Significance.
	 *
	 * @param collectionId Session id
	 * @param dataSourceObjId Datasource objectId
	 * @param significance Significance
	 *
	 * @return count of items for given collectionId, datasourceId, and
	 * significance.
	 */
	static final long getThreatItemCount(Long collectionId, long dataSourceObjId, Score.Significance significance) throws TskCoreException {
		// Unlike the list queries, this method does not catch TSK failures; they reach the caller
		// after the activity is ended. A refused start gives a count of 0.
		SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);

		if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
			LOGGER.warn("Failed to start get items query.");
			return 0;
		}

		try {
			SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);

			// The scoring manager counts content of the given significance on the data source
			// directly, without converting anything to items.
			return caseDb.getScoringManager().getContentCount(dataSourceObjId, significance);

		} finally {
			SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
		}
	}

    /**
     * Get Threat Items filtered by collection ID, Data source ID and Signficance.
     *
     * @param <T> Type of object to be created.
     * @param collectionId Session id for the query
     * @param dataSourceObjId
     * @param significance
     *
     * @return List of CTItems
     */
    static final <T extends ThreatItem> List<T> getThreatItems(Long collectionId, long dataSourceObjId, Score.Significance significance) {
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);

        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start get items query.");
            return Collections.emptyList();
        }

        List<T> items = new ArrayList<>();
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            // All content with the given significance is converted in one call, whatever its type
            // and with no batching. Non-file content goes through the artifact, OS account or host
            // branches, and unsupported kinds are skipped.
            List<Content> contents = caseDb.getScoringManager().getContent(dataSourceObjId, significance);
            
            return getThreatItemsFromContentList(contents, collectionId, caseDb);
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get items for session {} for data source {}. Class Name: {}",
                    collectionId, dataSourceObjId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return items;
    }

    /* Returns AbstractFiles and their ThreatItem wrapper based on datasourceId and Significance
     * of content.
     */
    static final List<CTFile> getFilesWithSignificance(Long collectionId, long dataSourceObjId, Score.Significance significance) {
        LOGGER.debug("Starting to fetch files with Significance: {} . Session Id :{}. Datasource ID: {}", significance, collectionId, dataSourceObjId);
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);

        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start get items query.");
            return Collections.emptyList();
        }

        List<CTFile> items = new ArrayList<>();
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            // Only AbstractFile content is kept; other content with the same significance is
            // dropped before conversion.
            List<Content> contents = caseDb.getScoringManager().getContent(dataSourceObjId, significance);
            List<AbstractFile> files = contents
                    .stream()
                    .filter(c -> c instanceof AbstractFile)
                    .map(c -> (AbstractFile) c)
                    .collect(Collectors.toList());
            // Files are converted in batches of 1000, so each bulk analysis result and score
            // lookup builds an IN list of at most 1000 ids; for example, 2500 files give three
            // calls of 1000, 1000 and 500.
            List<List<AbstractFile>> batches = ListUtils.partition(files, 1000);
            for (List<AbstractFile> batch : batches) {
                items.addAll(getThreatItemsFromContentList(batch, collectionId, caseDb));
            }
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get items for session {} for data source {}",
                    collectionId, dataSourceObjId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return items;
    }

    
    /*
     Returns AbstractFiles that contain a MD5 Hash based on datasource id.
     */
    static final List<CTFile> getFilesWithHash(Long collectionId, long dataSourceObjId) {
        LOGGER.debug("Starting to fetch files with MD5 Hashes. Session id: {}. Datasource Id: {} ", collectionId, dataSourceObjId);
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start get items query.");
            return Collections.emptyList();
        }
        List<CTFile> items = new ArrayList<>();
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            // Only files of this data source that have a stored MD5 and a size above zero are
            // returned, so zero-length files are left out even when they are hashed.
            List<AbstractFile> filesWithMD5
                    = caseDb.findAllFilesWhere(String.format(" data_source_obj_id = %d AND md5 IS NOT NULL AND size > '0'", dataSourceObjId));
            return getThreatItemsFromContentList(filesWithMD5, collectionId, caseDb);
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get items for session {} for data source {}",
                    collectionId, dataSourceObjId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return items;
    }

    /* Get a list of AbstractFiles filtered by Signficance and Md5 for the data source *
     */
    static final List<CTFile> getFilesWithAnalysisResultOrHash(Long collectionId, long dataSourceObjId) {
        // This method opens no activity of its own; each of the three inner queries opens and ends
        // its own.
        LOGGER.debug("Starting to fetch files with Analysis Results or MD5 Hashes. Session id: {}. Datasource Id: {} ", collectionId, dataSourceObjId);
        List<CTFile> results = new ArrayList<>();
        // Files of both notable significances are gathered first, and they take precedence over
        // the hash-only list.
        results.addAll(getFilesWithSignificance(collectionId, dataSourceObjId, Score.Significance.NOTABLE));
        results.addAll(getFilesWithSignificance(collectionId, dataSourceObjId, Score.Significance.LIKELY_NOTABLE));

	// Keys the significant files by record id. Collectors.toMap throws IllegalStateException on a
	// repeated key, so this relies on no file appearing in both significance lists.
	Map<Long, CTFile> recordIdToCTFile = results.stream().collect(Collectors.toMap(
		ctFile -> ctFile.getRecordId(),
		Function.identity()
	));

	List<CTFile> listFilesWithMD5 = new ArrayList<>(getFilesWithHash(collectionId, dataSourceObjId));
	// Hashed files already in the significant set are removed and the significant ones are
	// appended, so each record id appears once and the significant copy is kept. Example:
	// significant {5, 7} and hashed {3, 5} give [3] followed by 5 and 7, three files in all. The
	// order of the appended part follows the HashMap and is not fixed.
	listFilesWithMD5.removeIf(file -> recordIdToCTFile.containsKey(file.getRecordId()));
	listFilesWithMD5.addAll(recordIdToCTFile.values());

        LOGGER.debug("Found {} files with Analysis Results or MD5 Hashes. Session id: {}. Datasource Id: {} ",
                listFilesWithMD5.size(), collectionId, dataSourceObjId);
        return listFilesWithMD5;
    }

    //get paged files from case database where object id > 'pageStartPosition' and object id is not in 'excludedIds'
    static final List<CTFile> getFilesPaged(long pageStartPosition, Long collectionId, Set<Long> excludedIds) {
        // Pages through the files of the collection image in obj_id order: the caller passes the
        // obj_id to start after and the ids it already holds, and gets at most 1000 files back.
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);

        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start get items query.");
            return Collections.emptyList();
        }

        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            Image tskSessionDatasourceImage = IncidentDatabaseProvider.getInstance().getCollectionImage(collectionId);
            // The excluded ids are joined with commas into the NOT IN list of PAGED_FILES; for
            // example, start 0 and excluded {4, 9} ask for files with obj_id above 0 other than 4
            // and 9, lowest ids first.
            List<AbstractFile> files = caseDb.findAllFilesWhere(String.format(PAGED_FILES,
                    pageStartPosition,
                    tskSessionDatasourceImage.getId(),
                    excludedIds.stream().map(obj -> String.valueOf(obj)).collect(Collectors.joining(","))
            ));
            // The returned items keep the query's ascending obj_id order, because conversion walks
            // the file list in order and only drops files that fail.
            return getThreatItemsFromContentList(files, collectionId, caseDb);
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get items for session {}", collectionId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        // A failure returns an empty list, which looks the same as reaching the end of paging.
        return Collections.emptyList();
    }

    static final List<CTFile> getFilesWithPath(Long collectionId, String filePath) {
        // An empty path returns at once, before an activity is opened.
        if (filePath.isEmpty()) {
            return Collections.emptyList();
        }
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);

        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getFilesWithPath query.");
            return Collections.emptyList();
        }

        List<CTFile> items = new ArrayList<>();
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            // CTFileExtTable does the path lookup against the data source id recorded for the
            // collection.
            List<AbstractFile> files = CTFileExtTable.getFilesByPath(filePath, IncidentDatabaseProvider.getInstance().getDatasourceId(collectionId), caseDb);
            return getThreatItemsFromContentList(files, collectionId, caseDb);
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get items for session {} for data source {}", collectionId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return items;
    }    

    /**
     * Get the source file object IDs for the files that were found by the incident triage process.
     * @param collectionId collection ID
     * @param dataSourceObjId data source object ID
     * @return list of of source file object IDs
     */
    static final List<Long> getSourceFileIds(Long collectionId, long dataSourceObjId) {
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);

        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getSourceFileIds query.");
            return Collections.emptyList();
        }

        List<Long> items = new ArrayList<>();
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);

            // Source file ids are read from CTSourceFileTable for the data source id that
            // IncidentDatabaseProvider records for the collection.
            return CTSourceFileTable.getFoundSourceFileIds(
                    IncidentDatabaseProvider.getInstance().getDatasourceId(collectionId),
                    caseDb);
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get source file IDs for collection {}", collectionId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        // Reached only after a TSK failure, which leaves the list created above empty.
        return items;
    }

    /**
     * Return information about files that were used to construct the CT Collection.
     * 
     * @param collectionId collection ID
     * @param dataSourceObjId data source object ID
     * @param constraints additional search constraints
     * @return information about source files
     */
    static List<SourceFileInfo> getSourceFileInfo(Long collectionId, long dataSourceObjId, SourceFileQueryConstraints constraints) {
        // Source file details are read by CTSourceFileTable under the caller's constraints. A
        // failure returns the still-empty list from inside the catch, and the finally block then
        // ends the activity.
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);

        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getSourceFileInfo query.");
            return Collections.emptyList();
        }

        List<SourceFileInfo> infoList = new ArrayList<>();
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);   
            infoList = CTSourceFileTable.getSourceFileInfo(caseDb.getCaseDbAccessManager(), collectionId, dataSourceObjId, constraints);
            return infoList;
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get items for session {} for data source {}", collectionId, ex);
            return infoList;
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }        
    }

    /**
     * Return count of files that were used to construct the CT Collection
     *
     * @param collectionId collection ID
     * @param dataSourceObjId data source object ID
     * @param constraints additional search constraints
     * @return count of source files
     */
    static ResultWrapper<Integer> getSourceFileInfoCount(Long collectionId, long dataSourceObjId, SourceFileQueryConstraints constraints) {
        // A refused start or a TSK failure gives a wrapped count of 0, the same as a query that
        // matched nothing.
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);

        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getProcessCount query.");
            return new ResultWrapper<>(0);
        }
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            return CTSourceFileTable.getSourceFileInfoCount(caseDb, collectionId, dataSourceObjId, constraints);          
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get source file info count for collection {} for data source {}", collectionId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return new ResultWrapper<>(0);
    }
    
    /**
     * Resolves a host-name host address to the ids of the IP host addresses recorded for the same
     * address string.
     */
    static final List<Long> getIPHostAddressObjIds(Long collectionId, Long hostnameHostAddrObjectId) {
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);

        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getIPHostAddressObjIds query.");
            return Collections.emptyList();
        }

        List<Long> ipIds = new ArrayList<>();
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            // The host address is fetched by object id, and its address string is used to look up
            // the IP entries; each HostAddress returned adds its object id to the result.
            HostAddress host = caseDb.getHostAddressManager().getHostAddress(hostnameHostAddrObjectId);
            List<HostAddress> ips = caseDb.getHostAddressManager().getIpAddress(host.getAddress());
            return ips.stream().map(HostAddress::getId).collect(Collectors.toList());
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get items for session {} for data source {}", collectionId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return ipIds;
    }

    /**
     * Return list of process instances.
     *
     * Optionally filter by process id.
     *
     * @param collectionId
     * @param dataSourceObjId
     * @param constraints
     *
     * @return
     */
    static List<CTProcessInstance> getProcessInstance(Long collectionId, long dataSourceObjId, ProcessQueryConstraints constraints) {
        // The process instances are read inside a case database transaction, which is committed
        // before analysis results are attached. On a TSK failure the transaction, if started, is
        // rolled back, and a failed rollback is only logged.
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getProcessInstance query.");
            return Collections.emptyList();
        }

        List<CTProcessInstance> processInstances = new ArrayList<>();

        // Declared outside the try so the catch block can roll it back; it stays null if the case
        // lookup fails, and then no rollback is attempted.
        SleuthkitCase.CaseDbTransaction caseDbTransaction = null;
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);

            caseDbTransaction = caseDb.beginTransaction();

            processInstances = CTProcessInstanceExtTable.getInstance().getProcessInstance(caseDb.getCaseDbAccessManager(),
                    collectionId, dataSourceObjId, constraints, caseDbTransaction);
            // The commit comes before populateAnalysisResultsForThreatItems, so the analysis
            // result and score lookups run outside this transaction.
            caseDbTransaction.commit();

            //this populates the CTAnalysisResult list along with other details (Analysis result id,)
            populateAnalysisResultsForThreatItems(processInstances, collectionId, caseDb);
            // The same list is returned, with its items updated in place by the call above.
            return processInstances;

        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get items for session {} for data source {}", collectionId, ex);
            if (null != caseDbTransaction) {
                try {
                    caseDbTransaction.rollback();
                } catch (TskCoreException ex2) {
                    LOGGER.error("Failed to roll back case DB transaction", ex2);
                }
            }
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        // Reached only after a TSK failure; if the commit was what failed, the list already holds
        // the rows read, without analysis results.
        return processInstances;
    }

    /**
     * Return list of process config.
     *
     * @param collectionId
     * @param dataSourceObjId
     *
     * @return
     */
    static List<CTProcessConfig> getProcessConfig(Long collectionId, long dataSourceObjId) {
        // Reads process config rows from CTProcessConfigExtTable without a transaction, then
        // attaches analysis results to the same objects in place.
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getProcessConfig query.");
            return Collections.emptyList();
        }

        List<CTProcessConfig> processConfigItems = new ArrayList<>();

        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);           
            processConfigItems = CTProcessConfigExtTable.getInstance().getProcessConfig(caseDb.getCaseDbAccessManager(),
                    collectionId, dataSourceObjId);

            //this populates the CTAnalysisResult list along with other details (Analysis result id,)
            populateAnalysisResultsForThreatItems(processConfigItems, collectionId, caseDb);
            return processConfigItems;

        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get items for session {} for data source {}", collectionId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        // Reached only after a TSK failure in the read, so the list is still the empty one created
        // above.
        return processConfigItems;
    }

    /**
     * Return list of process group.
     *
     * In other words, return list of CTProcessInstances that satisfy the
     * QueryContraints (e.g. filter by logon session) and group them by process
     * id and name.
     *
     * @param collectionId
     * @param dataSourceObjId
     * @param constraints
     *
     * @return
     */
    static List<CTProcessGroup> getProcessGroup(Long collectionId, Long dataSourceObjId, ProcessQueryConstraints constraints) {
        // CTProcessInstanceExtTable does the grouping; unlike the instance query, no analysis
        // results are attached to the groups here.
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getProcessGroup query.");
            return Collections.emptyList();
        }

        List<CTProcessGroup> processGroup = new ArrayList<>();
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            processGroup = CTProcessInstanceExtTable.getInstance().getProcessGroup(caseDb,
                    collectionId, dataSourceObjId, constraints);
            return processGroup;

        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get ProcessGroup for collection {} for data source {}", collectionId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return processGroup;
    }

    /**
     * Returns number of process instances along with result count info for the
     * given query.
     *
     * @param collectionId
     * @param dataSourceObjId
     * @param constraints
     *
     * @return
     */
    static ResultWrapper<Integer> getProcessCount(Long collectionId, long dataSourceObjId, ProcessQueryConstraints constraints) {
        // A refused start or a TSK failure gives a wrapped count of 0.
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getProcessCount query.");
            return new ResultWrapper<>(0);
        }
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            return CTProcessInstanceExtTable.getInstance().getProcessCount(caseDb,
                    collectionId, dataSourceObjId, constraints);
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get LogonSessionGroup for collection {} for data source {}", collectionId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return new ResultWrapper<>(0);

    }

    /**
     * Reads logon sessions from CTLogonSessionExtTable under the caller's constraints and attaches
     * analysis results to those same objects before returning them; a failure returns an empty
     * list.
     */
    static List<CTLogonSession> getLogonSessions(Long collectionId, Long dataSourceObjId, LogonSessionQueryConstraints constraints) {
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getLogonSessions query.");
            return Collections.emptyList();
        }

        List<CTLogonSession> logonSessions = new ArrayList<>();

        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            logonSessions = CTLogonSessionExtTable.getInstance().getLogonSessions(caseDb.getCaseDbAccessManager(),
                    collectionId, dataSourceObjId, constraints);
            //this populates the CTAnalysisResult list along with other details (Analysis result id,)
            populateAnalysisResultsForThreatItems(logonSessions, collectionId, caseDb);
            return logonSessions;

        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get items for session {} for data source {}", collectionId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return logonSessions;
    }

    /**
     * Groups come straight from CTLogonSessionExtTable, with no analysis results attached; a
     * refused start or a failure gives an empty list.
     */
    static List<LogonSessionGroup> getLogonSessionGroup(Long collectionId, Long dataSourceObjId, LogonSessionQueryConstraints constraints) {
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getLogonSessionGroup query.");
            return Collections.emptyList();
        }

        List<LogonSessionGroup> loginSessionsGroup = new ArrayList<>();
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            loginSessionsGroup = CTLogonSessionExtTable.getInstance().getLogonSessionGroup(caseDb,
                    collectionId, dataSourceObjId, constraints);
            return loginSessionsGroup;

        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get LogonSessionGroup for collection {} for data source {}", collectionId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return loginSessionsGroup;

    }

    /**
     * Wraps the extension table's count; a refused start or a TSK failure gives a wrapped 0.
     */
    static ResultWrapper<Integer> getLogonSessionCount(Long collectionId, long dataSourceObjId, LogonSessionQueryConstraints constraints) {
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getLogonSessionGroupCount query.");
            return new ResultWrapper<>(0);
        }
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            return CTLogonSessionExtTable.getInstance().getLogonSessionCount(caseDb,
                    collectionId, dataSourceObjId, constraints);

        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get LogonSessionGroup for collection {} for data source {}", collectionId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return new ResultWrapper<>(0);

    }

    /**
     * Returns the filter options for logon sessions in the given direction string; a refused start
     * or a TSK failure gives a newly constructed LogonSessionFilters, never null.
     */
    static LogonSessionFilters getLogonSessionFilters(Long collectionId, long dataSourceObjId, String direction) {
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getLogonSessionFilters query.");
            return new LogonSessionFilters();
        }
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);

            LogonSessionFilters loginSessionsGroup = CTLogonSessionExtTable.getInstance().getLogonSessionFilters(caseDb.getCaseDbAccessManager(),
                    collectionId, dataSourceObjId, direction);
            return loginSessionsGroup;
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to get getLogonSessionFilters for collection {} for data source {}", collectionId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return new LogonSessionFilters();
    }

    /**
     * Builds a summary report for the requested report types, then attaches analysis results to
     * every logon session found in it.
     */
    static LogonSessionSummaryReport getLogonSessionSummaryReport(
            Long collectionId, Long dataSourceObjId,
            List<LogonSessionSummaryReport.LogonSessionSummaryReportType> reportTypes) {

		// When no types are requested, an empty report is returned before any activity is opened.
		if (reportTypes.isEmpty()) {
			return new LogonSessionSummaryReport();
		}

		SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
		if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
			LOGGER.warn("Failed to start getLogonSessionSummaryReport query.");
			return new LogonSessionSummaryReport();
		}

		try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
			LogonSessionSummaryReport logonSessionSummaryReport
					= CTLogonSessionExtTable.getInstance().getLogonSessionSummaryReport(caseDb,
							collectionId, dataSourceObjId, reportTypes);

            //populate the analysis results of the logon sessions in the report
            List<CTLogonSession> logonSessions = new ArrayList<>();
            Map<LogonSessionSummaryReport.LogonSessionSummaryReportType, List> reportsMap
					= logonSessionSummaryReport.getReportsMap();

            // The report map holds raw lists whose entries can be of several kinds; only
            // CTLogonSession entries are collected and the rest are left as they are. A session
            // listed under two report types is collected twice.
            for (List values : reportsMap.values()) {
                for (Object value : values) {
                    if (value instanceof CTLogonSession) {
                        logonSessions.add((CTLogonSession) value);
                    }
                }
            }
            // populateAnalysisResultsForThreatItems changes the collected session objects
            // themselves, so the report's entries carry the results as long as its lists hold
            // those same objects.
            populateAnalysisResultsForThreatItems(logonSessions, collectionId, caseDb);
			return logonSessionSummaryReport;
		} catch (TskCoreException ex) {
			LOGGER.error("Failed to get logon session summary for collection {}", collectionId, ex);
		} finally {
			SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
		}
		// Reached only after a TSK failure; any partly built report is discarded and a new empty
		// one is returned.
		return new LogonSessionSummaryReport();
	}

	/**
	 * Reads Windows events from CTWindowsEventExtTable with the caller's filters, sort order and
	 * offset/limit window, then attaches analysis results to the returned events in place; a
	 * failure returns an empty list.
	 */
	static List<CTWindowsEvent> getWindowsEvents(Long collectionId, Long dataSourceObjId, Score.Significance significance, Long userId,
			CTWindowsEvent.LogType logtype, Set<Long> eventIds, SQLHelper.SortOrder sortOrder, Long offset, Long limit) {

		SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
		if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
			LOGGER.warn("Failed to start getWindowsEvents query.");
			return Collections.emptyList();
		}

        List<CTWindowsEvent> windowsEvents = new ArrayList<>();

		try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
			windowsEvents = CTWindowsEventExtTable.getInstance().getWindowsEvents(caseDb.getCaseDbAccessManager(),
					collectionId, dataSourceObjId, significance, userId, logtype, eventIds, sortOrder,
						offset, limit);

            //this populates the CTAnalysisResult list along with other details (Analysis result id,)
            populateAnalysisResultsForThreatItems(windowsEvents, collectionId, caseDb);
            return windowsEvents;

		} catch (TskCoreException ex) {
			LOGGER.error("Failed to get items for session {} for data source {}", collectionId, ex);
		} finally {
			SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
		}
		return windowsEvents;
	}
    
    /**
     * Get a list of process object Ids for the given process instance path and
     * data source
     *
     * @param collectionId Collection ID
     * @param dataSourceObjId Data source object ID
     * @param dllPaths Set of mapped paths to be searched for
     *
     * @return List of process object Ids
     */
    static final List<Long> getProcessObjIdsForPaths(Long collectionId, long dataSourceObjId, Set<String> dllPaths) {
        // Only the activity guard surrounds the CTProcessDllTable lookup; nothing is caught, so
        // any exception it throws reaches the caller after the activity is ended.
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getProcessObjIdsForPaths query.");
            return Collections.emptyList();
        }

        try {
            return CTProcessDllTable.getProcessObjIdsForPaths(collectionId, dataSourceObjId, dllPaths);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
    }

    /**
     * Get item counts by type for the given Collection ID and Datasource ID.
     *
     * @param collectionId
     * @param dataSourceObjId
     * 
     * @return 
     */
    static Map<ThreatTypeName, Long> getItemCountsByType(Long collectionId, long dataSourceObjId) {
        // Builds one count per ThreatTypeName from several sources in this order: artifact counts
        // by type name, distinct OS accounts, inbound and outbound logon sessions, process
        // instances and files. A failure stops the remaining sections, so the map can hold only
        // the earlier counts; a refused start returns an immutable empty map.
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start getItemCounts query.");
            return Collections.emptyMap();
        }
        Map<ThreatTypeName, Long> countMap = new HashMap<>();
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            Map< String, Long> _tempMap = new HashMap<>();
            // Counts the data source's artifacts per artifact type. The text begins at the column
            // list because the case db access manager's prepareSelect adds the SELECT keyword.
            String query = "  bat.type_name as type_name, count(*) as count from blackboard_artifacts ba "
                    + " INNER join blackboard_artifact_types bat on ba.artifact_type_id=bat.artifact_type_id "
                    + " where ba.data_source_obj_id = ? group by ba.artifact_type_id, bat.type_name";

            try (CaseDbAccessManager.CaseDbPreparedStatement statement
                    = caseDb.getCaseDbAccessManager().prepareSelect(query);) {
                statement.setLong(1, dataSourceObjId);

                // The callback copies each row into _tempMap; an SQLException while reading rows
                // is logged and ends the read, keeping the rows copied so far.
                caseDb.getCaseDbAccessManager().select(statement, (resultSet) -> {

                    try {
                        while (resultSet.next()) {
                            String type = resultSet.getString("type_name");
                            Long count1 = resultSet.getLong("count");
                            _tempMap.put(type, count1);
                        }
                    } catch (SQLException ex) {
                        LOGGER.error("error processing object ids", ex);
                    }

                });
            } catch (SQLException | TskCoreException ex) {
                // Rethrowing lets try-with-resources close the statement first and then hands the
                // error to the outer catch, which ends the whole count.
                throw ex;
            }

            // Type names not checked below are ignored. The five web artifact labels are added
            // into one running total; for example, 40 history rows and 15 cookie rows give 55.
            long webArtCount = 0;
            for (Map.Entry<String, Long> entry : _tempMap.entrySet()) {

                //get the keys and values
                String key = entry.getKey();
                Long val = entry.getValue();
                // Each known CT type name maps to one ThreatTypeName key, and names are compared
                // exactly, so any other spelling or case is not counted.
                if (key.equals("CT_MOUNTED_DRIVE")) {
                    countMap.put(ThreatTypeName.MOUNTED_DRIVE, val);
                }
                // For web Artifacts category, we will combine all the subtype
                if (key.equals(BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_HISTORY.getLabel())
                        || key.equals(BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_COOKIE.getLabel())
                        || key.equals(BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_DOWNLOAD.getLabel())
                        || key.equals(BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_BOOKMARK.getLabel()) 
                        || key.equals(BlackboardArtifact.ARTIFACT_TYPE.TSK_WEB_SEARCH_QUERY.getLabel())) {
                    webArtCount += val;
                }
                if (key.equals("CT_USER_ACCESSED_DATA")) {
                    countMap.put(ThreatTypeName.DATA_ACCESSED, val);
                }
                if (key.equals("CT_STARTUP_ITEM")) {
                    countMap.put(ThreatTypeName.STARTUP_ITEMS, val);
                }
                if (key.equals("CT_SCHEDULED_TASK")) {
                    countMap.put(ThreatTypeName.SCHEDULED_TASKS, val);
                }
                if (key.equals("CT_ACTIVE_CONNECTION")) {
                    countMap.put(ThreatTypeName.ACTIVE_CONNECTION, val);
                }
                if (key.equals("CT_LISTENING_PORT")) {
                    countMap.put(ThreatTypeName.LISTENING_PORT, val);
                }
                if (key.equals("CT_DNS_CACHE_ENTRY")) {
                    countMap.put(ThreatTypeName.DNS_CACHE_ENTRY, val);
                }
                if (key.equals("CT_ARP_CACHE_ENTRY")) {
                    countMap.put(ThreatTypeName.ARP_NETWORK_CACHE, val);
                }
                if (key.equals("CT_ROUTING_TABLE_ENTRY")) {
                    countMap.put(ThreatTypeName.ROUTING_TABLE_ENTRY, val);
                }
                if (key.equals("CT_OS_CONFIG_SETTING")) {
                    countMap.put(ThreatTypeName.OS_CONFIG_SETTING, val);
                }

            }
            // Put in every case, so WEB_ARTIFACTS is 0 rather than absent when there are no web
            // artifacts; the other artifact categories are absent when their type has no rows.
            countMap.put(ThreatTypeName.WEB_ARTIFACTS, webArtCount);

            //get the users count
            String queryUser = " count(DISTINCT(os_account_obj_id)) as count from tsk_os_account_instances where data_source_obj_id = ?";
            // Counts the distinct OS accounts with an instance on the data source. The aggregate
            // returns one row, which sets USERS, so the key is present whenever this query
            // succeeds.
            try (CaseDbAccessManager.CaseDbPreparedStatement statement
                    = caseDb.getCaseDbAccessManager().prepareSelect(queryUser);) {
                statement.setLong(1, dataSourceObjId);

                caseDb.getCaseDbAccessManager().select(statement, (resultSet) -> {

                    try {
                        while (resultSet.next()) {

                            Long count1 = resultSet.getLong("count");
                            countMap.put(ThreatTypeName.USERS, count1);
                        }
                    } catch (SQLException ex) {
                        LOGGER.error("error processing object ids", ex);
                    }

                });
            } catch (SQLException | TskCoreException ex) {
                throw ex;
            }

            //get login sessions count
            LogonSessionQueryConstraints constraints = new LogonSessionQueryConstraints();
            // One constraints object is reused: its direction is set to INCOMING for the first
            // count and then changed to OUTGOING, so each count sees only the direction set just
            // before it.
            constraints.setDirection(RelativeDirection.INCOMING.name());
            ResultWrapper<Integer> inboundCnt = CTLogonSessionExtTable.getInstance().getLogonSessionCount(caseDb,
                    collectionId, dataSourceObjId, constraints);
            constraints.setDirection(RelativeDirection.OUTGOING.name());
            ResultWrapper<Integer> outboundCnt = CTLogonSessionExtTable.getInstance().getLogonSessionCount(caseDb,
                    collectionId, dataSourceObjId, constraints);
            countMap.put(ThreatTypeName.INBOUND_LOGON_SESSION, inboundCnt.getData().longValue());
            countMap.put(ThreatTypeName.OUTBOUND_LOGON_SESSION, outboundCnt.getData().longValue());

            //get process count
            ProcessQueryConstraints processContraints = new ProcessQueryConstraints();
            // A newly constructed ProcessQueryConstraints is passed, so its defaults decide which
            // process instances are counted.
            ResultWrapper<Integer> processCount = CTProcessInstanceExtTable.getInstance().getProcessCount(caseDb,
                    collectionId, dataSourceObjId, processContraints);
            countMap.put(ThreatTypeName.PROCESSES, processCount.getData().longValue());

            //get files count
            long fileCount = caseDb.countFilesWhere(" data_source_obj_id = %d and meta_type = 1".formatted(dataSourceObjId));
            // FILES counts only rows of this data source whose meta_type is 1; String.formatted
            // puts the id into the clause.
            countMap.put(ThreatTypeName.FILES, fileCount);

        } catch (SQLException | TskCoreException ex) {
            // Any SQL or TSK failure is logged and the partly filled map is returned, so callers
            // cannot rely on every key being present.
            LOGGER.error("Failed to get counts for session {} for data source {}", collectionId, ex);
        } finally {
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }
        return countMap;
    }

}
