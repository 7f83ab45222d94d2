/*
 * Fetches a collection's items from the server's items REST API over HTTPS and turns the responses
 * into the typed objects that SessionItemsManager callers expect. Each request puts the collection
 * id and an endpoint name under the target from getResourceTarget, asks for JSON, and sends the
 * restApiKey header read from GlobalState at call time. Some responses are mapped straight onto
 * model classes. Others come back as lists of raw maps, and each map becomes a ThreatItem subclass
 * by resolving its type field and choosing a ThreatFactory. Two short-lived Guava caches sit in
 * front of the file-by-path and host-to-IP endpoints, so calls repeated within seconds share one
 * response. Failures inside a request are logged and rethrown as AppException with status 500,
 * while failed null preconditions throw NullPointerException before any request is made.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.api.services.model.HostIPMapping;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.client.AbstractRESTApiClient;
import com.dorrolia.df.cybertriage.core.db.LogonSessionFilters;
import com.dorrolia.df.cybertriage.core.db.LogonSessionQueryConstraints;
import com.dorrolia.df.cybertriage.core.db.SQLHelper;
import com.dorrolia.df.cybertriage.core.db.SourceFileQueryConstraints;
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
import com.dorrolia.df.cybertriage.core.items.type.ThreatFactory;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.ThreatTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.timeline.TimelineQueryDirection;
import com.dorrolia.df.cybertriage.timeline.TimelineResults;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements SessionItemsManager by sending every query to the server instead of answering it
 * locally. Apart from what the base class holds, the instance's only state is the two caches
 * declared below, and Guava caches may be used from several threads at once.
 */
