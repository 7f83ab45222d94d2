/*
 * Buffers typed property maps from a collection or import and writes them to the case database in
 * batches, turning what gets written into threat items. consumeItem applies info, image and
 * parameter records at once, rewrites some types into others and appends the rest to buffers under
 * ITEMS_BUFFER_LOCK. BATCH_WRITE_PROCESS drains those buffers past 10,000 items, on control
 * messages, every 10 seconds and in flush. A batch creates OS accounts and host addresses,
 * persists each item through persistThreatItem in one transaction, then caches and queues the
 * items, records timeline and correlation data and runs post processors. Session updates skip the
 * buffers and go through updateItem.
 */
package com.dorrolia.df.cybertriage.core.ingest;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.CancellableTask;
import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.TSKDataMapper;
import com.dorrolia.df.cybertriage.core.correlation.CorrelatedItemsPersistenceManager;
import com.dorrolia.df.cybertriage.core.correlation.SignatureEntry;
import com.dorrolia.df.cybertriage.core.correlation.SignatureGenerator;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.ScanOption;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.core.db.CTFileExtTable;
import com.dorrolia.df.cybertriage.core.db.CTSourceFileTable;
import com.dorrolia.df.cybertriage.core.db.CTSourceInfoExtTable;
import com.dorrolia.df.cybertriage.core.db.LogonMemoryDataScratchTable;
import com.dorrolia.df.cybertriage.core.db.ScratchDBManager;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.TaskInfo;
import com.dorrolia.df.cybertriage.core.event.psa.CollectionInfoUpdatedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.CollectionUpdatedEvent;
import com.dorrolia.df.cybertriage.core.event.psa.HostInfoUpdatedEvent;
import com.dorrolia.df.cybertriage.core.event.session.CTErrorEvent;
import com.dorrolia.df.cybertriage.core.event.session.ControlMessageEvent;
import com.dorrolia.df.cybertriage.core.event.session.TaskEvent;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemChangeEvent;
import com.dorrolia.df.cybertriage.core.ingest.postprocessor.PostProcessor;
import com.dorrolia.df.cybertriage.core.ingest.postprocessor.PostProcessorFactory;
import com.dorrolia.df.cybertriage.core.ingest.windowsevent.EventProcessor;
import com.dorrolia.df.cybertriage.core.ingest.windowsevent.EventProcessorFactory;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedFileItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedUserAccounts;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResultsAndAggregateScore;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion.FileSignConclusion;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTMountedDrive;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting.OsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting.OsConfigSettingGroup;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo.SourceType;
import com.dorrolia.df.cybertriage.core.items.type.ThreatFactory;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.TimelineEvent;
import com.dorrolia.df.cybertriage.core.items.type.WithActions;
import com.dorrolia.df.cybertriage.cyberDbManager.ControlMessageType;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.LogonStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.cyberDbManager.UnsupportedAgentException;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.exception.UpdateException;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.pipeline.ThreatPipelineProcessorTaskV2;
import com.dorrolia.df.cybertriage.pipeline.modules.BatchPipelineProcessor;
import com.dorrolia.df.cybertriage.timeline.TimelineEventPersistenceManager;
import com.dorrolia.df.cybertriage.utils.JSONUtil;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.AbstractFile;
import org.sleuthkit.datamodel.Attribute;
import org.sleuthkit.datamodel.BlackboardArtifact;
import org.sleuthkit.datamodel.BlackboardAttribute;
import org.sleuthkit.datamodel.DataArtifact;
import org.sleuthkit.datamodel.FileSystem;
import org.sleuthkit.datamodel.FsContent;
import org.sleuthkit.datamodel.Host;
import org.sleuthkit.datamodel.HostAddress;
import org.sleuthkit.datamodel.HostAddress.HostAddressType;
import org.sleuthkit.datamodel.HostAddressManager;
import org.sleuthkit.datamodel.Image;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.Score.Priority;
import org.sleuthkit.datamodel.Score.Significance;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.SleuthkitCase.CaseDbTransaction;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;
import org.sleuthkit.datamodel.TskData.TSK_FS_ATTR_TYPE_ENUM;
import org.sleuthkit.datamodel.TskData.TSK_FS_META_FLAG_ENUM;
import org.sleuthkit.datamodel.TskData.TSK_FS_NAME_FLAG_ENUM;
import org.sleuthkit.datamodel.TskData.TSK_FS_TYPE_ENUM;
import org.sleuthkit.datamodel.TskData.TSK_VS_TYPE_ENUM;
import org.sleuthkit.datamodel.Volume;
import org.sleuthkit.datamodel.VolumeSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Writes CyberTriage data-items to case db in batches. used for writing/updating data items post collection/import
 */
public class BufferedItemIngestConsumer implements DataConsumer {

    private static final Logger LOGGER = LoggerFactory.getLogger(BufferedItemIngestConsumer.class);

    /**
     * Normalized parent paths of the two user-profile roots. In each batch, a file lying directly
     * in one of them is cached in FIM even when it has no collected content, no analysis result
     * and no MD5 hash.
     */
    private final static String USER_DIR = "/users/";
    private final static String USER_DIR_XP = "/documents and settings/";
    /**
     * When true, consumeItem hands every item to updateItem and nothing is buffered. The flag also
     * selects the end-of-pipeline and post-pipeline consumers in buildPipeline.
     */
    private final boolean isSessionDataUpdate;

    /**
     * Maps a lowercased remote host name joined directly to a lowercased share name to the account
     * ids already recorded for that share. Host FS01 with share Data gives the key fs01data.
     * NO_USER_FOUND stands in for a missing account. isDuplicateMountedDrive reads this map and
     * addKeyToMountedDriveCache fills it.
     */
    private final Object2ObjectOpenHashMap<String, List<Long>> mountedDriveToUserMap = new Object2ObjectOpenHashMap<>();

    /**
     * UNC paths that already produced a derived mounted-drive item in postProcessNetworkShare. A
     * path is added only after its drive passed the duplicate check, so each such path yields at
     * most one derived drive per consumer.
     */
    private final ObjectOpenHashSet<String> uncPathSet = new ObjectOpenHashSet<>();

    /**
     * Maps the output of generateProcessConfigKey to the object id of the PROCESS_CONFIG artifact
     * already written for it. Later PROCESS items with the same key only add a PROCESS_INSTANCE
     * that points at that id.
     */
    private final Object2ObjectOpenHashMap<String, Long> processConfigKeyMap = new Object2ObjectOpenHashMap<>();

    private final UserAccessedDataProcessor userAccessedDataProcessor;

    /**
     * Ids of host addresses that mapHostAddresses has already handled in this consumer. Once an id
     * is in this set, later items reuse the address without checking CachedHosts or building
     * another CTHostAddress.
     */
    private final Set<Long> hostAddressSeen = new HashSet<>();

    private final Long collectionId;
    /**
     * Collection time in epoch seconds. It comes from the cached collection-info date, or the
     * current time, at construction, and processCollectionDetails replaces it when a TIME field
     * arrives. filterItemOut measures its one-year window from it, and host addresses are assigned
     * and mapped at this time.
     */
    private long originalIngestDate;
    private final CachedUserAccounts UAM = CachedUserAccounts.get();
    private final CachedFileItems FIM = CachedFileItems.get();
    private final HostAddressManager ham;

    /**
     * Together with collectionId, selects the ThreatPipelineProcessorTaskV2 that items are queued
     * to and that flush finishes. setSessionPhase changes it for later calls.
     */
    private SessionPhase sessionPhase = null;
    /**
     * Read once per consumer. When the license lacks analytics, populateAnalysisResultAndScore
     * ignores incoming significance, priority and conclusion, and scores every result from the
     * UNKNOWN and NORMAL defaults.
     */
    private final boolean doAnalytics = LicenseManager.getInstance().getLicense().supportsAnalytics();
    private final Collection collection;
    private final Incident incident;
    /**
     * When true, flush leaves the pipeline running and does not call finishedAddingData. The
     * three-argument constructor sets it to true.
     */
    private final boolean useExistingPipeline;
    /**
     * Pending-item count above which consumeItem runs a batch at once. Also the initial capacity
     * of the three buffers.
     */
    private final int BUFF_ITEM_CACHE_SIZE = 10_000;
    /**
     * The single COLLECTION_INFO artifact and the single HOST_INFO artifact of this data source,
     * loaded or created in the constructor. Later info records only append attributes to them.
     */
    private final DataArtifact collectionInfoArtifact;
    private final DataArtifact hostInfoArtifact;
    private final SleuthkitCase caseDb;
    private final ScratchDBManager scratchDb;
    private final Image tskCollectionImage;
    private final Long tskDatasourceId;
    private final TSKDataMapper tskDataMapper;
    /**
     * Host of the collection image. processHostDetails replaces it with the renamed host, which
     * later account creation and host-address assignment then use.
     */
    private Host targetHost;
    /**
     * Name used as the source or destination host of logon sessions. It starts as local and
     * becomes the LOCAL_HOST_NAME value as received, without the " (n)" suffix that
     * processHostDetails may add to the host record.
     */
    private String localHostName = "local";
    /**
     * Account id used in the mounted-drive cache when a drive has no account, so drives without a
     * user are compared with each other under one id.
     */
    private final long NO_USER_FOUND = -2L;

    /**
     * Task id returned by initTaskInfo. Progress and completion events reuse it so that they
     * update the same task entry.
     */
    private final String ingestTaskId;
    private final CancellableTask cancellableTask;
    private final String consumerName;

    /**
     * Event log name announced by the last PARSING_LOG_STARTED control message and cleared by
     * PARSING_LOG_COMPLETED. While it is set, consumeItem stamps it on every WINDOWS_EVENT as
     * LOG_NAME.
     */
    private String currentEventLogName = null;
    /**
     * Splits a UNC path into named groups. //fileserver/tools/bin/a.exe gives host fileserver and
     * share tools, while //fileserver alone gives only the host.
     */
    private final Pattern shareNamePattern = Pattern.compile("^//(?<host>[^/]*)(/(?<share>[^/]*)(/.*)?)?");

    private static final String RECORD_UPDATE = "RECORD_UPDATE";

    /**
     * Created on the first buffered item, guarded by RECORD_WRITE_SVC_SCHEDULED, and shut down in
     * flush. It runs BATCH_WRITE_PROCESS 1 second after start and then 10 seconds after each run
     * ends.
     */
    private ScheduledExecutorService SCHEDULED_DB_WRITE_SERVICE;

    /**
     * Builds a consumer for a new ingest that is not a session update and has no cancellable task.
     * Such a consumer does not finish the pipeline in flush.
     */
    public BufferedItemIngestConsumer(Long collectionId, SessionPhase phase, String consumerName) {
        this(collectionId, phase, false, true, null, consumerName);
    }

    /**
     * Requires that the collection's case db, scratch db, image and data source already exist. A
     * TskCoreException becomes a RuntimeException, and a collection or incident missing from the
     * caches becomes an IllegalStateException. The constructor also posts the new-task event
     * through initTaskInfo.
     */
    public BufferedItemIngestConsumer(Long collectionId, SessionPhase phase,
                                      boolean isSessionDataUpdate, boolean useExistingPipeline,
                                      CancellableTask cancellableTask, String consumerName) {
        this.collectionId = collectionId;
        this.isSessionDataUpdate = isSessionDataUpdate;
        this.cancellableTask = cancellableTask;
        this.consumerName = consumerName;
        try {
            caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            scratchDb = ScratchDBManager.getInstance(collectionId);
            tskCollectionImage = IncidentDatabaseProvider.getInstance().getCollectionImage(collectionId);
            tskDatasourceId = IncidentDatabaseProvider.getInstance().getDatasourceId(collectionId);
            targetHost = getCollectionImage().getHost();
            tskDataMapper = IncidentDatabaseProvider.getInstance().getTSKDataMapper(collectionId);
            ham = getCaseDB().getHostAddressManager();
            // Must follow the assignments above, because loadOrCreateInfoArtifact reads
            // tskDataMapper, caseDb and tskDatasourceId.
            collectionInfoArtifact = loadOrCreateInfoArtifact(DataTypeName.COLLECTION_INFO);
            hostInfoArtifact = loadOrCreateInfoArtifact(DataTypeName.HOST_INFO);
            Optional<ZonedDateTime> oCollectionDate = Optional.empty();
            if (CachedCollectionInfo.get().getCollectionInfo(collectionId).isPresent()) {
                oCollectionDate = CachedCollectionInfo.get().getCollectionInfo(collectionId).get().getCollectionDate();
            }
            // Without a cached collection date, the current time is used, and
            // processCollectionDetails can overwrite it later. The zone change does not alter the
            // result, because an epoch second is the same in every zone.
            if(oCollectionDate.isPresent()) {
                originalIngestDate = oCollectionDate.get().toEpochSecond();
            } else {
                originalIngestDate = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC")).toEpochSecond();
            }
            userAccessedDataProcessor = UserAccessedDataProcessor.getInstance(collectionId);
        } catch (TskCoreException ex) {
            LOGGER.error("Failed to insert items", ex);
            throw new RuntimeException("Error initializing collection info " + collectionId, ex);
        }

        sessionPhase = phase;

        collection = CachedCollections.get().getCollection(collectionId).orElseThrow(
                () -> new IllegalStateException("Session Id " + collectionId + " not found")
        );
        incident = CachedIncidents.get().getIncident(collection.getIncidentId()).orElseThrow(
                () -> new IllegalStateException("Incident Id " + collection.getIncidentId() + " not found")
        );
        this.useExistingPipeline = useExistingPipeline;
        // Runs last because the task title reads collection, which is assigned just above.
        this.ingestTaskId = initTaskInfo();
    }

    /**
     * Takes effect for items queued after the call and for the pipeline that flush finishes.
     */
    public void setSessionPhase(SessionPhase phase) {
        this.sessionPhase = phase;
    }

    /**
     * Returns the one info artifact of the given type for this data source. With none in the
     * database, it creates one holding only the collection id, in its own transaction that is
     * committed at once. With more than one, it throws. Types other than COLLECTION_INFO and
     * HOST_INFO are rejected, and database errors roll back and become a RuntimeException.
     */
    private DataArtifact loadOrCreateInfoArtifact(DataTypeName dataTypeName) {
        if (dataTypeName != DataTypeName.COLLECTION_INFO && dataTypeName != DataTypeName.HOST_INFO) {
            throw new RuntimeException(String.format("Cannot create info artifact of type %s, for collection %d ",
                    dataTypeName.toString(), this.collectionId));
        }
        DataArtifact artifact = null;
        CaseDbTransaction caseDbTransaction = null;
        try {
            BlackboardArtifact.Type artifactType = this.tskDataMapper.getArtifactType(dataTypeName.toString(), "");
            List<DataArtifact> artifacts = this.caseDb.getBlackboard().getDataArtifacts(artifactType.getTypeID(), this.tskDatasourceId);
            if (artifacts.isEmpty()) {
                Map<String, Object> properties = new HashMap<>();
                properties.put(FieldName.COLLECTION_ID.toString(), this.collectionId);
                caseDbTransaction = caseDb.beginTransaction();
                artifact = IngestHelper.addThreatItemAsTskDataArtifact(dataTypeName.toString(), properties, this.tskDatasourceId, this.tskDatasourceId, tskDataMapper, this.getCaseDB(), caseDbTransaction);
                caseDbTransaction.commit();
            } else {
                if (artifacts.size() > 1) {
                    throw new RuntimeException("Error: Multiple 'info' entries found in DB for session id "
                            + this.collectionId + ". There should only be one.");
                }
                artifact = artifacts.get(0);
            }

            if (dataTypeName == DataTypeName.COLLECTION_INFO) {
                CachedCollectionInfo.get().getCollectionInfo(collectionId);
            } else if (dataTypeName == DataTypeName.HOST_INFO) {
                CachedHostInfo.get().getHostInfo(collectionId);
            }

        } catch (TskCoreException ex) {
            LOGGER.error(String.format("Failed to insert %s artifact ", dataTypeName.toString()), ex);
            if (null != caseDbTransaction) {
                try {
                    caseDbTransaction.rollback();
                } catch (TskCoreException ex2) {
                    LOGGER.error("Failed to roll back case DB transaction", ex2);
                }
            }
            throw new RuntimeException(String.format("Error initializing info artifact of type %s, for collection %d ",
                    dataTypeName.toString(), this.collectionId));
        }
        return artifact;
    }

