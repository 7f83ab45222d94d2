/*
 * Serves JSON endpoints under /api/items that read one collection's artifacts, files, processes,
 * logon sessions, Windows events, threat items and timeline entries. Most endpoints first resolve
 * the collection through CachedCollections, outside any try block, so an unknown id becomes a 404
 * AppException. They then pass the collection id and the collection's data source object id to
 * QueryHelper or another query helper, and wrap any later failure in a 500 AppException with the
 * cause attached. The timeline endpoints also resolve the owning incident and delegate to
 * TimelineQueryManager or TimelineEventPersistenceManager. The by-id lookup reads
 * CachedSessionItems only in server runtime mode, and host-to-IP mappings are kept in a
 * short-lived Guava cache held by each instance.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.api.services.model.HostIPMapping;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.api.services.security.Authenticator;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.db.LogonSessionFilters;
import com.dorrolia.df.cybertriage.core.db.LogonSessionQueryConstraints;
import com.dorrolia.df.cybertriage.core.db.SQLHelper;
import com.dorrolia.df.cybertriage.core.db.SearchQueryHelper;
import com.dorrolia.df.cybertriage.core.db.SourceFileQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.model.LogonSessionGroup;
import com.dorrolia.df.cybertriage.core.items.model.LogonSessionSummaryReport;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.model.SourceFileInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessGroup;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.ThreatTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.timeline.TimelineEventPersistenceManager;
import com.dorrolia.df.cybertriage.timeline.TimelineQueryDirection;
import com.dorrolia.df.cybertriage.timeline.TimelineQueryManager;
import com.dorrolia.df.cybertriage.timeline.TimelineResults;
import com.dorrolia.df.cybertriage.utils.JSONUtil;
import com.codahale.metrics.annotation.Timed;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.BlackboardArtifact;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.DataSource;
import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves items from a DB.
 */
