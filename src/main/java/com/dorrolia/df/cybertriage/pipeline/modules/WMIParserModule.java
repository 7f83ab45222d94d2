/*
 * Copies the WMI repository files of one collection into a per-collection temp folder and checks
 * that both OBJECTS.DATA and INDEX.BTR arrived there. If both did, it runs an external WMI
 * persistence collector over that folder and feeds each parsed entry into the ingest pipeline as a
 * config item, then deletes the folder. process drives the whole flow, and setWindowsVersion must
 * be called before it, because that value is passed to the collector and compared against the
 * host's NT version. Failures are reported through CTErrorHandler or as session error records
 * rather than thrown to the caller.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.ingest.BufferedItemIngestConsumer;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.process.CollectWMIPersistance;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects and parses content of WMI database files to CyberTriage DB.
 *
 */
public class WMIParserModule {

    private static final Logger LOGGER = LoggerFactory.getLogger(WMIParserModule.class);
    public static final String WMI_XP_FOLDER_PATH = "/windows/system32/wbem/repository/fs";
    public static final String WMI_WIN7_FOLDER_PATH = "/windows/system32/wbem/repository";
    /**
     * Holds "xp" or "win7" as compared in checkPathVersionToImageVersion; it is only set through
     * setWindowsVersion.
     */
    private String windowsVersion;
    private final SessionPhase sessionPhase;
    private final Long collectionId;
    /**
     * Both flags are set by process after extraction and record whether each required repository
     * file exists in the temp folder.
     */
    private boolean checkForObjectsData;
    private boolean checkForIndexBTR;

    WMIParserModule(Long collectionId, SessionPhase phase) {
        this.collectionId = collectionId;
        this.sessionPhase = phase;
    }