    /**
     * Writes one buffered item inside the batch transaction and returns the threat items it
     * produced, primary items first and derived mounted drives last. It removes keys from the map:
     * ctHostAddress and ctIPHostAddressList here, and ANALYSIS_RESULTS in
     * populateAnalysisResultAndScore. Branches that build items themselves add them directly;
     * other types set artifact or afile, and the generic block after the switch builds one item
     * from it. Types with neither, such as info records, errors and volumes, return an empty list.
     */
    private List<ThreatItem> persistThreatItem(DataTypeName dataType, Map<String, Object> properties,
                                               CaseDbTransaction caseDbTransaction) throws IOException, TskCoreException {
        DataArtifact artifact = null;
        AbstractFile afile = null;
        List<ThreatItem> items = new ArrayList<>();
        List<ThreatItem> derivedItems = new ArrayList<>();
        boolean isFile = false;
        ThreatFactory<?> tfactory = ThreatFactory.get(dataType);

        // Removing these keeps the HostAddress objects set by mapHostAddresses out of the map that
        // is written as the artifact. They are used only for the host-name to IP mapping after the
        // switch.
        HostAddress hostAddress = properties.containsKey("ctHostAddress") ? (HostAddress) properties.remove("ctHostAddress") : null;
        List<HostAddress> ipHostAddress = properties.containsKey("ctIPHostAddressList") ? (List<HostAddress>) properties.remove("ctIPHostAddressList") : null;

        switch (dataType) {
            // Nothing is stored for progress items. A SCHEDULED_TASKS_COMPLETED control message is
            // shown only when its extractor is CYBERTRIAGE, compared ignoring case. A blank or
            // different extractor suppresses it.
            case PROGRESS:
                boolean skipControlMessage = false;
                if (properties.containsKey("controlMessage")) {
                    ControlMessageType ctrlMsg = ControlMessageType.fromString(properties.get("controlMessage").toString());
                    if (ctrlMsg == ControlMessageType.SCHEDULED_TASKS_COMPLETED) {
                        String extractor = (String) properties.getOrDefault(FieldName.EXTRACTOR.toString(), "");
                        if (StringUtils.isBlank(extractor) || !extractor.equalsIgnoreCase(ThreatItem.Extractor.CYBERTRIAGE.toString())) {
                            skipControlMessage = true;
                        }
                    }
                }
                if (!skipControlMessage) {
                    this.postProgressMessage(properties);
                }
                break;

            // Info records only append attributes to the shared artifacts. artifact stays null, so
            // no threat item is built for them.
            case COLLECTION_INFO:
                appendCollectionInfoAttributes(collectionInfoArtifact, properties, caseDbTransaction);
                break;

            case HOST_INFO:
                appendHostInfoAttributes(hostInfoArtifact, properties, caseDbTransaction);
                break;

            // Returns null for a mounted drive already recorded for the same host, share and
            // account, so no item is built.
            case NW_CONNECTION_DESCRIPTOR:
                artifact = addNWConnectionDescriptor(properties, caseDbTransaction);
                break;

            // DESCRIPTION must be non-null and TYPE must be present, or the item fails. A
            // scheduled task whose description is blank takes its NAME instead.
            case CONFIG_ITEM:
                Objects.requireNonNull(properties.get(FieldName.DESCRIPTION.toString()), "Missing description for config account");
                if (properties.get(FieldName.TYPE.toString()).equals(CTConfig.ConfigItemType.SCHEDULED_TASK.toString())) {
                    if (StringUtils.isBlank(properties.getOrDefault(FieldName.DESCRIPTION.toString(), "").toString())) {
                        properties.put(FieldName.DESCRIPTION.toString(), properties.getOrDefault(FieldName.NAME.toString(), ""));
                    }
                }
                artifact = IngestHelper.addThreatItemAsTskDataArtifact(dataType.toString(), properties,
                        this.getCollectionImage().getId(), this.getCollectionImage().getId(), tskDataMapper, getCaseDB(), caseDbTransaction);
                break;

            // A file that fails validation, or that addFile cannot place, leaves afile null, and
            // then no item is built.
            case FILE:
                if (validateFileData(properties)) {
                    afile = addFile(properties, caseDbTransaction);
                    isFile = true;
                }
                break;

            case FILE_CHUNK:
                break;

            // IMAGE_INFO never reaches the buffers, because consumeItem applies it directly.
            case IMAGE_INFO:
                break;

            // A PROCESS item becomes a shared PROCESS_CONFIG, written once per key, plus one
            // PROCESS_INSTANCE per item. TIME and START_TIME fill each other: an item with only
            // TIME 1700 also gets START_TIME 1700. NAME supplies DISPLAY_NAME when that field is
            // absent.
            case PROCESS:
                mapFromAdminGroupToSystem(properties);
                if (properties.containsKey(FieldName.TIME.toString()) && !properties.containsKey(FieldName.START_TIME.toString())) {
                    properties.put(FieldName.START_TIME.toString(), properties.get(FieldName.TIME.toString()));
                }
                if (properties.containsKey(FieldName.START_TIME.toString()) && !properties.containsKey(FieldName.TIME.toString())) {
                    properties.put(FieldName.TIME.toString(), properties.get(FieldName.START_TIME.toString()));
                }
                if (properties.containsKey(FieldName.NAME.toString()) && !properties.containsKey(FieldName.DISPLAY_NAME.toString())) {
                    properties.put(FieldName.DISPLAY_NAME.toString(), properties.get(FieldName.NAME.toString()));
                }
                properties.put(FieldName.COLLECTION_ID.toString(), this.collectionId);
                // check if entry exists in ProcessConfig
                String processConfigKey = generateProcessConfigKey(properties);
                // The -1 is never kept, because both branches below assign a real object id.
                Long processConfigItemObjId = -1L;
                if (processConfigKeyMap.containsKey(processConfigKey)) {
                    processConfigItemObjId = processConfigKeyMap.get(processConfigKey);
                } else {
                    Pair<DataArtifact,Map<String, Object>> processConfigDArtifactAttrPair = IngestHelper.addThreatItemAsTskDataArtifactWithExternalAttributes(DataTypeName.PROCESS_CONFIG.toString(), properties,
                            this.getCollectionImage().getId(), this.getCollectionImage().getId(), tskDataMapper, getCaseDB(), caseDbTransaction);
                    processConfigItemObjId = processConfigDArtifactAttrPair.getKey().getId();
                    processConfigKeyMap.put(processConfigKey, processConfigItemObjId);
                    // add the ProcessConfig to ThreatItem list
                    ThreatFactory<?> _tfactory = ThreatFactory.get(DataTypeName.PROCESS_CONFIG);
                    ThreatItem processConfigItem = _tfactory.newThreatItem(processConfigDArtifactAttrPair.getValue());
                    items.add(processConfigItem);
                    derivedItems.addAll(postProcessItem(processConfigItem, processConfigDArtifactAttrPair.getValue(), properties, artifact, afile, caseDbTransaction));
                }

                // Links the instance to its config. Analysis results attach to the instance, and
                // the instance is not post-processed for network shares.
                properties.put(FieldName.PROCESS_CONFIG_ID.toString(), processConfigItemObjId);
                Pair<DataArtifact, Map<String,Object>> processInstanceDArtifactAttrPair = IngestHelper.addThreatItemAsTskDataArtifactWithExternalAttributes(DataTypeName.PROCESS_INSTANCE.toString(), properties,
                        this.getCollectionImage().getId(), this.getCollectionImage().getId(), tskDataMapper, getCaseDB(), caseDbTransaction);
                // add the ProcessInstance to ThreatItem list
                ThreatFactory<?> _tfactory = ThreatFactory.get(DataTypeName.PROCESS_INSTANCE);
                ThreatItem processInstanceItem = _tfactory.newThreatItem(processInstanceDArtifactAttrPair.getValue());
                Long processInstanceItemObjId = processInstanceDArtifactAttrPair.getKey().getId();
                // Removes ANALYSIS_RESULTS from properties while reading them, so a second call on
                // the same map adds nothing.
                CTAnalysisResultsAndAggregateScore analysisResultsAndScore = populateAnalysisResultAndScore(properties, processInstanceItemObjId, caseDbTransaction);
                if (!analysisResultsAndScore.getAnalysisResults().isEmpty()) {
                    processInstanceItem.updateAnalysisResults(analysisResultsAndScore.getAnalysisResults());
                    processInstanceItem.updateAggregateScore(analysisResultsAndScore.getAggregateScore());
                }
                items.add(processInstanceItem);
                break;

            // These three types become plain artifacts. The generic block builds their item, and
            // the host-name to IP mapping below can attach to the artifact.
            case DNS_CACHE_ENTRY:
            case ARP_CACHE_ENTRY:
            case ROUTING_TABLE_ENTRY:
                artifact = IngestHelper.addThreatItemAsTskDataArtifact(dataType.toString(), properties,
                        this.getCollectionImage().getId(), this.getCollectionImage().getId(),
                        tskDataMapper, getCaseDB(), caseDbTransaction);
                break;

            case WEB_ARTIFACT:
                artifact = IngestHelper.addThreatItemAsTskDataArtifactWithJSONAttribute(dataType.toString(), properties,
                        this.getCollectionImage().getId(), this.getCollectionImage().getId(), tskDataMapper, getCaseDB(), caseDbTransaction);
                break;

            // No break here: a deprecated EVENT that reaches this point is stored as a
            // WINDOWS_EVENT. consumeItem normally rewrites EVENT into LOGON_SESSION or PROCESS
            // before buffering.
            case EVENT:
                LOGGER.warn("Unexpected - received deprecated EVENT type in persistThreatItem");
            case WINDOWS_EVENT:
                Long eventArtifactObjId = null;
                properties.put(FieldName.COLLECTION_ID.toString(), this.collectionId);
                mapFromAdminGroupToSystem(properties);
                Pair<DataArtifact, Map<String,Object>> windowsEventDArtifactAttrPair = IngestHelper.addThreatItemAsTskDataArtifactWithExternalAttributes(DataTypeName.WINDOWS_EVENT.toString(), properties,
                        this.getCollectionImage().getId(), this.getCollectionImage().getId(), tskDataMapper, getCaseDB(), caseDbTransaction);
                // add the 'WindowsEvent' to ThreatItem list
                ThreatFactory<?> windowsEventFactory = ThreatFactory.get(DataTypeName.WINDOWS_EVENT);
                ThreatItem windowsEventItem = windowsEventFactory.newThreatItem(windowsEventDArtifactAttrPair.getValue());
                items.add(windowsEventItem);
                derivedItems.addAll(postProcessItem(windowsEventItem, windowsEventDArtifactAttrPair.getValue(), properties, null, null, caseDbTransaction));
                eventArtifactObjId = windowsEventDArtifactAttrPair.getKey().getId();
                String logName = (String) properties.get(FieldName.LOG_NAME.toString());
                // EVENT_ID must be present as a Number, or the cast fails and the batch logs the
                // item and moves on. LOG_NAME comes from currentEventLogName. The processor chosen
                // for the log name and event id writes to the scratch database under the event's
                // object id.
                Long eventId = ((Number) properties.get(FieldName.EVENT_ID.toString())).longValue();
                EventProcessor eventProcessor = EventProcessorFactory.getEventProcessor(logName, eventId);
                eventProcessor.process(getScratchDB(), collectionId, eventArtifactObjId, properties);
                break;

            // Only logon data read from memory is kept, as a row in the scratch table.
            // Registry-sourced data was already rewritten to LOGON_SESSION in consumeItem, and
            // other sources are only logged. No threat item results.
            case LOGON_DATA:
                Map<String, Object> srcInfo = (Map<String, Object>) properties.getOrDefault(FieldName.SOURCE_INFO.toString(), Collections.emptyMap());
                Optional<SourceType> srcType = SourceType.fromString((String) srcInfo.getOrDefault(FieldName.SOURCE_TYPE.toString(), ""));
                if (srcType.isPresent() && srcType.get() == SourceType.MEMORY) {
                    LogonMemoryDataScratchTable logonMemoryDataScratchTable = this.getScratchDB().getLogonMemoryDataScratchTable();
                    logonMemoryDataScratchTable.write(collectionId, properties);
                } else {
                    LOGGER.warn("Unexpected - received LOGON_DATA type in persistThreatItem that has sourceType other than MEMORY");
                }
                break;

            // Account ids come from the OsAccount references set during preprocessing, falling
            // back to the raw osAccountId and remoteOsAccountId values. With neither present, the
            // session is dropped.
            case LOGON_SESSION:
                mapFromAdminGroupToSystem(properties);
                properties.put(FieldName.COLLECTION_ID.toString(), this.collectionId);
                OsAccount userAccount = (OsAccount) properties.get("osAccountReference");
                Long osAccId = (userAccount == null) ? null : userAccount.getId();
                if (osAccId == null) {
                    osAccId = (Long) properties.get("osAccountId");
                }
                OsAccount remoteUserAccount = (OsAccount) properties.get("remoteOsAccountReference");
                Long remoteOsAccId = (remoteUserAccount == null) ? null : remoteUserAccount.getId();
                if (remoteOsAccId == null) {
                    remoteOsAccId = (Long) properties.get("remoteOsAccountId");
                }
                if (osAccId == null && remoteOsAccId == null) {
                    break;
                }
                String directionString = (String) properties.get(FieldName.DIRECTION.toString());
                directionString = (directionString != null) ? directionString.toUpperCase() : directionString;
                // Direction decides which side is local. Take remote host R, account 5 and remote
                // account 9. INCOMING gives source R with account 9 and destination localHostName
                // with account 5. OUTGOING gives source localHostName with account 5 and
                // destination R with account 9. Any other direction sets no host or account
                // fields.
                RelativeDirection direction = RelativeDirection.fromString(directionString);
                if (direction == RelativeDirection.INCOMING) {
                    if (properties.containsKey(FieldName.REMOTE_HOST_NAME.toString())) {
                        properties.put(FieldName.SOURCE_HOST_NAME.toString(), properties.get(FieldName.REMOTE_HOST_NAME.toString()));
                    } else {
                        properties.put(FieldName.SOURCE_HOST_NAME.toString(), localHostName);
                    }
                    properties.put(FieldName.DESTINATION_HOST_NAME.toString(), localHostName);
                    if (osAccId != null) {
                        properties.put(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString(), osAccId); // target user
                    }
                    if (remoteOsAccId != null) {
                        properties.put(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString(), remoteOsAccId); //accessed by user
                    }
                } else if (direction == RelativeDirection.OUTGOING) {
                    properties.put(FieldName.SOURCE_HOST_NAME.toString(), localHostName);
                    if (properties.containsKey(FieldName.REMOTE_HOST_NAME.toString())) {
                        properties.put(FieldName.DESTINATION_HOST_NAME.toString(), properties.get(FieldName.REMOTE_HOST_NAME.toString()));
                    }
                    if (osAccId != null) {
                        properties.put(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString(), osAccId);
                    }
                    if (remoteOsAccId != null) {
                        properties.put(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString(), remoteOsAccId);
                    }
                }

                // SOURCE_INFO is also stored as a one-element SOURCES list. It is persisted to the
                // source-info extension table under the new session's object id.
                srcInfo = (Map<String, Object>) properties.getOrDefault(FieldName.SOURCE_INFO.toString(), Collections.emptyMap());
                properties.put(FieldName.SOURCES.toString(), List.of(srcInfo));
                Pair<DataArtifact, Map<String,Object>> logonSessionDArtifactAttrPair = IngestHelper.addThreatItemAsTskDataArtifactWithExternalAttributes(DataTypeName.LOGON_SESSION.toString(), properties,
                        this.tskCollectionImage.getId(), this.tskCollectionImage.getId(), tskDataMapper, caseDb, caseDbTransaction);
                Long logonSessionItemObjId = logonSessionDArtifactAttrPair.getKey().getId();
                CTSourceInfoExtTable.getInstance().persist(logonSessionItemObjId, this.tskCollectionImage.getId(), srcInfo, tskDataMapper, this.caseDb, caseDbTransaction);
                // add the 'LogonSession' to ThreatItem list
                ThreatFactory<?> logonSessionFactory = ThreatFactory.get(DataTypeName.LOGON_SESSION);
                ThreatItem logonSessionItem = logonSessionFactory.newThreatItem(logonSessionDArtifactAttrPair.getValue());
                items.add(logonSessionItem);
                break;

            case ERROR:
                addError(properties, caseDbTransaction);
                break;

            // Volume systems, volumes and file systems must arrive in that order. addVolume needs
            // the volume system, and addFileSystem picks its parent volume from volumeMap.
            case VOLUME_SYSTEM:
                addVolumeSystem(properties, caseDbTransaction);
                break;

            case VOLUME:
                addVolume(properties, caseDbTransaction);
                break;

            case FILE_SYSTEM:
                addFileSystem(properties, caseDbTransaction);
                break;

            case OS_CONFIG_SETTING:
                artifact = IngestHelper.addThreatItemAsTskDataArtifact(dataType.toString(), properties,
                        this.getCollectionImage().getId(), this.getCollectionImage().getId(), tskDataMapper, getCaseDB(), caseDbTransaction);
                break;

            // A NEW_ITEM result is returned and post-processed, so its UNC paths can yield mounted
            // drives. SOURCE_ADDED only fires a property-update event for the existing item. Other
            // results add nothing.
            case USER_ACCESSED_DATA:
                mapFromAdminGroupToSystem(properties);
                properties.put(FieldName.COLLECTION_ID.toString(), this.collectionId);
                UserAccessedDataProcessor.Result result = userAccessedDataProcessor.process(properties, this.caseDb, caseDbTransaction);
                if (result.getType() == UserAccessedDataProcessor.ResultType.NEW_ITEM) {
                    CTUserAccessedData uad = (CTUserAccessedData) result.getItem().get();
                    items.add(uad);
                    derivedItems.addAll(postProcessItem(uad, uad.toMap(), properties, artifact, afile, caseDbTransaction));
                } else if (result.getType() == UserAccessedDataProcessor.ResultType.SOURCE_ADDED) {
                    CTUserAccessedData uad = (CTUserAccessedData) result.getItem().get();
                    CyberDbEvents.fireThreatItemChangeEvent(new ThreatItemChangeEvent(this.collectionId, uad.getRecordId(), ThreatItemChangeEvent.ChangeType.THREAT_ITEM_PROPERTY_UPDATE));
                }
                break;

            case SOURCE_FILE:
                CTSourceFileTable.insertMissingSourceFile(properties, tskDatasourceId, caseDb, caseDbTransaction);
                break;

            default:
                LOGGER.info("default persist item invoked for : {}", dataType.toString());
                artifact = IngestHelper.addThreatItemAsTskDataArtifact(dataType.toString(), properties,
                        this.getCollectionImage().getId(), this.getCollectionImage().getId(),
                        tskDataMapper, getCaseDB(), caseDbTransaction);
                break;
        }

        // Links the host name to each of its IPs at originalIngestDate, citing the artifact
        // written above. Runs only when mapHostAddresses set both values and this call created an
        // artifact. A failed mapping is logged and the remaining IPs continue.
        if (Objects.nonNull(hostAddress) && Objects.nonNull(ipHostAddress) && Objects.nonNull(artifact)) {
            for (HostAddress ipHostAddres : ipHostAddress) {
                try {
                    ham.addHostNameAndIpMapping(hostAddress, ipHostAddres, originalIngestDate, artifact, caseDbTransaction);
                } catch (TskCoreException ex) {
                    LOGGER.error("Failed to add mapping for hostname: {} and IP address: {}", hostAddress, ipHostAddres, ex);
                }
            }
        }

        // Generic item creation for files and for artifact-backed types that have a factory. An
        // artifact whose attribute map comes back empty yields no item. Analysis results are
        // written as children of the file or artifact object.
        if (((isFile && Objects.nonNull(afile)) || Objects.nonNull(artifact)) && Objects.nonNull(tfactory)) {
            ThreatItem item = null;
            Map<String, Object> attrMap = null;
            long arParentObjId = 0;
            if (isFile) {
                attrMap = this.getAttributeMapFromFile(afile);
                item = tfactory.newThreatItem(attrMap);
                arParentObjId = afile.getId();
            } else {
                attrMap = this.getAttributeMapFromArtifact(artifact);
                if (!attrMap.isEmpty()) {
                    item = tfactory.newThreatItem(attrMap);
                    arParentObjId = artifact.getId();
                }
            }

            if (Objects.nonNull(item)) {
                CTAnalysisResultsAndAggregateScore analysisResultsAndScore = populateAnalysisResultAndScore(properties, arParentObjId, caseDbTransaction);
                if (!analysisResultsAndScore.getAnalysisResults().isEmpty()) {
                    item.updateAnalysisResults(analysisResultsAndScore.getAnalysisResults());
                    item.updateAggregateScore(analysisResultsAndScore.getAggregateScore());
                }
                items.add(item);
                derivedItems.addAll(postProcessItem(item, attrMap, properties, artifact, afile, caseDbTransaction));
            }
        }

        // Derived mounted drives follow the primary items in the returned list.
        if (!derivedItems.isEmpty()) {
            for (ThreatItem derivedItem: derivedItems) {
                items.add(derivedItem);
            }
        }

        return items;
    }

