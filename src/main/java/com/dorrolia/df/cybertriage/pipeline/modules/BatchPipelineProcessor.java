/*
 * Runs the work that follows a session's pipeline phases: batch heuristics over cached session
 * items, threat-item producers for WMI, BITS and service-created events, and a ransom note search.
 * getEndOfPipelineConsumer and getPostPipelineConsumer each return a Consumer that reads the phase
 * and collection id from the Context and picks the work. Phase 1 work and phase 2 work run only
 * when the consumer was built with sessionDataUpdate false. The post-pipeline consumer then
 * schedules a reputation scan in every phase, and a Yara scan when the license supports analytics.
 * Both the heuristics and the ransom note search first fill in missing file object ids on process
 * config rows, matched by MD5 hash.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.core.db.CTFileExtTable;
import com.dorrolia.df.cybertriage.core.db.CTProcessConfigExtTable;
import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.core.ingest.BufferedItemIngestConsumer;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedConfigItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedDNSCacheItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedFileItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.cache.CachedNWConnDesc;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedUserAccounts;
import com.dorrolia.df.cybertriage.core.items.cache.CachedWebArtifacts;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTDNSCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTStartupItems;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.TimelineEvent;
import com.dorrolia.df.cybertriage.cyberDbManager.ControlMessageType;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.heuristics.ActiveConnectionHeuristics;
import com.dorrolia.df.cybertriage.heuristics.PortHeuristics;
import com.dorrolia.df.cybertriage.heuristics.ProcessHeuristics;
import com.dorrolia.df.cybertriage.heuristics.StartupItemHeuristics;
import com.dorrolia.df.cybertriage.heuristics.TimebasedHeuristics;
import com.dorrolia.df.cybertriage.heuristics.UserAccountHeuristics;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.malware.SessionMalwareScanManager;
import com.dorrolia.df.cybertriage.malware.SessionYaraScanManager;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.ThreatPipelineProcessorTaskV2;
import com.dorrolia.df.cybertriage.timeline.TimelineEventPersistenceManager;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the class keeps no state of its own; session data is read from the
 * cached item singletons by collection id.
 */
