/*
 * Builds one telemetry payload for a session. The constructor resolves the session and its
 * collection info from caches and prepares a JSON mapper. generate() then records session
 * metadata, collects notable and likely-notable threat items, and turns each item into a flat map
 * of common and type-specific fields. Free-text values such as paths, arguments, descriptions and
 * badlist rules pass through UsernameAnonymizer before they are stored. The nested maps are
 * serialized, JSON-escaped and embedded as one string under a "data" key. analyticsMap is an
 * instance field, so calling generate() again on the same instance overwrites its two keys instead
 * of starting from an empty map.
 */
package com.dorrolia.df.cybertriage.telemetry;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.Action;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTRegistryEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTStartupItems;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.ThreatTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.ItemDescriptionAdapter;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a JSON telemetry report for a session, with usernames anonymized.
 *
 */
public class TelemetryReportGenerator {

    private final static Logger LOGGER = LoggerFactory.getLogger(TelemetryReportGenerator.class);

    private final Collection session;
    private final CTCollectionInfo collectionInfo;
    private final Long sessionId;
    /**
     * Holds the "session_metadata" and "threat_items" entries; generate() nests the whole map
     * under the "ioc" key.
     */
    private final Map<String, Object> analyticsMap = new HashMap<>();
    private final UsernameAnonymizer usernameAnonymizer;
    /**
     * Configured with a mix-in, so analysis results placed in the threat maps serialize without
     * their object id properties.
     */
    private final ObjectMapper mapper;
    
    /**
     * Throws IllegalStateException when either cache has no entry for the id. The anonymizer does
     * its own lookups of user accounts and host version for the same id.
     */
    public TelemetryReportGenerator(Long sessionId) {
        this.sessionId = sessionId;
        this.session = CachedCollections.get().getCollection(sessionId).orElseThrow(() -> new IllegalStateException("Session not found " + sessionId));
        this.collectionInfo = CachedCollectionInfo.get().getCollectionInfo(sessionId).orElseThrow(() -> new IllegalStateException("Collection info not found " + sessionId));
        this.usernameAnonymizer = new UsernameAnonymizer(sessionId);
        
        // The mix-in applies to every CTAnalysisResult this mapper writes, including those nested
        // inside the "analysis_result" lists.
        this.mapper = new ObjectMapper();
        this.mapper.addMixIn(CTAnalysisResult.class, AnalysisResultMixIn.class);
    }
    