    /**
     * Each file is extracted on its own, so an IOException on one file is reported and the loop
     * goes on. A file that failed to extract only shows up later as missing in the presence check.
     */
    public void process(List<CTFile> files) {
        files.forEach(file -> {
            try {
                extractFileContent(file);
            } catch (IOException ex) {
                LOGGER.error("Cyber Triage Error : WMI_EXTRACT_ERROR. Error while extracting wmi file content to temp dir ", ex);
                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WMI_TASK_PARSER,
                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, file.getCollectionId(),
                        "Cyber Triage",
                        "Error : WMI_EXTRACT_ERROR. Error while extracting wmi file content to temp dir: " + file.getPath() + file.getMD5Hash() + "(" + ex.getLocalizedMessage() + ")",
                        "Cyber Triage Error : WMI_PARSING_ERROR"));
            }
        });

        // The names are matched exactly as written, so on a case-sensitive filesystem the
        // extracted file names must be upper case to be found.
        checkForObjectsData = new File(getTempDirPath(), "OBJECTS.DATA").exists();
        checkForIndexBTR = new File(getTempDirPath(), "INDEX.BTR").exists();

        // Parsing needs both files, so any other combination skips the collector and records a
        // MAJOR session error instead.
        if (checkForObjectsData && checkForIndexBTR) {
            try {
                Instant start = Instant.now();
                //start the parsing process
                processWMIDatabaseFiles(files);
                // Elapsed time is the difference of the two instants in epoch milliseconds.
                LOGGER.info("WMI Database parsing complete. Time taken: {}ms", Instant.now().toEpochMilli() - start.toEpochMilli());
            } catch (InterruptedException ex) {
                LOGGER.error("Cyber Triage Error : WMI_PARSING_ERROR. Error while parsing wmi database content to CyberTriage Database ", ex);
                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WMI_TASK_PARSER,
                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, collectionId,
                        "Cyber Triage",
                        "Error : WMI_PARSING_ERROR. Error while parsing wmi database content to CyberTriage Database: (" + ex.getLocalizedMessage() + ")",
                        "Cyber Triage Error : WMI_PARSING_ERROR"));
            } finally {
                // Deletion sits in finally so the temp folder is removed whether parsing returns
                // normally or throws, including unchecked exceptions. The path is recomputed here,
                // so it matches the extraction folder only while the collection lookup gives the
                // same result.
                try {
                    FileUtils.deleteDirectory(new File(getTempDirPath()));
                } catch (IOException ex) {
                    LOGGER.error("Cyber Triage Error : WMI_DELETE_ERROR. Error while deleting wmi temp dir ", ex);
                    CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WMI_TASK_PARSER,
                            CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, collectionId,
                            "Cyber Triage",
                            "Error : WMI_PARSING_ERROR. Error while extracting wmi file content to temp dir: (" + ex.getLocalizedMessage() + ")",
                            "Cyber Triage Error : WMI_PARSING_ERROR"));
                }
            }
        } else {
            String title = "WMI database parsing aborted";
            String description = "";
            // The outer condition already rules out both files being present, so the last else
            // means both are missing. For example, OBJECTS.DATA absent with INDEX.BTR present
            // picks the first message.
            if (!checkForObjectsData && checkForIndexBTR) {
                description = "OBJECTS.DATA file content not found for processing. The most common reason is that the file is too large.";
            } else if (checkForObjectsData && !checkForIndexBTR) {
                description = "INDEX.BTR file content not found for processing. The most common reason is that the file is too large.";
            } else {
                description = "INDEX.BTR and OBJECTS.DATA file contents are not found for processing. The most common reason is that the files are too large.";
            }

            SessionErrorRecord error = new SessionErrorRecord.Builder(collectionId)
                    .withTitle(title)
                    .withDescription(description)
                    .withSeverity(ErrorSeverity.MAJOR)
                    .build();
            // Failing to record the session error is only logged, so process still returns
            // normally.
            try {
                SessionErrorManager.getInstance().addError(error);
            } catch (AppException ex) {
                LOGGER.info("Failed to add error about missing files to the session", ex);;
            }

        }
    }

    /**
     * mkdirs is a no-op when the folder exists, so repeated calls for several files share one
     * folder, and each file is written under its own file name.
     */
    private void extractFileContent(CTFile file) throws FileNotFoundException, IOException {
        String tempDirPath = getTempDirPath();
        File tempDir = new File(tempDirPath);
        tempDir.mkdirs();
        String exportedFile = tempDirPath + File.separator + file.getFileName();
        com.dorrolia.df.cybertriage.utils.FileUtils.extractFileContent(file, exportedFile);
    }

    /**
     * Return code 1 records a MAJOR error only when the collector gave error details and the
     * version check passes. Code 0 records warnings as MINOR under the same check and then ingests
     * the output. Any other code does nothing.
     */
    private void processWMIDatabaseFiles(List<CTFile> files) throws InterruptedException {
        CollectWMIPersistance collectWMIPersistance = new CollectWMIPersistance.Builder()
                .windowsVersion(this.windowsVersion).filePath(getTempDirPath()).build();
        // The executor is given the collector's own output parser, and the error details, warnings
        // and output list are read back from the collector object afterwards.
        ManagedProcessExecutor processExecutor = new ManagedProcessExecutor(collectWMIPersistance, Optional.of(collectWMIPersistance.getOutputParser()));
        Integer returnCode = (Integer) processExecutor.call();
        if (returnCode == 1) {
            if (StringUtils.isNotEmpty(collectWMIPersistance.getErrorDetails()) && checkPathVersionToImageVersion()) {
                String title = "Parsing WMI database files failed";
                String description = collectWMIPersistance.getErrorDetails();
                SessionErrorRecord error = new SessionErrorRecord.Builder(collectionId)
                        .withTitle(title)
                        .withDescription(description)
                        .withSeverity(ErrorSeverity.MAJOR)
                        .build();
                try {
                    SessionErrorManager.getInstance().addError(error);
                } catch (AppException ex) {
                    LOGGER.info("Failed to add error to the session", ex);;
                }
            }
        } else if (returnCode == 0) {
            if (StringUtils.isNotEmpty(collectWMIPersistance.getWarningMessages()) && checkPathVersionToImageVersion()) {
                String title = "Error while parsing WMI database";
                String description = collectWMIPersistance.getWarningMessages();
                SessionErrorRecord error = new SessionErrorRecord.Builder(collectionId)
                        .withTitle(title)
                        .withDescription(description)
                        .withSeverity(ErrorSeverity.MINOR)
                        .build();
                try {
                    SessionErrorManager.getInstance().addError(error);
                } catch (AppException ex) {
                    LOGGER.info("Failed to add error to the session", ex);;
                }
            }
            // A progress message is sent through the consumer before any config item so the phase
            // shows as processing WMI data.
            BufferedItemIngestConsumer consumer = new BufferedItemIngestConsumer(collectionId, sessionPhase, "WMI Database");
            Map<String, Object> progessMsg = new HashMap<>();
            progessMsg.put(FieldName.MESSAGE.toString(), "Processing WMI Database");
            consumer.consumeItem(DataTypeName.PROGRESS, progessMsg);
            List<Map<String, Object>> wmiOutputList = collectWMIPersistance.getWmiOutputList();
            // Each output map is changed in place, and every item is attributed to the first file
            // in the list. An empty list would make files.get(0) throw IndexOutOfBoundsException.
            List<Map<String, Object>> configItems = wmiOutputList.stream().map(configItem
                    -> {
                enrichConfigItemInfo(configItem, files.get(0));
                return configItem;
            }).collect(Collectors.toList());
            // flush runs in finally so items already buffered are still flushed if consumeItem
            // throws partway.
            try {
                configItems.forEach(configItem -> consumer.consumeItem(DataTypeName.CONFIG_ITEM, configItem));
            } finally {
                consumer.flush();
            }
        }
    }

    /**
     * The collection is looked up on every call, and an IllegalStateException is thrown if it is
     * not cached. The shared helper's "wmi_export" temp folder is preferred. On IOException the
     * fallback is the content directory plus var/temp/wmi_export_, then the filesystem-safe host
     * name, an underscore and the collection timestamp.
     */
    private String getTempDirPath() {
        Collection collection = CachedCollections.get().getCollection(collectionId).orElseThrow(()
                -> new IllegalStateException("Collection not found. id: " + collectionId));
        try {
            String tempDirPath = com.dorrolia.df.cybertriage.utils.FileUtils.getCollectionTempDir(collection, "wmi_export").toString();
            return tempDirPath;
        } catch (IOException ex) {
            LOGGER.info("Failed to create wmi_export folder for the session {}", collectionId, ex);
            return LocalRuntimeConfigMgr.getRuntimeConfig().getContentDirectoryPath() + File.separator + "var"
                    + File.separator + "temp" + File.separator + "wmi_export_" + com.dorrolia.df.cybertriage.utils.FileUtils.getFilesystemSafeName(collection.getHostName()) + "_" + collection.getTimestamp();
        }
    }

    private boolean checkPathVersionToImageVersion() {
        // A host without cached info is treated like an empty NT version.
        String ntVersion = CachedHostInfo.get().getHostInfo(collectionId).isPresent() ? CachedHostInfo.get().getHostInfo(collectionId).get().getWinNTVersion() : "";
        if (StringUtils.isEmpty(ntVersion)) {
            return false;
        }
        // The NT version is parsed as a double and truncated. For example, "5.1" gives 5 and
        // requires "xp", while "6.1" gives 6 and requires "win7". A non-numeric version throws
        // NumberFormatException.
        return (Double.valueOf(ntVersion).intValue() < 6) ? windowsVersion.equals("xp") : windowsVersion.equals("win7");
    }

    /**
     * Adds collection, type, source and extractor details to a parsed WMI config item.
     */
    private void enrichConfigItemInfo(Map<String, Object> configItem, CTFile sourceThreatItem) {
        // The collection id comes from the source file, not from this module's collectionId field.
        configItem.put(FieldName.COLLECTION_ID.toString(), sourceThreatItem.getCollectionId());
        // Every WMI entry is typed as a scheduled task.
        configItem.put(FieldName.TYPE.toString(), CTConfig.ConfigItemType.SCHEDULED_TASK.toString());
        // The item must already carry a source info map. A value of another type fails the cast,
        // and a missing one makes the put below throw NullPointerException.
        Map<String, Object> sourceInfo = (Map<String, Object>) configItem.get(FieldName.SOURCE_INFO.toString());
        // Keeps only the parent folder: "/Windows/System32/wbem/Repository/OBJECTS.DATA" becomes
        // "/Windows/System32/wbem/Repository". A path with no "/" is kept whole.
        sourceInfo.put(FieldName.PATH.toString(), StringUtils.substringBeforeLast(sourceThreatItem.getPath(), "/"));
        sourceInfo.put(FieldName.SUB_TYPE.toString(), SourceInfo.SourceSubType.WMI_TASK.toString());
        configItem.put(FieldName.SOURCE_INFO.toString(), sourceInfo);
        configItem.put(FieldName.DESCRIPTION.toString(), "");
        configItem.put(FieldName.EXTRACTOR.toString(), ThreatItem.Extractor.CYBERTRIAGE.toString());
    }

    /**
     * Must be called before process, because processWMIDatabaseFiles and
     * checkPathVersionToImageVersion both read this value.
     */
    public void setWindowsVersion(String windowsVersion) {
        this.windowsVersion = windowsVersion;
    }
}