    /**
     * Splits TARGET_INFO by the field names that each info artifact type defines. Keys starting
     * with localIp also go to host info, so processHostDetails can turn them into addresses. A key
     * known to both types lands in both maps, and a null value makes Collectors.toMap throw.
     */
    private Map<DataTypeName, Map<String, Object>> splitTargetInfoToHostAndCollectionInfo(Map<String, Object> properties) throws TskCoreException {
        Map<DataTypeName, Map<String, Object>> mapOfProperties = new HashMap<>();
        Set<String> collectionInfoFields = this.tskDataMapper.getFieldnamesByArtifactType(this.collectionInfoArtifact.getType());
        Set<String> hostInfoFields = this.tskDataMapper.getFieldnamesByArtifactType(this.hostInfoArtifact.getType());

        Map<String, Object> collectionInfoMap = properties.entrySet().stream()
                .filter(e -> collectionInfoFields.contains(e.getKey()))
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        mapOfProperties.put(DataTypeName.COLLECTION_INFO, collectionInfoMap);

        Map<String, Object> hostInfoMap = properties.entrySet().stream()
                .filter(e -> hostInfoFields.contains(e.getKey()) || e.getKey().startsWith("localIp"))
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        mapOfProperties.put(DataTypeName.HOST_INFO, hostInfoMap);

        return mapOfProperties;

    }

    /**
     * Maps one recognized TARGET_INFO key to an OS_CONFIG_SETTING property map with setting,
     * group, value and the COLLECTION_TOOL extractor; unknown keys give an empty Optional.
     * Firewall values are normalized: enabled gives Yes, disabled gives No, anything else gives
     * unknown. fireWall-PublicProfile with Disabled therefore becomes
     * WIN_FIREWALL_PUBLICPROFILE_ENABLED = No, and fireWall-StandardProfile maps to the
     * private-profile setting. Other values pass through unchanged.
     */
    private Optional<Map<String, Object>> targetInfoToOsConfigSetting(String key, String value) {
        OsConfigSetting settingName;
        OsConfigSettingGroup group;
        String settingValue = value;
        switch (key) {
            case "systemPathVar":
                settingName = OsConfigSetting.PATH;
                group = OsConfigSettingGroup.PROCESS;
                break;

            case "fireWall-DomainProfile":
            case "fireWall-PublicProfile":
            case "fireWall-StandardProfile":
                settingName = key.equalsIgnoreCase("fireWall-DomainProfile") ? OsConfigSetting.WIN_FIREWALL_DOMAINPROFILE_ENABLED
                        : key.equalsIgnoreCase("fireWall-PublicProfile") ? OsConfigSetting.WIN_FIREWALL_PUBLICPROFILE_ENABLED
                        : OsConfigSetting.WIN_FIREWALL_PRIVATEPROFILE_ENABLED;
                group = OsConfigSettingGroup.SECURITY;
                settingValue = (value.equalsIgnoreCase("enabled") ? "Yes" : value.equalsIgnoreCase("disabled") ? "No" : "unknown");
                break;

            case "logonAuditFlags":
                settingName = OsConfigSetting.WIN_LOGON_AUDIT;
                group = OsConfigSettingGroup.DATA;
                break;

            case "logoffAuditFlags":
                settingName = OsConfigSetting.WIN_LOGOFF_AUDIT;
                group = OsConfigSettingGroup.DATA;
                break;

            case "credValidationAuditFlags":
                settingName = OsConfigSetting.WIN_CREDENTIAL_VALIDATION_AUDIT;
                group = OsConfigSettingGroup.DATA;
                break;


            case "taskMgr":
                settingName = OsConfigSetting.WIN_TASKMANAGER_ENABLED;
                group = OsConfigSettingGroup.SECURITY;
                break;

            case "taskMgr-user":
                settingName = OsConfigSetting.WIN_TASKMANAGER_USER_ENABLED;
                group = OsConfigSettingGroup.SECURITY;
                break;

            case "hostFileDir":
                settingName = OsConfigSetting.HOSTS_FILE;
                group = OsConfigSettingGroup.DNS;
                break;

            case "backgroundIntelligentTransferService":
                settingName = OsConfigSetting.WIN_BACKGROUND_TRANSFER_SERVICE_STARTUP;
                group = OsConfigSettingGroup.SECURITY;
                break;

            case "windowsErrorReportingService":
                settingName = OsConfigSetting.WIN_ERROR_REPORTING_SERVICE_STARTUP;
                group = OsConfigSettingGroup.SECURITY;
                break;

            case "windowsDefenderService":
                settingName = OsConfigSetting.WIN_DEFENDER_SERVICE_STARTUP;
                group = OsConfigSettingGroup.SECURITY;
                break;

            case "securityCentreService":
                settingName = OsConfigSetting.WIN_SECURITY_CENTER_SERVICE_STARTUP;
                group = OsConfigSettingGroup.SECURITY;
                break;

            case "automaticUpdatesService":
                settingName = OsConfigSetting.WIN_AUTO_UPDATE_SERVICE_STARTUP;
                group = OsConfigSettingGroup.SECURITY;
                break;

            default:
                return Optional.empty();
        }
        Map<String, Object> mapOfProperties = new HashMap<>();
        mapOfProperties.put("setting", settingName.name());
        mapOfProperties.put("group", group.name());
        mapOfProperties.put("value", settingValue);
        mapOfProperties.put("extractor", ThreatItem.Extractor.COLLECTION_TOOL.toString());
        return Optional.of(mapOfProperties);
    }

    /**
     * An empty map is returned as it is, without the collection id, so persistThreatItem can tell
     * that no item should be built.
     */
    private Map<String, Object> getAttributeMapFromArtifact(DataArtifact artifact) throws TskCoreException {
        Map<String, Object> attrMap = this.tskDataMapper.getMapFromArtifact(artifact);
        if (!attrMap.isEmpty()) {
            attrMap.put(FieldName.COLLECTION_ID.toString(), this.collectionId);
        }
        return attrMap;
    }

    /**
     * File maps always get the collection id, since every file added here becomes an item.
     */
    private Map<String, Object> getAttributeMapFromFile(AbstractFile file) throws TskCoreException {
        Map<String, Object> attrMap = this.tskDataMapper.getMapFromFile(file);
        attrMap.put(FieldName.COLLECTION_ID.toString(), this.collectionId);
        return attrMap;
    }

    /**
     * Derives extra items from a freshly built item. Only network-share detection is applied.
     */
    private List<ThreatItem> postProcessItem(ThreatItem item, Map<String, Object> attrMap, Map<String, Object> properties,
                                             DataArtifact dataArtifact, AbstractFile file, CaseDbTransaction caseDbTransaction)
                                             throws IOException, TskCoreException {
        List<ThreatItem> derivedThreatItems = new ArrayList<>();

        derivedThreatItems.addAll(postProcessNetworkShare(item, attrMap, properties, caseDbTransaction));

        return derivedThreatItems;
    }

    /**
     * A CTMountedDrive item only registers its host, share and account in the mounted-drive cache.
     * For any other FileCorrelatedThreat except CTFile, its path and action paths are scanned.
     * Each new UNC path whose host, share and account are not yet recorded becomes a
     * NW_CONNECTION_DESCRIPTOR artifact and a derived CTMountedDrive, which is registered in the
     * cache and returned.
     */
    private List<ThreatItem> postProcessNetworkShare(ThreatItem item, Map<String, Object> attrMap, Map<String, Object> properties,
                                                     CaseDbTransaction caseDbTransaction) throws IOException, TskCoreException {
        List<ThreatItem> derivedMountedDrives = new ArrayList<>();
        if (item instanceof CTMountedDrive) {
            CTMountedDrive mountedDrive = (CTMountedDrive) item;
            if (VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT && !mountedDrive.getUser().isPresent()) {
                LOGGER.error("No user found for Mounted Drive {}", item);
            }
            addKeyToMountedDriveCache(mountedDrive.getRemoteHostName(), mountedDrive.getRemoteShareName(), mountedDrive.getOsAccountId());
        }
        if (item instanceof FileCorrelatedThreat && !(item instanceof CTFile)) {
            Set<String> paths = getPaths((FileCorrelatedThreat) item);

            for (String path : paths) {
                // Only double-slash UNC paths count: //srv/share/a.exe qualifies, while ///srv and
                // /srv do not.
                if (path.startsWith("//") && !path.startsWith("///")) {
                    if (!uncPathSet.contains(path)) {
                        CTMountedDrive mountedDrive = new CTMountedDrive(attrMap, path);
                        if (VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT && !mountedDrive.getUser().isPresent()) {
                            LOGGER.error("No user found for Mounted Drive {}", item);
                        }
                        if (!isDuplicateMountedDrive(mountedDrive.getRemoteHostName(), mountedDrive.getRemoteShareName(), mountedDrive.getOsAccountId())) {
                            uncPathSet.add(path);
                            Map<String, Object> mtMap = mountedDrive.toMap();
                            // The derived drive carries the parent item's OsAccount reference. The
                            // raw osAccountId from toMap is dropped, leaving the reference as the
                            // only account field in the written map.
                            if (properties.containsKey("osAccountReference")) {
                                mtMap.put("osAccountReference", properties.get("osAccountReference"));
                            }
                            if (mtMap.containsKey("osAccountId")) {
                                mtMap.remove("osAccountId");
                            }
                            DataArtifact baf = IngestHelper.addThreatItemAsTskDataArtifact(DataTypeName.NW_CONNECTION_DESCRIPTOR.toString(), mtMap,
                                    this.getCollectionImage().getId(), this.getCollectionImage().getId(), tskDataMapper, getCaseDB(), caseDbTransaction);
                            Map<String, Object> amap = getAttributeMapFromArtifact(baf);
                            CTMountedDrive mdrive = new CTMountedDrive(amap);
                            CTAnalysisResultsAndAggregateScore analysisResultsAndScore = populateAnalysisResultAndScore(amap, baf.getId(), caseDbTransaction);
                            if (!analysisResultsAndScore.getAnalysisResults().isEmpty()) {
                                item.updateAnalysisResults(analysisResultsAndScore.getAnalysisResults());
                                item.updateAggregateScore(analysisResultsAndScore.getAggregateScore());
                            }
                            addKeyToMountedDriveCache(mdrive.getRemoteHostName(), mdrive.getRemoteShareName(), mdrive.getOsAccountId());
                            derivedMountedDrives.add(mdrive);
                        }
                    }
                }
            }
        }
        return derivedMountedDrives;
    }


    /**
     * Collects the item's own path, lowercased, and for items with actions also their action paths
     * as returned. The set removes exact repeats, so the same UNC path seen twice is scanned once.
     */
    private Set<String> getPaths(FileCorrelatedThreat threatItem) {
        Set<String> paths = new HashSet<>();
        String singlePath = threatItem.getPath();
        if (singlePath != null && !singlePath.isEmpty()) {
            paths.add(singlePath.toLowerCase());
        }

        if (threatItem instanceof WithActions) {
            paths.addAll(((WithActions) threatItem).getActionPathSet());
        }

        return paths;
    }


    /**
     * Appends the mapped attributes to the info artifact within the caller's transaction and posts
     * the update event at once, before that transaction commits. Empty properties write nothing,
     * post nothing and return false.
     */
    private boolean appendCollectionInfoAttributes(DataArtifact collectionInfoartifact, Map<String, Object> properties, CaseDbTransaction caseDbTransaction) throws TskCoreException {
        BlackboardArtifact.Type artifactType = this.tskDataMapper.getArtifactType(DataTypeName.COLLECTION_INFO.toString(), "");
        if (properties.isEmpty()) {
            return false;
        }
        java.util.Collection<BlackboardAttribute> attributes = this.tskDataMapper.getAttributesFromMap(BlackboardAttribute.class, artifactType, properties);
        collectionInfoartifact.addAttributes(attributes, caseDbTransaction);
        GlobalEventManager.get().postEvent(new CollectionInfoUpdatedEvent(collectionId, properties));
        return true;
    }

    /**
     * Host-info counterpart of appendCollectionInfoAttributes, with the same empty-map and event
     * rules.
     */
    private boolean appendHostInfoAttributes(DataArtifact hostInfoartifact, Map<String, Object> properties, CaseDbTransaction caseDbTransaction) throws TskCoreException {
        BlackboardArtifact.Type artifactType = this.tskDataMapper.getArtifactType(DataTypeName.HOST_INFO.toString(), "");
        if (properties.isEmpty()) {
            return false;
        }
        java.util.Collection<BlackboardAttribute> attributes = this.tskDataMapper.getAttributesFromMap(BlackboardAttribute.class, artifactType, properties);
        hostInfoartifact.addAttributes(attributes, caseDbTransaction);
        GlobalEventManager.get().postEvent(new HostInfoUpdatedEvent(collectionId, properties));
        return true;
    }

    /**
     * Turns the ANALYSIS_RESULTS list into analysis results under parentObjectId and returns them
     * with an aggregate score. Entries of type NONE are skipped, and a result for which
     * IngestHelper returns null is left out. The aggregate score is the one reported by the last
     * result IngestHelper actually added; it stays UNKNOWN when none is added.
     */
    private CTAnalysisResultsAndAggregateScore populateAnalysisResultAndScore(Map<String, Object> properties, long parentObjectId, CaseDbTransaction caseDbTransaction) throws IOException, TskCoreException {
        List<CTAnalysisResult> analysisResults = new ArrayList<>();
        CTScore aggregateScore = CTScore.UNKNOWN;

        if (properties.containsKey(FieldName.ANALYSIS_RESULTS.toString())) {
            List<Map<String, Object>> inputAnalysisResultsList = (List<Map<String, Object>>) properties.remove(FieldName.ANALYSIS_RESULTS.toString());
            for (Map<String, Object> inputAnalysisResult : inputAnalysisResultsList) {
                CTAnalysisResultType analysisResultType = CTAnalysisResultType.fromString((String) inputAnalysisResult.get(FieldName.ANALYSIS_RESULT_TYPE.toString()));
                if (analysisResultType == CTAnalysisResultType.NONE) {
                    continue;
                }
                CTScore ctScore = CTScore.UNKNOWN;
                CTConclusion conclusion = null;
                Significance significance = Significance.UNKNOWN;
                Priority priority = Priority.NORMAL;
                String justification = "";
                String configuration = "";
                if (doAnalytics) {
                    if (Objects.nonNull(inputAnalysisResult.get(FieldName.SIGNIFICANCE.toString()))) {
                        significance = Significance.fromString((String) inputAnalysisResult.get(FieldName.SIGNIFICANCE.toString()));
                    }
                    if (Objects.nonNull(inputAnalysisResult.get(FieldName.PRIORITY.toString()))) {
                        priority = Priority.fromString((String) inputAnalysisResult.get(FieldName.PRIORITY.toString()));
                    }
                    if (Objects.nonNull(inputAnalysisResult.get(FieldName.CONCLUSION.toString()))) {
                        conclusion = CTConclusion.fromString((String) inputAnalysisResult.get(FieldName.CONCLUSION.toString()));
                    }
                }
                // Without analytics, significance and priority keep their defaults, so every score
                // is built from UNKNOWN and NORMAL. Justification and configuration are read
                // either way.
                ctScore = CTScore.getInstance(significance, priority);
                if (Objects.nonNull(inputAnalysisResult.get(FieldName.JUSTIFICATION.toString()))) {
                    justification = (String) inputAnalysisResult.get(FieldName.JUSTIFICATION.toString());
                }
                if (Objects.nonNull(inputAnalysisResult.get(FieldName.CONFIGURATION.toString()))) {
                    configuration = (String) inputAnalysisResult.get(FieldName.CONFIGURATION.toString());
                }
                CTAnalysisResultAdded analysisResultAdded = IngestHelper.addAnalysisResultToThreatItem(analysisResultType,
                        this.collectionId, parentObjectId, this.tskDatasourceId, ctScore, justification, conclusion, configuration, "",
                        tskDataMapper, caseDb, caseDbTransaction);
                if (Objects.nonNull(analysisResultAdded)) {
                    analysisResults.add(analysisResultAdded.getCtAnalysisResult());
                    aggregateScore = analysisResultAdded.getAggregateScore();
                }
            }
        }
        return new CTAnalysisResultsAndAggregateScore(ImmutableList.copyOf(analysisResults), aggregateScore);
    }