@Authenticator
@Produces(MediaType.APPLICATION_JSON)
@Path("/api/items")
public class SessionItemsManagerServerImpl implements SessionItemsManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionItemsManagerServerImpl.class);

    /**
     * Returns the attribute map of the collection's target info. An unknown collection gives 404.
     * Every failure after that gives 500, including the case where no artifact exists yet.
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/targetinfo")
    public Map<String, Object> getTargetInfo(@PathParam("collectionId") Long collectionId) throws AppException {

        // The lookup sits outside the try so its 404 reaches the caller unchanged; inside the try,
        // the Throwable catch would turn it into a 500.
        CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));

        try {
            // All three lookups are keyed by the collection id. They give the case database to
            // read, the mapper between data type names, artifact types and field maps, and the
            // data source id that limits the artifact query to this collection.
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            TSKDataMapper tskDataMapper = IncidentDatabaseProvider.getInstance().getTSKDataMapper(collectionId);
            Long tskDatasourceId = IncidentDatabaseProvider.getInstance().getDatasourceId(collectionId);

            // Since schema 4.1.0 the ingest splits what a collection's target info carries into its
            // collection info and host info artifacts; collections from before keep their target
            // info artifact. The attributes of all of them make up the target info.
            List<DataArtifact> allDatatypeArtifacts = new ArrayList<>();
            // The loop order decides the merge below: target info artifacts are added first and
            // host info artifacts last.
            for (DataTypeName part : List.of(DataTypeName.TARGET_INFO, DataTypeName.COLLECTION_INFO, DataTypeName.HOST_INFO)) {
                BlackboardArtifact.Type artifactType = tskDataMapper.getArtifactType(part.toString(), "");
                // Artifacts of every part are appended to one list, so a collection that has only
                // the older target info artifact, or only the newer pair, still fills the list.
                allDatatypeArtifacts.addAll(caseDb.getBlackboard().getDataArtifacts(artifactType.getTypeID(), tskDatasourceId));
            }
            // This AppException is thrown inside the try, so the catch below wraps it again. The
            // caller still gets a 500, with this exception as the cause.
            if (allDatatypeArtifacts.isEmpty()) {
                LOGGER.error("No target info artifact found in collection: {}", collectionId);
                throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "No target info artifact found in collection: " + collectionId);
            }

            Map<String, Object> attrMap = new HashMap<>();
            // putAll lets a later artifact overwrite the keys of an earlier one. On a clash, host
            // info beats collection info, and collection info beats target info. For example, if
            // collection info maps key K to a and host info maps K to b, the result holds K=b.
            for (DataArtifact artifact : allDatatypeArtifacts) {
                attrMap.putAll(tskDataMapper.getMapFromArtifact(artifact));
            }
            return attrMap;

        } catch (Throwable ex) {
            LOGGER.error("Error looking up target info for collection {}", collectionId);
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while looking up target info for collection " + collectionId, ex);

        }
    }

    /**
     * Returns the collection's collection info item. When none is stored yet, it builds a minimal
     * item from the collection id plus, if they can be read, the data source's acquisition tool
     * settings. A failure while building that minimal item is only logged and never fails the
     * request.
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/collectioninfo")
    public CTCollectionInfo getCollectionInfo(@PathParam("collectionId") Long collectionId) throws AppException {

        // The collection is kept because its data source object id scopes the TSK query below and
        // the data source lookup in the fallback.
        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {

            // QueryHelper returns every COLLECTION_INFO item of this data source, already
            // converted to CTCollectionInfo.
            List<CTCollectionInfo> allCollectionInfoItems
                    = QueryHelper.getItemsFromTSK(collectionId, session.getDataSourceObjId(), DataTypeName.COLLECTION_INFO);
            if (allCollectionInfoItems.isEmpty()) {
                LOGGER.info("No collection info artifact found yet in collection: {}", collectionId);

                /**
                 * If collection info has not been added yet, send something
                 * better than {}
                 *
                 */
                Map<String, Object> collectionInfoMap = new HashMap<>();
                // The collection id is the only field the minimal item is sure to carry, so a
                // client can still tell which collection it describes.
                collectionInfoMap.put(FieldName.COLLECTION_ID.toString(), collectionId);
                CTCollectionInfo ctCollectionInfo = new CTCollectionInfo(collectionInfoMap);
                /**
                 * Add the acquisition tool settings of the data source.
                 */
                try {
                    // This inner try catches everything. A missing data source or a failed case
                    // lookup then only leaves the item without tool settings, instead of reaching
                    // the outer catch and failing the request with 500.
                    SleuthkitCase caseDb
                            = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
                    DataSource ds = caseDb.getDataSource(session.getDataSourceObjId());
                    String acquisitionToolSettings = ds.getAcquisitionToolSettings();
                    try {
                        // The settings string is parsed as a JSON object, and its keys are handed
                        // to update on the item next to the collection id.
                        final Map<String, Object> atsAsMap = JSONUtil.toMap(acquisitionToolSettings);
                        ctCollectionInfo.update(atsAsMap);
                        return ctCollectionInfo;
                    } catch (IOException ex) {
                        // A settings string that cannot be parsed is logged together with its
                        // value, and the item goes back holding only the collection id.
                        LOGGER.error("Error deserializing acquisitionToolSettings {}", acquisitionToolSettings, ex);
                        return ctCollectionInfo;
                    }

                } catch (Throwable ex) {
                    LOGGER.error("Error getting acquisition tool settings", ex);
                    return ctCollectionInfo;
                }
            }

            // Several items are logged as an error but not rejected; the first one in
            // QueryHelper's list is returned.
            if (allCollectionInfoItems.size() > 1) {
                LOGGER.error("Error in collection info - multiple found, collection id {}", collectionId);
            }
            return allCollectionInfoItems.get(0);

        } catch (Throwable ex) {
            LOGGER.error("Error looking up collection info for collection {}", collectionId);
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while looking up collection info for collection " + collectionId, ex);

        }
    }

    /**
     * Follows the collection info pattern without the acquisition settings step. No host info
     * items yields a minimal CTHostInfo holding only the collection id. Several items yield the
     * first after an error is logged. Any exception after the collection lookup becomes a 500.
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/hostinfo")
    public CTHostInfo getHostInfo(@PathParam("collectionId") Long collectionId) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {
            // The query is limited to this collection's data source object id, the same scope used
            // for collection info.
            List<CTHostInfo> allHostInfoItems
                    = QueryHelper.getItemsFromTSK(collectionId, session.getDataSourceObjId(), DataTypeName.HOST_INFO);
            if (allHostInfoItems.isEmpty()) {
                LOGGER.info("No host info artifact found yet in collection: {}", collectionId);
                /**
                 * If host info has not been added yet, send something better
                 * than {}
                 *
                 */
                Map<String, Object> hostInfoMap = new HashMap<>();
                hostInfoMap.put(FieldName.COLLECTION_ID.toString(), collectionId);
                return new CTHostInfo(hostInfoMap);
            }

            if (allHostInfoItems.size() > 1) {
                LOGGER.error("Error in host info - multiple found, collection id {}", collectionId);
            }
            return allHostInfoItems.get(0);

        } catch (Throwable ex) {
            LOGGER.error("Error looking up host info for collection {}", collectionId);
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while looking up host info for collection " + collectionId, ex);
        }
    }

    /**
     * Gets timeline items around a specified event.
     *
     * @param collectionId The collection/server side session id.
     * @param direction The query direction for the resulting list TimelineQueryDirection.
     * @param timestamp Timestamp of the start event (ms).
     * @param recordId The record ID of the starting event.
     * @param types The list of event types.
     * @param badScoreSet The scores ("Bad", "Suspicious") to restrict the results to.
     *
     * @return The list of timeline items.
     *
     * @throws AppException
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/timeline")
    public TimelineResults getTimelineItems(
            @NotNull @Positive @PathParam("collectionId") Long collectionId,
            @NotNull @QueryParam("limit") int limit,
            @NotNull @QueryParam("qdir") TimelineQueryDirection direction,
            @NotNull @QueryParam("timestamp") Long timestamp,
            @QueryParam("recordId") Long recordId,
            @NotNull @QueryParam("types") Set<String> types,
            @NotNull @QueryParam("scores") Set<String> badScoreSet
    ) throws AppException {

        // The collection check is outside the try, and AppExceptions from inside are rethrown
        // unchanged. This lets the 404 here and the 400s below reach the client with their own
        // status codes.
        CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));

        try {
            Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                    () -> new AppException("Collection not found " + collectionId));

            // TimelineQueryManager needs both the collection and its incident. An unknown incident
            // id ends the request with an AppException, which is rethrown as it is.
            Incident incident = CachedIncidents.get().getIncident(session.getIncidentId()).orElseThrow(
                    () -> new AppException("Incident not found " + session.getIncidentId()));
            // A new manager is built on each request from the resolved incident and collection;
            // nothing from it is kept between calls.
            TimelineQueryManager qm = new TimelineQueryManager(incident, session);

            // badRIDS gathers the record ids of threat items at the requested significances. "Bad"
            // maps to NOTABLE and "Suspicious" to LIKELY_NOTABLE, the comparison is
            // case-sensitive, and any other string adds nothing. Both lookups go through the
            // shared SessionItemsManager instance.
            Set<Long> badRIDS = new HashSet<>();
            for (String score : badScoreSet) {
                if (score.equals("Bad")) {
                    badRIDS.addAll(SessionItemsManager.getInstance().getThreatItems(collectionId, Score.Significance.NOTABLE).stream().map(item -> item.getRecordId()).collect(Collectors.toSet()));
                } else if (score.equals("Suspicious")) {
                    badRIDS.addAll(SessionItemsManager.getInstance().getThreatItems(collectionId, Score.Significance.LIKELY_NOTABLE).stream().map(item -> item.getRecordId()).collect(Collectors.toSet()));
                }
            }

            // The flag depends only on whether scores is empty, not on what matched. For example,
            // scores={"Other"} gives an empty badRIDS with badItemsOnly true, while an empty
            // scores set turns the flag off.
            boolean badItemsOnly = !badScoreSet.isEmpty();

            TimelineResults itemList;
            // Each direction needs different anchors. AROUND needs a timestamp of at least 1 and
            // passes recordId on even when it is null. LATEST needs no anchor. BACKWARD and
            // FORWARD share one paging call that needs a timestamp of at least 1 and a non-null
            // record id.
            switch (direction) {
                case AROUND:
                    if (Objects.isNull(timestamp) || timestamp < 1 ) {
                        throw new AppException(400, "Around query requires timestamp and record id");
                    }
                    itemList = qm.getTimelineItemsAround(timestamp, recordId, limit, types, badRIDS, badItemsOnly);
                    break;
                case LATEST:
                    itemList = qm.getLatestTimelineItems(limit, types, badRIDS, badItemsOnly);
                    break;
                case BACKWARD:
                case FORWARD:
                    if (Objects.isNull(timestamp) || timestamp < 1 || Objects.isNull(recordId)) {
                        throw new AppException(400, "Paging query requires timestamp and record id");
                    }
                    // The direction itself is passed on, so the single paging method can tell a
                    // backward page from a forward one.
                    itemList = qm.getPagedTimelinetItems(timestamp, recordId, limit, 
                            direction, types, badRIDS, badItemsOnly);
                    break;
                default:
                    // Any direction outside the four handled cases gives an empty result, with
                    // both boolean arguments false.
                    itemList = new TimelineResults(Collections.EMPTY_LIST, false, false);
                    break;
            }
            return itemList;
        } catch (AppException ex) {
            // Rethrowing AppException before the generic catch keeps its status code. Without
            // this, the Throwable catch would turn the 400 and 404 responses into 500.
            throw ex;
        } catch (Throwable ex) {
            LOGGER.error("Error getting timeline items for collection {}", collectionId);
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while looking up timeline items for collection " + collectionId, ex);

        }
    }

    /**
     * Creates the tables if needed.Could be heavy weight operation.
     *
     * @param collectionId
     *
     * @return
     *
     * @throws AppException
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/timeline-create")
    public OperationStatus createTimelineDatabaseIfNotExists(
            @NotNull @Positive @PathParam("collectionId") Long collectionId
    ) throws AppException {

        try {
            // Both lookups are inside the try. An unknown collection or incident therefore does
            // not throw to the client: like any other failure, it comes back as an OperationStatus
            // of 500 carrying the exception message.
            Collection collection = CachedCollections.get().getCollection(collectionId).orElseThrow(
                    () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
            Incident incident = CachedIncidents.get().getIncident(collection.getIncidentId()).orElseThrow(
                    () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Incident not found for collection " + collectionId));

            // The creation work is fully delegated; this endpoint only reports whether that call
            // finished without throwing.
            TimelineEventPersistenceManager.createDatabaseIfNotExists(collection, incident);

            return new OperationStatus(Response.Status.OK.getStatusCode(), Response.Status.OK.getReasonPhrase());
        } catch (Throwable ex) {
            LOGGER.error("Error connecting to timeline database for collection {}", collectionId);
            // Failures are returned as a value rather than thrown, so callers must check the code
            // inside the returned OperationStatus to detect an error.
            return new OperationStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ex.getMessage());
        }
    }

    /**
     * Connects to the timeline DB.
     *
     * @param collectionId
     *
     * @return
     *
     * @throws AppException
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/timeline-connection")
    public OperationStatus testConnectToTimelineDatabase(
            @NotNull @Positive @PathParam("collectionId") Long collectionId
    ) throws AppException {

        try {
            // As in timeline-create, the 404 AppException thrown here is caught below and reported
            // as an OperationStatus with 500 and its message.
            CachedCollections.get().getCollection(collectionId).orElseThrow(
                    () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));

            Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                    () -> new AppException("Collection not found " + collectionId));

            Incident incident = CachedIncidents.get().getIncident(session.getIncidentId()).orElseThrow(
                    () -> new AppException("Incident not found " + session.getIncidentId()));
            TimelineQueryManager qm = new TimelineQueryManager(incident, session);

            // Success means only that testConnect returned without throwing; nothing it produces
            // is used.
            qm.testConnect(); // DO no thing. Just make sure it works.

            return new OperationStatus(Response.Status.OK.getStatusCode(), Response.Status.OK.getReasonPhrase());
        } catch (Throwable ex) {
            LOGGER.error("Error connecting to timeline database for collection {}", collectionId);
            return new OperationStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ex.getMessage());

        }
    }

    /**
     * Loads the items whose record ids are listed in the JSON body. In server mode, items already
     * in CachedSessionItems come from there and only the remaining ids are read from TSK. In any
     * other mode, every id is read from TSK.
     */
    @Override
    @POST
    @Timed
    @Path("/{collectionId}/by-id")
    @Consumes(MediaType.APPLICATION_JSON)
    public List<ThreatItem> getItems(
            @NotNull @Positive @PathParam("collectionId") Long collectionId,
            Set<Long> objectIds
    ) throws AppException {
        CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));

        try {
            /**
             * If the server is running in desktop mode, there is no concept of
             * cache.
             */
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.SERVER) {
                List<ThreatItem> cachedthreatItems = CachedSessionItems.get().getItemsFromCache(collectionId, objectIds);
                // The ids of the cached items are gathered with getRecordId, so the cache and the
                // request must use the same record id space for the difference below to work.
                Set<Long> itemIdsLoadedFromCache
                        = cachedthreatItems.stream().map(item -> item.getRecordId()).collect(Collectors.toSet());

                // Sets.difference gives a view of the requested ids not found in the cache. For
                // example, objectIds {1, 2, 3} with item 2 cached leaves {1, 3} for the database
                // query.
                Sets.SetView<Long> itemsIdsNotInCache = Sets.difference(objectIds, itemIdsLoadedFromCache);
                List<ThreatItem> itemsLoadedFromDB = QueryHelper.getItemsByIdFromTSK(collectionId, itemsIdsNotInCache);
                // ListUtils.union appends the second list to the first. Cached items therefore
                // come first and database items after, not in the order of objectIds.
                return ListUtils.union(cachedthreatItems, itemsLoadedFromDB);
            } else {
                // In this branch the whole id set goes to TSK and no cache is consulted.
                return QueryHelper.getItemsByIdFromTSK(collectionId, objectIds);
            }

        } catch (Throwable ex) {
            // The arguments are passed as an Object array with the exception last. SLF4J treats
            // that trailing Throwable, which no placeholder consumes, as the exception and logs
            // its stack trace.
            LOGGER.error("Error occurred getItems by-id collection {}. ids {}",
                    new Object[]{collectionId, objectIds, ex});
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while looking up data for collection " + collectionId + " by item ids ", ex);
        }

    }

    /**
     * Gets the items for a given collection of a given type.
     *
     * @param collectionId
     * @param dataTypeName
     *
     * @return
     *
     * @throws AppException
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/by-type/{type}")
    public List<ThreatItem> getItems(
            @NotNull @Positive @PathParam("collectionId") Long collectionId,
            @NotNull @PathParam("type") DataTypeName dataTypeName
    ) throws AppException {

        // JAX-RS converts the type path segment into a DataTypeName before this runs. The query is
        // scoped to the collection's data source object id, the same helper the collection and
        // host info endpoints use.
        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(() -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {
            return QueryHelper.getItemsFromTSK(collectionId, session.getDataSourceObjId(), dataTypeName);

        } catch (Throwable ex) {
            LOGGER.error("Error collection get items by type collection Id: {}. Type {}", collectionId, dataTypeName, ex);
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while looking up data for collection " + collectionId + ", type " + dataTypeName, ex);
        }

    }

    /**
     * Gets the files from a collection with a given filepath. There could be
     * multiple matches for a filepath.
     *
     * @param collectionId
     * @param filePath
     *
     * @return
     *
     * @throws AppException
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/files")
    @Consumes(MediaType.APPLICATION_JSON)
    public List<CTFile> getFilesByPath(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @NotNull @NotBlank
            @QueryParam("by-path") String filePath
    ) throws AppException {

        CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));

        try {
            // Only the collection id and the path are passed, with no data source id. Several
            // files can share a path, so a list comes back.
            return QueryHelper.getFilesWithPath(collectionId, filePath);
        } catch (Throwable ex) {
            LOGGER.error("Error occurred getting files by path in collection {}. path {}",
                    new Object[]{collectionId, filePath, ex});
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred getting files by path in collection " + collectionId + ". path: " + filePath,
                    ex);
        }
    }

    /**
     * Gets the files from a collection that have analysis score/results or has
     * a MD5 hash set.
     *
     * @param collectionId
     *
     * @return
     *
     * @throws AppException
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/files-with-score")
    @Consumes(MediaType.APPLICATION_JSON)
    public List<CTFile> getFilesWithAnalysisResultsOrMD5(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId
    ) throws AppException {
        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));

        try {
            // The query is limited to the collection's data source object id. Which files qualify,
            // those with an analysis result or an MD5 hash, is decided inside QueryHelper.
            return QueryHelper.getFilesWithAnalysisResultOrHash(collectionId, session.getDataSourceObjId());
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting files with score for collection {}", collectionId, ex);
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while getting files with score for collection " + collectionId, ex);
        }

    }

    /**
     * Gets a list of IDs of the source files (files on the host system) in the
     * current collection.
     *
     * @param collectionId
     *
     * @return
     *
     * @throws AppException
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/source-files")
    @Consumes(MediaType.APPLICATION_JSON)
    public List<Long> getSourceFileIDs(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId
    ) throws AppException {
        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));

        try {
            // QueryHelper is asked first. Only when it finds no ids is SourceFileQueryHelper tried
            // with the same two arguments, and its list is returned even if that one is empty too.
            List<Long> results = QueryHelper.getSourceFileIds(collectionId, session.getDataSourceObjId());
            if (results.isEmpty()) {
                results = SourceFileQueryHelper.getSourceFileIds(collectionId, session.getDataSourceObjId());
            }
            return results;
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting source file IDs for collection {}",
                    collectionId, ex);
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while getting source file IDs for collection " + collectionId, ex);
        }

    }

    /**
     * Gets full set of details (type specific attributes) for the Source files
     * (files on host system) for the current collection.
     *
     * @param collectionId
     * @param constraints
     *
     * @return
     *
     * @throws AppException
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/source-file-info")
    @Consumes(MediaType.APPLICATION_JSON)
    public List<SourceFileInfo> getSourceFileInfo(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") SourceFileQueryConstraints.JSONParamAdaptor constraints
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {

            // The adaptor has already turned the constraints query parameter into a
            // SourceFileQueryConstraints object, and getConstraints hands that object to
            // QueryHelper.
            return QueryHelper.getSourceFileInfo(collectionId, session.getDataSourceObjId(), constraints.getConstraints());
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting source file info. Constraints {} ", constraints, ex);
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while querying for source file info. Collection Id: " + collectionId,
                    ex);
        }

    }

    /**
     * Gets count Source files (files on host system) for the current
     * collection.
     *
     * @param collectionId
     * @param cAdaptor
     *
     * @return
     *
     * @throws AppException
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/source-file-info-count")
    @Consumes(MediaType.APPLICATION_JSON)
    public ResultWrapper<Integer> getSourceFileInfoCount(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") SourceFileQueryConstraints.JSONParamAdaptor cAdaptor
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {
            // This uses the same constraint adaptor type as source-file-info, and QueryHelper
            // returns the count already wrapped in a ResultWrapper.
            return QueryHelper.getSourceFileInfoCount(collectionId, session.getDataSourceObjId(), cAdaptor.getConstraints());
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting source file info count.  Collection Id {}. Constraints {}",
                    new Object[]{collectionId, cAdaptor.getConstraints(), ex});
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while getting source file info count.Collection Id: " + collectionId,
                    ex);
        }

    }

    /**
     * Get the mapping between host and IP address. The mapping is cached
     * briefly. For a given host address ID, there can be multiple IP
     * addresses associated.
     *
     */
    private final LoadingCache<SessionItemsManager.HostAddrKey, HostIPMapping> collectionHostIPMappingCache = CacheBuilder.newBuilder()
            .maximumSize(5000)
            .expireAfterWrite(10, TimeUnit.SECONDS)
            .build(
                    new CacheLoader<HostAddrKey, HostIPMapping>() {
                        // Runs on a cache miss, and again once an entry is more than 10 seconds
                        // past its write. It builds a mapping for one host address id from the IP
                        // host address object ids QueryHelper finds for it in the key's
                        // collection. The cache holds at most 5000 entries.
                        @Override
                        public HostIPMapping load(HostAddrKey key) throws Exception {
                            HostIPMapping mapping = new HostIPMapping();
                            // The requested host address id is copied into the mapping, so the
                            // response names the host it belongs to.
                            mapping.setHostAddrObjectId(key.hostAddressId());
                            mapping.setIpHostAddresses(QueryHelper.getIPHostAddressObjIds(key.collectionId(), key.hostAddressId()));
                            return mapping;
                        }
                    });

    /**
     * Returns the IP host address object ids linked to one host address in a collection, served
     * from the instance's LoadingCache. A mapping may therefore be up to 10 seconds old, and a
     * change made in that window is not seen until the entry expires.
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/host-to-ips-mapping")
    @Consumes(MediaType.APPLICATION_JSON)
    public HostIPMapping getHostToIPAddressMapping(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @NotNull @QueryParam("hostAddrId") Long hostAddressId
    ) throws AppException {
        CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));

        try {
            // The key holds both ids, so the same host address id in two collections is cached
            // separately. Guava makes concurrent requests for one key share a single load. It
            // wraps a loader exception in ExecutionException or UncheckedExecutionException, which
            // the catch below turns into a 500.
            HostIPMapping mapping = collectionHostIPMappingCache.get(new HostAddrKey(collectionId, hostAddressId));
            return mapping;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Cannot get ip mapping for host address id: {} for collection {}", 
                    new Object[]{hostAddressId, collectionId, ex});
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error looking up host ip mapping", ex);
        }
    }

    /**
     * Counts the collection's threat items at one significance, scoped to its data source. JAX-RS
     * converts the significance query parameter into Score.Significance.
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/item-count-by-significance")
    @Consumes(MediaType.APPLICATION_JSON)
    public ResultWrapper<Long> getThreatItemCount(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @NotNull @QueryParam("significance") Score.Significance significance
    ) throws AppException {
        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));

        try {
            Long count = QueryHelper.getThreatItemCount(collectionId, session.getDataSourceObjId(), significance);
            // The count is returned inside a ResultWrapper rather than as a bare Long.
            return new ResultWrapper<>(count);
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting threat item count for collection {}", collectionId, ex);
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while getting threat item count for collection " + collectionId,
                    ex);
        }
    }

    /**
     * Lists the collection's threat items at one significance. The timeline endpoint above calls
     * this through SessionItemsManager.getInstance() to collect record ids for its score filter.
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/items-by-significance")
    @Consumes(MediaType.APPLICATION_JSON)
    public List<ThreatItem> getThreatItems(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @NotNull @QueryParam("significance") Score.Significance significance
    ) throws AppException {
        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));

        try {
            return QueryHelper.getThreatItems(collectionId, session.getDataSourceObjId(), significance);
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting threat items by significance {} for collection {}",
                    new Object[]{significance, collectionId, ex});
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while getting threat items for collection by significance " + collectionId, ex);
        }
    }

    @Override
    @GET
    @Timed
    @Path("/{collectionId}/process-instance")
    @Consumes(MediaType.APPLICATION_JSON)
    public List<CTProcessInstance> getProcessInstance(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") ProcessQueryConstraints.JSONParamAdaptor constraints
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {
            // Instances, groups and counts all take the same ProcessQueryConstraints adaptor, and
            // each passes the parsed constraints with the data source object id to its own
            // QueryHelper method.
            return QueryHelper.getProcessInstance(collectionId, session.getDataSourceObjId(), constraints.getConstraints());
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting process instance items. Constraints {} ", constraints, ex);
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while querying for process instance item. Collection Id: " + collectionId,
                    ex);
        }

    }

    @Override
    @GET
    @Timed
    @Path("/{collectionId}/process-group")
    @Consumes(MediaType.APPLICATION_JSON)
    public List<CTProcessGroup> getProcessGroup(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") ProcessQueryConstraints.JSONParamAdaptor cAdaptor
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {

            // Groups use the same constraint form as process-instance; any grouping is done inside
            // QueryHelper.
            return QueryHelper.getProcessGroup(collectionId, session.getDataSourceObjId(), cAdaptor.getConstraints());
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting process Group items.  Collection Id {}. Constraints {}",
                    new Object[]{collectionId, cAdaptor.getConstraints(), ex});
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while getting process group items.Collection Id: " + collectionId,
                    ex);
        }
    }

    @Override
    @GET
    @Timed
    @Path("/{collectionId}/process-count")
    @Consumes(MediaType.APPLICATION_JSON)
    public ResultWrapper<Integer> getProcessCount(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") ProcessQueryConstraints.JSONParamAdaptor cAdaptor
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {

            // The count query takes the same constraints as the instance and group queries;
            // QueryHelper builds the wrapped result.
            return QueryHelper.getProcessCount(collectionId, session.getDataSourceObjId(), cAdaptor.getConstraints());
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting process Group items.  Collection Id {}. Constraints {}",
                    new Object[]{collectionId, cAdaptor.getConstraints(), ex});
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while getting process items count.Collection Id: " + collectionId,
                    ex);
        }
    }

    @Override
    @GET
    @Timed
    @Path("/{collectionId}/logon-sessions")
    @Consumes(MediaType.APPLICATION_JSON)
    public List<CTLogonSession> getLogonSessions(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") LogonSessionQueryConstraints.JSONParamAdaptor cAdaptor
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {
            // The parsed LogonSessionQueryConstraints go to QueryHelper together with the data
            // source object id. The error log prints the adaptor's JSON form.
            return QueryHelper.getLogonSessions(collectionId, session.getDataSourceObjId(), cAdaptor.getConstraints());
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting logon session items by constraints {},. Collection Id {}",
                    new Object[]{cAdaptor.toJSON(), collectionId, ex});
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while querying for logon session item. Collection Id: " + collectionId,
                    ex);
        }
    }

    /**
     * This HTTP entry point takes significance as raw text so that a missing or blank value can
     * mean no significance filter. It converts that text, then passes every argument to the typed
     * overload below.
     */
    @GET
    @Timed
    @Path("/{collectionId}/windows-events")
    @Consumes(MediaType.APPLICATION_JSON)
    public List<CTWindowsEvent> getWindowsEvents(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @QueryParam("significance") String _significance,
            @QueryParam("user") Long userId,
            @QueryParam("log-type") CTWindowsEvent.LogType logType,
            @QueryParam("event-ids") Set<Long> eventIds,
            @QueryParam("sort-order") SQLHelper.SortOrder sortOrder,
            @QueryParam("offset") Long offset,
            @QueryParam("limit") Long limit
    ) throws AppException {

        Score.Significance significance = null;
        // Only a non-blank string is parsed; null, empty or whitespace-only text leaves
        // significance null. This runs outside any try in this class, so an exception from
        // fromString is not turned into an AppException here.
        if (!StringUtils.isBlank(_significance)) {
            significance = Score.Significance.fromString(_significance);
        }

        return getWindowsEvents(collectionId, significance, userId, logType, eventIds, sortOrder, offset, limit);
    }

    /**
     * This typed overload implements the interface method and carries no HTTP method of its own.
     * It checks the collection and passes every optional filter, including a null significance,
     * unchanged to QueryHelper.
     */
    @Override
    public List<CTWindowsEvent> getWindowsEvents(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @QueryParam("significance") Score.Significance significance,
            @QueryParam("user") Long userId,
            @QueryParam("log-type") CTWindowsEvent.LogType logType,
            @QueryParam("event-ids") Set<Long> eventIds,
            @QueryParam("sort-order") SQLHelper.SortOrder sortOrder,
            @QueryParam("offset") Long offset,
            @QueryParam("limit") Long limit
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {
            // All filters, the sort order, offset and limit go to QueryHelper together with the
            // data source object id; none are checked here.
            return QueryHelper.getWindowsEvents(collectionId, session.getDataSourceObjId(), significance, userId, logType, eventIds, sortOrder, offset, limit);
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting logon event items by user {}, offset {}, limit {}. Collection Id {}",
                    new Object[]{userId, offset, limit, collectionId, ex});
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while querying for windows event. Collection Id: " + collectionId,
                    ex);
        }

    }

    /**
     * Works in two steps. SearchQueryHelper finds matching object ids within the data source,
     * bounded by maxResultsCount and filterTypes, and then the by-id getItems loads them. In
     * server mode that second step reuses cached items.
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/search-items")
    @Consumes(MediaType.APPLICATION_JSON)
    public List<ThreatItem> searchItems(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @NotNull @NotBlank
            @QueryParam("searchTerm") String searchTerm,
            @NotNull @Positive
            @QueryParam("limit") Long maxResultsCount,
            @NotNull
            @QueryParam("filterTypes") Set<String> filterTypes
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));

        try {
            Set<Long> objectIds = SearchQueryHelper.searchThreatItems(collectionId, 
                    session.getDataSourceObjId(), searchTerm, maxResultsCount, filterTypes);
            // This goes through the by-id getItems, so the collection is checked again. Any
            // AppException from there is caught below and wrapped in a new 500.
            return getItems(collectionId, objectIds);
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while searching threat items for '{}' for collection {}", new Object[]{searchTerm, collectionId, ex});
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while searching threat items for collection " + collectionId, ex);
        }

    }

    /**
     * Returns the process object ids that QueryHelper finds for the given DLL paths within the
     * collection's data source.
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/dll-proc-ids")
    @Consumes(MediaType.APPLICATION_JSON)
    public List<Long> getProcessObjIdsForPaths(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @NotNull
            @QueryParam("dllPaths") Set<String> dllPaths
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));

        try {
            return QueryHelper.getProcessObjIdsForPaths(collectionId, session.getDataSourceObjId(), dllPaths);
        } catch (Throwable ex) {
            LOGGER.error("Error :: Collection {}. Failed while looking up process IDs for {} ", collectionId, dllPaths);
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while looking up process IDs for " + dllPaths, ex);
        }
    }

    /**
     * Groups logon sessions using the same LogonSessionQueryConstraints adaptor as the
     * logon-sessions list, scoped to the collection's data source.
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/logon-session-group")
    @Consumes(MediaType.APPLICATION_JSON)
    public List<LogonSessionGroup> getLogonSessionGroup(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") LogonSessionQueryConstraints.JSONParamAdaptor cAdaptor
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {

            return QueryHelper.getLogonSessionGroup(collectionId, session.getDataSourceObjId(), cAdaptor.getConstraints());
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting login session Group items.  Collection Id {}. Constraints {}",
                    new Object[]{collectionId, cAdaptor.getConstraints(), ex});
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while getting login session Group items.Collection Id: " + collectionId,
                    ex);
        }

    }

    /**
     * Counts logon sessions for one set of constraints, using the same adaptor type as the list
     * and group endpoints; QueryHelper returns the wrapped count.
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/logon-session-count")
    @Consumes(MediaType.APPLICATION_JSON)
    public ResultWrapper<Integer> getLogonSessionCount(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") LogonSessionQueryConstraints.JSONParamAdaptor cAdaptor
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {
            return QueryHelper.getLogonSessionCount(collectionId, session.getDataSourceObjId(), cAdaptor.getConstraints());
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting login session Group items.  Collection Id {}. Constraints {}",
                    new Object[]{collectionId, cAdaptor.getConstraints(), ex});
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while getting login session Group items.Collection Id: " + collectionId,
                    ex);
        }

    }

    /**
     * Returns the available logon session filter values for the collection's data source.
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/logon-session-filters")
    @Consumes(MediaType.APPLICATION_JSON)
    public LogonSessionFilters getLogonSessionFilters(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @QueryParam("direction") String direction
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {

            // direction is passed through as raw, possibly null text; this class neither parses
            // nor checks it.
            return QueryHelper.getLogonSessionFilters(collectionId, session.getDataSourceObjId(), direction);
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting login session Group filters.  Collection Id {}.  ",
                    collectionId, ex);
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while getting login session Group filters.Collection Id: " + collectionId,
                    ex);
        }

    }

    /**
     * Builds a logon session summary for the requested report types, scoped to the collection's
     * data source.
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/logon-summary-report")
    @Consumes(MediaType.APPLICATION_JSON)
    public LogonSessionSummaryReport getLogonSessionSummaryReport(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId,
            @QueryParam("reportTypes") List<LogonSessionSummaryReport.LogonSessionSummaryReportType> reportTypes
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {
            // When the reportTypes query parameter is absent, JAX-RS supplies an empty list for a
            // List-typed parameter, and that empty list is what QueryHelper receives.
            return QueryHelper.getLogonSessionSummaryReport(collectionId, session.getDataSourceObjId(), reportTypes);
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting logon session summary.  Collection Id {}.  ",
                    collectionId, ex);
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while getting logon session summary. Collection Id: " + collectionId,
                    ex);
        }

    }

    /**
     * Returns item counts keyed by ThreatTypeName for the collection's data source, as computed by
     * QueryHelper.
     */
    @Override
    @GET
    @Timed
    @Path("/{collectionId}/items-count-by-type")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map<ThreatTypeName, Long> getItemsCountByType(
            @NotNull @Positive
            @PathParam("collectionId") Long collectionId
    ) throws AppException {

        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new AppException(Response.Status.NOT_FOUND.getStatusCode(), "Collection not found " + collectionId));
        try {
            return QueryHelper.getItemCountsByType(collectionId, session.getDataSourceObjId());
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting item counts by type.  Collection Id {}.  ",
                    collectionId, ex);
            throw new AppException(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    "Error occurred while getting item counts by type. Collection Id: " + collectionId,
                    ex);
        }
    }
}