public class BatchPipelineProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchPipelineProcessor.class);

    /**
     * The returned Consumer does work only for PHASE1 with sessionDataUpdate false; any other
     * phase matches no case and does nothing. Every Throwable, including one from the switch
     * itself, is logged and not rethrown, so the caller never sees a failure here.
     */
    public static Consumer<Context> getEndOfPipelineConsumer(boolean sessionDataUpdate) {

        return (Context context) -> {
            boolean isSessionDataUpdate = sessionDataUpdate;
            SessionPhase phase = context.getExecutionPhase();
            Long collectionId = context.getCollectionId();
            try {
                switch (phase) {
                    case PHASE1:
                        if (isSessionDataUpdate == false) {
                            // The flag passed on is always false at this point, because the branch
                            // is only entered when it is false.
                            execPostPipelineThreatItemProducer(isSessionDataUpdate, collectionId, phase);
                        }
                        break;
                }
            } catch (Throwable ex) {
                LOGGER.error("Unknown error detected in {} End of pipeline consumer", phase, ex);
            }

        };
    }

    /**
     * The switch runs the phase's post-pipeline work, and a failure there is logged but not
     * rethrown. The scan scheduling below sits outside that try, so the scans are requested after
     * successful and failed runs alike.
     */
    public static Consumer<Context> getPostPipelineConsumer(boolean sessionDataUpdate) {

        return (Context context) -> {
            boolean isSessionDataUpdate = sessionDataUpdate;
            SessionPhase phase = context.getExecutionPhase();
            Long collectionId = context.getCollectionId();
            try {
                switch (phase) {
                    case PHASE1:
                        if (isSessionDataUpdate == false) {
                            // A new activity is built on each run and handed to
                            // execPostPipelineBatchProcess, which starts it, records any error on
                            // it and ends it.
                            SessionActivity postPipelineActivity = new SessionActivity(collectionId,
                                    SessionActivity.Task.POST_PIPELINE_PROCESSING_PHASE1,
                                    context.getPipelineTask());
                            // A CTBaseException thrown here is caught by the Throwable handler
                            // below, so the reputation and Yara scans are still scheduled.
                            execPostPipelineBatchProcess(collectionId, postPipelineActivity, phase);
                        }
                        break;
                    case PHASE2:
                        if (isSessionDataUpdate == false) {
                            // Phase 2 runs the ransom note search. Its CTBaseException is handled
                            // the same way as phase 1 failures.
                            execPostPhase2Pipeline(isSessionDataUpdate, context);
                        }
                        break;
                }
            } catch (Throwable ex) {
                LOGGER.error("Unknown error detected in {} End of pipeline consumer", phase, ex);
            }

            LOGGER.info("Scheduling Malware Scan {}-{}.", collectionId, phase.name());

            // Phase 1 continues the malware scan only for session data updates; other phases always continue.
            boolean malwareScanContinuation = (phase == SessionPhase.PHASE1) ? sessionDataUpdate : true;
            // Traced from the expression above: an initial PHASE1 run passes false; a PHASE1
            // session data update passes true; PHASE2 passes true whatever the flag.
            SessionMalwareScanManager.get().submitReputationTask(collectionId, malwareScanContinuation);

            // The reputation scan above is requested without checking the license, but the Yara
            // scan needs analytics support.
            if (LicenseManager.getInstance().getLicense().supportsAnalytics()) {

                
                LOGGER.info("Scheduling Yara Scanning - Phase {}", phase);

                SessionYaraScanManager.get().requestYaraScan(collectionId);
            } else {
                LOGGER.info("Skipping Yara Scanning. - Phase {}. No analytics support.", phase);
            }
        };
    }

    /**
     * Runs the batch heuristics over the session's cached items.
     *
     * @param collectionId
     * @param postPipelineActivity
     * @param phase
     * @throws CTBaseException
     */
    private static void execPostPipelineBatchProcess(Long collectionId, SessionActivity postPipelineActivity, SessionPhase phase) throws CTBaseException {

        // Order of work: file id back-fill, then (with analytics) process, port, startup item,
        // active connection, user account, suspicious host, time-based and logon session analysis,
        // then three completion control messages.
        LOGGER.info("Starting Batch Heuristics analysis");

        // These lookups come before the activity is started, so a missing collection or incident
        // throws IllegalStateException without starting or ending the activity. The
        // getPostPipelineConsumer catch logs it.
        Collection collection = CachedCollections.get().getCollection(collectionId)
                .orElseThrow(() -> new IllegalStateException("Session Id " + collectionId + " not found"));
        Incident incident = CachedIncidents.get().getIncident(collection.getIncidentId())
                .orElseThrow(() -> new IllegalStateException("Incident Id " + collection.getIncidentId() + " not found"));

        // Every start here is paired with the sessionActivityEnd call in the finally block below,
        // for success and failure alike.
        SessionTasksAdmin.sessionActivityStart(postPipelineActivity);

        postPipelineActivity.pulse();

        final String pipelinePhaseName = phase.toString();
        // Used only for the elapsed time logged when the heuristics finish.
        long start = Instant.now().toEpochMilli();
        try {
            // Runs whether or not analytics are licensed, and before any heuristic reads process
            // config items. Its failures arrive as CTBaseException and are rewrapped by the
            // Throwable catch below.
            updateProcessConfigFileReferenceId(collectionId);
            // Without analytics support, the whole heuristic block is skipped. Only the back-fill
            // above and the three control messages below still run.
            if (LicenseManager.getInstance().getLicense().supportsAnalytics()) {
                
                
                ThreatPipelineProcessorTaskV2.doUpdateMessage(pipelinePhaseName,collectionId, "Starting Batch Heuristics analysis");
                LOGGER.info("Batch Process Heuristics Starting");
                ThreatPipelineProcessorTaskV2.doUpdateMessage(pipelinePhaseName,collectionId, "Applying Process Heuristics");
                new ProcessHeuristics(collectionId).analyzeAndApplyHeuristic(CachedSessionItems.getProcesses(collectionId));
                postPipelineActivity.pulse();

                LOGGER.info("Batch Port Heuristics Starting");
                ThreatPipelineProcessorTaskV2.doUpdateMessage(pipelinePhaseName, collectionId, "Applying Port Heuristics");
                // The listening ports are kept in a local variable because the active connection
                // step reuses them to build its set of local ports.
                java.util.Collection<CTListeningPort> ports = CachedNWConnDesc.get().getListeningPorts(collectionId);
                PortHeuristics portHeuristics = new PortHeuristics(collectionId);
                portHeuristics.analyzeAndApplyHeuristic(ports);
                postPipelineActivity.pulse();

                LOGGER.info("Batch StartupItem Heuristics Starting");
                List<CTStartupItems> startupItems = CachedConfigItems.get().getStartupItems(collectionId);
                ThreatPipelineProcessorTaskV2.doUpdateMessage(pipelinePhaseName, collectionId, "Applying StartupItem Heuristics");
                StartupItemHeuristics startupItemHeuristics = new StartupItemHeuristics(collectionId);
                startupItemHeuristics.analyzeAndApplyHeuristic(startupItems);
                postPipelineActivity.pulse();

                //Get session specific parameters needed to decide whether to apply heuristics or not
                String ntVersion = (CachedHostInfo.get().getHostInfo(collectionId).isPresent()) ? CachedHostInfo.get().getHostInfo(collectionId).get().getWinNTVersion() : "";
                String volatilityProfile = (CachedCollectionInfo.get().getCollectionInfo(collectionId).isPresent()) ? CachedCollectionInfo.get().getCollectionInfo(collectionId).get().getVolatilityProfile() : "";
                // Applied unless both values are set and the NT version is below 6
                boolean applyActiveConnectionHeuristics = (!StringUtils.isNoneBlank(volatilityProfile, ntVersion)) || !checkPathVersionToImageVersion(collectionId);
                // Examples: a blank volatility profile applies the heuristics; both values set
                // with NT version "5.1" gives checkPathVersionToImageVersion true and skips them;
                // both set with "6.1" applies them.
                if (applyActiveConnectionHeuristics) {
                    LOGGER.info("Batch Active Connections Heuristics Starting");
                    ThreatPipelineProcessorTaskV2.doUpdateMessage(pipelinePhaseName, collectionId, "Applying Active Connection Heuristics");

                    // Local port numbers of all listening ports. Duplicates from several listeners
                    // on one port collapse into one entry.
                    Set<Long> listeningPorts = ports.stream().map(p -> p.getLocalPort()).collect(Collectors.toSet());
                    java.util.Collection<CTActiveConnection> activeConnections = CachedNWConnDesc.get().getActiveConnections(collectionId);
                    ActiveConnectionHeuristics activeConnectionHeuristic = new ActiveConnectionHeuristics(collectionId, listeningPorts);
                    activeConnectionHeuristic.analyzeAndApplyHeuristic(activeConnections);
                }

                LOGGER.info("Batch User Heuristics Starting");
                // The same user list is passed to the heuristics and then walked for timeline
                // events, so both steps see one snapshot of the cache.
                List<CTUser> userAccounts = CachedUserAccounts.get().getAll(collectionId);
                UserAccountHeuristics accountHeuristics = new UserAccountHeuristics(collectionId);
                accountHeuristics.analyzeAndApplyHeuristic(userAccounts);
                postPipelineActivity.pulse();
                
                for (CTUser user : userAccounts) {
                    // Each returned event is written one at a time to the incident's timeline for
                    // this collection.
                    List<TimelineEvent> timelineEvents = user.getTimelineEvents(3);
                    for (TimelineEvent timelineEvent : timelineEvents) {
                        TimelineEventPersistenceManager.write(incident, collectionId, timelineEvent);
                    }
                }

                LOGGER.debug("Batch Update Suspicious host items");
                ThreatPipelineProcessorTaskV2.doUpdateMessage(pipelinePhaseName, collectionId, "Applying Suspicious host Heuristics");
                // Host-level analysis results are copied onto network connections, DNS cache
                // entries and web artifacts. The activity is pulsed for each item inside that
                // method.
                updateSuspiciousHostsOnNWEntries(collectionId, postPipelineActivity);
                postPipelineActivity.pulse();

                LOGGER.debug("Batch Timebased Heuristics starting for StartupItems and Scheduled Tasks");
                ThreatPipelineProcessorTaskV2.doUpdateMessage(pipelinePhaseName, collectionId, "Applying Timebased Heuristics");
                TimebasedHeuristics timebasedHeuristics = new TimebasedHeuristics(collectionId);
                // Only startup program and scheduled task config items are passed to the
                // time-based heuristics.
                timebasedHeuristics.analyzeAndApplyHeuristic(CachedConfigItems.get().getAll(collectionId, CTConfig.ConfigItemType.STARTUP_PROGRAM, CTConfig.ConfigItemType.SCHEDULED_TASK));
                postPipelineActivity.pulse();

                ThreatPipelineProcessorTaskV2.doUpdateMessage(pipelinePhaseName, collectionId, "Batch Heuristics analysis complete");
                postPipelineActivity.pulse();

                // Process logon sequences events
                LogonSessionsHeuristicsPostPipelineModule sequentialFailedLoginsModule = new LogonSessionsHeuristicsPostPipelineModule(collectionId);
                // The logon session module runs after the completion message has been sent, and it
                // is still inside the analytics branch.
                sequentialFailedLoginsModule.process();
                
                postPipelineActivity.pulse();

                LOGGER.info("Batch Heuristics analysis Completed in {}ms", Instant.now().toEpochMilli() - start);
            }

            // These three messages are sent whether analytics ran or not, but only when nothing
            // above threw. Each carries the collection's id and an empty message.
            CyberDbEvents.fireControlMessageEvent(new com.dorrolia.df.cybertriage.core.event.session.ControlMessageEvent(collection.getCollectionId(),
                    com.dorrolia.df.cybertriage.cyberDbManager.ControlMessageType.WEB_COMPLETED, ""));
            CyberDbEvents.fireControlMessageEvent(new com.dorrolia.df.cybertriage.core.event.session.ControlMessageEvent(collection.getCollectionId(),
                    com.dorrolia.df.cybertriage.cyberDbManager.ControlMessageType.NETWORK_COMPLETED, ""));
            CyberDbEvents.fireControlMessageEvent(new com.dorrolia.df.cybertriage.core.event.session.ControlMessageEvent(collection.getCollectionId(),
                    com.dorrolia.df.cybertriage.cyberDbManager.ControlMessageType.USERS_COMPLETED, ""));
        } catch (ConcurrentModificationException ex) {
            // A ConcurrentModificationException gets its own log line, and otherwise it is handled
            // the same as any other Throwable: the error is set on the activity and rethrown
            // wrapped in CTBaseException.
            LOGGER.error("Concurrent Modification Session ID {}", collectionId, ex);
            postPipelineActivity.setError(ex);

            throw new CTBaseException("Error occurred", ex);
        } catch (Throwable ex) {
            LOGGER.error("First Pass Analysis Error {}", collectionId, ex);
            postPipelineActivity.setError(ex);
            
            throw new CTBaseException("Error occurred", ex);
        } finally {
            // Ends the activity on every path that got past the start call, including the rethrows
            // above.
            SessionTasksAdmin.sessionActivityEnd(postPipelineActivity);
        }
    }

    /**
     * Applies host analysis results (HOST_HIGHFLUX, EXFIL_DOMAIN) to network
     * connections, DNS cache entries and web artifacts of those hosts.
     */
    private static void updateSuspiciousHostsOnNWEntries(Long collectionId, SessionActivity postPipelineActivity) {
        // Each cache is read once, and the three loops below work on these lists.
        List<CTHostAddress> allHosts = CachedHosts.get().getAll(collectionId);
        List<NetworkConnectionDescriptor> connections = CachedNWConnDesc.get().getAll(collectionId);
        List<CTDNSCacheEntry> dnsEntries = CachedDNSCacheItems.get().getAll(collectionId);
        List<CTWebArtifact> webArtifacts = CachedWebArtifacts.get().getAll(collectionId);

        /*
        Maps of host record ids to their HOST_HIGHFLUX and EXFIL_DOMAIN analysis results.
        These results are applied as LIKELY_NOTABLE to all records for that host in other tables.
         */
        ConcurrentHashMap<Long, CTAnalysisResult> highFluxARMap = new ConcurrentHashMap<>();
        // Keyed by the host's record id. If a host has more than one result of the same type, each
        // put overwrites the previous one, so only the last one is kept.
        ConcurrentHashMap<Long, CTAnalysisResult> exfiltrationMap = new ConcurrentHashMap<>();

        for (CTHostAddress host : allHosts) {
            for (CTAnalysisResult result : host.getAnalysisResults()) {
                if (result.getType().equals(CTAnalysisResult.CTAnalysisResultType.HOST_HIGHFLUX)) {
                    // A single result can only match one of the two types, but a host can appear
                    // in both maps.
                    highFluxARMap.put(host.getRecordId(), result);
                }
                if (result.getType().equals(CTAnalysisResult.CTAnalysisResultType.EXFIL_DOMAIN)) {
                    exfiltrationMap.put(host.getRecordId(), result);
                }
            }
            postPipelineActivity.pulse();
        }

        // Apply host results to all connections
        connections.stream()
                .filter(itm -> Objects.nonNull(itm.getRemoteHostAddressObjectId()))
                .forEach(
                        con -> {
                            // The preceding filter is required: ConcurrentHashMap rejects null
                            // keys, so containsKey on a null remote host id would throw
                            // NullPointerException. A match assumes the item's remote host object
                            // id equals the host's record id.
                            if (highFluxARMap.containsKey(con.getRemoteHostAddressObjectId())) {
                                CTAnalysisResult cdata = highFluxARMap.get(con.getRemoteHostAddressObjectId());
                                // The copied result keeps the host result's type and
                                // justification, but its score is always LIKELY_NOTABLE. A
                                // connection matching both maps receives two results.
                                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(con, cdata.getType(), CTScore.LIKELY_NOTABLE, cdata.getJustification());
                            }
                            if (exfiltrationMap.containsKey(con.getRemoteHostAddressObjectId())) {
                                CTAnalysisResult cdata = exfiltrationMap.get(con.getRemoteHostAddressObjectId());
                                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(con, cdata.getType(), CTScore.LIKELY_NOTABLE, cdata.getJustification());
                            }
                            postPipelineActivity.pulse();
                        });

        // Apply host results to all Dns Entries
        dnsEntries.stream()
                .filter(itm -> Objects.nonNull(itm.getRemoteHostAddressObjectId()))
                .forEach(
                        dns -> {
                            // Same join and scoring as for connections, applied to DNS cache
                            // entries.
                            if (highFluxARMap.containsKey(dns.getRemoteHostAddressObjectId())) {
                                CTAnalysisResult cdata = highFluxARMap.get(dns.getRemoteHostAddressObjectId());
                                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(dns, cdata.getType(), CTScore.LIKELY_NOTABLE, cdata.getJustification());
                            }
                            if (exfiltrationMap.containsKey(dns.getRemoteHostAddressObjectId())) {
                                CTAnalysisResult cdata = exfiltrationMap.get(dns.getRemoteHostAddressObjectId());
                                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(dns, cdata.getType(), CTScore.LIKELY_NOTABLE, cdata.getJustification());
                            }
                            postPipelineActivity.pulse();
                        });

        // Apply host results to all WebArtifacts
        webArtifacts.stream()
                .filter(artifact -> Objects.nonNull(artifact.getRemoteHostAddressObjectId()))
                .forEach(
                        artifact -> {
                            // Same join and scoring again, applied to web artifacts that reference
                            // a remote host.
                            if (highFluxARMap.containsKey(artifact.getRemoteHostAddressObjectId())) {
                                CTAnalysisResult cdata = highFluxARMap.get(artifact.getRemoteHostAddressObjectId());
                                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(artifact, cdata.getType(), CTScore.LIKELY_NOTABLE, cdata.getJustification());
                            }
                            if (exfiltrationMap.containsKey(artifact.getRemoteHostAddressObjectId())) {
                                CTAnalysisResult cdata = exfiltrationMap.get(artifact.getRemoteHostAddressObjectId());
                                AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(artifact, cdata.getType(), CTScore.LIKELY_NOTABLE, cdata.getJustification());
                            }
                            postPipelineActivity.pulse();
                        });
    }

    /**
     * Produces ThreatItems BITS, WMI & Service Triggered Tasks
     */
    private static void execPostPipelineThreatItemProducer(boolean sessionDataUpdate, Long collectionId, SessionPhase phase) {
        // The three producers run in this order with no try between them, so an exception from the
        // WMI step skips BITS and service parsing. The consumer's catch then logs it.
        parseWMIDatabase(sessionDataUpdate, collectionId, phase);
        parseBITSDatabaseAndEvents(sessionDataUpdate, collectionId, phase);
        parseServiceCreatedEvents(sessionDataUpdate, collectionId, phase);
    }

    /**
     * Parses collected WMI repository files with the WMI parser module.
     */
    private static void parseWMIDatabase(boolean sessionDataUpdate, Long collectionId, SessionPhase phase) {
        LOGGER.info("Parsing WMI database");
        ThreatPipelineProcessorTaskV2.doUpdateMessage(phase.toString(),collectionId, "Parsing WMI database");

        // A new module is built on each call. It is given its Windows version label below, before
        // process is called.
        WMIParserModule wmiModule = new WMIParserModule(collectionId, phase);
        List<CTFile> filesWithContent = CachedFileItems.get().getFilesWithHashesOrContent(collectionId);

        // Unknown or unparsable NT versions return false here, so they fall to the non-XP
        // repository path.
        boolean isXpVersion = checkPathVersionToImageVersion(collectionId);
        if (isXpVersion) {
            // Only collected files sit directly in this directory. substringBeforeLast keeps
            // everything before the last slash, so
            // "/windows/system32/wbem/repository/fs/objects.data" matches, while files in deeper
            // subfolders do not. The comparison is case-sensitive.
            List<CTFile> wmiFilesFs = filesWithContent
                    .stream()
                    .filter(file -> file.getFileContentStatus() == FileContentStatus.COLLECTED
                    && StringUtils.substringBeforeLast(file.getPath(), "/").equals("/windows/system32/wbem/repository/fs"))
                    .collect(Collectors.toList());
            if (wmiFilesFs.size() > 0) {
                // Set only when there are files. With an empty list the module is never called.
                wmiModule.setWindowsVersion("xp");
                wmiModule.process(wmiFilesFs);
            }
        } else {
            // Same filter for the repository directory used on NT 6.0 and later, again matching
            // only files directly inside it.
            List<CTFile> wmiFiles = filesWithContent
                    .stream()
                    .filter(file -> file.getFileContentStatus() == FileContentStatus.COLLECTED
                    && StringUtils.substringBeforeLast(file.getPath(), "/").equals("/windows/system32/wbem/repository"))
                    .collect(Collectors.toList());
            if (wmiFiles.size() > 0) {
                wmiModule.setWindowsVersion("win7");
                wmiModule.process(wmiFiles);
            }
        }
        LOGGER.info("WMI database Parsing complete.");
    }

    private static void parseBITSDatabaseAndEvents(boolean sessionDataUpdate, Long collectionId, SessionPhase phase) {
        LOGGER.info("Parsing BITS Database and events.");
        ThreatPipelineProcessorTaskV2.doUpdateMessage(phase.toString(),collectionId, "Parsing BITS");

        // Filled by the database parser when BITS files exist, then passed to the events parser,
        // and finally ingested as config items.
        Map<String, CTScheduledTasks> bitsTriggeredTasks = new HashMap<>();

        BITSDbParser bitsDBModule = new BITSDbParser(collectionId, phase);
        List<CTFile> filesWithContent = CachedFileItems.get().getFilesWithHashesOrContent(collectionId);
        // A file must be collected, have a normalized name of qmgr.db, edb.log or qmgr*.dat, and
        // sit directly in one of the two Downloader directories, whose paths are compared ignoring
        // case. Example: "/ProgramData/Microsoft/Network/Downloader/qmgr0.dat" matches.
        List<CTFile> bitsFiles = filesWithContent.stream()
                .filter(file -> (file.getFileContentStatus() == FileContentStatus.COLLECTED)
                && (file.getFileNameNormalized().equals("qmgr.db")
                || file.getFileNameNormalized().equals("edb.log")
                || ((file.getFileNameNormalized().startsWith("qmgr")
                && file.getFileNameNormalized().endsWith(".dat"))))
                && (StringUtils.substringBeforeLast(file.getPath(), "/")
                .equalsIgnoreCase("/ProgramData/Microsoft/Network/Downloader")
                || StringUtils.substringBeforeLast(file.getPath(), "/")
                        .equalsIgnoreCase("/Documents and Settings/All Users/Application Data/Microsoft/Network/Downloader"))
        )
                .collect(Collectors.toList());
        if (!bitsFiles.isEmpty()) {
            bitsDBModule.process(bitsFiles, bitsTriggeredTasks);
        }

        List<Map<String, Object>> processesList = new ArrayList<>();
        BITSEventsParser bitsEventsParser = new BITSEventsParser(collectionId, phase);
        // The events parser is called even when no database files were found. It receives the
        // possibly empty task map and an empty list that it can fill with process maps.
        bitsEventsParser.process(bitsTriggeredTasks, processesList);

        BufferedItemIngestConsumer consumer = new BufferedItemIngestConsumer(collectionId, phase, "BITS Database");
        try {
            // Each item is consumed in its own try, so one bad item is logged and the rest are
            // still ingested.
            bitsTriggeredTasks.entrySet().stream().forEach(triggeredTaskEntry -> {
                try {
                    consumer.consumeItem(DataTypeName.CONFIG_ITEM, triggeredTaskEntry.getValue().toMap());
                } catch (Throwable ex) {
                    LOGGER.error("Error consuming a Triggered task item", ex);
                }
            });
            processesList.stream().forEach(processMap -> {
                try {
                    consumer.consumeItem(DataTypeName.PROCESS, processMap);
                } catch (Throwable ex) {
                    LOGGER.error("Error consuming a process item", ex);
                }
            });
        } finally {
            // The scheduled-task completion message is sent only when at least one triggered task
            // was produced. The flush below is reached even if the loops above throw.
            if (!bitsTriggeredTasks.isEmpty()) {
                // Send a progress message that scheduled tasks are completed
                Map<String, Object> progressMsgMap = new HashMap<>();
                progressMsgMap.put(FieldName.COLLECTION_ID.toString(), collectionId);
                progressMsgMap.put(FieldName.CONTROL_MESSAGE.toString(), ControlMessageType.SCHEDULED_TASKS_COMPLETED.name());
                progressMsgMap.put(FieldName.EXTRACTOR.toString(), ThreatItem.Extractor.CYBERTRIAGE.toString());
                progressMsgMap.put(FieldName.MESSAGE.toString(), "");
                consumer.consumeItem(DataTypeName.PROGRESS, progressMsgMap);

            }
            consumer.flush();
        }
        LOGGER.info("BITS Parsing complete.");
    }

    private static void parseServiceCreatedEvents(boolean sessionDataUpdate, Long collectionId, SessionPhase phase) {
        LOGGER.info("Parsing Service Created events.");
        ThreatPipelineProcessorTaskV2.doUpdateMessage(phase.toString(),collectionId, "Parsing Service Created Events");

        ServiceCreatedEventsParser serviceCreatedEventsParser = new ServiceCreatedEventsParser(collectionId, phase);
        // The parser returns the triggered tasks directly. Unlike BITS, no file filtering happens
        // here.
        List<CTScheduledTasks> serviceTriggeredTasks = serviceCreatedEventsParser.process();

        BufferedItemIngestConsumer consumer = new BufferedItemIngestConsumer(collectionId, phase, "Service Created Events");
        try {
            // Same per-item isolation as the BITS ingest: a failing task is logged and skipped.
            serviceTriggeredTasks.stream().forEach(triggeredTaskEntry -> {
                try {
                    consumer.consumeItem(DataTypeName.CONFIG_ITEM, triggeredTaskEntry.toMap());
                } catch (Throwable ex) {
                    LOGGER.error("Error consuming a Triggered task item", ex);
                }
            });
        } finally {
            // As with BITS, the completion message is sent only for a non-empty result, and the
            // consumer is flushed either way.
            if (!serviceTriggeredTasks.isEmpty()) {
                // Send a progress message that scheduled tasks are completed
                Map<String, Object> progressMsgMap = new HashMap<>();
                progressMsgMap.put(FieldName.COLLECTION_ID.toString(), collectionId);
                progressMsgMap.put(FieldName.CONTROL_MESSAGE.toString(), ControlMessageType.SCHEDULED_TASKS_COMPLETED.name());
                progressMsgMap.put(FieldName.EXTRACTOR.toString(), ThreatItem.Extractor.CYBERTRIAGE.toString());
                progressMsgMap.put(FieldName.MESSAGE.toString(), "");
                consumer.consumeItem(DataTypeName.PROGRESS, progressMsgMap);

            }
            consumer.flush();
        }
        LOGGER.info("Service Created Event Parsing Complete.");
    }

    /**
     * Runs the ransom note search after the phase 2 pipeline.
     */
    private static void execPostPhase2Pipeline(boolean sessionDataUpdate, Context context) throws CTBaseException {
        // The status message is sent before the try, so it appears even if the search then fails.
        ThreatPipelineProcessorTaskV2.doUpdateMessage(context.getExecutionPhase().toString(), context.getCollectionId(), "Searching Ransom Notes");

        try {
            // File ids are back-filled before the ransom module runs, as in the phase 1
            // heuristics.
            updateProcessConfigFileReferenceId(context.getCollectionId());
            RansomNotesPostPipelineModule ransomModule = new RansomNotesPostPipelineModule();
            // startUp receives the pipeline Context and runs before process, which takes no
            // arguments.
            ransomModule.startUp(context);
            ransomModule.process();
        } catch (Throwable ex) {
            LOGGER.error("Phase2 pipeline Error {}", context.getCollectionId(), ex);
            // Every failure, including a CTBaseException from the back-fill, is logged and
            // rethrown wrapped once more.
            throw new CTBaseException("Error occurred while running RansomNotesPostPipelineModule.", ex);
        }
    }

    /**
     * Checks whether the host's Windows NT version is below 6.0, which
     * selects the XP file path layout.
     *
     * @param collectionId
     * @return true for an NT version below 6.0, false otherwise or when unknown
     */
    private static boolean checkPathVersionToImageVersion(long collectionId) {
        // Examples: "5.1" returns true; "6.1" and "10.0" return false; "6.1.7601" is not a valid
        // double, so the NumberFormatException path returns false. A missing host info entry or a
        // blank version also returns false.
        if ((CachedHostInfo.get().getHostInfo(collectionId).isPresent()) && (StringUtils.isNotBlank(CachedHostInfo.get().getHostInfo(collectionId).get().getWinNTVersion()))) {
            try {
                return Double.valueOf(CachedHostInfo.get().getHostInfo(collectionId).get().getWinNTVersion()) < 6.0;
            } catch (NumberFormatException ex) {
                LOGGER.debug("Error casting version string '" + CachedHostInfo.get().getHostInfo(collectionId).get().getWinNTVersion() + "' to double", ex);
                return false;
            }
        }
        return false;
    }

    /**
     * Handles any cases where we have file content but no reference to the file
     * id before some Analytics are ran.
     *
     * @param collectionId
     * @throws CTBaseException
     */
    private static void updateProcessConfigFileReferenceId(long collectionId) throws CTBaseException {
        // A missing collection throws AppException here, before the try, so it is not caught and
        // wrapped by the handler at the end of the method.
        Collection session = CachedCollections.get().getCollection(collectionId).orElseThrow(() -> new AppException(404, "Collection not found " + collectionId));
        try {
            SleuthkitCase tskCase = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            // Rows are read in pages of 2000. The offset grows by the rows of each page that are
            // still without a file id, and an empty page or one with fewer than 2000 rows ends the loop.
            long offset = 0;
            long limit = 2000;
            boolean complete = false;

            while (!complete) {
                // The page is fetched with the current offset. Without the offset adjustment
                // below, rows that found no file id would be returned again on every page.
                List<CTProcessConfigExtTable.ProcessConfigFileIdMapper> items = CTProcessConfigExtTable.getInstance().getProcessConfigWithNoFileId(session.getDataSourceObjId(), limit, offset, tskCase);
                if (items == null || items.isEmpty()) {
                    complete = true;
                    break;
                }
                // Duplicate hashes across rows collapse, so each hash is looked up once.
                Set<String> hashesSet = items.stream().map(i -> i.md5Hash()).collect(Collectors.toSet());
                if (hashesSet != null && !hashesSet.isEmpty()) {
                    final Map<String, Long> fileObjIds = CTFileExtTable.getFileObjIdsByPathMd5(session.getDataSourceObjId(), tskCase, hashesSet);
                    // Rows whose hash has no matching file are dropped. Rows sharing a hash all
                    // get the same file object id.
                    List<CTProcessConfigExtTable.ProcessConfigFileIdMapper> itemsWithFileIdMappings = items.stream().map(i -> fileObjIds.containsKey(i.md5Hash()) ? new CTProcessConfigExtTable.ProcessConfigFileIdMapper(i.artifactObjId(), i.pathNormalized(), fileObjIds.get(i.md5Hash()), i.md5Hash()) : null)
                            .filter(Objects::nonNull)
                            .toList();
                    // Example: a first page of 2000 rows where 1500 are mapped gives offset 0 +
                    // 2000 - 1500 = 500. This skips the 500 still-unmapped rows, which fits a
                    // query whose result shrinks as rows are updated.
                    long count = items.size();
                    offset = offset + limit;
                    // A short page marks the last one, but its mappings are still written below
                    // before the loop condition is checked again.
                    if (count < limit) {
                        complete = true;
                    }
                    SleuthkitCase.CaseDbTransaction transaction = null;
                    try {
                        // Each page is committed in its own transaction, so pages written earlier
                        // stay committed if a later page fails.
                        transaction = tskCase.beginTransaction();
                        CTProcessConfigExtTable.getInstance().updateProcessConfigFileObjIdReferences(itemsWithFileIdMappings, tskCase, transaction);
                        transaction.commit();
                        // Runs only after a successful commit. On SQLException the offset keeps
                        // the full step of the limit, so the next query starts past those rows.
                        offset = offset - itemsWithFileIdMappings.size();
                        transaction = null;
                    } catch (SQLException ex) {
                        transaction.rollback();
                        transaction = null;
                    } finally {
                        // A transaction still open here means a non-SQL exception escaped the
                        // update or commit. It is rolled back, and the exception then reaches the
                        // outer catch.
                        if (transaction != null) {
                            transaction.rollback();
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            // Every failure, including from the case lookup or the page query, is logged and
            // rethrown as CTBaseException. Callers then treat it as a failed post-pipeline step.
            LOGGER.error("Error getting Process config items.", ex);
            throw new CTBaseException("Error getting Process config items.", ex);
        }
    }
}