    /**
     * TYPE must be present. A mountedDrive whose host, share and account are already in the cache
     * is skipped and null is returned. The cache itself is filled later, when the item built from
     * the artifact passes through postProcessNetworkShare.
     */
    private DataArtifact addNWConnectionDescriptor(Map<String, Object> properties, CaseDbTransaction caseDbTransaction) throws IOException, TskCoreException {
        Objects.requireNonNull(properties.get(FieldName.TYPE.toString()), "Missing descriptorType for network descriptor object object");
        if (properties.get(FieldName.TYPE.toString()).equals("mountedDrive")) {
            String remoteHostName = properties.getOrDefault(FieldName.REMOTE_HOST_NAME.toString(), "").toString();
            String remoteShareName = properties.getOrDefault(FieldName.REMOTE_SHARE_NAME.toString(), "").toString();
            // No OsAccount reference means NO_USER_FOUND, so drives without a user are compared
            // under that id.
            Long osAccountRef = properties.containsKey("osAccountReference")
                    ? ((OsAccount) properties.get("osAccountReference")).getId() : NO_USER_FOUND;
            if (VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT && null == osAccountRef) {
                LOGGER.error("No user found for Mounted Drive ( N/W ) {}", properties);
            }
            if (isDuplicateMountedDrive(remoteHostName, remoteShareName, osAccountRef)) {
                return null;
            }
        }
        DataArtifact baf = IngestHelper.addThreatItemAsTskDataArtifact(DataTypeName.NW_CONNECTION_DESCRIPTOR.toString(), properties,
                this.getCollectionImage().getId(), this.getCollectionImage().getId(), tskDataMapper, getCaseDB(), caseDbTransaction);
        return baf;
    }

    /**
     * Rewrites the built-in Administrators group, in the listed language variants, to the SYSTEM
     * account of NT AUTHORITY, or NT-AUTORITÄT for the German domain. Both USER_ID and USER_DOMAIN
     * must be present. Values are trimmed before comparison, and other domains are left alone.
     */
    private void mapFromAdminGroupToSystem(Map<String, Object> properties) {
        // Special case for Administrator group users
        if (properties.containsKey(FieldName.USER_ID.toString()) && properties.containsKey(FieldName.USER_DOMAIN.toString())) {
            String userId = String.valueOf(properties.get(FieldName.USER_ID.toString())).trim();
            String userDomain = String.valueOf(properties.get(FieldName.USER_DOMAIN.toString())).trim();
            switch (userDomain) {
                case "BUILTIN": // Builtin group
                    if (userId.equals("Administrators") ||  // English
                            userId.equals("Administradores") ||  // Spanish
                            userId.equals("\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u044b") ) { // Russian
                        properties.put(FieldName.USER_DOMAIN.toString(), "NT AUTHORITY");
                        properties.put(FieldName.USER_ID.toString(), "SYSTEM");
                    }
                    break;
                case "VORDEFINIERT": // German, Builtin Group
                    if (userId.equals("Administratoren")) {
                        properties.put(FieldName.USER_DOMAIN.toString(), "NT-AUTORITÄT");
                        properties.put(FieldName.USER_ID.toString(), "SYSTEM");
                    }
                    break;
                default: {
                }
            }
        }
    }

    /**
     * Records the error outside any case-db transaction.
     */
    void addError(Map<String, Object> properties) {
        addError(properties, null);
    }

    /**
     * Builds a session error from ERROR_TIMESTAMP, MESSAGE, ERROR_SEVERITY and DETAILS, each of
     * which is required. Release builds keep only CRITICAL and MAJOR errors. Logical-directory
     * ingests keep only the two listed messages and log the rest. The timestamp must be ISO zoned
     * text and is stored as epoch milliseconds. With a transaction the error is added inside it,
     * otherwise on its own; a failure to add is logged.
     */
    void addError(Map<String, Object> properties, CaseDbTransaction caseDbTransaction) {
        String timestampStr = properties.get(FieldName.ERROR_TIMESTAMP.toString()).toString();
        String message = properties.get(FieldName.MESSAGE.toString()).toString();
        ErrorSeverity level = ErrorSeverity.fromString(properties.get(FieldName.ERROR_SEVERITY.toString()).toString());
        if (VersionInfo.getBuildType() == VersionInfo.BuildType.RELEASE) {
            if (level != ErrorSeverity.CRITICAL && level != ErrorSeverity.MAJOR) {
                return;
            }
        }
        String details = properties.get(FieldName.DETAILS.toString()).toString();
        if (this.collection.getIngestType().equals(SessionIngestType.LOGICAL_DIRECTORY)) {
            if (!message.contains("No File Systems Found") && !message.contains("Error opening logical directory")) {
                LOGGER.error("Suppressed error from logical files ingest: " + message + " (" + details + ")");
                return;
            }
        }

        ZonedDateTime zonedTime = ZonedDateTime.parse(timestampStr, DateTimeFormatter.ISO_ZONED_DATE_TIME);
        SessionErrorRecord error = new SessionErrorRecord.Builder(this.collectionId)
                .withTitle(message)
                .withDescription(details)
                .withSeverity(level)
                .atTime(zonedTime.toInstant().toEpochMilli())
                .build();

        if (caseDbTransaction != null) {
            try {
                SessionErrorManager.getInstance().addError(error, caseDbTransaction);
            } catch (AppException ex) {
                LOGGER.error("Failed to add error to the collection.", ex);
            }
        } else {
            try {
                SessionErrorManager.getInstance().addError(error);
            } catch (AppException ex) {
                LOGGER.error("Failed to add error to the collection.", ex);
            }
        }
    }

