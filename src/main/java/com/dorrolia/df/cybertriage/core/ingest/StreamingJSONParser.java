/*
 * Reads a collection's streamed JSON output as a JavaFX background task and hands each typed item,
 * as a map of its fields, to a DataConsumer, switching the consumer between two ingest phases.
 * parse walks the outer layout of sections, parseObject unwraps each single-key item, and
 * extractProperties recursively flattens its fields. Inline base64 file content or chunked content
 * is stored through a FileDataClient and replaced by hash and status fields. Chunk progress is
 * kept on the instance across calls until a chunk-count field closes it. Cancellation raises a
 * flag that parse polls; parse then flushes and releases a latch the canceller waits on.
 */
package com.dorrolia.df.cybertriage.core.ingest;

import com.dorrolia.df.cybertriage.FileDataClientFactory;
import com.dorrolia.df.cybertriage.client.FileDataClient;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CancellableTask;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.PhaseState;
import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.malware.NsrlDatabase;
import com.dorrolia.df.cybertriage.malware.SessionMalwareScanManager;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.dorrolia.df.cybertriage.utils.SHAHashUtil;
import com.dorrolia.df.cybertriage.utils.StatsMonitor;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * call runs parse on the Task's worker thread, and cancelTask lets session administration stop it
 * through the blocking cancel below.
 */