public class SessionItemsManagerClientImpl extends AbstractRESTApiClient implements SessionItemsManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionItemsManagerClientImpl.class);

    /**
     * Base URL template with two %s placeholders, passed to the AbstractRESTApiClient constructor;
     * each method below appends its own path segments to the target that getResourceTarget
     * returns.
     */
    private static final String urlTemplate = "https://%s:%s/api/items";

    /**
     * Only passes the template up; both cache fields are built by their initializers when the
     * instance is created, after this super call.
     */
    public SessionItemsManagerClientImpl() {
        super(urlTemplate);
    }

    /**
     * Returns the collection's target info as the raw JSON object map, without converting it to a
     * model type. A null id fails the precondition with NullPointerException before any request,
     * so callers see that instead of AppException. Any error in the GET, including
     * deserialization, is logged and rethrown as AppException 500.
     */
    @Override
    public Map<String, Object> getTargetInfo(Long collectionId) throws AppException {
        Preconditions.checkNotNull(collectionId, "Collection Id cannot be null");
        // This initial value is never returned: the try either returns the response or the catch
        // throws.
        Map<String, Object> itemsMap = Collections.EMPTY_MAP;
        try {
            itemsMap = (Map<String, Object>) getResourceTarget()
                    .path(collectionId.toString())
                    .path("targetinfo")
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<Map<String, Object>>() {
                    });
            return itemsMap;

        } catch (Throwable ex) {
            LOGGER.error("Error :: Cannot get Items: {} for session {}", DataTypeName.TARGET_INFO.toString(), collectionId, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "GET TARGET INFO failed", ex);
        }
    }

    /**
     * Same GET pattern as getTargetInfo but on the collectioninfo endpoint, with the map wrapped
     * in CTCollectionInfo. That constructor runs inside the try, so an exception it throws also
     * surfaces as AppException 500.
     */
    @Override
    public CTCollectionInfo getCollectionInfo(Long collectionId) throws AppException {

        Preconditions.checkNotNull(collectionId, "Collection Id cannot be null");
        Map<String, Object> imap = Collections.EMPTY_MAP;
        try {
            imap = (Map<String, Object>) getResourceTarget()
                    .path(collectionId.toString())
                    .path("collectioninfo")
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<Map<String, Object>>() {
                    });
            CTCollectionInfo ctCollectionInfo = new CTCollectionInfo(imap);
            return ctCollectionInfo;

        } catch (Throwable ex) {
            LOGGER.error("Error :: Cannot get Items: {} for collection {}",
                    DataTypeName.COLLECTION_INFO.toString(), collectionId, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "GET COLLECTION INFO failed", ex);
        }
    }

    /**
     * Same pattern on the hostinfo endpoint, with the response map wrapped in CTHostInfo inside
     * the try.
     */
    @Override
    public CTHostInfo getHostInfo(Long collectionId) throws AppException {
        Preconditions.checkNotNull(collectionId, "Collection Id cannot be null");

        Map<String, Object> imap = Collections.EMPTY_MAP;
        try {
            imap = (Map<String, Object>) getResourceTarget()
                    .path(collectionId.toString())
                    .path("hostinfo")
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<Map<String, Object>>() {
                    });
            CTHostInfo ctHostInfo = new CTHostInfo(imap);
            return ctHostInfo;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Cannot get Items: {} for collection {}",
                    DataTypeName.COLLECTION_INFO.toString(), collectionId, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "GET HOST INFO failed", ex);
        }
    }

    /**
     * Fetches one page of timeline results from a starting position, passing paging and filter
     * values as query parameters and letting the JSON provider map the body straight onto
     * TimelineResults.
     */
    @Override
    public TimelineResults getTimelineItems(Long collectionId, int limit, TimelineQueryDirection direction, Long timestamp, Long recordId, Set<String> types, Set<String> badScores) throws AppException {
        Preconditions.checkNotNull(collectionId, "Collection Id cannot be null");
        Preconditions.checkNotNull(limit, "Limit cannot be null");
        Preconditions.checkNotNull(direction, "query direction cannot be null");
        Preconditions.checkNotNull(timestamp, "timestamp cannot be null");
        Preconditions.checkNotNull(types, "filter types cannot be null");
        Preconditions.checkNotNull(badScores, "bad Scores cannot be null");

        try {

            // timestamp and limit are converted with String.valueOf, but recordId is passed as is.
            // A null recordId becomes a single null value, which JAX-RS treats as removing that
            // parameter, so the request simply omits it. Each set is expanded with toArray so
            // every element becomes a repeated parameter in the set's iteration order; for
            // example, types {A, B} yields types=A&types=B.
            TimelineResults itemsList = getResourceTarget()
                    .path(collectionId.toString())
                    .path("timeline")
                    .queryParam("limit", String.valueOf(limit))
                    .queryParam("qdir", direction.name())
                    .queryParam("timestamp", String.valueOf(timestamp))
                    .queryParam("recordId", recordId)
                    .queryParam("types", types.toArray())
                    .queryParam("scores", badScores.toArray())
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(TimelineResults.class);
            return itemsList;
        } catch (Throwable ex) {
            LOGGER.error("Error :: invoking timeline items API ", ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking timeline items API", ex);
        }

    }

    /**
     * Asks the server to create the collection's timeline database if it does not exist and
     * returns the server's OperationStatus; the request is a GET. The method body has no null
     * check, so a null id that reaches it throws at collectionId.toString() inside the try and is
     * reported as AppException 500.
     */
    @Override
    public OperationStatus createTimelineDatabaseIfNotExists(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException {


        try {

            OperationStatus operationStatus = getResourceTarget()
                    .path(collectionId.toString())
                    .path("timeline-create")
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(OperationStatus.class);
            return operationStatus;
        } catch (Throwable ex) {
            LOGGER.error("Error :: invoking timeline database creation API ", ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "invoking timeline database creation API.", ex);
        }
    }

    /**
     * Asks the server whether the collection's timeline database can be reached. The server's
     * answer comes back in the OperationStatus, while a failure of the call itself becomes
     * AppException 500. A null id fails inside the try in the same way as in the create call
     * above.
     */
    @Override
    public OperationStatus testConnectToTimelineDatabase(Long collectionId) throws AppException {
        try {
            OperationStatus operationStatus = getResourceTarget()
                    .path(collectionId.toString())
                    .path("timeline-connection")
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(OperationStatus.class);
            return operationStatus;
        } catch (Throwable ex) {
            LOGGER.error("Error :: invoking timeline connection API ", ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking check timeline connection.", ex);
        }
    }

    /**
     * Loads every item of one data type and builds all of them with the single factory chosen from
     * dataTypeName, because the server was asked for exactly that type. Unlike the by-id variant,
     * the type field inside each map is not read here.
     */
    @Override
    public List<ThreatItem> getItems(Long collectionId, DataTypeName dataTypeName) throws AppException {
        Preconditions.checkNotNull(collectionId, "Collection Id cannot be null");
        Preconditions.checkNotNull(dataTypeName, "dataTypeName  cannot be null");
        // Items are added in the order the server returned them. A factory error on any one map
        // aborts the whole call through the catch, so the caller gets either every item or an
        // AppException.
        List<ThreatItem> items = new ArrayList<>();

        List<Map<String, Object>> itemsMap = Collections.EMPTY_LIST;
        try {

            itemsMap = (List<Map<String, Object>>) getResourceTarget()
                    .path(collectionId.toString())
                    .path("by-type")
                    .path(dataTypeName.toString())
                    .request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey()).get(new GenericType<List<Map<String, Object>>>() {
                    });

            ThreatFactory<?> factory = ThreatFactory.get(dataTypeName);
            for (Map<String, Object> map : itemsMap) {
                items.add(factory.newThreatItem(map));
            }
            return items;

        } catch (Throwable ex) {
            LOGGER.error("Error :: Cannot get Items: {} for collection {}", dataTypeName.toString(), collectionId, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking Session getItems"
                    + " Item Data Type Name: " + dataTypeName.toString() + " Collection id:" + collectionId, ex);
        }
    }

    /**
     * Fetches items of mixed types by object id. The id set is sent as the JSON body of a POST,
     * and each returned map has its own type resolved before it is built.
     */
    @Override
    public List<ThreatItem> getItems(Long collectionId, Set<Long> objectIds) throws AppException {
        Preconditions.checkNotNull(collectionId, "Collection Id cannot be null");
        Preconditions.checkNotNull(objectIds, "objcet ids  cannot be null");

        // An empty set returns the shared immutable EMPTY_LIST without any request, so adding to
        // that result throws UnsupportedOperationException. Non-empty input returns a mutable
        // ArrayList.
        if (objectIds.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        List<ThreatItem> items = new ArrayList<>();
        List<Map<String, Object>> itemsMap = Collections.EMPTY_LIST;
        try {
            // post returns a Response, and readEntity deserializes its body into a list of maps;
            // the result order follows the server's response.
            itemsMap = (List<Map<String, Object>>) getResourceTarget()
                    .path(collectionId.toString())
                    .path("by-id")
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .post(Entity.entity(objectIds, MediaType.APPLICATION_JSON))
                    .readEntity(new GenericType<List<Map<String, Object>>>() {
                    });

            for (Map<String, Object> map : itemsMap) {
                DataTypeName dataTypeName = null;
                //for factory to work, we need to give datatype to it
                //first check if header type is threatitem (like scored object etc)
                //then get it's subtype, and pass it to factory.
                String typeString = (String) map.getOrDefault(FieldName.TYPE.toString(), "NA");

                // If both lookups throw IllegalArgumentException, the error is only logged, and
                // dataTypeName stays null when it is passed to ThreatFactory.get.
                try {
                    //check if typestring is of datatype
                    dataTypeName = DataTypeName.fromString(typeString);
                } catch (IllegalArgumentException ex) {
                    //can be thread item subtype                     
                    try {
                        dataTypeName = ThreatFactory.getDatatypeFromSubType(typeString);
                    } catch (IllegalArgumentException ix) {
                        LOGGER.error("Error converting type to datatypename {}", typeString, ex);
                    }
                }

                // The factory is looked up for each map because one response can hold several
                // types. An exception from get or newThreatItem ends the loop, and the whole call
                // fails as AppException.
                ThreatFactory<?> factory = ThreatFactory.get(dataTypeName);
                items.add(factory.newThreatItem(map));
            }
            return items;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Cannot get Items by object id for collection {}", collectionId, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error invoking get Items by Object Id. Collection Id: " + collectionId, ex);
        }
    }

    /**
     * Caches file lookups by collection and path: at most 1000 entries, each dropped 15 seconds
     * after it was loaded, so a burst of lookups for the same path makes a single request. The
     * loader delegates to _getFilesByPath, and Guava wraps the checked AppException it throws in
     * ExecutionException. Concurrent misses on the same key wait for one load instead of each
     * making a request.
     */
    private LoadingCache<FileCacheKey, List<CTFile>> cachedFileLookups = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(15, TimeUnit.SECONDS)
            .build(new CacheLoader<>() {
                @Override
                public List<CTFile> load(FileCacheKey key) throws AppException {
                    return _getFilesByPath(key.collectionId(), key.filePath());
                }
            });

    /**
     * Uncached file lookup, reached only through the cache loader. It sends the path as the
     * by-path query value and converts each returned map with transformMapToThreatItem.
     */
    private List<CTFile> _getFilesByPath(Long collectionId, String filePath) throws AppException {
        List<CTFile> items = new ArrayList<>();
        List<Map<String, Object>> itemsMap = Collections.EMPTY_LIST;
        try {
            // The path goes in through a {filePath} template that is resolved at once, so the
            // value is substituted as a template value and not written into the query string as
            // raw text.
            itemsMap = (List<Map<String, Object>>) getResourceTarget()
                    .path(collectionId.toString())
                    .path("files")
                    .queryParam("by-path", "{filePath}")
                    .resolveTemplate("filePath", filePath)
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<Map<String, Object>>>() {
                }
                    );

            // transformMapToThreatItem casts every built item to CTFile. A map of any other type
            // throws ClassCastException, which the catch below turns into AppException.
            transformMapToThreatItem(itemsMap, items);
            return items;

        } catch (Throwable ex) {
            LOGGER.error("Error :: Collection {}. Failed while looking up files by path {} ", collectionId, filePath, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occurred while looking up files by path: " + filePath, ex);
        }
    }

    /**
     * Cached entry point. Every call for the same (collectionId, filePath) within 15 seconds of
     * the load gets the same list object from the cache, so a change one caller makes to that list
     * is seen by later callers.
     */
    @Override
    public List<CTFile> getFilesByPath(Long collectionId, String filePath) throws AppException {
        Preconditions.checkNotNull(collectionId, "Collection Id cannot be null");
        Preconditions.checkNotNull(filePath, "File path cannot be null");
        try {
            // FileCacheKey is a record, so keys with an equal id and path are equal and hit the
            // same cache entry.
            FileCacheKey key = new FileCacheKey(collectionId, filePath);
            return cachedFileLookups.get(key);
        } catch (ExecutionException ex) {
            // getCause unwraps the loader's AppException, which becomes the cause of a fresh
            // AppException with status 500; the ExecutionException wrapper is not kept.
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occurred while looking up files by path: " + filePath, ex.getCause());
        }
    }

    /**
     * Fetches the collection's files-with-score list and converts each map to CTFile with the same
     * type resolution and cast as the path lookup. There is no caching and no null check on
     * collectionId, so a null id fails inside the try as AppException.
     */
    @Override
    public List<CTFile> getFilesWithAnalysisResultsOrMD5(Long collectionId) throws AppException {
        List<CTFile> items = new ArrayList<>();
        List<Map<String, Object>> itemsMap = Collections.EMPTY_LIST;
        try {
            itemsMap = (List<Map<String, Object>>) getResourceTarget()
                    .path(collectionId.toString())
                    .path("files-with-score")
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<Map<String, Object>>>() {
                    });

            transformMapToThreatItem(itemsMap, items);
            return items;

        } catch (Throwable ex) {
            LOGGER.error("Error :: Collection {}. Failed while looking up files by   {} ", collectionId, "files-with-score");
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occurred while looking up files by : files-with-score", ex);
        }
    }

    /**
     * Shared converter for the two file queries. It appends one CTFile per map to the caller's
     * list in input order, resolving each map's type first by name and then by threat subtype. It
     * changes the list passed in instead of returning a new one, and the CTFile cast means any
     * non-file type in the input throws ClassCastException out of this method.
     */
    private void transformMapToThreatItem(List<Map<String, Object>> itemsMap, List<CTFile> items) throws IllegalArgumentException {
        for (Map<String, Object> map : itemsMap) {
            DataTypeName dataTypeName = null;
            //for factory to work, we need to give datatype to it
            //first check if header type is threatitem (like scored object etc)
            //then get it's subtype, and pass it to factory.
            String typeString = (String) map.getOrDefault(FieldName.TYPE.toString(), "NA");

            try {
                //check if typestring is of datatype
                dataTypeName = DataTypeName.fromString(typeString);
            } catch (IllegalArgumentException ex) {
                //can be thread item subtype                     
                try {
                    dataTypeName = ThreatFactory.getDatatypeFromSubType(typeString);
                } catch (IllegalArgumentException ix) {
                    LOGGER.error("Error converting type to datatypename {}", typeString, ex);
                }

            }
            // When neither lookup matched, dataTypeName is still null here and is passed to
            // ThreatFactory.get unchanged.
            ThreatFactory<?> factory = ThreatFactory.get(dataTypeName);
            items.add((CTFile) factory.newThreatItem(map));
        }
    }

    /**
     * Returns the object ids of the collection's source files exactly as the server lists them,
     * with the numbers deserialized as Long through the GenericType.
     */
    @Override
    public List<Long> getSourceFileIDs(Long collectionId) throws AppException {
        try {
            List<Long> objIds = (List<Long>) getResourceTarget()
                    .path(collectionId.toString())
                    .path("source-files")
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<Long>>() {
                    });
            return objIds;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Collection {}. Failed while looking up files by   {} ", collectionId, "source-files");
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occurred while looking up files by : source-files", ex);
        }
    }

    /**
     * Queries source file details filtered by constraints. The adaptor serializes the constraints
     * to URL-encoded JSON, sent as one constraints query parameter, and the list is deserialized
     * directly into SourceFileInfo objects.
     */
    @Override
    public List<SourceFileInfo> getSourceFileInfo(@NotNull @Positive @PathParam("collectionId") Long collectionId, @QueryParam("constraints") SourceFileQueryConstraints.JSONParamAdaptor cAdaptor) throws AppException {

        try {
            WebTarget target = getResourceTarget().path(collectionId.toString()).path("source-file-info");

            // A null cAdaptor throws here inside the try; the catch below does not touch cAdaptor,
            // so the failure surfaces as AppException 500.
            target = target.queryParam("constraints", cAdaptor.toURLEncodedJSON());
            List<SourceFileInfo> infoList = target.request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<SourceFileInfo>>() {
                    });

            return infoList;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Collection {}. Failed while looking up files by   {} ", collectionId, "source-file-info");
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occurred while looking up files by : source-file-info", ex);
        }
    }

    /**
     * Uses the same constraints encoding as getSourceFileInfo against the count endpoint. The body
     * is read with the raw ResultWrapper class and assigned without a check to
     * ResultWrapper<Integer>.
     */
    @Override
    public ResultWrapper<Integer> getSourceFileInfoCount(@NotNull @Positive @PathParam("collectionId") Long collectionId, @QueryParam("constraints") SourceFileQueryConstraints.JSONParamAdaptor cAdaptor) throws AppException {
        try {
            WebTarget target = getResourceTarget().path(collectionId.toString()).path("source-file-info-count");

            target = target.queryParam("constraints", cAdaptor.toURLEncodedJSON());
            ResultWrapper<Integer> count = target.request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(ResultWrapper.class);

            return count;
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting getSourceFileInfoCount : Collection Id {}. Constraints {}", collectionId, cAdaptor.getConstraints(), ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking get getSourceFileInfoCount.", ex);
        }
    }

    /**
     * Counts items at one significance level, sending significance.getName() as the query value. A
     * null significance or collectionId throws NullPointerException inside the try and is reported
     * as AppException 500.
     */
    @Override
    public ResultWrapper<Long> getThreatItemCount(Long collectionId, Score.Significance significance) throws AppException {
        try {

            ResultWrapper<Long> resultWrapper = getResourceTarget()
                    .path(collectionId.toString())
                    .path("item-count-by-significance")
                    .queryParam("significance", significance.getName())
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<ResultWrapper<Long>>() {
                    });
            return resultWrapper;
        } catch (Throwable ex) {
            LOGGER.error("Error ::Failed to get item count for significance {} for collection {} ", significance, collectionId, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking get item count for significance.", ex);
        }
    }

    /**
     * Caches host-to-IP lookups by (collectionId, hostAddressId): up to 5000 entries, each kept
     * for 10 seconds after loading. The loader makes the HTTP call itself and lets any exception
     * escape, so failures reach the caller wrapped by Guava. Because Guava loaders may not return
     * null, a null response body makes the load fail with InvalidCacheLoadException.
     */
    private final LoadingCache<SessionItemsManager.HostAddrKey, HostIPMapping> collectionHostIPMappingCache
            = CacheBuilder.newBuilder().maximumSize(5000)
                    .expireAfterWrite(10, TimeUnit.SECONDS)
                    .build(new CacheLoader<>() {
                        @Override
                        public HostIPMapping load(SessionItemsManager.HostAddrKey key) throws Exception {
                            // A null hostAddressId is passed as a single null value, which JAX-RS
                            // treats as removing the parameter, so the request is sent without
                            // hostAddrId.
                            HostIPMapping mapping = getResourceTarget()
                                    .path(key.collectionId().toString())
                                    .path("host-to-ips-mapping")
                                    .queryParam("hostAddrId", key.hostAddressId())
                                    .request(MediaType.APPLICATION_JSON)
                                    .header("restApiKey", GlobalState.getRestAPIKey())
                                    .get(HostIPMapping.class);
                            return mapping;
                        }
                    });

    /**
     * Serves mappings from the cache. Catching Throwable covers ExecutionException,
     * UncheckedExecutionException and InvalidCacheLoadException alike; each is logged and rethrown
     * as AppException 500 with the Guava exception as the cause.
     */
    @Override
    public HostIPMapping getHostToIPAddressMapping(Long collectionId, Long hostAddressId) throws AppException {
        try {
            HostIPMapping mapping = collectionHostIPMappingCache.get(new SessionItemsManager.HostAddrKey(collectionId, hostAddressId));
            return mapping;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Cannot get ip mapping for host address id: {} for collection {}", hostAddressId, collectionId, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error looking up host ip mapping", ex);
        }
    }

    /**
     * Loads items of mixed types at one significance level. Each map's type is resolved the same
     * way as in the by-id getItems, and items are returned as plain ThreatItem with no cast, so
     * any resolved type is accepted.
     */
    @Override
    public List<ThreatItem> getThreatItems(Long collectionId, Score.Significance significance) throws AppException {
        Preconditions.checkNotNull(collectionId, "Collection Id cannot be null");
        Preconditions.checkNotNull(significance, "significance  cannot be null");

        List<ThreatItem> items = new ArrayList<>();

        List<Map<String, Object>> itemsMap = Collections.EMPTY_LIST;
        try {

            itemsMap = (List<Map<String, Object>>) getResourceTarget()
                    .path(collectionId.toString())
                    .path("items-by-significance")
                    .queryParam("significance", significance.getName())
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<Map<String, Object>>>() {
                    });

            for (Map<String, Object> map : itemsMap) {
                DataTypeName dataTypeName = null;
                //for factory to work, we need to give datatype to it
                //first check if header type is threatitem (like scored object etc)
                //then get it's subtype, and pass it to factory.
                String typeString = (String) map.getOrDefault(FieldName.TYPE.toString(), "NA");

                try {
                    //check if typestring is of datatype
                    dataTypeName = DataTypeName.fromString(typeString);
                } catch (IllegalArgumentException ex) {
                    //can be thread item subtype                     
                    try {
                        dataTypeName = ThreatFactory.getDatatypeFromSubType(typeString);
                    } catch (IllegalArgumentException ix) {
                        LOGGER.error("Error converting type to datatypename {}", typeString, ex);
                    }
                }

                // dataTypeName may still be null here when neither lookup accepted the type
                // string.
                ThreatFactory<?> factory = ThreatFactory.get(dataTypeName);
                items.add(factory.newThreatItem(map));
            }

            return items;

        } catch (Throwable ex) {
            LOGGER.error("Error :: Cannot get item for significance: {} for collection {}", significance, collectionId, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking get items with score.", ex);
        }
    }

    /**
     * Fetches process instances that match the constraints. Each map is built through its resolved
     * factory and cast to CTProcessInstance, so a response holding another type throws
     * ClassCastException and the call ends as AppException.
     */
    @Override
    public List<CTProcessInstance> getProcessInstance(@NotNull @Positive @PathParam("collectionId") Long collectionId, @QueryParam("constraints") ProcessQueryConstraints.JSONParamAdaptor cAdaptor) throws AppException {

        Preconditions.checkNotNull(collectionId, "Collection Id cannot be null");
        List<CTProcessInstance> items = new ArrayList<>();

        List<Map<String, Object>> itemsMap = Collections.EMPTY_LIST;
        try {
            WebTarget target = getResourceTarget().path(collectionId.toString()).path("process-instance");

            // The constraints travel as one URL-encoded JSON value in the constraints parameter,
            // not as separate query fields. A null cAdaptor fails here inside the try.
            target = target.queryParam("constraints", cAdaptor.toURLEncodedJSON());
            itemsMap = (List<Map<String, Object>>) target.request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<Map<String, Object>>>() {
                    });

            for (Map<String, Object> map : itemsMap) {
                DataTypeName dataTypeName = null;
                //for factory to work, we need to give datatype to it
                //first check if header type is threatitem (like scored object etc)
                //then get it's subtype, and pass it to factory.
                String typeString = (String) map.getOrDefault(FieldName.TYPE.toString(), "NA");

                try {
                    //check if typestring is of datatype
                    dataTypeName = DataTypeName.fromString(typeString);
                } catch (IllegalArgumentException ex) {
                    //can be thread item subtype                     
                    try {
                        dataTypeName = ThreatFactory.getDatatypeFromSubType(typeString);
                    } catch (IllegalArgumentException ix) {
                        LOGGER.error("Error converting type to datatypename {}", typeString, ex);
                    }

                }

                ThreatFactory<?> factory = ThreatFactory.get(dataTypeName);
                items.add((CTProcessInstance) factory.newThreatItem(map));
            }

            return items;

        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting process instance. Collection Id {}.  constraints :{}", collectionId, cAdaptor, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking get process instance.", ex);
        }
    }

    /**
     * Unlike getProcessInstance, the JSON provider deserializes the groups straight into
     * CTProcessGroup, with no factory or type resolution.
     */
    @Override
    public List<CTProcessGroup> getProcessGroup(@NotNull @Positive @PathParam("collectionId") Long collectionId, @QueryParam("constraints") ProcessQueryConstraints.JSONParamAdaptor cAdaptor) throws AppException {
        try {
            WebTarget target = getResourceTarget().path(collectionId.toString()).path("process-group");

            target = target.queryParam("constraints", cAdaptor.toURLEncodedJSON());
            List<CTProcessGroup> items = target.request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<CTProcessGroup>>() {
                    });
            return items;
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting ProcessGroup : Collection Id {}. Constraints {}", collectionId, cAdaptor.getConstraints(), ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking get ProcessGroup.", ex);
        }
    }

    /**
     * Returns the number of processes matching the same constraints encoding used by the other
     * process queries; the ResultWrapper is read with the raw class.
     */
    @Override
    public ResultWrapper<Integer> getProcessCount(@NotNull @Positive @PathParam("collectionId") Long collectionId, @QueryParam("constraints") ProcessQueryConstraints.JSONParamAdaptor cAdaptor) throws AppException {
        try {
            WebTarget target = getResourceTarget().path(collectionId.toString()).path("process-count");

            target = target.queryParam("constraints", cAdaptor.toURLEncodedJSON());
            ResultWrapper<Integer> count = target.request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(ResultWrapper.class);

            return count;
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting getProcessCount : Collection Id {}. Constraints {}", collectionId, cAdaptor.getConstraints(), ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking get getProcessCount.", ex);
        }
    }

    /**
     * Fetches logon sessions that match the constraints. Each map is built through its resolved
     * factory and cast to CTLogonSession, so a different type in the response aborts the call with
     * AppException.
     */
    @Override
    public List<CTLogonSession> getLogonSessions(@NotNull @Positive @PathParam("collectionId") Long collectionId, @QueryParam("constraints") LogonSessionQueryConstraints.JSONParamAdaptor cAdaptor) throws AppException {
        try {
            WebTarget target = getResourceTarget().path(collectionId.toString()).path("logon-sessions");

            target = target.queryParam("constraints", cAdaptor.toURLEncodedJSON());
            List<CTLogonSession> items = new ArrayList<>();
            List<Map<String, Object>> itemsMap = Collections.EMPTY_LIST;

            itemsMap = (List<Map<String, Object>>) target.request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<Map<String, Object>>>() {
                    });

            for (Map<String, Object> map : itemsMap) {
                DataTypeName dataTypeName = null;
                //for factory to work, we need to give datatype to it
                //first check if header type is threatitem (like scored object etc)
                //then get it's subtype, and pass it to factory.
                String typeString = (String) map.getOrDefault(FieldName.TYPE.toString(), "NA");

                try {
                    //check if typestring is of datatype
                    dataTypeName = DataTypeName.fromString(typeString);
                } catch (IllegalArgumentException ex) {
                    //can be thread item subtype                     
                    try {
                        dataTypeName = ThreatFactory.getDatatypeFromSubType(typeString);
                    } catch (IllegalArgumentException ix) {
                        LOGGER.error("Error converting type to datatypename {}", typeString, ex);
                    }

                }
                // As in the other loops, a type string that neither lookup accepts leaves
                // dataTypeName null here.
                ThreatFactory<?> factory = ThreatFactory.get(dataTypeName);
                items.add((CTLogonSession) factory.newThreatItem(map));
            }
            return items;
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting LogonSessionGroup : Collection Id {}. Constraints {}", collectionId, cAdaptor.getConstraints(), ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking get LogonSessionGroup.", ex);
        }
    }

    /**
     * Pages through Windows events with optional filters. Every filter may be null: a null is
     * either dropped from the query or replaced by a default, so user, offset and limit are always
     * sent.
     */
    @Override
    public List<CTWindowsEvent> getWindowsEvents(@NotNull @Positive @PathParam("collectionId") Long collectionId, @QueryParam("significance") Score.Significance significance, @QueryParam("user") Long userId, @QueryParam("log-Type") CTWindowsEvent.LogType logType, @QueryParam("event-ids") Set<Long> eventIds, @QueryParam("sort-order") SQLHelper.SortOrder sortOrder, @QueryParam("offset") Long offset, @QueryParam("limit") Long limit) throws AppException {
        Preconditions.checkNotNull(collectionId, "Collection Id cannot be null");
        List<CTWindowsEvent> items = new ArrayList<>();
        List<Map<String, Object>> itemsMap = Collections.EMPTY_LIST;

        try {
            WebTarget target = getResourceTarget()
                    .path(collectionId.toString())
                    .path("windows-events");

            // In JAX-RS a single null value removes the parameter, so a null significance here,
            // and likewise a null logType or sortOrder below, leaves that filter out of the URL.
            target = target.queryParam("significance", significance == null ? null : significance.getName());
            // A null user becomes -1 instead of being dropped, so the server always receives a
            // user value.
            target = target.queryParam("user", userId == null ? -1 : userId);
            target = target.queryParam("log-type", logType);

            // Each id is added as its own event-ids parameter, and the template is resolved at
            // once so the {eventId} name is free again on the next pass; for example, ids {7, 9}
            // give event-ids=7&event-ids=9. A null or empty set adds none.
            if (eventIds != null) {
                for (Long eventId : eventIds) {
                    target = target.queryParam("event-ids", "{eventId}").resolveTemplate("eventId", eventId);
                }
            }

            target = target.queryParam("sort-order", sortOrder == null ? null : sortOrder.getName());
            // Missing paging values get defaults: a null offset becomes 0 and a null limit becomes
            // 1000, so offset 2000 with limit null sends offset=2000&limit=1000.
            target = target.queryParam("offset", offset == null ? 0 : offset);
            target = target.queryParam("limit", limit == null ? 1000 : limit);

            itemsMap = (List<Map<String, Object>>) target
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<Map<String, Object>>>() {
                    });

            for (Map<String, Object> map : itemsMap) {
                DataTypeName dataTypeName = null;
                //for factory to work, we need to give datatype to it
                //first check if header type is threatitem (like scored object etc)
                //then get it's subtype, and pass it to factory.
                String typeString = (String) map.getOrDefault(FieldName.TYPE.toString(), "NA");

                try {
                    //check if typestring is of datatype
                    dataTypeName = DataTypeName.fromString(typeString);
                } catch (IllegalArgumentException ex) {
                    //can be thread item subtype                     
                    try {
                        dataTypeName = ThreatFactory.getDatatypeFromSubType(typeString);
                    } catch (IllegalArgumentException ix) {
                        LOGGER.error("Error converting type to datatypename {}", typeString, ex);
                    }

                }
                ThreatFactory<?> factory = ThreatFactory.get(dataTypeName);
                // The cast to CTWindowsEvent means a map that resolves to any other type aborts
                // the whole call with AppException.
                items.add((CTWindowsEvent) factory.newThreatItem(map));
            }
            return items;

        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting windows events by user {}, offset {}, limit {}. Collection Id {}", userId, offset, limit, collectionId, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking get windows events.", ex);
        }
    }

    /**
     * Runs a server-side search for searchTerm, capped at maxResultsCount and narrowed by
     * filterTypes. Each hit is built with its own resolved type and returned as a plain
     * ThreatItem.
     */
    @Override
    public List<ThreatItem> searchItems(Long collectionId, String searchTerm, Long maxResultsCount, Set<String> filterTypes) throws AppException {
        Preconditions.checkNotNull(collectionId, "Collection Id cannot be null");
        Preconditions.checkNotNull(searchTerm, "Search term cannot be null");
        Preconditions.checkNotNull(maxResultsCount, "Max results count cannot be null");
        Preconditions.checkNotNull(filterTypes, "Filter types cannot be null");
        List<ThreatItem> items = new ArrayList<>();

        List<Map<String, Object>> itemsMap = Collections.EMPTY_LIST;
        try {
            // The term goes through a {searchTerm} template, so it is substituted as a value.
            // filterTypes expands to one filterTypes parameter per element, and the cap is sent
            // under the name limit.
            itemsMap = (List<Map<String, Object>>) getResourceTarget()
                    .path(collectionId.toString())
                    .path("search-items")
                    .queryParam("searchTerm", "{searchTerm}").resolveTemplate("searchTerm", searchTerm)
                    .queryParam("filterTypes", filterTypes.toArray())
                    .queryParam("limit", maxResultsCount)
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<Map<String, Object>>>() {
                    });

            for (Map<String, Object> map : itemsMap) {
                DataTypeName dataTypeName = null;
                //for factory to work, we need to give datatype to it
                //first check if header type is threatitem (like scored object etc)
                //then get it's subtype, and pass it to factory.
                String typeString = (String) map.getOrDefault(FieldName.TYPE.toString(), "NA");

                try {
                    //check if typestring is of datatype
                    dataTypeName = DataTypeName.fromString(typeString);
                } catch (IllegalArgumentException ex) {
                    //can be thread item subtype                     
                    try {
                        dataTypeName = ThreatFactory.getDatatypeFromSubType(typeString);
                    } catch (IllegalArgumentException ix) {
                        LOGGER.error("Error converting type to datatypename {}", typeString, ex);
                    }
                }
                ThreatFactory<?> factory = ThreatFactory.get(dataTypeName);
                items.add(factory.newThreatItem(map));
            }
            return items;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Cannot search items for: '{}' for collection {}", searchTerm, collectionId, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking search items.", ex);
        }
    }

    /**
     * Asks the dll-proc-ids endpoint for process object ids for the given DLL paths and returns
     * the id list the server sends back.
     */
    @Override
    public List<Long> getProcessObjIdsForPaths(Long collectionId, Set<String> dllPaths) throws AppException {
        try {
            WebTarget target = getResourceTarget()
                    .path(collectionId.toString())
                    .path("dll-proc-ids");
            // Adds one dllPaths parameter per path, resolving each at once so the template name
            // can be reused. An empty set sends none, and a null set throws in the loop inside the
            // try and is reported as AppException.
            for (String dllPath : dllPaths) {
                target = target.queryParam("dllPaths", "{dllPath}").resolveTemplate("dllPath", dllPath);
            }

            List<Long> objIds = (List<Long>) target
                    .request(MediaType.APPLICATION_JSON).header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<Long>>() {
                    });
            return objIds;
        } catch (Throwable ex) {
            LOGGER.error("Error :: Collection {}. Failed while looking up process IDs for {} ({}) ", collectionId, dllPaths, "dll-proc-ids");
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occurred while looking up process IDs for " + dllPaths, ex);
        }
    }

    /**
     * The JSON provider deserializes logon session groups straight into LogonSessionGroup, using
     * the same constraints encoding as getLogonSessions.
     */
    @Override
    public List<LogonSessionGroup> getLogonSessionGroup(@NotNull @Positive @PathParam("collectionId") Long collectionId, @QueryParam("constraints") LogonSessionQueryConstraints.JSONParamAdaptor cAdaptor) throws AppException {
        try {
            WebTarget target = getResourceTarget().path(collectionId.toString()).path("logon-session-group");

            target = target.queryParam("constraints", cAdaptor.toURLEncodedJSON());
            List<LogonSessionGroup> items = target.request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<List<LogonSessionGroup>>() {
                    });
            return items;
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting LogonSessionGroup : Collection Id {}. Constraints {}", collectionId, cAdaptor.getConstraints(), ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking get LogonSessionGroup.", ex);
        }
    }

    /**
     * Returns the count for the same logon session constraints, read into a ResultWrapper with the
     * raw class.
     */
    @Override
    public ResultWrapper<Integer> getLogonSessionCount(@NotNull @Positive @PathParam("collectionId") Long collectionId, @QueryParam("constraints") LogonSessionQueryConstraints.JSONParamAdaptor cAdaptor) throws AppException {
        try {
            WebTarget target = getResourceTarget().path(collectionId.toString()).path("logon-session-count");

            target = target.queryParam("constraints", cAdaptor.toURLEncodedJSON());
            ResultWrapper<Integer> count = target.request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(ResultWrapper.class);

            return count;
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting LogonSessionGroup : Collection Id {}. Constraints {}", collectionId, cAdaptor.getConstraints(), ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking get LogonSessionGroup.", ex);
        }
    }

    /**
     * direction is sent exactly as given; a null value drops the parameter from the query.
     */
    @Override
    public LogonSessionFilters getLogonSessionFilters(@NotNull @Positive @PathParam("collectionId") Long collectionId, @QueryParam("direction") String direction) throws AppException {
        try {
            WebTarget target = getResourceTarget().path(collectionId.toString()).path("logon-session-filters");

            target = target.queryParam("direction", direction);
            LogonSessionFilters filters = target.request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(LogonSessionFilters.class);

            return filters;
        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting getLogonSessionFilters : Collection Id {}. ", collectionId, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking get getLogonSessionFilters.", ex);
        }
    }

    /**
     * Requests a summary report for the chosen report types, sending each element as its own
     * reportTypes parameter in its string form. The returned JSON object is wrapped in
     * LogonSessionSummaryReport, whose constructor runs inside the try, so its errors also become
     * AppException.
     */
    @Override
    public LogonSessionSummaryReport getLogonSessionSummaryReport(@NotNull @Positive @PathParam("collectionId") Long collectionId, @QueryParam("reportTypes") List<LogonSessionSummaryReport.LogonSessionSummaryReportType> reportTypes) throws AppException {
        Preconditions.checkNotNull(collectionId, "Collection ID cannot be null");
        Preconditions.checkNotNull(reportTypes, "Report types cannot be null");

        try {
            Map<String, Object> itemsMap = Collections.EMPTY_MAP;
            WebTarget target = getResourceTarget()
                    .path(collectionId.toString())
                    .path("logon-summary-report");
            target = target.queryParam("reportTypes", reportTypes.toArray());
            itemsMap = (Map<String, Object>) target.request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<Map<String, Object>>() {
                    });
            LogonSessionSummaryReport report = new LogonSessionSummaryReport(itemsMap);
            return report;

        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting logon session summary : Collection Id {}. ", collectionId, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking getLogonSessionSummaryReport.", ex);
        }
    }

    /**
     * Returns per-type item counts as the server reports them. The keys are converted to
     * ThreatTypeName during deserialization inside the try, so a failure there surfaces as
     * AppException 500.
     */
    @Override
    public Map<ThreatTypeName, Long> getItemsCountByType(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException {
        Preconditions.checkNotNull(collectionId, "Collection ID cannot be null");

        try {
            Map<ThreatTypeName, Long> itemsMap = Collections.EMPTY_MAP;
            WebTarget target = getResourceTarget()
                    .path(collectionId.toString())
                    .path("items-count-by-type");

            itemsMap = (Map<ThreatTypeName, Long>) target.request(MediaType.APPLICATION_JSON)
                    .header("restApiKey", GlobalState.getRestAPIKey())
                    .get(new GenericType<Map<ThreatTypeName, Long>>() {
                    });
            return itemsMap;

        } catch (Throwable ex) {
            LOGGER.error("Error occurred while getting logon session summary : Collection Id {}. ", collectionId, ex);
            throw new AppException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error invoking getLogonSessionSummaryReport.", ex);
        }
    }

    /**
     * Cache key for cachedFileLookups. As a record it gets equals and hashCode from both
     * components, so lookups for the same collection and path share one entry, while the same path
     * in another collection does not.
     */
    private record FileCacheKey(Long collectionId, String filePath) {

    }
}