    /**
     * Drops WEB_ARTIFACT items older than 365 days before the collection time; other types always
     * pass. Dates may be numbers or digit strings in epoch milliseconds; an unparsable string
     * counts as 0. The access date decides when it is above 1, otherwise the created date; with
     * neither, the item is kept. With originalIngestDate 1,700,000,000 the cutoff is
     * 1,700,000,000,000 − 31,536,000,000 = 1,668,464,000,000, so an access time of
     * 1,600,000,000,000 is dropped.
     */
    private boolean filterItemOut(DataTypeName dataType, Map<String, Object> properties) {
        // filter through safety margin
        if (dataType == DataTypeName.WEB_ARTIFACT) {
            long itemAccessedDate = 0;
            long itemCreatedDate  = 0;
            Object itemAccessedDateObj = properties.get(FieldName.ACCESS_DATE.toString());
            Object itemCreatedDateObj = properties.get(FieldName.CREATE_DATE.toString());
            if (null != itemAccessedDateObj && itemAccessedDateObj instanceof String) {
                try {
                    itemAccessedDate = Long.parseLong((String) itemAccessedDateObj);
                } catch (Exception ex) {
                    LOGGER.error("Parsing date error {}.", properties.get(FieldName.ACCESS_DATE.toString()));
                }
            } else if (null != itemAccessedDateObj && itemAccessedDateObj instanceof Number) {
                itemAccessedDate = ((Number) itemAccessedDateObj).longValue();
            }

            if (null != itemCreatedDateObj && itemCreatedDateObj instanceof String) {
                try {
                    itemCreatedDate = Long.parseLong((String) itemCreatedDateObj);
                } catch (Exception ex) {
                    LOGGER.error("Parsing date error {} .", properties.get(FieldName.CREATE_DATE.toString()));
                }
            } else if (null != itemCreatedDateObj && itemCreatedDateObj instanceof Number) {
                itemCreatedDate = ((Number) itemCreatedDateObj).longValue();
            }

            // Remove records that are older than 1 year just before collection
            if (itemAccessedDate > 1) {
                // One year in milliseconds (approx)
                if (itemAccessedDate < ((originalIngestDate * 1000) - 31536000000L)) {
                    return true;
                }
            } else if (itemCreatedDate > 1) {
                if (itemCreatedDate < ((originalIngestDate * 1000) - 31536000000L)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ends the ingest. It drains the buffers with a synchronous batch, stops the scheduled writer
     * and clears its flag so a later consumeItem starts a new one, then flushes the timeline and
     * correlation data the batches fed. Only a consumer that does not use an existing pipeline
     * tells the pipeline no more data is coming; a missing pipeline is logged. The task-completed
     * event comes last.
     */
    @Override
    public void flush() {
        BATCH_WRITE_PROCESS.run();
        if (Objects.nonNull(SCHEDULED_DB_WRITE_SERVICE)) {
            SCHEDULED_DB_WRITE_SERVICE.shutdown();
            RECORD_WRITE_SVC_SCHEDULED.compareAndSet(true, false);
        }

        TimelineEventPersistenceManager.flush(incident, collection);
        CorrelatedItemsPersistenceManager.getInstance().flush(collectionId);

        if (!useExistingPipeline) {
            try {
                ThreatPipelineProcessorTaskV2.get(collectionId, sessionPhase).finishedAddingData();
            } catch (IllegalStateException iex) {
                LOGGER.warn("Pipeline flush failed. no pipeline found for Collection {} Phase {}",
                        collectionId, sessionPhase);
            }
        }
        this.postTaskCompletedMessage();
    }

    /**
     * True when the list for the lowercased host-and-share key already holds this account id, with
     * NO_USER_FOUND standing in for null. StringUtils.lowerCase returns null for null, so a
     * missing host or share is joined into the key as the text null.
     */
    private boolean isDuplicateMountedDrive(String remoteHostName, String remoteShareName, Long osAccountId) {
        final long userId = (null == osAccountId) ? NO_USER_FOUND : osAccountId;
        boolean isDuplicate = false;
        // lowercase for comparison
        String remoteHostNameLower = StringUtils.lowerCase(remoteHostName, Locale.ENGLISH);
        String remoteShareNameLower = StringUtils.lowerCase(remoteShareName, Locale.ENGLISH);

        if (mountedDriveToUserMap.containsKey(remoteHostNameLower + remoteShareNameLower)) {
            isDuplicate = mountedDriveToUserMap.get((remoteHostNameLower + remoteShareNameLower)).contains(userId);
        }
        return isDuplicate;
    }

    /**
     * Adds the account id to the list for the lowercased host-and-share key, creating the list on
     * first use. The same id can appear more than once.
     */
    private void addKeyToMountedDriveCache(String remoteHostName, String remoteShareName, Long osAccountId) {
        final long userId = (null == osAccountId) ? NO_USER_FOUND : osAccountId;
        // lowercase for comparison
        String remoteHostNameLower = StringUtils.lowerCase(remoteHostName, Locale.ENGLISH);
        String remoteShareNameLower = StringUtils.lowerCase(remoteShareName, Locale.ENGLISH);

        if (mountedDriveToUserMap.containsKey(remoteHostNameLower + remoteShareNameLower)) {
            mountedDriveToUserMap.get((remoteHostNameLower + remoteShareNameLower)).add(userId);
        } else {
            List<Long> userList = new ArrayList<>();
            userList.add(userId);
            mountedDriveToUserMap.put((remoteHostNameLower + remoteShareNameLower), userList);
        }
    }

    /**
     * Writes the item's timeline events through TimelineEventPersistenceManager, which flush later
     * flushes.
     */
    private void addItemToTimelineDB(ThreatItem item) {
        List<TimelineEvent> timelineEvents = item.getTimelineEvents(3);
        for (TimelineEvent timelineEvent : timelineEvents) {
            TimelineEventPersistenceManager.write(this.incident, this.collectionId, timelineEvent);
        }
    }

    /**
     * Queues the item to the pipeline for this collection and phase. get throws
     * IllegalStateException when no pipeline exists, and then buildPipeline creates and starts
     * one.
     */
    private void queueThreatItem(ThreatItem item) {
        try {
            ThreatPipelineProcessorTaskV2.get(collectionId, sessionPhase).queueThreatItem(item);
        } catch (IllegalStateException iex) {
            ThreatPipelineProcessorTaskV2 tpp = buildPipeline();
            tpp.queueThreatItem(item);
        }
    }

    /***
     * Returns the existing pipeline for the collection and phase, or builds and starts a new one.
     */
    ThreatPipelineProcessorTaskV2 buildPipeline() {

        // get is tried first, so an existing pipeline is reused and only a missing one is built.
        try {
            return ThreatPipelineProcessorTaskV2.get(collectionId,sessionPhase);
        }catch(IllegalStateException iex) {
            // The new pipeline is submitted and then started. Its end and post consumers depend on
            // whether this consumer handles a session update.
            ThreatPipelineProcessorTaskV2 tpp = ThreatPipelineProcessorTaskV2.build(collectionId,
                    sessionPhase,
                    BatchPipelineProcessor.getEndOfPipelineConsumer(isSessionDataUpdate),
                    BatchPipelineProcessor.getPostPipelineConsumer(isSessionDataUpdate)
            ).submit();

            tpp.startPipeline();

            return tpp;
        }
    }

    /**
     * Session-update path; only FILE changes data. The rebuilt file fires FILE_CONTENT_COLLECTED
     * and goes straight to the pipeline, skipping the buffers. ERROR is recorded at once, PROGRESS
     * and info types are acknowledged, and other types are logged. The FILE branch returns false
     * even when the update worked.
     */
    private boolean updateItem(DataTypeName dataType, Map<String, Object> properties) throws IOException, UpdateException, TskCoreException {
        boolean status = false;
        ThreatItem item = null;
        switch (dataType) {
            case PROGRESS:
                status = true;
                LOGGER.info("Progress: {} ", dataType, properties);
                break;
            case COLLECTION_INFO:
            case HOST_INFO:
            case TARGET_INFO:
                status = true;
                break;
            case FILE:
                item = updateFile(properties);
                break;
            case ERROR:
                addError(properties);
                return true;
            default:
                status = true;
                LOGGER.warn("v2.8 does not handle updates for {}. ThreatItem {} ", dataType, properties);
                break;
        }

        if (Objects.nonNull(item)) {
            CyberDbEvents.fireThreatItemChangeEvent(new ThreatItemChangeEvent(this.collectionId, item.getRecordId(), ThreatItemChangeEvent.ChangeType.FILE_CONTENT_COLLECTED));
            queueThreatItem(item);
        }
        return status;
    }

    /**
     * Replaces an existing file record with an updated one. It finds the file system whose image
     * offset equals VOLUME_OFFSET (default 0) and looks the old file up by metadata address, file
     * system and data source. It then marks the old file unallocated and adds the new record in a
     * transaction of its own. A missing file system, or a zero address with zero offset, records a
     * CRITICAL error and returns null; no matching file throws TskCoreException; a failed insert
     * rolls back and returns null.
     */
    private CTFile updateFile(Map<String, Object> properties) throws IOException, TskCoreException {
        Objects.requireNonNull(properties.get(FieldName.PATH.toString()), "Missing path for file object");
        Objects.requireNonNull(properties.get(FieldName.FILE_NAME.toString()), "Missing file name for file object");
        String parentPath = (String) properties.getOrDefault(FieldName.PATH.toString(), "");
        String fileName = (String) properties.getOrDefault(FieldName.FILE_NAME.toString(), "");
        Long volumeOffset = ((Number) properties.getOrDefault(FieldName.VOLUME_OFFSET.toString(), 0L)).longValue();
        Long metadataAddress = ((Number) properties.getOrDefault(FieldName.METADATA_ADDR.toString(), 0L)).longValue();
        FileSystem fileSystem = null;
        java.util.Collection<FileSystem> fileSystems = this.caseDb.getImageFileSystems(tskCollectionImage);
        // Each file system seen during the scan is cached in fileSystemMap, which addFile reads.
        // The scan stops at the first match.
        for (var fs : fileSystems) {
            fileSystemMap.put(fs.getImageOffset(), fs);
            if (fs.getImageOffset() == volumeOffset) {
                fileSystem = fs;
                break;
            }
        }
        if (fileSystem == null) {
            addError(ImmutableMap.of("errTimestamp", Instant.now().toString(),
                    "errSeverity", "CRITICAL",
                    "message", "No filesystem found for file to update: " + parentPath + fileName,
                    "details", "Volume Offset: " + volumeOffset
            ));
            return null;
        }
        if (metadataAddress == 0 && volumeOffset == 0) {
            addError(ImmutableMap.of("errTimestamp", Instant.now().toString(),
                    "errSeverity", "CRITICAL",
                    "message", "Unable to find file to update.",
                    "details", "Path: " + parentPath + fileName
            ));
            return null;
        }
        // With address 1234, file system 7 and data source 3, this gives meta_addr = 1234 and
        // fs_obj_id = 7 and data_source_obj_id = 3. Only the first match is used.
        String whereClause = String.format(" meta_addr = %d and fs_obj_id = %d and data_source_obj_id = %d",
                metadataAddress,
                fileSystem.getId(),
                this.tskDatasourceId
        );
        List<AbstractFile> allFiles = caseDb.findAllFilesWhere(whereClause);
        LOGGER.debug(" Where Clause {}. Result size {}", whereClause, allFiles.size());
        Optional<AbstractFile> tskFile = allFiles.stream().findFirst();
        if (tskFile.isPresent()) {
            AbstractFile aFile = tskFile.get();
            caseDb.setFileUnalloc(aFile);
            FsContent parentDir = (FsContent) aFile.getParent();
            // Registers the old file's parent under volume offset plus lowercased parent path, the
            // key addFile looks up, so addFile finds the parent directly.
            dirMap.put(volumeOffset + aFile.getParentPath().toLowerCase(Locale.ENGLISH), parentDir);
            CaseDbTransaction caseDbTransaction = null;
            try {
                caseDbTransaction = this.caseDb.beginTransaction();
                AbstractFile newAfile = addFile(properties, caseDbTransaction);
                caseDbTransaction.commit();
                Map<String, Object> omap = this.getAttributeMapFromFile(newAfile);
                CTFile newCTFile = new CTFile(omap);
                FIM.add(newCTFile);
                return newCTFile;
            } catch (TskCoreException ex) {
                LOGGER.error("Failed to insert items", ex);
                if (null != caseDbTransaction) {
                    try {
                        caseDbTransaction.rollback();
                    } catch (TskCoreException ex2) {
                        LOGGER.error("Failed to roll back case DB transaction", ex2);
                    }
                }
                return null;
            }
        } else {
            LOGGER.error("Couldnt find the file in tsk db : {}", properties);
            throw new TskCoreException("File not found in tsk db: " + whereClause);
        }
    }

    private Long getCollectionId() {
        return this.collectionId;
    }

    private SleuthkitCase getCaseDB() {
        return this.caseDb;
    }

    private ScratchDBManager getScratchDB() {
        return this.scratchDb;
    }

    private Image getCollectionImage() {
        return this.tskCollectionImage;
    }

    private Long getDatasourceId() {
        return this.tskDatasourceId;
    }

    private Incident getIncident() {
        return this.incident;
    }

    /**
     * Stores all acquisition parameters as one JSON string under the PARAMS key of the image's
     * acquisition-details JSON, omitting null values, so the params end up as a string nested
     * inside that JSON. A skip_file_contents value of yes marks the collection to skip
     * file-content collection. A serialization failure becomes a TskCoreException.
     */
    private void saveParams(Map<String, Object> properties) throws TskCoreException {
        String acquisitionDetails = getCollectionImage().getAcquisitionDetails();
        Map<String, Object> currentAcq = null;

        try {
            currentAcq = JSONUtil.toMap(acquisitionDetails);
            // An empty parsed map is replaced by a new HashMap before keys are added.
            if (currentAcq.isEmpty()) {
                currentAcq = new HashMap<>();
            }
        } catch (IOException e) {

        }

        final ObjectMapper omapper = new ObjectMapper();
        omapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        try {
            String paramsJSON = omapper.writeValueAsString(properties);
            currentAcq.put(DataTypeName.PARAMS.toString(), paramsJSON);
            getCollectionImage().setAcquisitionDetails(omapper.writeValueAsString(currentAcq));
            if (properties.getOrDefault("skip_file_contents", "no").equals("yes")) {
                collection.setSkipFileContentCollection(true);
            }
        } catch (JsonProcessingException ex) {
            LOGGER.error("Error persisting acquisition details.", ex);
            throw new TskCoreException("Error persisting acquisition details. Collection Id " + collectionId, ex);
        }
    }

    /**
     * Applies collection-level fields. AGENT_VERSION, the filtered COLLECTED_DATA_TYPES and the
     * raw TIME text are merged into the image's acquisition-details JSON, and a
     * CollectionUpdatedEvent is posted asynchronously. TIME is then parsed into
     * originalIngestDate, and semicolons in the system PATH become newlines. An agent older than
     * the minimum version throws UnsupportedAgentException after the details are saved.
     */
    private void processCollectionDetails(Map<String, Object> properties) throws TskCoreException {
        if (properties.containsKey(FieldName.AGENT_VERSION.toString())
                || properties.containsKey(FieldName.COLLECTED_DATA_TYPES.toString())
                || properties.containsKey(FieldName.TIME.toString())) {
            // save some to DB
            String acquisitionDetails = getCollectionImage().getAcquisitionDetails();
            Map<String, Object> currentAcq = null;

            try {
                currentAcq = JSONUtil.toMap(acquisitionDetails);
                if (currentAcq.isEmpty()) {
                    currentAcq = new HashMap<>();
                }
            } catch (IOException e) {

            }
            if (properties.containsKey(FieldName.AGENT_VERSION.toString())) {
                currentAcq.put(FieldName.AGENT_VERSION.toString(), (String) properties.get(FieldName.AGENT_VERSION.toString()));
            }
            if (properties.containsKey(FieldName.COLLECTED_DATA_TYPES.toString())) {
                // Removed from properties, so the map later appended to the info artifact no
                // longer holds it. Entries are split on comma-space and the four enumeration
                // entries are dropped: ENUM, X, ENUM_FS, Y becomes X, Y. Each remaining name sets
                // a scanned option.
                String _collectedDataTypes = (String) properties.remove(FieldName.COLLECTED_DATA_TYPES.toString());
                String[] collectedTypesArray = _collectedDataTypes.split(", ");
                String collectedDataTypes = Arrays.stream(collectedTypesArray).filter(tc -> !tc.equals("ENUM")).filter(tc -> !tc.equals("ENUM_FS")).filter(tc -> !tc.equals("COLLECT_METADATA")).filter(tc -> !tc.equals("SPECIFIC_FILES")).collect(Collectors.joining(", "));
                currentAcq.put(FieldName.COLLECTED_DATA_TYPES.toString(), collectedDataTypes);
                if (StringUtils.isNotBlank(collectedDataTypes)) {
                    String[] typesCollected = collectedDataTypes.split(", ");
                    collection.setScannedOptions(Arrays.stream(typesCollected)
                            .map(tc -> ScanOption.fromName(tc.trim())).collect(Collectors.toList()));
                }
            }
            if (properties.containsKey(FieldName.TIME.toString())) {
                currentAcq.put(FieldName.TIME.toString(), properties.get(FieldName.TIME.toString()));
            }
            final ObjectMapper omapper = new ObjectMapper();
            omapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            try {
                getCollectionImage().setAcquisitionDetails(omapper.writeValueAsString(currentAcq));
            } catch (JsonProcessingException ex) {
                LOGGER.error("Error persisting acquisition details.", ex);
                throw new TskCoreException("Error persisting acquisition details. Collection Id " + collectionId, ex);
            }

            GlobalEventManager.getAsync().postEvent(new CollectionUpdatedEvent(this.collectionId, collection));
        }

        try {
            // Runs after the details above, so the acquisition JSON keeps the TIME text. A parsed
            // 1,700,000,000 seconds becomes originalIngestDate, and TIME in properties becomes
            // 1,700,000,000,000. A parse error is logged and TIME stays as received.
            if (properties.containsKey(FieldName.TIME.toString())) {
                String time = (String) properties.get(FieldName.TIME.toString());
                originalIngestDate =  TimestampUtil.parseDateTimeValueAsLong(time, "SECOND");
                properties.put(FieldName.TIME.toString(), originalIngestDate * 1000L);
            }
        } catch (Exception ex) {
            LOGGER.error("Error parsing ingest date time - {} ", properties.get("time"));
        }

        if (properties.containsKey(FieldName.SYSTEM_PATH_VAR.toString())) {
            String pathVar = (String) properties.get(FieldName.SYSTEM_PATH_VAR.toString());
            // A value of a;b becomes a and b on separate lines. A blank result leaves the value
            // untouched.
            String modifiedPathVar = pathVar.replace(";", "\n");
            if (StringUtils.isNotBlank(modifiedPathVar)) {
                properties.put(FieldName.SYSTEM_PATH_VAR.toString(), modifiedPathVar);
            }
        }

        if (properties.containsKey(FieldName.AGENT_VERSION.toString())) {
            VersionString currentAgentVersion = new VersionString((String) properties.get(FieldName.AGENT_VERSION.toString()));
            if (!VersionString.compatibleVersions(currentAgentVersion, Constants.MIN_AGENT_VERSION)) {
                String error = "Detected collection tool version " + properties.get("agentVersion") + " from collection file, but minimum supported version is " + Constants.MIN_AGENT_VERSION;
                LOGGER.error(error);
                throw new UnsupportedAgentException(error);
            }
        }
    }

    /**
     * Renames the target host to LOCAL_HOST_NAME, choosing the first free name: if WS01 is taken
     * it tries WS01 (1), then WS01 (2). It also moves to the next name when the update fails with
     * a name-conflict message; other failures propagate. Each key made of localIp plus one to
     * three digits, such as localIp2, is removed and becomes a DNS_AUTO host address. That address
     * is assigned to the target host at originalIngestDate for this image.
     */
    private void processHostDetails(Map<String, Object> properties) throws TskCoreException {
        if (properties.containsKey(FieldName.LOCAL_HOST_NAME.toString())) {
            // update host name
            boolean hostNameUpdated = false;
            int cnt = 1;
            String _hostName = (String) properties.get(FieldName.LOCAL_HOST_NAME.toString());
            localHostName = _hostName;
            String _hostNameOriginal = _hostName;
            do {
                Optional<Host> existingHost = getCaseDB().getHostManager().getHostByName(_hostName);
                if (existingHost.isPresent()) {
                    _hostName = _hostNameOriginal + " (" + (cnt++) + ")";
                } else {
                    try {
                        // targetHost is replaced by the renamed host returned here.
                        this.targetHost = getCaseDB().getHostManager().updateHostName(targetHost, _hostName);
                        hostNameUpdated = true;
                        LOGGER.info("Target Host's Name: {}", _hostName);
                    } catch (TskCoreException ex) {
                        if (ex.getLocalizedMessage().toLowerCase().startsWith("error updating host with name")) {
                            // host name is already used by another host
                            LOGGER.warn("Target host name: {} conflicts with an existing host, will try another name.", _hostName);
                            _hostName = _hostNameOriginal + " (" + (cnt++) + ")";
                        } else {
                            throw ex;
                        }
                    }
                }
            } while (hostNameUpdated == false);
        }

        List<String> keys = properties.keySet().stream()
                .filter(s -> s.matches("^localIp\\d{1,3}"))
                .collect(Collectors.toList());

        for (String key : keys) {
            String hostIp = (String) properties.remove(key);
            // New address
            HostAddress haddress = getCaseDB().getHostAddressManager().newHostAddress(HostAddressType.DNS_AUTO, hostIp);
            getCaseDB().getHostAddressManager().assignHostToAddress(targetHost, haddress, originalIngestDate, tskCollectionImage);
            if (key.equals("localIp")) {
                collection.setHostIpAddress(hostIp);
                properties.put(FieldName.LOCAL_IP.toString(), hostIp);
            }
        }
    }

    /**
     * Entry point for each received item. Info, image and parameter records are applied
     * immediately; everything else is adjusted by type and buffered. A batch runs on this thread
     * when the item is a control message or the pending count passes the limit. An unsupported
     * agent posts an error-dialog event and rethrows; any other failure is logged and the item is
     * lost.
     */
    @Override
    public void consumeItem(DataTypeName dataType, Map<String, Object> properties) {
        try {
            // updates to an existing session are handled separately
            if (isSessionDataUpdate) {
                updateItem(dataType, properties);
                return;
            }

            // TARGET_INFO is split. Its collection and host parts go through consumeItem as
            // records of their own, and their keys are removed, so only the remaining keys are
            // examined for OS config settings below.
            if (dataType.equals(DataTypeName.TARGET_INFO)) {
                Map<DataTypeName, Map<String, Object>> splitMap = splitTargetInfoToHostAndCollectionInfo(properties);

                Map<String, Object> collectionInfoProperties = splitMap.getOrDefault(DataTypeName.COLLECTION_INFO, Collections.EMPTY_MAP);
                if (!collectionInfoProperties.isEmpty()) {
                    consumeItem(DataTypeName.COLLECTION_INFO, collectionInfoProperties);
                }
                Map<String, Object> hostInfoProperties = splitMap.getOrDefault(DataTypeName.HOST_INFO, Collections.EMPTY_MAP);
                if (!hostInfoProperties.isEmpty()) {
                    consumeItem(DataTypeName.HOST_INFO, hostInfoProperties);
                }
                collectionInfoProperties.entrySet().stream().forEach(entry -> properties.remove(entry.getKey()));
                hostInfoProperties.entrySet().stream().forEach(entry -> properties.remove(entry.getKey()));
            }

            // Image sizes are set at once and are never buffered.
            if (dataType.equals(DataTypeName.IMAGE_INFO)) {
                addImageInfo(properties);
                return;
            }

            // Collection and host details run when received, so the ingest date, host name and
            // addresses are already set for items buffered after them. The record itself is still
            // buffered so its info attributes get appended.
            if (dataType.equals(DataTypeName.COLLECTION_INFO)) {
                processCollectionDetails(properties);
            }

            if(dataType.equals(DataTypeName.HOST_INFO)) { 
                processHostDetails(properties);
            }
            
            if(dataType.equals(DataTypeName.PARAMS)) {
                saveParams(properties);
                return; // save acquisition params
            }

            // A map emptied by the steps above is dropped, for example an info record whose every
            // key was consumed.
            if (properties.isEmpty()) {
                return;
            }
            
            if (filterItemOut(dataType, properties)) {
                return; // Skip item that does not meet criteria
            }

            // The buffers are shared with the batch runnable, which may be running on the
            // scheduled thread, so every change is made under ITEMS_BUFFER_LOCK.
            ITEMS_BUFFER_LOCK.lock();
            try {
                switch (dataType) {
                    case CONFIG_ITEM:
                        // TYPE must be present. A scheduled task without SUB_TYPE gets WMI_ACTION
                        // when WMI_NAMESPACE is present, and SCHEDULED_TASK otherwise.
                        if (properties.get(FieldName.TYPE.toString()).equals(CTConfig.ConfigItemType.SCHEDULED_TASK.toString())) {
                            if (StringUtils.isBlank(properties.getOrDefault(FieldName.SUB_TYPE.toString(), "").toString())) {
                                if (properties.containsKey(FieldName.WMI_NAMESPACE.toString())) {
                                    properties.put(FieldName.SUB_TYPE.toString(), CTScheduledTasks.TriggeredTaskType.WMI_ACTION.toString());
                                } else {
                                    properties.put(FieldName.SUB_TYPE.toString(), CTScheduledTasks.TriggeredTaskType.SCHEDULED_TASK.toString());
                                }
                            }
                        }
                        ITEMS_BUFFER.add(Pair.of(dataType, properties));
                        break;

                    case FILE:
                        FILES_BUFFER.add(Pair.of(dataType, properties));
                        break;

                    case PROCESS:
                        // PROCESS items without an observation type are taken as live snapshots,
                        // while EVENT-derived processes below are marked LOCAL_TRACE.
                        if (!properties.containsKey(FieldName.OBSERVATION_TYPE.toString())) {
                            properties.put(FieldName.OBSERVATION_TYPE.toString(), CTProcessConfig.ObservationType.LIVE_SNAPSHOT.toString());
                        }
                        ITEMS_BUFFER.add(Pair.of(dataType, properties));
                        break;

                    case EVENT:
                        // Rewrites the deprecated EVENT type. A User Login becomes a LOGON_SESSION
                        // starting at its TIME, with the remote host removed for local interactive
                        // logins. A Scheduled Task Run is dropped, and any other event becomes a
                        // PROCESS observed as LOCAL_TRACE. In the first and last cases TYPE is
                        // removed.
                        if (properties.getOrDefault(FieldName.TYPE.toString(), "").equals("User Login")) {
                            properties.remove(FieldName.TYPE.toString());
                            if (properties.containsKey(FieldName.TIME.toString())) {
                                properties.put(FieldName.START_TIME.toString(), properties.get(FieldName.TIME.toString()));
                            }
                            if (properties.containsKey(FieldName.REMOTE_HOST_NAME.toString())) {
                                if (properties.getOrDefault(FieldName.LOGIN_TYPE.toString(), "").equals("LT_LOCAL_INTERACTIVE")) {
                                    properties.remove(FieldName.REMOTE_HOST_NAME.toString());
                                }
                            }
                            ITEMS_BUFFER.add(Pair.of(DataTypeName.LOGON_SESSION, properties));
                        } else if (!properties.getOrDefault(FieldName.TYPE.toString(), "").equals("Scheduled Task Run")) {
                            properties.put(FieldName.OBSERVATION_TYPE.toString(), CTProcessConfig.ObservationType.LOCAL_TRACE.toString());
                            properties.remove(FieldName.TYPE.toString());
                            ITEMS_BUFFER.add(Pair.of(DataTypeName.PROCESS, properties));
                        }
                        break;

                    case WINDOWS_EVENT:
                        // Overrides any LOG_NAME the event carries while a log is being parsed.
                        if (currentEventLogName != null) {
                            properties.put(FieldName.LOG_NAME.toString(), currentEventLogName);
                        }
                        ITEMS_BUFFER.add(Pair.of(dataType, properties));
                        break;

                    case LOGON_DATA:
                        Map<String, Object> srcInfo = (Map<String, Object>) properties.getOrDefault(FieldName.SOURCE_INFO.toString(), Collections.emptyMap());
                        Optional<SourceType> srcType = SourceType.fromString((String) srcInfo.getOrDefault(FieldName.SOURCE_TYPE.toString(), ""));
                        // Registry-sourced logon data becomes an outgoing remote-interactive
                        // LOGON_SESSION with unknown status, starting at its TIME. Other sources
                        // stay LOGON_DATA, of which persistThreatItem keeps only memory data.
                        if (srcType.isPresent() && srcType.get() == SourceType.REGISTRY_KEY) {
                            properties.put(FieldName.LOGIN_TYPE.toString(), CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE.toString());
                            properties.put(FieldName.LOGIN_STATUS.toString(), LogonStatus.UNKNOWN.toString());
                            properties.put(FieldName.DIRECTION.toString(), RelativeDirection.OUTGOING.toString());
                            if (properties.containsKey(FieldName.TIME.toString())) {
                                properties.put(FieldName.START_TIME.toString(), properties.get(FieldName.TIME.toString()));
                            }
                            ITEMS_BUFFER.add(Pair.of(DataTypeName.LOGON_SESSION, properties));
                        } else {
                            ITEMS_BUFFER.add(Pair.of(dataType, properties));
                        }
                        break;

                    case TARGET_INFO:
                        // The TARGET_INFO record itself is not buffered; each remaining recognized
                        // key becomes its own OS_CONFIG_SETTING item. A null value makes toString
                        // throw, which ends processing of the whole record.
                        properties.entrySet().stream().forEach(
                                (entry) -> {
                                    Optional<Map<String, Object>> osConfigProperties = targetInfoToOsConfigSetting(entry.getKey(), entry.getValue().toString());
                                    if (osConfigProperties.isPresent()) {
                                        ITEMS_BUFFER.add((Pair.of(DataTypeName.OS_CONFIG_SETTING, osConfigProperties.get())));
                                    }
                                }
                        );
                        break;

                    case USER:
                        // User accounts wait in their own buffer and are created during
                        // preprocessing, before any other item of the batch.
                        USER_ACCOUNTS_BUFFER.add(properties);
                        break;

                    default:
                        ITEMS_BUFFER.add(Pair.of(dataType, properties));
                        break;
                }
            } finally {
                ITEMS_BUFFER_LOCK.unlock();
            }
            // A control message runs a batch on this thread right after being buffered, so
            // everything received before it is written and its post processor runs. Log-parsing
            // messages first set or clear currentEventLogName for the events that follow.
            if (dataType == DataTypeName.PROGRESS) {
                if (properties.containsKey(FieldName.CONTROL_MESSAGE.toString())) {
                    ControlMessageType ctrlMsg = ControlMessageType.fromString(properties.get("controlMessage").toString());
                    if (ctrlMsg == ControlMessageType.PARSING_LOG_STARTED) {
                        currentEventLogName = (String) properties.get(FieldName.LOG_NAME.toString());
                    } else if (ctrlMsg == ControlMessageType.PARSING_LOG_COMPLETED) {
                        currentEventLogName = null;
                    }
                    BATCH_WRITE_PROCESS.run();
                }
            }
            // Counts each item that reached the buffers, once even when it expanded into several
            // OS config items. Past 10,000 a synchronous batch runs, and preprocessItems resets
            // the count.
            if (BUFFERED_ITEMS_COUNT.incrementAndGet() > BUFF_ITEM_CACHE_SIZE) {
                BATCH_WRITE_PROCESS.run();
            }
            // compareAndSet lets only one caller create the scheduler. flush resets the flag, so a
            // later item starts a fresh one.
            if (RECORD_WRITE_SVC_SCHEDULED.compareAndSet(false, true)) {
                SCHEDULED_DB_WRITE_SERVICE = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("Sch-Buf-Ingest-svc-%d").build());
                SCHEDULED_DB_WRITE_SERVICE.scheduleWithFixedDelay(BATCH_WRITE_PROCESS, 1, 10, TimeUnit.SECONDS);
            }
        } catch (UnsupportedAgentException ex) {
            GlobalEventManager.get().postEvent(new CTErrorEvent(new CTError(CTError.CTErrorCategory.ERR_UNSUPPORTED_AGENT, CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG, getCollectionId(), "Cyber Triage", ex.getLocalizedMessage(), "Cyber Triage Error", ex)));
            throw ex;
        } catch (Throwable error) {
            LOGGER.error("Error consuming item {} : {}", dataType.toString(), properties, error);
        }
    }

    /**
     * Set once the scheduled writer exists and reset by flush.
     */
    private final AtomicBoolean RECORD_WRITE_SVC_SCHEDULED = new AtomicBoolean(false);
    /**
     * Items buffered since the last batch, compared with BUFF_ITEM_CACHE_SIZE in consumeItem.
     */
    private final AtomicLong BUFFERED_ITEMS_COUNT = new AtomicLong(0);
    private final List<Map<String, Object>> USER_ACCOUNTS_BUFFER = new ArrayList<>(BUFF_ITEM_CACHE_SIZE);

    /**
     * Files sit in their own buffer, and preprocessItems places them ahead of all other items of a
     * batch.
     */
    private final List<Pair<DataTypeName, Map<String, Object>>> FILES_BUFFER = new ArrayList<>(BUFF_ITEM_CACHE_SIZE);
    private final List<Pair<DataTypeName, Map<String, Object>>> ITEMS_BUFFER = new ArrayList<>(BUFF_ITEM_CACHE_SIZE);
    /**
     * Guards the three buffers and the count reset. It is held only for list copies and appends,
     * never during database work.
     */
    private final ReentrantLock ITEMS_BUFFER_LOCK = new ReentrantLock();

    /**
     * Held for a whole batch, so batches from the scheduler, consumeItem and flush never overlap.
     */
    private final ReentrantLock BATCH_PROCESS_SYNC_LOCK = new ReentrantLock();

    /**
     * Copies all three buffers under ITEMS_BUFFER_LOCK, clears them and resets the count, so
     * consumeItem can keep buffering while the batch works. It then creates or updates OS accounts
     * for buffered users and for every item, and host addresses for every item. New CTUser and
     * CTHostAddress items go into newThreatItems. Returns files followed by all other items; each
     * failure is logged and the item still goes on.
     */
    private List<Pair<DataTypeName, Map<String, Object>>> preprocessItems(ArrayList<ThreatItem> newThreatItems) {
        ITEMS_BUFFER_LOCK.lock();
        List<Map<String, Object>> userAccountsCopy = new ArrayList<>();
        List<Pair<DataTypeName, Map<String, Object>>> filesCopy = new ArrayList<>();
        List<Pair<DataTypeName, Map<String, Object>>> itemsCopy = new ArrayList<>();
        try {
            userAccountsCopy = USER_ACCOUNTS_BUFFER.stream().collect(Collectors.toList());
            USER_ACCOUNTS_BUFFER.clear();

            filesCopy = FILES_BUFFER.stream().collect(Collectors.toList());
            FILES_BUFFER.clear();

            itemsCopy = ITEMS_BUFFER.stream().collect(Collectors.toList());
            ITEMS_BUFFER.clear();

            BUFFERED_ITEMS_COUNT.set(0);
        } finally {
            ITEMS_BUFFER_LOCK.unlock();
        }

        List<Pair<DataTypeName, Map<String, Object>>> itemsForProcessing = ListUtils.union(filesCopy, itemsCopy);

        for (Map<String, Object> inpMap: userAccountsCopy) {
            // Handling user accounts
            try {
                // A new account yields a CTUser item. When the outcome reports an instance type,
                // it is set on the cached user.
                IngestHelper.OSAccountActionOutcome outcome = IngestHelper.createOrUpdateOSAccount(DataTypeName.USER, inpMap, true, targetHost, caseDb, tskCollectionImage, tskDataMapper, incident.getIncidentId());
                if (outcome.getOsAccount().isPresent()) {
                    final CTUser aUser =  addOrUpdateUserAccountCache(outcome);
                    if (outcome.isOsAccountNew()) {
                        newThreatItems.add(aUser);
                    }
                    if (outcome.getInstanceType().isPresent()) {
                        aUser.setAccountInstanceType(outcome.getInstanceType().get());
                    }
                }
            } catch (Throwable ex) {
                LOGGER.error("osAccount create failed for input {}", inpMap, ex);
            }
        }

        for (Pair<DataTypeName, Map<String, Object>> itm : itemsForProcessing) {
            // Adds osAccountReference, remoteOsAccountReference and the host-address keys to the
            // item's map, which persistThreatItem and addFile then read.
            createOsAccountsForItem(itm.getKey(), itm.getValue(), newThreatItems);
            try {
                List<CTHostAddress> hostAddresses = mapHostAddresses(itm.getLeft(), itm.getRight());
                newThreatItems.addAll(hostAddresses);
            } catch (Throwable ex) {
                LOGGER.error("HostAddress create failed. Input object {}", itm.getValue(), ex);
            }
        }
        return itemsForProcessing;
    }

    /**
     * Creates or updates the local account and the remote account an item refers to, and stores
     * each as a reference in the map. The two steps fail independently, and each failure is only
     * logged.
     */
    private void createOsAccountsForItem(DataTypeName dataTypeName, Map<String, Object> properties, ArrayList<ThreatItem> newThreatItems) {
        boolean createUserAccount = true;

        // Creating OS Account object for associated data
        try {
            IngestHelper.OSAccountActionOutcome outcome = IngestHelper.createOrUpdateOSAccount(dataTypeName, properties, createUserAccount, targetHost, caseDb, tskCollectionImage, tskDataMapper, incident.getIncidentId());
            if (outcome.getOsAccount().isPresent()) {
                properties.put("osAccountReference", outcome.getOsAccount().get());
                final CTUser aUser = addOrUpdateUserAccountCache(outcome);
                if (outcome.isOsAccountNew()) {
                    newThreatItems.add(aUser);
                }
                if (outcome.getInstanceType().isPresent()) {
                    aUser.setAccountInstanceType(outcome.getInstanceType().get());
                }
            }
        } catch (Throwable ex) {
            LOGGER.error("osAccount create failed. Input object {}", properties, ex);
        }

        // Creating remote OS Account object for associated data
        try {
            IngestHelper.OSAccountActionOutcome outcome = IngestHelper.createRemoteOsAccount(dataTypeName, properties, createUserAccount, targetHost, caseDb, tskCollectionImage, tskDataMapper, incident.getIncidentId());
            if (outcome.getOsAccount().isPresent()) {
                properties.put("remoteOsAccountReference", outcome.getOsAccount().get());
                final CTUser aUser = addOrUpdateUserAccountCache(outcome);
                if (outcome.isOsAccountNew()) {
                    newThreatItems.add(aUser);
                }
                if (outcome.getInstanceType().isPresent()) {
                    aUser.setAccountInstanceType(outcome.getInstanceType().get());
                }
            }
        } catch (Throwable ex) {
            LOGGER.error("osAccount create failed. Input object {}", properties, ex);
        }
    }

    /**
     * Returns the host of a UNC path, or an empty string. //fileserver/tools/a.exe gives
     * fileserver, while //, ///x and C:/x all give an empty string.
     */
    private String extractHostnameFromUNCPath(String path) {
        if (path.startsWith("//") && !path.startsWith("///")) {
            Matcher matcher = shareNamePattern.matcher(path);
            if (matcher.find()) {
                return StringUtils.isNotBlank(matcher.group("host")) ? matcher.group("host") : "";
            }
        }
        return "";
    }

    /**
     * Finds the remote host an item names and returns CTHostAddress items for addresses not yet
     * known to this collection. Network types read REMOTE_HOST_NAME and the comma-separated
     * REMOTE_IP. Startup programs, processes and user-accessed data take the host of a UNC path,
     * and scheduled tasks gather the UNC hosts of their actions into the address list. When both
     * are blank nothing happens; a TskCoreException is logged and whatever was built so far is
     * returned.
     */
    private List<CTHostAddress> mapHostAddresses(DataTypeName dataType, Map<String, Object> properties) {
        String hostName = "";
        String ipAddresses = "";
        List<CTHostAddress> newCTHostAddresses = new ArrayList<>();
        try {
            switch (dataType) {
                // Network related types
                case NW_CONNECTION_DESCRIPTOR:
                case DNS_CACHE_ENTRY:
                case ARP_CACHE_ENTRY:
                case ROUTING_TABLE_ENTRY:
                case WEB_ARTIFACT:
                case EVENT:
                case WINDOWS_EVENT:
                case LOGON_DATA:
                case LOGON_SESSION:
                    hostName = (String) properties.getOrDefault(FieldName.REMOTE_HOST_NAME.toString(), "");
                    ipAddresses = (String) properties.getOrDefault(FieldName.REMOTE_IP.toString(), "");
                    break;

                case CONFIG_ITEM:
                    String type = (String) properties.getOrDefault(FieldName.TYPE.toString(), "");
                    if (type.equals(CTConfig.ConfigItemType.STARTUP_PROGRAM.toString())) {
                        String descrPath = (String) properties.getOrDefault(FieldName.DESCRIPTION.toString(), "");
                        hostName = extractHostnameFromUNCPath(descrPath);
                    } else if (type.equals(CTConfig.ConfigItemType.SCHEDULED_TASK.toString())) {
                        List<Map<String, Object>> actions = (List<Map<String, Object>>) properties.getOrDefault(FieldName.ACTIONS.toString(), List.of());
                        List<String> ips = new ArrayList<>();
                        for (Map<String, Object> action : actions) {
                            String pth = (String) action.getOrDefault(FieldName.PATH.toString(), "");
                            String hst = extractHostnameFromUNCPath(pth);
                            if (!hst.isEmpty()) {
                                ips.add(hst);
                            }
                        }
                        if (!ips.isEmpty()) {
                            ipAddresses = ips.stream().collect(Collectors.joining(","));
                        }
                    }
                    break;

                    // File related types - exe
                case PROCESS:
                case USER_ACCESSED_DATA:
                    String path = (String) properties.getOrDefault(FieldName.PATH.toString(), "");
                    hostName = extractHostnameFromUNCPath(path);
                    break;

                default:
                    break;
            }
            if (StringUtils.isAllBlank(hostName, ipAddresses)) {
                return newCTHostAddresses;
            }

            // With REMOTE_IP of ipA, ipB and no host name, ipA becomes the host. Because ipA then
            // equals the host, the address loop skips it, leaving ipB as the only IP address.
            if (StringUtils.isBlank(hostName) && StringUtils.isNotBlank(ipAddresses)) {
                hostName = ipAddresses.split(",")[0];
            }

            // An existing address becomes a new CTHostAddress, with its analysis results, only
            // when neither this consumer nor CachedHosts has seen it. A newly created address
            // always does. Usage by this image is recorded in both cases.
            Optional<HostAddress> oha = ham.getHostAddress(HostAddressType.DNS_AUTO, hostName);
            HostAddress hostAddress;
            if (oha.isPresent()) {
                hostAddress = oha.get();
                // check if CTHostAddress is added
                if (!hostAddressSeen.contains(hostAddress.getId())) {
                    Optional<CTHostAddress> cachedHostAddr = CachedHosts.get().getItemByRID(this.collectionId, hostAddress.getId());
                    if (!cachedHostAddr.isPresent()) {
                        final CTHostAddress ctHostAddress =  new CTHostAddress(this.collectionId, hostAddress.getId(), hostAddress.getAddress(), hostAddress.getAddressType());
                        ctHostAddress.updateAnalysisResults(tskDataMapper.getCTAnalysisResults(hostAddress.getAllAnalysisResults()));
                        newCTHostAddresses.add(ctHostAddress);
                    }
                }
            } else {
                hostAddress = ham.newHostAddress(HostAddressType.DNS_AUTO, hostName);
                newCTHostAddresses.add(new CTHostAddress(this.collectionId, hostAddress.getId(), hostAddress.getAddress(), hostAddress.getAddressType()));
            }
            hostAddressSeen.add(hostAddress.getId());
            ham.addUsage(tskCollectionImage, hostAddress);

            List<HostAddress> ipHostAddress = new ArrayList<>();
            for (String ip : ipAddresses.split(",")) {
                ip = ip.trim();
                if (StringUtils.isNotBlank(ip) && !ip.equals(hostName)) {
                    HostAddress ipHostAddr = null;
                    Optional<HostAddress> oIpHostAddr = ham.getHostAddress(HostAddressType.DNS_AUTO, ip);
                    if (!oIpHostAddr.isPresent()) {
                        ipHostAddr = ham.newHostAddress(HostAddressType.DNS_AUTO, ip);
                        newCTHostAddresses.add(new CTHostAddress(this.collectionId, ipHostAddr.getId(), ipHostAddr.getAddress(), ipHostAddr.getAddressType()));
                    } else {
                        ipHostAddr = oIpHostAddr.get();
                        // check if CTHostAddress is added
                        if (!hostAddressSeen.contains(ipHostAddr.getId())) {
                            Optional<CTHostAddress> cachedHostAddr = CachedHosts.get().getItemByRID(this.collectionId, ipHostAddr.getId());
                            if (!cachedHostAddr.isPresent()) {
                                final CTHostAddress ctHostAddress =  new CTHostAddress(this.collectionId, ipHostAddr.getId(), ipHostAddr.getAddress(), ipHostAddr.getAddressType());
                                ctHostAddress.updateAnalysisResults(tskDataMapper.getCTAnalysisResults(ipHostAddr.getAllAnalysisResults()));
                                newCTHostAddresses.add(ctHostAddress);
                            }
                        }
                    }
                    hostAddressSeen.add(ipHostAddr.getId());
                    ham.addUsage(this.tskCollectionImage, ipHostAddr);
                    ipHostAddress.add(ipHostAddr);
                }
            }
            // persistThreatItem removes the two object entries, while
            // REMOTE_HOST_ADDRESS_OBJECT_ID stays in the item's map.
            properties.put("ctHostAddress", hostAddress);
            properties.put("ctIPHostAddressList", ipHostAddress);
            properties.put(FieldName.REMOTE_HOST_ADDRESS_OBJECT_ID.toString(), hostAddress.getId());
        } catch (TskCoreException ex) {
            LOGGER.error("Error creating host address {}", hostName, ex);
        }
        return newCTHostAddresses;
    }

    /**
     * Returns the cached CTUser for the account's id, refreshing its attributes and firing a
     * property-update event when the outcome reports an update. An uncached account becomes a new
     * CTUser built from the account, its realm and the target host, tagged with the collection id
     * and added to UAM. The outcome must hold an account, and for a refresh or a new user also a
     * realm.
     */
    private CTUser addOrUpdateUserAccountCache(IngestHelper.OSAccountActionOutcome outcome) throws TskCoreException {
        Optional<CTUser> oldUser = UAM.getItemByRID(collectionId, outcome.getOsAccount().get().getId());
        if(oldUser.isPresent()) {
            if(outcome.isOsAccountUpdated()) {
                Map<String, Object> attributes = tskDataMapper.getMapFromOsAccount(outcome.getOsAccount().get(), outcome.getOsAccountRealm().get(), this.targetHost);
                oldUser.get().updateUser(attributes);
                CyberDbEvents.fireThreatItemChangeEvent(new ThreatItemChangeEvent(this.collectionId, oldUser.get().getRecordId(), ThreatItemChangeEvent.ChangeType.THREAT_ITEM_PROPERTY_UPDATE));
            }
            return oldUser.get();
        } else {
            Map<String, Object> attributes = tskDataMapper.getMapFromOsAccount(outcome.getOsAccount().get(),
                    outcome.getOsAccountRealm().get(), this.targetHost);
            attributes.put(FieldName.COLLECTION_ID.toString(), this.collectionId);
            final CTUser aUser = new CTUser(attributes);
            UAM.add(aUser);
            return aUser;
        }
    }

    /**
     * Batch processing runnable, it takes items from the queues, processes them
     * and writes them back to the DB
     */
    private final Runnable BATCH_WRITE_PROCESS = () -> {
        // Control messages of the batch are collected here and handled after the transaction, so
        // their post processors see every item of the batch committed.
        List<Map<String, Object>> controlMessages = new ArrayList<>();
        try {
            // Serializes batches. The finally block releases the lock on every exit, including the
            // early return below.
            BATCH_PROCESS_SYNC_LOCK.lock();
            long startInsTx = Instant.now().toEpochMilli();
            ArrayList<ThreatItem> preprocessedThreatItems = new ArrayList<>();
            List<Pair<DataTypeName, Map<String, Object>>> preprocessedItems = preprocessItems(preprocessedThreatItems);
            if (preprocessedItems.isEmpty()) {
                return;
            }
            LOGGER.trace("Threat Items {} preprocessed in {}ms ", preprocessedItems.size(), (Instant.now().toEpochMilli() - startInsTx));

            // For control messages actions that need to be undertaken after items are saved
            for (Pair<DataTypeName, Map<String, Object>> bufferedItem : preprocessedItems) {
                DataTypeName dataTypeName = bufferedItem.getKey();
                if (dataTypeName == DataTypeName.PROGRESS) {
                    Map<String, Object> properties = bufferedItem.getValue();
                    if (properties.containsKey("controlMessage")) {
                        controlMessages.add(properties);
                    }
                }
            }

            // Sized at two entries per buffered item, since process and network-share items can
            // produce more than one. Accounts and host addresses from preprocessing go in first.
            List<ThreatItem> persistedItems = new ArrayList<>(preprocessedItems.size() * 2);

            // add preprocessed CT threat items
            persistedItems.addAll(preprocessedThreatItems);

            startInsTx = Instant.now().toEpochMilli();
            SleuthkitCase caseDb = getCaseDB();
            CaseDbTransaction caseDbTransaction = null;
            try {
                // One transaction covers the whole batch. A failing item is logged and skipped
                // without aborting the others. If beginning or committing fails, the transaction
                // is rolled back and the failure logged.
                caseDbTransaction = caseDb.beginTransaction();
                for (Pair<DataTypeName, Map<String, Object>> bufferedItem : preprocessedItems) {
                    try {
                        List<ThreatItem> items = persistThreatItem(bufferedItem.getKey(), bufferedItem.getValue(), caseDbTransaction);

                        if (null != items && !items.isEmpty()) {
                            persistedItems.addAll(items);
                        }
                    } catch (Throwable ex) {
                        LOGGER.error("Error persisting item. Collection Id {}, Item {}", getCollectionId(), bufferedItem.getValue(), ex);
                    }
                }
                caseDbTransaction.commit();
            } catch (TskCoreException ex) {
                LOGGER.error("Failed to insert items. Collection Id:{}. Failed batch size: {}", getCollectionId(), preprocessedItems.size(), ex);
                if (null != caseDbTransaction) {
                    try {
                        caseDbTransaction.rollback();
                    } catch (TskCoreException ex2) {
                        LOGGER.error("Failed to roll back case DB transaction", ex2);
                    }
                }
            }

            // Ids of configs that have at least one instance that is not a running process. Their
            // CTProcessConfig items are flagged below as having non-live processes.
            Set<Long> processConfigWithProgramRun = new HashSet<Long>();
            for (ThreatItem item : persistedItems) {
                if (item instanceof CTProcessInstance) {
                    if (!((CTProcessInstance) item).isRunningProcess()) {
                        processConfigWithProgramRun.add(((CTProcessInstance) item).getProcessConfigObjId());
                    }
                }
            }

            // Caching rules per item: files only when content was collected, they carry analysis
            // results or an MD5 hash, or they sit directly in a user-profile root. Process
            // instances are cached only when running and process configs always; Windows events
            // and logon sessions never; everything else always. Every item, cached or not, is
            // queued to the pipeline, gets timeline events unless it is a CTUser, and offers its
            // correlation signatures.
            for (ThreatItem item : persistedItems) {
                if (item instanceof CTFile) {
                    CTFile _fle = (CTFile) item;
                    if (_fle.getFileContentStatus() == FileContentStatus.COLLECTED
                            || _fle.getAnalysisResults().size() > 0
                            || StringUtils.isNotBlank(_fle.getMD5Hash())) {
                        FIM.add(_fle);
                    } else if (_fle.getParentPathNormalized().equals(USER_DIR) || _fle.getParentPathNormalized().equals(USER_DIR_XP)) {
                        FIM.add(_fle);
                    }
                } else if (item instanceof CTProcessInstance) {
                    CTProcessInstance ctProcessInstance = (CTProcessInstance) item;
                    if (ctProcessInstance.isRunningProcess()) {
                        CachedSessionItems.get().addItemToCache(ctProcessInstance);
                    }
                } else if (item instanceof CTProcessConfig) {
                    if (processConfigWithProgramRun.contains(item.getRecordId())) {
                        ((CTProcessConfig) item).setHasNonLiveProcesses(true);
                    }
                    CachedSessionItems.get().addItemToCache(item);
                } else if (item instanceof CTWindowsEvent || item instanceof CTLogonSession) {
                    // windows events and logon sessions are not stored in the cache
                } else {
                    CachedSessionItems.get().addItemToCache(item);
                }
                queueThreatItem(item);
                if (!(item instanceof CTUser)) {
                    addItemToTimelineDB(item);
                }
                // Correlation -- generate items for correlation
                List<SignatureEntry> entries = (new SignatureGenerator()).generateSignatures(item);
                if (!entries.isEmpty()) {
                    CorrelatedItemsPersistenceManager.getInstance().offer(entries);
                }
            }

            // Runs each control message's post processor after the batch commit, in arrival order.
            // A TskCoreException from one processor is logged and the next one still runs.
            for (Map<String, Object> controlMessageProperties : controlMessages) {
                // execute the post-save actions
                ControlMessageType controlMessageType = ControlMessageType.fromString(controlMessageProperties.get("controlMessage").toString());
                PostProcessor postProcessor = PostProcessorFactory.getProcessor(controlMessageProperties);
                try {
                    postProcessor.process(getCollectionId(), getCaseDB(), getScratchDB());
                } catch (TskCoreException tskEx) {
                    LOGGER.error("Post processing step failed for " + controlMessageType.toString(), tskEx);
                }
            }
        } catch (Throwable ex) {
            LOGGER.error("Unknown error during batch processing. Collection Id {}", getCollectionId(), ex);
        } finally {
            BATCH_PROCESS_SYNC_LOCK.unlock();
        }
    };

    /**
     * Most recently added volume system. addVolume requires it, and addFileSystem parents file
     * systems to volumes only when it is set.
     */
    private VolumeSystem volumeSystem;
    /**
     * Volumes keyed by start offset, kept sorted so addFileSystem can pick the nearest start below
     * a file system's offset.
     */
    private TreeMap<Long, Volume> volumeMap = new TreeMap<>();
    /**
     * Directories keyed by volume offset followed by the lowercased path with a trailing slash,
     * for example 2048/windows/system32/. addFileSystem adds each root as offset plus /, and
     * addFile and updateFile add the rest.
     */
    private Map<String, FsContent> dirMap = new HashMap<>();
    /**
     * File systems by image offset, filled by addFileSystem and updateFile and read by addFile.
     */
    private Map<Long, FileSystem> fileSystemMap = new HashMap<>();
    /**
     * File system of the first root-level windows entry seen. addFile uses it for files that have
     * no volume offset.
     */
    private FileSystem defaultFileSystem = null;

    /**
     * SIZE and SECTOR_SIZE must be decimal strings; TYPE is required but not otherwise read. Both
     * values are set on the collection image at once, outside any transaction.
     */
    private void addImageInfo(Map<String, Object> properties) throws TskCoreException {
        LOGGER.debug("Adding Image Info {}", properties);
        Objects.requireNonNull(properties.get(FieldName.TYPE.toString()), "Missing Type for Image info object");
        Objects.requireNonNull(properties.get(FieldName.SIZE.toString()), "Missing Size for Image info object");
        Objects.requireNonNull(properties.get(FieldName.SECTOR_SIZE.toString()), "Missing Sector Size for Image info object");
        long sectorSize = Long.valueOf((String) properties.get(FieldName.SECTOR_SIZE.toString()));
        long size = Long.valueOf((String) properties.get(FieldName.SIZE.toString()));
        this.getCollectionImage().setSizes(size, sectorSize);
    }

    /**
     * TYPE, IMG_OFFSET and BLOCK_SIZE are decimal strings, TYPE being the numeric volume-system
     * type. The new volume system replaces any earlier one as the parent for later volumes.
     */
    private void addVolumeSystem(Map<String, Object> properties, CaseDbTransaction caseDbTransaction) throws TskCoreException {
        if (Objects.isNull(this.getCollectionImage())) {
            return;
        }
        LOGGER.debug("Adding Volume System {}", properties);
        Objects.requireNonNull(this.getCollectionImage(), "Image info needs to be initialized first.");
        Objects.requireNonNull(properties.get(FieldName.TYPE.toString()), "Missing Type for volume system object");
        Objects.requireNonNull(properties.get(FieldName.IMG_OFFSET.toString()), "Missing image offset for volume system object");
        Objects.requireNonNull(properties.get(FieldName.BLOCK_SIZE.toString()), "Missing block Size for volume system object");
        TSK_VS_TYPE_ENUM type = TSK_VS_TYPE_ENUM.valueOf(Long.valueOf((String) properties.get(FieldName.TYPE.toString())));
        long imageOffset = Long.valueOf((String) properties.get(FieldName.IMG_OFFSET.toString()));
        long blockSize = Long.valueOf((String) properties.get(FieldName.BLOCK_SIZE.toString()));
        volumeSystem = getCaseDB().addVolumeSystem(this.getCollectionImage().getId(), type, imageOffset, blockSize, caseDbTransaction);
    }

    /**
     * Needs a volume system added earlier. ADDR, START, LENGTH and FLAGS are decimal strings and
     * DESC is text. The volume is indexed by START for addFileSystem.
     */
    private void addVolume(Map<String, Object> properties, CaseDbTransaction caseDbTransaction) throws TskCoreException {
        if (Objects.isNull(this.getCollectionImage())) {
            return;
        }
        LOGGER.debug("Adding Volume {}", properties);
        Objects.requireNonNull(this.getCollectionImage(), "Image info needs to be initialized first.");
        Objects.requireNonNull(volumeSystem, "Volume system needs to be initialized before adding volume.");
        Objects.requireNonNull(properties.get(FieldName.ADDR.toString()), "Missing Addr for volume object");
        Objects.requireNonNull(properties.get(FieldName.START.toString()), "Missing Start for volume object");
        Objects.requireNonNull(properties.get(FieldName.LENGTH.toString()), "Missing length for volume object");
        Objects.requireNonNull(properties.get(FieldName.DESC.toString()), "Missing desc for volume object");
        Objects.requireNonNull(properties.get(FieldName.FLAGS.toString()), "Missing flags for volume object");
        long addr = Long.valueOf((String) properties.get(FieldName.ADDR.toString()));
        long start = Long.valueOf((String) properties.get(FieldName.START.toString()));
        long length = Long.valueOf((String) properties.get(FieldName.LENGTH.toString()));
        String desc = (String) properties.get(FieldName.DESC.toString());
        long flags = Long.valueOf((String) properties.get(FieldName.FLAGS.toString()));
        Volume volume = getCaseDB().addVolume(volumeSystem.getId(), addr, start, length, desc, flags, caseDbTransaction);
        volumeMap.put(start, volume);
    }

    /**
     * Adds a file system and its root directory. Without a volume system the image is the parent;
     * otherwise it is the volume with the greatest start strictly below the image offset. With
     * volumes at 0 and 2048, a file system at 4096 goes under the one at 2048; an offset with no
     * lower start throws NullPointerException. The root is an allocated, empty-named entry stored
     * in dirMap as offset plus /, which addFile needs before any file of that file system.
     */
    void addFileSystem(Map<String, Object> properties, CaseDbTransaction caseDbTransaction) throws TskCoreException {
        if (Objects.isNull(this.getCollectionImage())) {
            return;
        }
        LOGGER.debug("Adding File System {}", properties);
        Objects.requireNonNull(this.getCollectionImage(), "Image info needs to be initialized first.");
        Objects.requireNonNull(properties.get(FieldName.IMG_OFFSET.toString()), "Missing Image offset filesystem object");
        Objects.requireNonNull(properties.get(FieldName.TYPE.toString()), "Missing type for filesystem object");
        Objects.requireNonNull(properties.get(FieldName.BLOCK_SIZE.toString()), "Missing length for filesystem object");
        Objects.requireNonNull(properties.get(FieldName.BLOCK_COUNT.toString()), "Missing desc for filesystem object");
        Objects.requireNonNull(properties.get(FieldName.ROOT_INUM.toString()), "Missing root inum for filesystem object");
        Objects.requireNonNull(properties.get(FieldName.FIRST_INUM.toString()), "Missing first inum for filesystem object");
        Objects.requireNonNull(properties.get(FieldName.LAST_INUM.toString()), "Missing last imum for filesystem object");
        TSK_FS_TYPE_ENUM type = TSK_FS_TYPE_ENUM.valueOf(Integer.valueOf((String) properties.get(FieldName.TYPE.toString())));
        long imageOffset = Long.valueOf((String) properties.get(FieldName.IMG_OFFSET.toString()));
        long blockSize = Long.valueOf((String) properties.get(FieldName.BLOCK_SIZE.toString()));
        long blockCount = Long.valueOf((String) properties.get(FieldName.BLOCK_COUNT.toString()));
        long rootInum = Long.valueOf((String) properties.get(FieldName.ROOT_INUM.toString()));
        long firstInum = Long.valueOf((String) properties.get(FieldName.FIRST_INUM.toString()));
        long lastInum = Long.valueOf((String) properties.get(FieldName.LAST_INUM.toString()));
        String displayName = properties.containsKey(FieldName.DISPLAY_NAME.toString()) ? (String) properties.get(FieldName.DISPLAY_NAME.toString()) : "";
        long parentId = 0;
        if (Objects.isNull(volumeSystem)) {
            parentId = this.getCollectionImage().getId();
        } else {
            parentId = volumeMap.lowerEntry(imageOffset).getValue().getId();
        }
        FileSystem fs = getCaseDB().addFileSystem(parentId, imageOffset, type, blockSize, blockCount, rootInum, firstInum, lastInum, displayName, caseDbTransaction);
        fileSystemMap.put(imageOffset, fs);
        FsContent rootDir =
                getCaseDB().addFileSystemFile(this.tskDatasourceId, fs.getId(), "", 0L, 0,
                        TSK_FS_ATTR_TYPE_ENUM.TSK_FS_ATTR_TYPE_NOT_FOUND, 0, TSK_FS_NAME_FLAG_ENUM.ALLOC, TSK_FS_META_FLAG_ENUM.ALLOC.getValue(), 0L, 0L, 0L, 0L, 0L, null, null, null, false, fs, null, null, Collections.EMPTY_LIST, caseDbTransaction);
        dirMap.put(imageOffset + "/", rootDir);
    }

    /**
     * Reads a Number field as a long. With asEpochSeconds, positive values are divided by 1000, so
     * 1,700,000,000,123 becomes 1,700,000,000, while 0 and negatives pass unchanged. A missing
     * field gives null or 0, as nullIfnotFound chooses.
     */
    private Long getLongValue(Map<String, Object> properties, FieldName fieldName, boolean asEpochSeconds, boolean nullIfnotFound) {
        if (properties.containsKey(fieldName.toString())) {
            long val = ((Number) properties.get(fieldName.toString())).longValue();
            return asEpochSeconds ? val > 0 ? val / 1000 : val : val;
        }

        return nullIfnotFound ? null : 0L;
    }

    /**
     * Adds one file or directory to the file system at its volume offset and returns it, or null
     * when it cannot be placed. PATH must start with a slash and is expected to end with one,
     * since it is used directly as a dirMap key and joined to FILE_NAME. Missing parent
     * directories are created as unallocated entries, and new directories are registered in dirMap
     * so their children can find them.
     */
    private AbstractFile addFile(Map<String, Object> properties, CaseDbTransaction caseDbTransaction) throws TskCoreException {
        String parentPath = (String) properties.getOrDefault(FieldName.PATH.toString(), "");
        String fileName = (String) properties.getOrDefault(FieldName.FILE_NAME.toString(), "");
        if (!parentPath.startsWith("/")) {
            LOGGER.warn("File path does not begin with a '/', parent dir cannot be resolved.  File will NOT be added to db {}", properties);
            return null;
        }
        Long volOffset = getLongValue(properties, FieldName.VOLUME_OFFSET, false, true);
        if (Objects.isNull(volOffset)) {
            // no volume offset: fall back to the default file system
            if (!Objects.nonNull(defaultFileSystem)) {
                LOGGER.warn("File with no volume offset detected before default file system is processed. Skipping record {}", properties);
                return null;
            }
            volOffset = defaultFileSystem.getImageOffset();
        }
        FileSystem fs = fileSystemMap.get(volOffset);

        if(Objects.isNull(defaultFileSystem) && parentPath.equals("/")){
            if(fileName.toLowerCase(Locale.ENGLISH).equals("windows")){ // the file system holding /windows becomes the default
            defaultFileSystem = fs;
            }
        }

        // Timestamps arrive in milliseconds and are stored in seconds; missing ones become 0.
        // FILE_RECORD_CHANGED_DATE supplies the change time.
        long size = getLongValue(properties, FieldName.FILE_SIZE, false, false);
        Long crTimeEpochSecs = getLongValue(properties, FieldName.CREATE_DATE, true, false);
        Long mTimeEpochSecs = getLongValue(properties, FieldName.MODIFY_DATE, true, false);
        Long aTimeEpochSecs = getLongValue(properties, FieldName.ACCESS_DATE, true, false);
        Long cTimeEpochSecs = getLongValue(properties, FieldName.FILE_RECORD_CHANGED_DATE, true, false);
        String md5 = properties.containsKey(FieldName.MD5_HASH.toString()) ? (String) properties.get(FieldName.MD5_HASH.toString()) : null;
        String sha256 = properties.containsKey(FieldName.SHA256_HASH.toString()) ? (String) properties.get(FieldName.SHA256_HASH.toString()) : null;
        String sha1 = properties.containsKey(FieldName.SHA1_HASH.toString()) ? (String) properties.get(FieldName.SHA1_HASH.toString()) : null;
        String mimeType = properties.containsKey(FieldName.FILE_MIME_TYPE.toString()) ? (String) properties.get(FieldName.FILE_MIME_TYPE.toString()) : null;
        Long metaDataAddr = getLongValue(properties, FieldName.METADATA_ADDR, false, false);
        // Only a META_TYPE of Dir makes a directory. IS_DELETED and IS_NAME_DELETED are parsed
        // with Boolean.valueOf and select the unallocated meta and name flags.
        Integer attrId = properties.containsKey(FieldName.ATTR_ID.toString()) ? ((Number) properties.get(FieldName.ATTR_ID.toString())).intValue() : 0;
        String metaType = properties.containsKey(FieldName.META_TYPE.toString()) ? (String) properties.get(FieldName.META_TYPE.toString()) : "";
        boolean isFile = !("Dir".equals(metaType));
        boolean isDeleted = properties.containsKey(FieldName.IS_DELETED.toString()) ? Boolean.valueOf((String) properties.get(FieldName.IS_DELETED.toString())) : false;
        boolean isNameDeleted = properties.containsKey(FieldName.IS_NAME_DELETED.toString()) ? Boolean.valueOf((String) properties.get(FieldName.IS_NAME_DELETED.toString())) : false;
        OsAccount osAccount = properties.containsKey("osAccountReference")? (OsAccount) properties.get("osAccountReference") : null;
        String ownerUId = (String) properties.getOrDefault(FieldName.USER_SID.toString(), null);
        TskData.TSK_FS_NAME_FLAG_ENUM fsNameFlag = isNameDeleted ? TskData.TSK_FS_NAME_FLAG_ENUM.UNALLOC : TskData.TSK_FS_NAME_FLAG_ENUM.ALLOC;
        TskData.TSK_FS_META_FLAG_ENUM fsMetaFlag = isDeleted ? TskData.TSK_FS_META_FLAG_ENUM.UNALLOC : TskData.TSK_FS_META_FLAG_ENUM.ALLOC;
        boolean isSourceFile = properties.containsKey(FieldName.IS_SOURCE_FILE.toString()) ? Boolean.valueOf((String) properties.get(FieldName.IS_SOURCE_FILE.toString())) : false;
        String path = parentPath + fileName;
        String pathNormalized = path.toLowerCase(Locale.ENGLISH);
        String parentPathNormalized = parentPath.toLowerCase(Locale.ENGLISH);
        // The parent is looked up as volume offset plus lowercased parent path, for example
        // 0/windows/ for PATH /Windows/ at offset 0.
        FsContent parentDir = dirMap.get(volOffset + parentPathNormalized);

        // The listed fields, which go to addFileSystemFile as arguments, are removed; all other
        // fields become file attributes.
        Map<String, Object> filteredProperties = properties.entrySet().stream()
                .filter(si -> !StringUtils.equalsAny(si.getKey(), new CharSequence[]{
                        FieldName.PATH.toString(),
                        FieldName.FILE_NAME.toString(),
                        FieldName.VOLUME_OFFSET.toString(),
                        FieldName.ATTR_ID.toString(),
                        FieldName.METADATA_ADDR.toString(),
                        FieldName.FILE_SIZE.toString(),
                        FieldName.META_TYPE.toString(),
                        FieldName.MD5_HASH.toString(),
                        FieldName.FILE_MIME_TYPE.toString()
                }))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Walks the path one directory at a time, reusing known directories and creating missing
        // ones. For /a/b/c.txt at offset 0 it checks 0/, the root, which must exist or the record
        // is skipped. It then checks 0/a/ and 0/a/b/, creating directories a and b as needed, so b
        // becomes the parent of c.txt. Created directories are unallocated, share the file's owner
        // and get an UNKNOWN signature row.
        if (Objects.isNull(parentDir)) {
            // create missing parent directories
            LOGGER.debug("Missing parent directory ({}) in json.", parentPath);
            String targetPathSubString = path; // path string with file name
            // each parent with its trailing slash, the root "/" first: the keys of dirMap
            int idx = targetPathSubString.indexOf("/") + 1;
            StringBuilder parentDirPathString = new StringBuilder();
            FsContent relativeRoot = null;
            while (idx > 0) {
                parentDirPathString.append(targetPathSubString.substring(0, idx));
                String parentDirKey = volOffset + parentDirPathString.toString().toLowerCase();
                FsContent pdir = dirMap.get(parentDirKey);
                if (Objects.isNull(pdir)) {
                    if (parentDirKey.equals(volOffset + "/")) {
                        LOGGER.error("No root directory (/) found for volume offset {}. JSON appears corrupt. Skipping record {}", volOffset, properties);
                        return null;
                    }
                    FsContent dir = getCaseDB().addFileSystemFile(this.tskDatasourceId, fs.getId(), targetPathSubString.substring(0, idx - 1), 0L, 0,
                            TSK_FS_ATTR_TYPE_ENUM.TSK_FS_ATTR_TYPE_NOT_FOUND, 0, TSK_FS_NAME_FLAG_ENUM.UNALLOC, TSK_FS_META_FLAG_ENUM.UNALLOC.getValue(), 0L, 0L, 0L, 0L, 0L, null, null, null, false, relativeRoot, ownerUId,
                            osAccount, Collections.EMPTY_LIST, caseDbTransaction);
                    CTFileExtTable.insert(dir, FileSignConclusion.UNKNOWN.getId(), caseDbTransaction);

                    relativeRoot = dir;
                    dirMap.put(parentDirKey, dir);
                } else {
                    relativeRoot = pdir;
                }
                targetPathSubString = targetPathSubString.substring(idx);
                idx = targetPathSubString.indexOf("/") + 1;
            }
            parentDir = relativeRoot;
        }

        if (Objects.nonNull(parentDir)) {
            List<Attribute> fileAttributes = tskDataMapper.getFileAttributesFromMap(filteredProperties);
            LOGGER.trace("FILE ADD {} {}", isFile ? "F" : "D", (parentDir.getName() + "/" + fileName));
            FsContent afile =
                    getCaseDB().addFileSystemFile(this.tskDatasourceId, fs.getId(), fileName, metaDataAddr, 0,
                            TSK_FS_ATTR_TYPE_ENUM.TSK_FS_ATTR_TYPE_NOT_FOUND, attrId, fsNameFlag,
                            fsMetaFlag.getValue(), size, cTimeEpochSecs, crTimeEpochSecs, aTimeEpochSecs, mTimeEpochSecs,
                            md5, sha256, sha1, mimeType, isFile, parentDir, ownerUId, osAccount, fileAttributes, caseDbTransaction);
            FileSignConclusion signConclusion = FileSignConclusion.UNKNOWN;
            // Only an EXE_SIGNATURE result's conclusion sets the signature state. ANALYSIS_RESULTS
            // is read but left in place for populateAnalysisResultAndScore.
            if (properties.containsKey(FieldName.ANALYSIS_RESULTS.toString())) {
                List<Map<String, Object>> inputAnalysisResultsList = (List<Map<String, Object>>) properties.get(FieldName.ANALYSIS_RESULTS.toString());
                for (Map<String, Object> inputAnalysisResult : inputAnalysisResultsList) {
                    CTAnalysisResultType analysisResultType = CTAnalysisResultType.fromString((String) inputAnalysisResult.get(FieldName.ANALYSIS_RESULT_TYPE.toString()));
                    if (analysisResultType == CTAnalysisResultType.EXE_SIGNATURE) {
                        if (Objects.nonNull(inputAnalysisResult.get(FieldName.CONCLUSION.toString()))) {
                            signConclusion = FileSignConclusion.fromString((String) inputAnalysisResult.get(FieldName.CONCLUSION.toString())).orElse(FileSignConclusion.UNKNOWN);
                        }
                    }
                }
            }
            CTFileExtTable.insert(afile, signConclusion.getId(), caseDbTransaction);
            // add the source file record to CTSourceFile table
            if (isSourceFile) {
                CTSourceFileTable.insertFoundSourceFile(afile, caseDbTransaction);
            }

            // Registering a directory under its own path plus a slash lets its children, in this
            // batch or a later one of this consumer, find it.
            if (!isFile) {
                dirMap.put(volOffset + pathNormalized + "/", afile);
            }
            return afile;
        } else {
            // A parent that cannot be found is logged as an error when the file's content was
            // collected, and otherwise only as a warning.
            String logMsgFormat = "Parent Directory lookup failed. File will NOT be added to db {}";
            String fileContentStatusStr = (String) properties.getOrDefault(FieldName.FILE_CONTENT_STATUS.toString(), "");
            if (FileContentStatus.fromString(fileContentStatusStr) == FileContentStatus.COLLECTED) {
                LOGGER.error(logMsgFormat, properties);
            } else {
                LOGGER.warn(logMsgFormat, properties);
            }
            return null;
        }
    }

    /**
     * Accepts a file only when PATH, FILE_NAME and FILE_CONTENT_STATUS are all non-blank and PATH
     * does not start with %.
     */
    private boolean validateFileData(Map<String, Object> fileObjProperties) {
        String path = (String) fileObjProperties.getOrDefault(FieldName.PATH.toString(), "");
        if (StringUtils.isAnyBlank(path,
                (String) fileObjProperties.getOrDefault(FieldName.FILE_NAME.toString(), ""),
                (String) fileObjProperties.getOrDefault(FieldName.FILE_CONTENT_STATUS.toString(), ""))) {
            if (VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT) {
            }
            return false;
        }
        if (path.startsWith("%")) {
            // paths starting with % hold unresolved system path variables
            LOGGER.warn("File path starts with %. Record will be skipped. {}", fileObjProperties);
            return false;
        }
        return true;
    }

    /**
     * Turns a progress record into a title-update event for this consumer's task. The message is
     * the message field when present, otherwise the path shortened in the middle to 60 characters
     * plus any percent complete, otherwise the file counter. Control messages also fire a control
     * event, except the two log-parsing markers. A positive numeric workDone sets progress and
     * other values are ignored; nothing is posted when no message text results.
     */
    public void postProgressMessage(Map<String, Object> properties) {
        TaskInfo info = new TaskInfo(this.ingestTaskId, TaskInfo.TaskType.TitleUpdate);
        info.setTitle("Processing Collection " + collection.getHostName() + " | " + TimestampUtil.formatForDisplay(collection.getTimestamp()));
        info.setTaskState(Worker.State.RUNNING);
        info.setMax(100);
        info.setDisplayOrder(0);
        StringBuilder progressMessage = new StringBuilder();
        if (properties.containsKey("message")) {
            String message = properties.get("message").toString();
            progressMessage.append(message);
            if (properties.containsKey("controlMessage")) {
                ControlMessageType ctrlMsg = ControlMessageType.fromString(properties.get("controlMessage").toString());
                if (ctrlMsg == ControlMessageType.NONE) {
                    LOGGER.warn("Unrecognized control message type: {}", properties.get("controlMessage").toString());
                }
                if (ctrlMsg != ControlMessageType.PARSING_LOG_STARTED && ctrlMsg != ControlMessageType.PARSING_LOG_COMPLETED) {
                    CyberDbEvents.fireControlMessageEvent(new ControlMessageEvent(collection.getCollectionId(), ctrlMsg, message));
                }
            }
        } else if (properties.containsKey("path")) {
            // For example, path /a/b/setup.exe with percentComplete 40 shows /a/b/setup.exe (40%
            // complete). A path longer than 60 characters keeps both ends around an ellipsis.
            progressMessage.append(StringUtils.abbreviateMiddle(properties.get("path").toString(), "...", 60));
            if (properties.containsKey("percentComplete")) {
                progressMessage.append(" (");
                progressMessage.append(properties.get("percentComplete").toString());
                progressMessage.append("% complete)");
            }
        } else if (properties.containsKey("fileCounter")) {
            progressMessage.append(properties.get("fileCounter").toString());
        }
        if (properties.containsKey("workDone")) {
            try {
                double workdone = Double.valueOf(properties.get("workDone").toString());
                if (workdone > 0) {
                    info.setWorkDone(workdone);
                }
            } catch (NumberFormatException e) {}
        }
        if (!progressMessage.toString().isEmpty()) {
            info.setMessage(progressMessage.toString());
            GlobalEventManager.get().postEvent(new TaskEvent(this.collectionId, info));
        }
    }

    /**
     * Marks the task created by initTaskInfo as succeeded; flush calls it last.
     */
    public void postTaskCompletedMessage() {
        TaskInfo info = new TaskInfo(this.ingestTaskId, TaskInfo.TaskType.StateChange);
        info.setTaskState(Worker.State.SUCCEEDED);
        GlobalEventManager.get().postEvent(new TaskEvent(this.collectionId, info));
    }

    /**
     * Posts the new-task event for this consumer with an id built from its hash code and returns
     * that id. Work done starts at -1 out of 100. The display order is 4 with a cancellable task
     * and 2 without.
     */
    private final String initTaskInfo() {
        final String id = "BufferredItemIngest_" + this.hashCode();

        TaskInfo info = new TaskInfo("BufferredItemIngest_" + this.hashCode(), TaskInfo.TaskType.NewTask);
        info.setMessage("Ingesting data ... " + consumerName);
        info.setTitle("Processing Collection " + collection.getHostName() + " | " + TimestampUtil.formatForDisplay(collection.getTimestamp()));
        info.setMax(100);
        info.setWorkDone(-1);
        info.setTaskState(Worker.State.SCHEDULED);
        info.setDisplayOrder(cancellableTask != null ? 4 : 2);
        GlobalEventManager.get().postEvent(new TaskEvent(this.collectionId, info));
        return id;
    }

    /**
     * Builds the dedupe key for process configs: the account id (or -1), two lowercased segments
     * both read from PATH, and the arguments as given, joined by |. Account 42, PATH C:/t/a.exe
     * and arguments -q give 42|c:/t/a.exe|c:/t/a.exe|-q. So the same program under another account
     * or with other arguments gets its own config.
     */
    private String generateProcessConfigKey(Map<String, Object> properties) {
        String name = (String) properties.getOrDefault(FieldName.PATH.toString(), "");
        String path = (String) properties.getOrDefault(FieldName.PATH.toString(), "");
        String args = (String) properties.getOrDefault(FieldName.ARGUMENTS.toString(), "");
        OsAccount userAccount = (OsAccount) properties.get("osAccountReference");
        return (userAccount != null ? userAccount.getId() : -1L) + "|" +
                (StringUtils.isNotBlank(name) ? name.toLowerCase(Locale.ENGLISH) : "") + "|" +
                (StringUtils.isNotBlank(path) ? path.toLowerCase(Locale.ENGLISH) : "") + "|" +
                ((StringUtils.isNotBlank(args)? args: ""));
    }

}
