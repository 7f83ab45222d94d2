/*
 * Declares the contract for reading one collection's data, where every operation takes a positive
 * collectionId and either returns items of one kind or reports an OperationStatus. The kinds
 * covered include target, collection and host details, timeline pages, files, source files, threat
 * items by significance, processes, logon sessions, Windows events, host-to-IP mappings, free-text
 * search and counts by type. Parameters carry JAX-RS PathParam and QueryParam bindings plus Bean
 * Validation constraints. A single shared instance is reached through getInstance, and the runtime
 * mode picks its implementation the first time it is asked for.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.api.services.model.HostIPMapping;
import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.api.services.model.ResultWrapper;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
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
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.ThreatTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.timeline.TimelineQueryDirection;
import com.dorrolia.df.cybertriage.timeline.TimelineResults;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.sleuthkit.datamodel.Score;

public interface SessionItemsManager {

    /**
     * Interface fields are implicitly public static final, so these string constants are shared
     * compile-time values that any caller can read as SessionItemsManager.NAME.
     */
    String TARGET_INFO = "targetinfo";

    String COLLECTION_INFO = "collectioninfo";

    String HOST_INFO = "hostinfo";

    String TIMELINE = "timeline";

    String TIMELINE_CREATE = "timeline-create";

    String TIMELINE_CONNECTION_TEST = "timeline-connection";

    String BY_ID = "by-id";

    String BY_TYPE = "by-type";

    String FILES = "files";

    String FILES_WITH_SCORE = "files-with-score";

    String SOURCE_FILES = "source-files";

    String SOURCE_FILE_INFO = "source-file-info";

    String SOURCE_FILE_INFO_COUNT = "source-file-info-count";

    String ITEM_COUNT_BY_SIGNIFICANCE = "item-count-by-significance";

    String ITEMS_BY_SIGNIFICANCE = "items-by-significance";

    String PROCESS_GROUP = "process-group";

    String PROCESS_COUNT = "process-count";

    String PROCESS_INSTANCE = "process-instance";

    String LOGON_SESSIONS = "logon-sessions";

    String LOGON_SESSION_GROUP = "logon-session-group";

    String LOGON_SESSION_COUNT = "logon-session-count";

    String LOGON_SUMMARY_REPORT = "logon-summary-report";

    String LOGON_SESSION_FILTERS = "logon-session-filters";

    String WINDOWS_EVENTS = "windows-events";
    
    String HOST_TO_IPS_MAPPING = "host-to-ips-mapping";

    String SEARCH_ITEMS = "search-items";
    
    String DLL_PROC_IDS = "dll-proc-ids";
    
    String ITEMS_COUNT_BY_TYPE = "items-count-by-type";
    
    /**
     * Record equality and hashCode cover both components, so two keys with the same collection and
     * host address ids are equal and can serve as one map key; boxed Long components may be null.
     */
    public record HostAddrKey (Long collectionId, Long hostAddressId) {
    }

    Map<String, Object> getTargetInfo(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException;

    CTCollectionInfo getCollectionInfo(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException;
    
    CTHostInfo getHostInfo(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException;
    
    /**
     * Only recordId has no NotNull, so a timeline page can be asked for by timestamp and direction
     * alone, with types and scores given as string sets that must be present but may be empty.
     */
    TimelineResults getTimelineItems(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @NotNull @QueryParam("limit") int limit,
            @NotNull @QueryParam("qdir") TimelineQueryDirection queryDirection,
            @NotNull @QueryParam("timestamp") Long timestamp,
            @QueryParam("recordId") Long recordId,
            @NotNull @QueryParam("types") Set<String> types,
            @NotNull @QueryParam("scores") Set<String> scores) throws AppException;

    /**
     * Returns an OperationStatus rather than data, so callers check the status to learn whether
     * the timeline database for the collection now exists.
     */
    OperationStatus createTimelineDatabaseIfNotExists(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException;

    OperationStatus testConnectToTimelineDatabase(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException;

    /**
     * The objIds set carries no constraint annotation, unlike the type-based overload below, which
     * requires a non-null DataTypeName.
     */
    List<ThreatItem> getItems(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            Set<Long> objIds) throws AppException;

    List<ThreatItem> getItems(@NotNull @Positive @PathParam("collectionId") Long collectionId, @NotNull @PathParam("type") DataTypeName type) throws AppException;

    /**
     * The path must be non-null and contain at least one non-whitespace character, as NotBlank
     * requires.
     */
    List<CTFile> getFilesByPath(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @NotNull @NotBlank @QueryParam("by-path") String path) throws AppException;

    List<CTFile> getFilesWithAnalysisResultsOrMD5(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException;

    List<Long> getSourceFileIDs(@NotNull @Positive @PathParam("collectionId") Long collectionId) throws AppException;

    /**
     * The constraints parameter is optional here and in getSourceFileInfoCount, so the list and
     * its count can be fetched with or without a filter, and the count comes back wrapped in a
     * ResultWrapper.
     */
    List<SourceFileInfo> getSourceFileInfo(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") SourceFileQueryConstraints.JSONParamAdaptor constraints) throws AppException;

    ResultWrapper<Integer> getSourceFileInfoCount(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") SourceFileQueryConstraints.JSONParamAdaptor constraints) throws AppException;

    /**
     * The significance level is required, and it is the same Score.Significance type that
     * getThreatItems takes, so a count and its matching item list use one level.
     */
    ResultWrapper<Long> getThreatItemCount(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @NotNull @QueryParam("significance") Score.Significance significance) throws AppException;

    List<ThreatItem> getThreatItems(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @NotNull @QueryParam("significance") Score.Significance significance) throws AppException;

    /**
     * All three process queries take the same optional ProcessQueryConstraints adaptor, which lets
     * a group list, a count and instance details be asked for with one filter.
     */
    List<CTProcessGroup> getProcessGroup(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") ProcessQueryConstraints.JSONParamAdaptor constraints) throws AppException;

    ResultWrapper<Integer> getProcessCount(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") ProcessQueryConstraints.JSONParamAdaptor constraints) throws AppException;

    List<CTProcessInstance> getProcessInstance(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") ProcessQueryConstraints.JSONParamAdaptor constraints) throws AppException;

    /**
     * The three session queries share an optional LogonSessionQueryConstraints adaptor, which lets
     * a session list, its grouping and its count be asked for with one filter.
     */
    List<CTLogonSession> getLogonSessions(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") LogonSessionQueryConstraints.JSONParamAdaptor constraints) throws AppException;

    List<LogonSessionGroup> getLogonSessionGroup(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") LogonSessionQueryConstraints.JSONParamAdaptor constraints) throws AppException;

    ResultWrapper<Integer> getLogonSessionCount(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("constraints") LogonSessionQueryConstraints.JSONParamAdaptor constraints) throws AppException;

    /**
     * reportTypes is a list of enum values with no constraint annotation, so a caller may ask for
     * several report types in one call.
     */
    LogonSessionSummaryReport getLogonSessionSummaryReport(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("reportTypes") List<LogonSessionSummaryReport.LogonSessionSummaryReportType> reportTypes) throws AppException;

    /**
     * direction is a plain optional string rather than an enum, so no value check is declared for
     * it here.
     */
    LogonSessionFilters getLogonSessionFilters(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("direction") String direction) throws AppException;

    /**
     * Every filter after collectionId is optional, and offset and limit are boxed Longs, so a
     * caller can page through events or leave paging unset.
     */
    List<CTWindowsEvent> getWindowsEvents(@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @QueryParam("significance") Score.Significance significance,
            @QueryParam("user") Long userId,
            @QueryParam("log-type") CTWindowsEvent.LogType logType,
            @QueryParam("event-ids") Set<Long> eventIds,
            @QueryParam("sort-order") SQLHelper.SortOrder sortOrder,
            @QueryParam("offset") Long offset,
            @QueryParam("limit") Long limit) throws AppException;
        
    /**
     * Both the collection and the host address id are required, the same pair that HostAddrKey
     * holds.
     */
    HostIPMapping getHostToIPAddressMapping (@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @NotNull @QueryParam("hostAddrId") Long hostAddrId)
            throws AppException;
    
    /**
     * The limit must be positive and the term non-blank, while filterTypes must be present but may
     * be empty.
     */
    List<ThreatItem> searchItems (@NotNull @Positive @PathParam("collectionId") Long collectionId,
            @NotNull @NotBlank @QueryParam("searchTerm") String searchTerm, 
            @NotNull @Positive @QueryParam("limit") Long limit,
            @NotNull @QueryParam("filterTypes") Set<String> filterTypes)
            throws AppException;
    
    /**
     * The set of DLL paths must be non-null and is matched against the collection's processes to
     * return their object ids.
     */
    List<Long> getProcessObjIdsForPaths (@NotNull @Positive @PathParam("collectionId") 
            Long collectionId, @NotNull @QueryParam("dllPaths") Set<String> dllPaths) 
            throws AppException;

    /**
     * Keys are ThreatTypeName values, so each type maps to its item count for the collection.
     */
    Map<ThreatTypeName, Long> getItemsCountByType (@NotNull @Positive @PathParam("collectionId")
            Long collectionId) throws AppException;
    
    /**
     * Repeated calls return the same object, because Holder.instance is a static final set once
     * when Holder is initialized.
     */
    static SessionItemsManager getInstance () {
        return SessionItemsManager.Holder.instance;
    }
    
    // Lazily picks the client or server implementation from the runtime mode
    static class Holder {
        /**
         * The JVM runs this initializer once and makes it thread-safe when Holder.instance is
         * first read, and any mode other than CLIENT gets the server implementation. If reading
         * the runtime config throws, Holder fails to initialize with ExceptionInInitializerError,
         * and later calls get NoClassDefFoundError.
         */
        static final SessionItemsManager instance = 
                LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT ? 
                new SessionItemsManagerClientImpl() : new SessionItemsManagerServerImpl();
    }
}