    /**
     * Returns null on any failure: serialization errors, and any Throwable from the lookups or
     * casts below. Callers must treat null as "no report". On success the shape is { "data" :
     * "{\"ioc\":{...}}" }.
     */
    public String generate() {
        try {
            if (session == null) {
                return null;
            }

            // Both lists are queried by the session's collection id. The threat counts in
            // populateSessionInfo come from a separate count query, not from the sizes of these
            // lists.
            List<ThreatItem> badThreatItems = SessionItemsManager.getInstance().getThreatItems(session.getCollectionId(), 
                    Score.Significance.NOTABLE);

            List<ThreatItem> suspThreatItems = SessionItemsManager.getInstance().getThreatItems(session.getCollectionId(), 
                    Score.Significance.LIKELY_NOTABLE);
            // May throw AppException, which falls through to the Throwable handler and yields
            // null.
            populateSessionInfo();

            List<Map<String, Object>> threatsList= new ArrayList<>();
            // Both calls append to the same list, so notable items come first and likely-notable
            // items follow. The score argument labels each entry by the list it came from, not by
            // the item's own results.
            populateThreatInfo(badThreatItems, threatsList, CTScore.NOTABLE);
            populateThreatInfo(suspThreatItems, threatsList, CTScore.LIKELY_NOTABLE);

            analyticsMap.put("threat_items", threatsList);
            Map<String, Object> threatJSON = new HashMap<>();
            threatJSON.put("ioc", analyticsMap);

            // serialize the data
            String jsonString = mapper.writeValueAsString(threatJSON);

            //Escape any double quotes or backslashes in serialized JSON
            String escapeJson = StringEscapeUtils.escapeJson(jsonString);

            return String.format("{ \"data\" : \"%s\" }", escapeJson);

        } catch (JsonProcessingException ex) {
            LOGGER.error("Parsing error when generating false positive data", ex);
        } catch (Throwable ex) {
            LOGGER.error("error when populating data", ex);
        }
        return null;
    }
    /**
     * Populates session specific information in analyticsMap.
     * 
     * @throws AppException 
     */
    private void populateSessionInfo() throws AppException {
        // Each value is computed at call time, so total_time reflects when the report was
        // generated.
        Map<String, Object> sessionInfo = new HashMap<>();
        sessionInfo.put("hashlookup_enabled", session.isExternalScanRequested());
        sessionInfo.put("fileupload_enabled", session.isFileContentUploadRequested());
        sessionInfo.put("ingest_start_time", session.getTimestamp());
        // getTimestamp is treated as epoch milliseconds. Current seconds × 1000 minus the start,
        // divided by 1000, gives elapsed whole seconds. Example: now 1,000,100 s → 1,000,100,000
        // ms; start 1,000,000,000 ms; difference 100,000 ms / 1000 = 100. Sub-second parts are
        // dropped by toEpochSecond and the int cast.
        sessionInfo.put("total_time", (int) ((ZonedDateTime.now().toEpochSecond() * 1000 - session.getTimestamp()) / 1000));
        sessionInfo.put("bad_threat_count", 
                SessionItemsManager.getInstance().getThreatItemCount(sessionId, 
                        Score.Significance.NOTABLE).getData());
        sessionInfo.put("suspicious_threat_count", 
                SessionItemsManager.getInstance().getThreatItemCount(sessionId, 
                        Score.Significance.LIKELY_NOTABLE).getData());
        // Stores display strings rather than the option objects, so the serialized list contains
        // plain text.
        sessionInfo.put("collected_types", session.getScannedOptions().stream().map((sc) -> {
            return sc.getDisplayString();
        }).collect(Collectors.toList()));
        sessionInfo.put("malware_scan_errored", session.getMalwareHashScanState() == PhaseState.ERROR);
        sessionInfo.put("version", session.getCreatedVersion().toString());
        sessionInfo.put("collection_tool_version", collectionInfo.getCollectionToolVersion());
        sessionInfo.put("ingest_type", session.getIngestType().name());
        analyticsMap.put("session_metadata", sessionInfo);
    }
 /** Parses through ThreatItems in the results list and adds
     * type specific threat info to threatsList
     *
     * @param threatItems
     * @param threatsList
     * @param score
     */
    private void populateThreatInfo(List<ThreatItem> threatItems, List<Map<String, Object>> threatsList, CTScore score) {
        // Every item gets threat_type, description, score and analysis_result. The switch then
        // adds fields for the recognized types, and blacklisted items get badlist_rule. Types not
        // listed in the switch keep only the common fields.
        for (ThreatItem threatItem : threatItems) {
            Map<String, Object> temp = new HashMap<>();
            temp.put("threat_type", threatItem.getThreatItemType().getDisplayName());
            // Uses the description of the highest-scoring analysis result. After anonymization it
            // is lower case, or "" when blank.
            temp.put("description", usernameAnonymizer.anonymousUsername(ItemDescriptionAdapter.getHighestScoringAnalysisResultsDescription(threatItem)));
            temp.put("score", score.name());
            // Keeps only results scored LIKELY_NOTABLE or NOTABLE. They are serialized as objects
            // through the mapper's mix-in, not passed through the anonymizer.
            List<CTAnalysisResult> analysisResult = threatItem.getAnalysisResults().stream()
                    .filter(a -> a.getScore() == CTScore.LIKELY_NOTABLE || a.getScore() == CTScore.NOTABLE)
                    .collect(Collectors.toList());
            temp.put("analysis_result", analysisResult);

            ThreatTypeName threatTypeName = threatItem.getThreatItemType();
            
            // Each case casts to the class that matches its type name. A mismatch throws
            // ClassCastException, which reaches generate's Throwable handler and discards the
            // whole report.
            switch (threatTypeName) {
                case PROCESSES:
                    temp.put(FieldName.PATH.toString(), usernameAnonymizer.anonymousUsername(((CTProcessInstance) threatItem).getPath()));
                    temp.put(FieldName.PARENT_PROCESS.toString(), Objects.nonNull(((CTProcessInstance) threatItem).getParentProcessName()) ? ((CTProcessInstance) threatItem).getParentProcessName() : "");
                    // Groups all of the session's processes by display name and counts those in
                    // the group whose key equals this item's display name. Example: three
                    // processes named "a" and one named "b"; for an item named "a" the count is 3.
                    // An unmatched name gives 0.
                    long processInstances = CachedSessionItems.getProcesses(sessionId).stream().collect(Collectors.groupingBy(CTProcessInstance::getDisplayName)).entrySet().stream()
                            .filter((entry) -> (entry.getKey().equals(((CTProcessInstance) threatItem).getDisplayName())))
                            .flatMap((entry) -> entry.getValue().stream())
                            .count();
                    // An absent parent becomes "", which the anonymizer returns unchanged as "".
                    temp.put("parent_process_path", usernameAnonymizer.anonymousUsername(Objects.nonNull(((CTProcessInstance) threatItem).getParent()) ? ((CTProcessInstance) threatItem).getParent().getPath() : ""));
                    temp.put("process_instance_count", processInstances);
                    temp.put(FieldName.ARGUMENTS.toString(), usernameAnonymizer.anonymousUsername(((CTProcessInstance) threatItem).getArguments().orElse("")));
                    temp.put(FieldName.SOURCE_TYPE.toString(), threatItem.getSourceInfo().getSourceType());
                    break;
                case PROCESSES_INSTANCE:
                    temp.put(FieldName.PATH.toString(), usernameAnonymizer.anonymousUsername(((CTProcessInstance) threatItem).getPath()));
                    temp.put(FieldName.ARGUMENTS.toString(), usernameAnonymizer.anonymousUsername(((CTProcessInstance) threatItem).getArguments().orElse("")));
                    temp.put(FieldName.SOURCE_TYPE.toString(), threatItem.getSourceInfo().getSourceType());
                    break;
                case PROCESSES_CONFIG:
                    temp.put(FieldName.PATH.toString(), usernameAnonymizer.anonymousUsername(((CTProcessConfig) threatItem).getPath()));
                    temp.put(FieldName.ARGUMENTS.toString(), usernameAnonymizer.anonymousUsername(((CTProcessConfig) threatItem).getArguments().orElse("")));
                    temp.put(FieldName.SOURCE_TYPE.toString(), threatItem.getSourceInfo().getSourceType());
                    break;
                case STARTUP_ITEMS:
                    temp.put(FieldName.PATH.toString(), usernameAnonymizer.anonymousUsername(((CTStartupItems) threatItem).getPath()));
                    temp.put(FieldName.DETAILS.toString(), usernameAnonymizer.anonymousUsername(((CTStartupItems) threatItem).getConfigDetails()));
                    // Absent arguments are stored as "" directly; present ones are anonymized.
                    temp.put(FieldName.ARGUMENTS.toString(), ((CTStartupItems) threatItem).getArguments().isPresent() ? usernameAnonymizer.anonymousUsername(((CTStartupItems) threatItem).getArguments().get()) : "");
                    temp.put(FieldName.CREATE_DATE.toString(), TimestampUtil.formatForDisplay(((CTStartupItems) threatItem).getCreationTime()));
                    temp.put(FieldName.SOURCE_INFO.toString(), threatItem.getSourceInfo().toMap());
                    break;
                case SCHEDULED_TASKS:
                    // The ACTIONS key is written only when actions are present. Each action's own
                    // map keeps its other fields, but its path is overwritten with the anonymized
                    // one.
                    if (((CTScheduledTasks) threatItem).getActions().isPresent()) {
                        List<Action> actions = ((CTScheduledTasks) threatItem).getActions().get();
                        List<Map<String,Object>> actionsMap = new ArrayList<>();

                        for (Action action : actions) {
                            Map<String,Object> amap = action.toMap();
                            amap.put(FieldName.PATH.toString(), usernameAnonymizer.anonymousUsername(action.getPath()));
                            actionsMap.add(amap);
                        }
                        temp.put(FieldName.ACTIONS.toString(), actionsMap);
                    }                    
                    temp.put(FieldName.CREATE_DATE.toString(), TimestampUtil.formatForDisplay(((CTScheduledTasks) threatItem).getCreationTime()));
                    temp.put(FieldName.STATE.toString(), ((CTScheduledTasks) threatItem).getState().toString());
                    // CONSUMER_TYPE is added only when it is non-null; otherwise the key is absent
                    // rather than null.
                    if (((CTScheduledTasks) threatItem).getConsumerType() != null) {
                        temp.put(FieldName.CONSUMER_TYPE.toString(), ((CTScheduledTasks) threatItem).getConsumerType());
                    }
                    break;
                case LISTENING_PORT:
                    temp.put(FieldName.LOCAL_PORT.toString(), ((CTListeningPort) threatItem).getLocalPort());
                    temp.put(FieldName.PARENT_PROCESS.toString(), usernameAnonymizer.anonymousUsername(((CTListeningPort) threatItem).getProcessPathNameOrNameOrPID()));
                    temp.put(FieldName.CONNECTION_TYPE.toString(), ((CTListeningPort) threatItem).getConnectionType());
                    // The process is cast to CTProcessInstance to read its path. The value is ""
                    // when no process is linked.
                    temp.put("Process_path", ((CTListeningPort) threatItem).getProcess().isPresent() ? usernameAnonymizer.anonymousUsername(((CTProcessInstance) ((CTListeningPort) threatItem).getProcess().get()).getPath()) : "");
                    break;
                case ACTIVE_CONNECTION:
                    temp.put(FieldName.LOCAL_PORT.toString(), ((CTActiveConnection) threatItem).getLocalPort());
                    temp.put(FieldName.REMOTE_PORT.toString(), ((CTActiveConnection) threatItem).getRemotePort());
                    temp.put("Process", ((CTActiveConnection) threatItem).getProcessNameAndPID());
                    // Same lookup as for listening ports: the path of the linked process,
                    // anonymized, or "" when absent.
                    temp.put("Process_path", ((CTActiveConnection) threatItem).getProcess().isPresent() ? usernameAnonymizer.anonymousUsername(((CTProcessInstance) ((CTActiveConnection) threatItem).getProcess().get()).getPath()) : "");
                    break;
                case FILES:
                    temp.put(FieldName.PATH.toString(), usernameAnonymizer.anonymousUsername(((CTFile) threatItem).getPath()));
                    temp.put(FieldName.MD5_HASH.toString(), ((CTFile) threatItem).getMD5Hash());
                    break;
                case REGISTRY_ENTRY:
                    temp.put(FieldName.PATH.toString(), usernameAnonymizer.anonymousUsername(((CTRegistryEntry) threatItem).getPath()));
                    temp.put(FieldName.SOURCE_INFO.toString(), threatItem.getSourceInfo().toMap());
                    break;
            }
            // The rule text is anonymized too, so it is lower case like the other anonymized
            // fields.
            if (threatItem.isBlacklisted()) {
                temp.put("badlist_rule", usernameAnonymizer.anonymousUsername(threatItem.getBlacklistRulesString()));
            }

            threatsList.add(temp);
        }

    }


    /**
     * Leaves object id properties out when analysis results are serialized.
     */
    @JsonIgnoreProperties({"analysisResultObjectId", "objectId", "dataSourceObjectId"})
    static abstract class AnalysisResultMixIn {
        
    }
    

}