public class StreamingJSONParser extends Task<Void> implements CancellableTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamingJSONParser.class);
    /**
     * One cursor shared by parse, parseObject and extractProperties; each assumes the previous
     * step left it just before the token it reads next, so the calls must stay strictly nested.
     */
    private final JsonReader reader;
    private final Long collectionId;
    private final Collection collection; // our internal collection model
    private final DataConsumer consumer;
    /**
     * Kept apart from the Task's own cancelled state; parse polls it, and setCancelled sets it
     * before waiting on ackCancelReqLatch.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    /**
     * Counts items the consumer accepted without an exception; it is reported as metric[0] only
     * when parsing finishes normally.
     */
    private long itemCounter = 0;
    private final SessionActivity sessionActivity;
    /**
     * When true, collection and phase states are left untouched, the item index is not
     * reinitialised, and failures do not mark the collection as errored.
     */
    private final boolean isSessionDataUpdate;
    /**
     * Set only through registerParentTask; parseObject pulses it once per item while
     * parentActivityRegistered is true.
     */
    private SessionActivity parentActivity;
    private boolean parentActivityRegistered = false;
    /**
     * Chunk state lives on the instance, not in extractProperties locals, so chunks written in one
     * call are still known when a later chunk-count field closes the file; resetChunkData restores
     * the defaults.
     */
    private boolean chunkInProgress;
    /**
     * Number of chunks fully written to the current temp file; a failed write leaves it unchanged,
     * so the later count check fails.
     */
    private int chunksRead;
    private String chunkTempFilePath;
    /**
     * Byte offset for the next decoded chunk, advanced by each transferred count; for example,
     * chunks of 5 MiB and 2 MiB leave it at 7 MiB.
     */
    private long chunkTempFileCurrentOffset;

    // constructor
    public StreamingJSONParser(JsonReader jsonReader, Long collectionId, DataConsumer consumer,
            boolean isSessionDataUpdate) throws AppException, NoSuchAlgorithmException {
        // Throws AppException with code 500 when the collection id is not cached, so no parser is
        // built for an unknown collection.
        this.reader = jsonReader;
        this.isSessionDataUpdate = isSessionDataUpdate;
        this.collectionId = collectionId;
        this.collection = CachedCollections.get().getCollection(collectionId).orElseThrow(() -> new AppException(500, "Collection " + collectionId + " not found"));
        if (!isSessionDataUpdate) // we don't need to intialize index if we are doing data updates
        {
            // A fresh ingest initialises the collection's item index before any item is consumed;
            // data updates keep the existing one.
            CachedSessionItems.get().initIndex(collectionId);
        }
        NsrlDatabase.getInstance().resetFlags();
        if (consumer != null) {
            this.consumer = consumer;
        } else {
            // The default consumer starts in PHASE1 and receives this task; parse later casts the
            // consumer to BufferedItemIngestConsumer to switch phases, so a supplied consumer must
            // be of that type once sections are read.
            this.consumer = new BufferedItemIngestConsumer(collectionId, SessionPhase.PHASE1, isSessionDataUpdate, false, this, "Main Parser");
        }
        sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.JSON_PARSING, this);
        // Only sets the chunk defaults here; nothing is deleted because chunkInProgress is still
        // false.
        resetChunkData();
    }

    /**
     * extract flat properties. If there's a nested property, its properties are
     * buried in a subordinate map.
     */
    private Map<String, Object> extractProperties() throws IOException {
        // Expects the reader before an object's opening brace and leaves it after the closing
        // brace. Because fileSize, md5Hash and chunkLength are locals, the length and MD5 fields
        // take effect only if they come before the content fields of the same object.
        Map<String, Object> properties = new HashMap<>();
        String name = "";
        try {
            reader.beginObject();
            long fileSize = 0;
            String md5Hash = null;
            long chunkLength = 0;
            // Once a memory check sets it, it stays set for every later content or chunk field of
            // this object.
            boolean skipFileContent = false;
            while (reader.hasNext()) {
                name = reader.nextName();
                if (name.equals(FieldName.FILE_CONTENT.toString())) {
                    // check if we can do this with large files
                    if (fileSize > 0) {
                        long allocatedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                        // Heap still obtainable: the maximum heap minus the bytes currently in
                        // use.
                        long presumableFreeMemory = Runtime.getRuntime().maxMemory() - allocatedMemory;
                        // Base64 uses 4n/3 to represent string
                        long fileBuffSize = (long) Math.ceil(fileSize * 4 / 3.0);

                        // We need to memory to
                        // 1. store the base64 encoded text
                        // 2. to convert it to base64 decoded text
                        // 3. create one on heap string variable
                        if (fileBuffSize * 3 > presumableFreeMemory) {
                            // Example: fileSize 3,000,000 gives fileBuffSize 4,000,000, so the
                            // content is skipped when fewer than 12,000,000 bytes of heap remain.
                            skipFileContent = true;
                        }
                    }

                    StatsMonitor.logUsedMemory(LOGGER);
                    if (!skipFileContent) {  // we have enough heap memory
                        // The whole base64 value is held as one String; saving and hashing below
                        // both work on it in memory.
                        String fileContent = reader.nextString();

                        try {
                            // 0 means the content was stored or was already present. -1 means null
                            // content, a blank hash, a withheld placeholder that is not already
                            // stored, or a failed upload.
                            long res = saveFileContent(fileContent, md5Hash);

                            // Hashes supplied earlier in the object are kept and only missing ones
                            // are filled in by SHAHashUtil from the same content string; a hash
                            // field appearing later in the object overwrites them.
                            if (!properties.containsKey(FieldName.SHA1_HASH.toString())
                                    || !properties.containsKey(FieldName.SHA256_HASH.toString())) {
                                Pair<String, String> shaHashes = SHAHashUtil.computeSHAHashes(fileContent);
                                if (!properties.containsKey(FieldName.SHA1_HASH.toString())) {
                                    properties.put(FieldName.SHA1_HASH.toString(), shaHashes.getLeft());
                                }
                                if (!properties.containsKey(FieldName.SHA256_HASH.toString())) {
                                    properties.put(FieldName.SHA256_HASH.toString(), shaHashes.getRight());
                                }
                            }

                            // Any nonzero result sets the content status to SAVE_ERROR; success
                            // leaves the status field absent.
                            if (0 != res) {
                                properties.put(FieldName.FILE_CONTENT_STATUS.toString(), FileContentStatus.SAVE_ERROR.toString());
                            }
                        } catch (OutOfMemoryError ex) {
                            LOGGER.error("Out of memory error. Unable to save file content for file: {} ", properties.get(FieldName.PATH.toString()));
                            properties.put(FieldName.FILE_CONTENT_STATUS.toString(), FileContentStatus.SAVE_ERROR.toString());
                        }

                        // Dropping the reference lets the large string be collected before the
                        // next field is read.
                        fileContent = null; // get out of the memory
                        continue;
                    } else {
                        LOGGER.error("Insufficient heap memory. Skipping saving file content for file: {} ", properties.get(FieldName.PATH.toString()));
                        properties.put(FieldName.FILE_CONTENT_STATUS.toString(), FileContentStatus.SAVE_ERROR.toString());
                        // The value must still be consumed so the reader stays aligned on the next
                        // field name.
                        reader.skipValue();
                        continue;
                    }
                }

                if (name.equals(FieldName.CHUNK_DATA.toString())) {
                    // Like fileSize, chunkLength counts only if its field came earlier in this
                    // object.
                    if (chunkLength > 0) {
                        long allocatedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                        long presumableFreeMemory = Runtime.getRuntime().maxMemory() - allocatedMemory;

                        // We need memory to
                        // 1. store the base64 encoded text
                        // 2. to convert it to base64 decoded text
                        if (chunkLength * 2 > presumableFreeMemory) {
                            // Example: a chunkLength of 8,000,000 needs more than 16,000,000 free
                            // bytes, or the chunk is skipped.
                            skipFileContent = true;
                        }
                    }

                    StatsMonitor.logUsedMemory(LOGGER);
                    if (!skipFileContent) {  // we have enough heap memory
                        String fileChunk = reader.nextString();
                        try {
                            // save chunked data to temp file
                            boolean appendData = true;
                            // The first chunk of a file creates a new temp file, named by a random
                            // UUID, in the collection's temp directory. appendData false truncates
                            // it; later chunks append.
                            if (!chunkInProgress) {
                                String tempDirPath = FileUtils.getCollectionTempDir(collection).toString();
                                File tempDir = new File(tempDirPath);
                                tempDir.mkdirs(); // does nothing if exists
                                chunkTempFilePath = tempDirPath + File.separator + UUID.randomUUID();
                                appendData = false;
                                chunkInProgress = true;
                                chunksRead = 0;
                            }

                            // The whole chunk is decoded into memory, which is what the twofold
                            // memory estimate above allows for.
                            byte[] decodedData = Base64.getDecoder().decode(fileChunk);
                            InputStream inputStream = new ByteArrayInputStream(decodedData);
                            try (ReadableByteChannel inChannel = Channels.newChannel(inputStream); FileChannel outChannel = new FileOutputStream(chunkTempFilePath, appendData).getChannel()) {
                                long count;
                                long chunkSize = 8 * 1024 * 1024;
                                if (appendData) {
                                    // transferFrom with an explicit position does not move the
                                    // channel position, so the running offset is tracked in
                                    // chunkTempFileCurrentOffset and applied here.
                                    outChannel.position(chunkTempFileCurrentOffset);
                                }
                                // Copies up to 8 MiB per call until the in-memory source is
                                // drained and transferFrom returns 0.
                                while ((count = outChannel.transferFrom(inChannel, chunkTempFileCurrentOffset, chunkSize)) > 0) {
                                    chunkTempFileCurrentOffset += count;

                                }
                                // Counted only after the full copy, so an IOException leaves
                                // chunksRead one short.
                                chunksRead++;
                            } catch (IOException ex) {
                                LOGGER.error("Error saving file data chunk");
                            }

                        } catch (OutOfMemoryError ex) {
                            // A chunk lost to an OutOfMemoryError is not counted, so the later
                            // chunk-count match fails.
                            LOGGER.error("Out of memory error. Unable to save file chunk");
                        }

                        continue;
                    } else {
                        LOGGER.error("Insufficient heap memory. Skipping file chunk");
                        // A skipped chunk is not counted either, and its value is consumed to keep
                        // the reader aligned.
                        reader.skipValue();
                        continue;
                    }
                }

                if (name.equals(FieldName.CHUNK_COUNT.toString())) {
                    // Closes the chunked file. It is uploaded only if every announced chunk was
                    // written, an MD5 was read earlier in this object, and a temp path exists.
                    long chunkCount = reader.nextLong();
                    // Example: a count of 3 with chunksRead at 2, because one write failed, takes
                    // the else branch and records SAVE_ERROR.
                    if ((chunksRead == chunkCount) && (Objects.nonNull(md5Hash) && !StringUtils.isEmpty(chunkTempFilePath))) {
                        if (new File(chunkTempFilePath).exists()) {
                            FileDataClient fileDataClient = FileDataClientFactory.getFDC(LocalRuntimeConfigMgr.getRuntimeConfig().getMode());
                            int rc = fileDataClient.checkFile(md5Hash);
                            // A positive checkFile result means the content is already stored, so
                            // the upload is skipped; otherwise any nonzero upload result records
                            // SAVE_ERROR.
                            if (rc <= 0) {
                                rc = fileDataClient.uploadFile(chunkTempFilePath, md5Hash);
                                if (rc != 0) {
                                    properties.put(FieldName.FILE_CONTENT_STATUS.toString(), FileContentStatus.SAVE_ERROR.toString());
                                }
                            }
                        } else {
                            LOGGER.error("Missing chunked data for file: "
                                    + properties.get(FieldName.PATH.toString())
                                    + properties.get(FieldName.FILE_NAME.toString()));
                            properties.put(FieldName.FILE_CONTENT_STATUS.toString(), FileContentStatus.SAVE_ERROR.toString());
                        }
                    } else {
                        LOGGER.error("Missing chunked data for file: "
                                + properties.get(FieldName.PATH.toString())
                                + properties.get(FieldName.FILE_NAME.toString()));
                        properties.put(FieldName.FILE_CONTENT_STATUS.toString(), FileContentStatus.SAVE_ERROR.toString());
                    }
                    // Runs on every outcome. It deletes the temp file while chunkInProgress is
                    // true and clears the chunk state for the next file.
                    resetChunkData();
                    continue;
                }

                // All other fields are copied by token type; nested objects recurse, so the
                // returned map mirrors the JSON tree.
                switch (reader.peek()) {
                    case NULL: {
                        reader.nextNull();
                        properties.put(name, null);
                        break;
                    }
                    case BEGIN_OBJECT: {
                        properties.put(name, extractProperties());
                        break;
                    }
                    // Each array element is read as an object, so the stored value is a list of
                    // property maps.
                    case BEGIN_ARRAY: {
                        List<Map<String, Object>> objectList = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            objectList.add(extractProperties());
                        }
                        reader.endArray();
                        properties.put(name, objectList);
                        break;
                    }
                    case NUMBER: {
                        // Every number is stored as a Double, so 42 becomes 42.0; the length
                        // fields also keep a long copy for the memory checks.
                        Number num = reader.nextDouble();
                        properties.put(name, num);
                        if (name.equals(FieldName.FILE_CONTENT_LENGTH.toString())) {
                            fileSize = num.longValue();
                        }
                        if (name.equals(FieldName.CHUNK_LENGTH.toString())) {
                            chunkLength = num.longValue();
                        }

                        break;
                    }
                    default: {
                        String value = reader.nextString();
                        if (!name.equals(FieldName.ARGUMENTS.toString())) {
                            // Except for ARGUMENTS, surrounding double-quote characters and then
                            // whitespace are stripped, so "abc" wrapped in quotes is stored as
                            // abc.
                            value = StringUtils.strip(value, "\"");
                            value = StringUtils.strip(value);
                        }
                        properties.put(name, value);
                        if (name.equals(FieldName.FILE_CONTENT_LENGTH.toString())) {
                            // A length sent as a string is parsed as a long; non-integer text
                            // throws NumberFormatException out of this method.
                            fileSize = Long.parseLong(value);
                        }
                        if (name.equals(FieldName.MD5_HASH.toString())) {
                            // The MD5 is the key used to store inline or chunked content, so it
                            // must precede those fields.
                            md5Hash = value;
                        }
                        break;
                    }
                }
            }

            reader.endObject();
        } catch (OutOfMemoryError ex) {
            // display an error
            LOGGER.error("Low JVM memory conditions experienced. Some data is lost while processing {}. Properties: {}", name, properties.toString(), ex);

            // After an OutOfMemoryError the properties gathered so far are still returned and
            // recorded in a CRITICAL session error; the closing endObject is not reached in this
            // case.
            SessionErrorRecord error = new SessionErrorRecord.Builder(collection.getCollectionId())
                    .withTitle("Low memory conditions detected. Collection processing is incomplete.")
                    .withDescription("Please increase the memory allocation for Cyber Triage from the System Settings options and reingest this host. \n"
                            + "Error occurred while processing Artifact: " + name + ".\n"
                            + "Properties: " + properties.toString())
                    .withSeverity(ErrorSeverity.CRITICAL)
                    .withStackTrace(ex)
                    .build();
            try {
                // A failure to record the error is only logged, so the caller still receives the
                // map.
                SessionErrorManager.getInstance().addError(error);
            } catch (AppException addEx) {
                LOGGER.error("Failed to add error to the collection.", addEx);
            }

        }
        return properties;
    }

    /**
     * parse a <cyberTriageOutput> object
     */
    private Pair<DataTypeName, Map<String, Object>> parseObject() throws IOException {
        // Each item is an object whose single key names its data type and whose value holds the
        // item's fields; null is returned whenever the item is skipped.
        reader.beginObject();
        String name = reader.nextName();
        LOGGER.trace("    {}", name);
        // Stays empty if the type lookup fails, so the warning below then logs no properties.
        Map<String, Object> properties = Map.of();
        // A registered parent activity is pulsed once per item, before the type is checked.
        if (parentActivityRegistered) {
            parentActivity.pulse();
        }

        // Types listed as unparsed are consumed with skipValue and yield null.
        if (!DataTypeName.getUnparsedDataTypes().contains(name)) {
            try {
                // fromString throws IllegalArgumentException for an unknown name; the outer catch
                // turns that into a skipped item.
                DataTypeName dataType = DataTypeName.fromString(name);
                properties = extractProperties();

                try {
                    reader.endObject();
                    LOGGER.trace("      {}", properties);
                    return Pair.of(dataType, properties);
                } catch (IOException endEx) {
                    // name holds the bad dataType
                    LOGGER.error("problem parsing json. Element <{}> in json. Properties {}", name, properties, endEx);
                    reader.skipValue(); // hopefully we can skip this
                }
            } catch (IllegalArgumentException ex) {
                LOGGER.warn("skipping unkown element <{}> in json. Properties {}", name, properties);
                reader.skipValue(); // hopefully we can skip this
            }
        } else {
            reader.skipValue();
        }
        // Every skip path ends by closing the wrapper object, which leaves the reader at the next
        // item.
        reader.endObject();
        return null;
    }

    /**
     * parse the json that produced this jsonReader.
     */
    public void parse() {
        // Expected layout: a top-level object whose keys containing cyberTriageAgentOutput hold
        // arrays of objects. Each of those objects is keyed either by an output section of items
        // or by an end-of-section marker.
        updateTitle("Processing Collection " + collection.getCollectionName());
        LOGGER.info("Starting JSON Parsing Collection Id: {} at {} ", collection.getCollectionId(), Instant.now().toString());
        LOGGER.info("Collection Details : {} ", collection.toString());
        // Counts output sections: the first is PHASE1 and the second PHASE2. It is incremented
        // only after a section finishes.
        int phase = 1;
        // metric[1] and metric[2] receive each phase's elapsed milliseconds, and metric[0]
        // receives the item count.
        long[] metric = new long[3];
        SessionTasksAdmin.sessionActivityStart(sessionActivity);
        if (!isSessionDataUpdate) {
            try {
                // A fresh ingest marks the collection STARTED before any data is read; if that
                // update fails, the collection's session activities are cancelled.
                IncidentManager.getInstance().setCollectionJobStatus(collection.getCollectionId(), FieldName.COLLECTION_STATE.toString(), SessionState.STARTED.toString());
            } catch (AppException ex) {
                LOGGER.error("Error updating collection state to started.");
                SessionTasksAdmin.cancelSessionActivities(collection.getCollectionId());
                // This return comes before the try, so the finally block does not run and
                // sessionActivityEnd is not called on this path.
                return;
            }
        }
        try {
            reader.beginObject(); // the file of objects
            while (reader.hasNext()) {
                // Cancellation is polled before each top-level key, each agent entry and each
                // item, and around consumption. handleCancellation flushes buffered items and
                // releases the waiting canceller.
                if (isCancelled.get()) {
                    handleCancellation();
                    return;
                }
                String name = reader.nextName();
                LOGGER.trace(name);
                if (name.contains("cyberTriageAgentOutput")) {

                    reader.beginArray();
                    while (reader.hasNext()) {
                        if (isCancelled.get()) {
                            handleCancellation();
                            return;
                        }

                        reader.beginObject();
                        name = reader.nextName();
                        LOGGER.trace("  {}", name);
                        if (name.contains("cyberTriageOutputSection")) {
                            long start = Instant.now().toEpochMilli();
                            reader.beginArray();
                            boolean isFirstThreatItem = true;

                            // The pipeline and reputation task are set up before any item of the
                            // section is consumed. The second section's reputation task gets true
                            // as its second argument whatever isSessionDataUpdate is.
                            if (1 == phase) {
                                ((BufferedItemIngestConsumer) consumer).setSessionPhase(SessionPhase.PHASE1);
                                ((BufferedItemIngestConsumer) consumer).buildPipeline();
                                // create the reputation task before the items of this phase are consumed
                                SessionMalwareScanManager.get().createReputationTask(collectionId, isSessionDataUpdate, null);
                            }

                            if (2 == phase) {

                                ((BufferedItemIngestConsumer) consumer).setSessionPhase(SessionPhase.PHASE2);
                                ((BufferedItemIngestConsumer) consumer).buildPipeline();
                                // create the reputation task before the items of this phase are consumed
                                SessionMalwareScanManager.get().createReputationTask(collectionId, true, null);

                            }
                            // Throws AppException when the status update fails, which lands in the
                            // Throwable handler below.
                            setPhaseState(PhaseState.STARTED, phase);

                            while (reader.hasNext()) {
                                if (isCancelled.get()) {
                                    handleCancellation();
                                    return;
                                }

                                sessionActivity.pulse();
                                Pair<DataTypeName, Map<String, Object>> parseObject = parseObject();

                                if (parseObject != null) {
                                    isFirstThreatItem = false;
                                    if (isCancelled.get()) {
                                        handleCancellation();
                                        return;
                                    }
                                    if (parseObject.getKey().equals(DataTypeName.PARAMS)) {
                                        // Only the value yes, in any case, skips the full scan; a
                                        // missing key defaults to no.
                                        String skipFullScanValue = (String) parseObject.getValue().getOrDefault("skip_full_scan", "no");
                                        boolean skipFullScan = skipFullScanValue.equalsIgnoreCase("yes");
                                        if (!isSessionDataUpdate) {
                                            // The PARAMS item decides whether phase 2 will run:
                                            // NOT_REQUESTED when the full scan is skipped,
                                            // otherwise NOT_STARTED.
                                            if (skipFullScan) {
                                                IncidentManager.getInstance()
                                                        .setCollectionJobStatus(collection.getCollectionId(),
                                                                FieldName.PHASE2_STATE.toString(),
                                                                PhaseState.NOT_REQUESTED.toString());
                                            } else {
                                                IncidentManager.getInstance()
                                                        .setCollectionJobStatus(collection.getCollectionId(),
                                                                FieldName.PHASE2_STATE.toString(),
                                                                PhaseState.NOT_STARTED.toString());
                                            }
                                        }

                                        if (collection.isExternalScanRequested()) {
                                            // Example: with upload requested and skip_full_scan
                                            // set to no, both attempt counts are 2; with yes they
                                            // are 1 and 1; without upload the second count is 0.
                                            SessionMalwareScanManager.get().initSessionMalwareScanAttemptCount(collection.getCollectionId(), // If reputation scan is requested
                                                    skipFullScan ? 1 : 2,
                                                    collection.isFileContentUploadRequested() ? (skipFullScan ? 1 : 2) : 0);
                                        }
                                    }
                                    try {
                                        if (isCancelled.get()) {
                                            handleCancellation();
                                            return;
                                        }
                                        // NullPointerException and IllegalArgumentException from
                                        // the consumer drop only this item with a warning; any
                                        // other exception aborts the whole parse.
                                        consumer.consumeItem(parseObject.getKey(), parseObject.getValue());
                                        itemCounter++;
                                    } catch (NullPointerException | IllegalArgumentException ex) {
                                        LOGGER.warn("Error parsing JSON object {}", parseObject.getValue(), ex);
                                    }
                                }
                            }
                            reader.endArray();

                            // Buffered items of the section are flushed before the timing is
                            // taken, so the metric includes the write time.
                            consumer.flush();
                            if (isCancelled.get()) {
                                handleCancellation();
                                return;
                            }
                            // metric[phase] records this section's time, and phase then refers to
                            // the next section.
                            metric[phase] = Instant.now().toEpochMilli() - start;
                            phase++;
                            LOGGER.info("Collection {} - Phase {} parsing complete at {} ", collection.getCollectionId(), phase - 1, Instant.now().toString());
                            LOGGER.info("Parse cyberTriageOutputSection and saved to db in {}", (Instant.now().toEpochMilli() - start));
                        }

                        else if (name.contains("cyberTriageEndOfSection")) {
                            // The end-of-section marker holds a string that is read and discarded.
                            reader.nextString();
                            // skip cyberTriageEndOfSection
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                }
            }
            reader.endObject();
        } catch (Throwable ex) {
            // Any Throwable, Errors included, ends parsing, and both branches flush buffered
            // items.
            LOGGER.error("JSON Processing error detected. Collection Id {}. Winding down processing. Is Cancelled: {}", collectionId, isCancelled.get(), ex);
            if (isCancelled.get()) {
                handleCancellation();
                // handleCancellation has already flushed once; this is a second flush.
                consumer.flush();
                return;
            } else {
                consumer.flush();
                try {
                    // The collection's ingest state is checked so that a user cancellation is not
                    // turned into ERROR.
                    SessionState sessionState = collection.getIngestState();
                    if (sessionState == SessionState.CANCELED) { // don't update to error state if user canceled the run
                        return;
                    }

                    if (!isSessionDataUpdate) {
                        IncidentManager.getInstance().setCollectionJobStatus(collection.getCollectionId(), FieldName.COLLECTION_STATE.toString(), SessionState.ERROR.toString());
                        // phase still refers to the section in progress, because it advances only
                        // after a section completes.
                        setPhaseState(PhaseState.ERROR, phase);
                    }

                } catch (AppException statusEx) {
                    LOGGER.error("Error updating collection state to Error. Collection Id {}", collection.getCollectionId(), statusEx);
                }
                CyberDbEvents.fireIngestError();
                String title = "Data corruption detected during " + collection.getIngestType().getDisplayName();
                String errorMessage = title + ". Error: " + (StringUtils.isNotBlank(ex.getLocalizedMessage()) ? ex.getLocalizedMessage() : "")
                        + ". Please contact Cyber Triage support (support@vendor.example) for help diagnosing the problem.";
                SessionErrorRecord error = new SessionErrorRecord.Builder(collection.getCollectionId())
                        .withTitle("")
                        .withDescription(errorMessage)
                        .withSeverity(ErrorSeverity.CRITICAL)
                        .withStackTrace(ex)
                        .build();
                try {
                    SessionErrorManager.getInstance().addError(error);
                } catch (AppException addEx) {
                    LOGGER.error("Failed to add error to the collection.", addEx);
                }

                // Marks the activity as failed before the finally block ends it.
                sessionActivity.setError(ex);
                return;
            }
        } finally {
            // Runs on every exit from the try, including the cancellation returns.
            SessionTasksAdmin.sessionActivityEnd(sessionActivity);
        }
        LOGGER.info("Collection Ingest process is complete: Collection Id : {}", collection.getCollectionId());
        // Stats are logged only after a normal finish; the cancellation and error paths return
        // earlier.
        metric[0] = itemCounter;
        StatsMonitor.logIngestStats(LOGGER, metric);
    }

    /**
     * Phases 1 and 2 map to their own status fields; other numbers, and every session data update,
     * change nothing.
     */
    private void setPhaseState(PhaseState state, int phaseNum) throws AppException {
        if (!isSessionDataUpdate) {
            if (1 == phaseNum) {
                IncidentManager.getInstance().setCollectionJobStatus(collection.getCollectionId(),
                        FieldName.PHASE1_STATE.toString(),
                        state.toString());
            }

            if (2 == phaseNum) {
                IncidentManager.getInstance().setCollectionJobStatus(collection.getCollectionId(),
                        FieldName.PHASE2_STATE.toString(),
                        state.toString());
            }
        }

    }

    /**
     * Logs the message and raises a dialog notification whose text has the exception message
     * appended.
     */
    private void handleException(Exception ex, String title, String message, CTError.CTErrorCategory category) {
        LOGGER.error(message, ex);
        CTErrorHandler.handleErr(new CTError(category, CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG,
                collection.getCollectionId(), title, message + " " + ex.getMessage(), "", ex));
    }

    private void handleCancellation() {
        updateMessage("Saving current progress");
        // Flushing first keeps items that are already parsed; the countdown then lets a blocked
        // setCancelled return.
        consumer.flush();
        ackCancelReqLatch.countDown();
        LOGGER.info("JSON parsing cancelled by user");
    }

    public void setCancelled(boolean state) {
        // Blocks the caller for up to 10 seconds until parse acknowledges through
        // handleCancellation; on timeout or interruption it ends the session activity itself.
        updateTitle("Cancelling Collection " + collection.getCollectionName());
        updateMessage("Updating collection status");
        isCancelled.set(state);
        try {
            // The latch starts at 1 and is never replaced, so after the first acknowledgement any
            // later wait returns at once.
            boolean flag = ackCancelReqLatch.await(10, TimeUnit.SECONDS);
            if (!flag) {
                SessionTasksAdmin.sessionActivityEnd(sessionActivity);
            }
        } catch (InterruptedException ex) {
            LOGGER.warn("Interrupted cancel await", ex);
            SessionTasksAdmin.sessionActivityEnd(sessionActivity);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set and acknowledged, or timed out, before the Task itself is cancelled, so
        // parse gets a chance to flush first.
        this.setCancelled(true);
        boolean state = super.cancel(mayInterruptIfRunning);
        return state;
    }

    @Override
    protected Void call() throws Exception {
        // Runs the whole parse on the worker thread; the result is always null.
        parse();
        return null;
    }

    /**
     * Released by handleCancellation and awaited by setCancelled; a count of one means only the
     * first acknowledgement matters.
     */
    CountDownLatch ackCancelReqLatch = new CountDownLatch(1);

    @Override
    public void cancelTask() {
        // Goes through cancel, so it also blocks for up to 10 seconds waiting for acknowledgement
        // and allows interrupting the worker.
        this.cancel(true);
    }

    public void registerParentTask(SessionActivity sessionActivity) {
        // After this call, parseObject pulses the given activity once per item.
        parentActivityRegistered = true;
        parentActivity = sessionActivity;
    }

    private long saveFileContent(String fileContent, String hash) {

        // Returns 0 when the content is stored or already present, and -1 otherwise.
        if (null == fileContent) {
            return -1;
        }

        if (StringUtils.isBlank(hash)) {
            return -1;
        }

        FileDataClient fileDataClient = FileDataClientFactory.getFDC(LocalRuntimeConfigMgr.getRuntimeConfig().getMode());
        // checkFile is asked first; a positive result means this hash is already stored and no
        // upload is needed.
        int rc = fileDataClient.checkFile(hash);

        byte[] decodedData = null;
        // A withheld-content placeholder is not base64, so it is never decoded; it succeeds only
        // when the file is already stored.
        if (!fileContent.startsWith("File contents withheld...")) {
            decodedData = Base64.getDecoder().decode(fileContent);
        }
        if (rc > 0) { // already exists?
            return 0;
        } else {
            if (null != decodedData) {
                rc = fileDataClient.uploadFile(decodedData, hash);
            } else {
                rc = -1;
            }
        }

        decodedData = null;

        // Any nonnegative upload code counts as success.
        return (rc >= 0) ? 0 : -1;
    }

    private void resetChunkData() {
        // Deletes the temp file only while a chunked file is open and has a path; the fields are
        // always cleared to the defaults.
        if (chunkInProgress && !StringUtils.isEmpty(chunkTempFilePath)) {
            // discard the temp file of the current chunked content
            org.apache.commons.io.FileUtils.deleteQuietly(new File(chunkTempFilePath));
        }

        chunkTempFilePath = "";
        chunkInProgress = false;
        chunksRead = 0;
        chunkTempFileCurrentOffset = 0;
    }
}
