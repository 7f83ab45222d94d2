/*
 * Builds one collection file in memory, ingests it, and checks what the install tree's programs
 * made of its collected files. These are a YARA hit from a user rule, a webshell hit, Internet
 * Explorer history, the BITS parser's answer and a WMI collector run. With PER_CLASS, the ingest
 * happens once in @BeforeAll and every test reads the same collection. collectionJson builds the
 * agent JSON: target, host and file system records, ALL_FILES_STARTED, each file with its parent
 * folders via addFile and entry, then ALL_FILES_COMPLETED. The command_log logger is captured in
 * commandLines before the parse, so the WMI test can read what the collector answered.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestInstallTree;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.ingest.StreamingJSONParser;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.ControlMessageType;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.TestLicenses;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * One collection file whose collected files carry what the programs of the install tree act on,
 * ingested as a collection file is: a file that a rule of the user's YARA rules folder matches, a
 * PHP webshell, an Internet Explorer history index.dat, a BITS queue database and a WMI
 * repository. Each job's result is read back from the incident.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CollectedFileProgramsTest {

    /**
     * The paths are compared with what getFilesByPath finds, so they must match the paths entry
     * splits each one into.
     */
    private static final String USER_FILE = "/users/bob/documents/notes.txt";
    private static final String WEBSHELL = "/inetpub/wwwroot/upload.php";
    private static final String IE_HISTORY = "/users/bob/appdata/local/microsoft/windows/history/history.ie5/index.dat";
    private static final String BITS_QUEUE = "/ProgramData/Microsoft/Network/Downloader/qmgr.db";
    private static final String WMI_REPOSITORY = "/windows/system32/wbem/repository";
    /**
     * A visit of yesterday: the ingest drops web history more than a year older than the collection.
     */
    private static final long VISIT_SECONDS = Instant.now().minus(1, ChronoUnit.DAYS).getEpochSecond();

    @TempDir
    static Path dir;

    /**
     * Collects every event logged to command_log from the moment ingest starts.
     */
    private final ListAppender<ILoggingEvent> commandLines = new ListAppender<>();
    private long collectionId;
    private License previousLicense;

    @BeforeAll
    void ingest() throws Exception {
        TestFx.start();
        collectionId = TestDatabases.startWithCollection(dir.resolve("content"), SessionIngestType.COLLECTION_FILE);
        TestInstallTree.make(dir.resolve("install"));
        GlobalState.setAirGapped(true);
        previousLicense = TestLicenses.use(TestLicenses.of(Map.of("supportsAnalytics", true), Map.of()));
        // The user's YARA rules folder is created if missing, and a rule for the marker string in
        // USER_FILE is written there before ingest starts.
        Path rules = Files.createDirectories(Path.of(LocalRuntimeConfigMgr.getRuntimeConfig().getYaraRulesFolderPath()));
        Files.writeString(rules.resolve("user.yar"), "rule planted_marker { strings: $m = \"planted-marker-7f3a\" condition: $m }");

        // The command log is raised to INFO and captured from here on.
        Logger commandLog = (Logger) LoggerFactory.getLogger("command_log");
        commandLog.setLevel(Level.INFO);
        commandLog.addAppender(commandLines);
        commandLines.start();

        TestIngest.subscribeCaches();
        // The parse only starts the ingest; the loop below waits for its results.
        new StreamingJSONParser(new JsonReader(new StringReader(collectionJson())), collectionId, null, false).parse();
        // the scan with the user's rules is requested last, once the pipeline and its end (BITS, WMI) are done
        long deadline = System.currentTimeMillis() + 120_000;
        // Polls every 250 ms until ingest is COMPLETED and the user rule's hit exists, for at most
        // 120 s; after the deadline the tests run anyway and fail on their own assertions.
        while ((IncidentManager.getInstance().getCollection(collectionId).get().getIngestState() != SessionState.COMPLETED
                || yaraHits(USER_FILE).isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
        }
    }

    @AfterAll
    void tearDown() throws Exception {
        TestLicenses.use(previousLicense);
        TestDatabases.stop();
    }

    @Test
    void aUserRuleMatchingACollectedFileIsAYaraHit() throws Exception {
        // The hit's configuration is the rules folder name followed by the rule name.
        assertEquals(List.of("yara_rules: planted_marker"), yaraHits(USER_FILE));
    }

    @Test
    void aWebshellRuleMatchingACollectedPageIsAYaraHit() throws Exception {
        // contains rather than equality, since other webshell rules may match the same page too.
        assertTrue(yaraHits(WEBSHELL).contains("webshells: php_eval_of_request_input"), yaraHits(WEBSHELL).toString());
    }

    @Test
    void anIndexDatGivesInternetExplorerHistory() throws Exception {
        List<CTWebArtifact> history = new ArrayList<>();
        for (Object item : SessionItemsManager.getInstance().getItems(collectionId, DataTypeName.WEB_ARTIFACT)) {
            history.add((CTWebArtifact) item);
        }
        // The single URL record of indexDat becomes the single web artifact; the "Visited: bob@"
        // prefix is not part of the URL.
        assertEquals(List.of("http://example.com/page"), history.stream().map(CTWebArtifact::getURL).toList());
        // The FILETIME written into the record converts back to the same epoch second.
        assertEquals(VISIT_SECONDS, history.get(0).getTime().toEpochSecond());
    }

    /**
     * The parser's answer lies where the BITS job reads it, beside the extracted database.
     */
    @Test
    void theBitsJobReadsTheParsersAnswer() throws Exception {
        // The BITS job's temp folder of this collection, where the database was extracted.
        Path bitsDir = FileUtils.getCollectionTempDir(CachedCollections.get().getCollection(collectionId).get(), "bits_db");
        // The parser's answer lies beside the extracted database, named after it with ".json"
        // appended.
        assertEquals("{\"jobs\": []}", Files.readString(bitsDir.resolve("qmgr.db.json")));
    }

    /**
     * The collector, handed the folder of the extracted repository files, answers with its list of
     * persistence entries (none), which the command log records; the job reports no error.
     */
    @Test
    void theWmiJobRunsTheCollectorOnTheRepository() throws Exception {
        // "[]" is the collector's empty list of persistence entries, logged as one command-log
        // message.
        assertTrue(commandLines.list.stream().anyMatch(event -> event.getFormattedMessage().equals("[]")));
        // No error title names WMI.
        List<String> errors = SessionErrorManager.getInstance().getErrors(collectionId).stream().map(SessionErrorRecord::getTitle).toList();
        assertTrue(errors.stream().noneMatch(title -> title.contains("WMI")), errors.toString());
    }

    /**
     * YARA_HIT results of every file at the path, as their configuration strings; an empty list
     * when there are none.
     */
    private List<String> yaraHits(String path) throws Exception {
        return SessionItemsManager.getInstance().getFilesByPath(collectionId, path).stream()
                .flatMap(file -> file.getAnalysisResults().stream())
                .filter(result -> result.getType() == CTAnalysisResult.CTAnalysisResultType.YARA_HIT)
                .map(CTAnalysisResult::getConfiguration).toList();
    }

    private static String collectionJson() throws Exception {
        // A mutable copy, because addFile appends to it; the order is the order in which the
        // parser reads the items.
        List<Map<String, Object>> items = new ArrayList<>(List.of(
                Map.of(DataTypeName.TARGET_INFO.toString(), Map.of(FieldName.LOCAL_HOST_NAME.toString(), "WS01",
                        FieldName.AGENT_VERSION.toString(), "3.2",
                        FieldName.TIME.toString(), Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())),
                Map.of(DataTypeName.HOST_INFO.toString(), Map.of(FieldName.LOCAL_HOST_NAME.toString(), "WS01",
                        FieldName.WIN_NT_VERSION.toString(), "10.0")),
                Map.of(DataTypeName.FILE_SYSTEM.toString(), Map.of(FieldName.IMG_OFFSET.toString(), "0", FieldName.TYPE.toString(), "1",
                        FieldName.BLOCK_SIZE.toString(), "4096", FieldName.BLOCK_COUNT.toString(), "1000",
                        FieldName.ROOT_INUM.toString(), "5", FieldName.FIRST_INUM.toString(), "0", FieldName.LAST_INUM.toString(), "1000")),
                Map.of(DataTypeName.PROGRESS.toString(), Map.of(FieldName.CONTROL_MESSAGE.toString(), ControlMessageType.ALL_FILES_STARTED.name()))));
        // Each addFile call adds any parent folder not already present, then the file.
        addFile(items, USER_FILE, "meeting notes planted-marker-7f3a".getBytes(StandardCharsets.UTF_8));
        addFile(items, WEBSHELL, "<?php eval($_POST[\"cmd\"]); ?>".getBytes(StandardCharsets.UTF_8));
        addFile(items, IE_HISTORY, indexDat("Visited: bob@http://example.com/page", VISIT_SECONDS));
        addFile(items, BITS_QUEUE, new byte[512]);
        addFile(items, WMI_REPOSITORY + "/OBJECTS.DATA", new byte[512]);
        addFile(items, WMI_REPOSITORY + "/INDEX.BTR", new byte[256]);
        // Ends the file listing that ALL_FILES_STARTED opened.
        items.add(Map.of(DataTypeName.PROGRESS.toString(), Map.of(FieldName.CONTROL_MESSAGE.toString(), ControlMessageType.ALL_FILES_COMPLETED.name())));
        // The items go into one output section, followed by its end marker, under the root key.
        return new Gson().toJson(Map.of("cyberTriageAgentOutput", List.of(
                Map.of("cyberTriageOutputSection", items),
                Map.of("cyberTriageEndOfSection", "1"))));
    }

    /**
     * A collected file as the collection tool sends it, after the folders above it: its parent
     * folder, name and size, the MD5 hash of its content, then the content, deflated and Base64
     * encoded.
     */
    private static void addFile(List<Map<String, Object>> items, String path, byte[] content) throws Exception {
        // Walks each slash after the first one: "/users/bob/documents/notes.txt" yields folders
        // "/users", "/users/bob" and "/users/bob/documents".
        for (int slash = path.indexOf('/', 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
            Map<String, Object> folder = entry(path.substring(0, slash));
            folder.put(FieldName.META_TYPE.toString(), "Dir");
            folder.put(FieldName.FILE_CONTENT_STATUS.toString(), FileContentStatus.NOT_REGULAR_FILE.name());
            // Map equality compares contents, so a folder already added for another file is not
            // added twice; that works because entry gives the same metadata address for the same
            // path.
            if (!items.contains(Map.of(DataTypeName.FILE.toString(), folder))) {
                items.add(Map.of(DataTypeName.FILE.toString(), folder));
            }
        }
        // Closing the stream in try-with-resources finishes the deflate data before its size is
        // read.
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(content);
        }
        Map<String, Object> file = entry(path);
        // FILE_SIZE and MD5 describe the raw content, while FILE_CONTENT_LENGTH is the size of the
        // deflated bytes.
        file.put(FieldName.FILE_SIZE.toString(), content.length);
        file.put(FieldName.MD5_HASH.toString(), DigestUtils.md5Hex(content));
        file.put(FieldName.FILE_CONTENT_STATUS.toString(), FileContentStatus.COLLECTED.name());
        file.put(FieldName.FILE_CONTENT_LENGTH.toString(), deflated.size());
        file.put(FieldName.FILE_CONTENT.toString(), Base64.getEncoder().encodeToString(deflated.toByteArray()));
        items.add(Map.of(DataTypeName.FILE.toString(), file));
    }

    /**
     * LinkedHashMap, so callers can add fields to the map.
     */
    private static Map<String, Object> entry(String path) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put(FieldName.VOLUME_OFFSET.toString(), 0);
        // The metadata address comes from the path's hash, limited to 0 to 65535; the same path
        // always gets the same address.
        entry.put(FieldName.METADATA_ADDR.toString(), path.hashCode() & 0xffff);
        entry.put(FieldName.ATTR_ID.toString(), 4);
        // "/users/bob" splits into PATH "/users/" and FILE_NAME "bob"; a top-level "/users" gives
        // PATH "/".
        entry.put(FieldName.PATH.toString(), path.substring(0, path.lastIndexOf('/') + 1));
        entry.put(FieldName.FILE_NAME.toString(), path.substring(path.lastIndexOf('/') + 1));
        return entry;
    }

    /**
     * An Internet Explorer cache file with one URL record in its hash table: the file header (file
     * size at 0x1c, first hash table at 0x20), the hash table at 0x80 and the record at 0x100 (its
     * modified and access times as FILETIMEs at 8 and 16, the url's offset at 0x34).
     */
    private static byte[] indexDat(String url, long visitSeconds) {
        // 0x200 bytes in little-endian order, matching the file size written at 0x1c.
        ByteBuffer b = ByteBuffer.allocate(0x200).order(ByteOrder.LITTLE_ENDIAN);
        b.put("Client UrlCache MMF Ver 5.2\0".getBytes(StandardCharsets.US_ASCII));
        // The first hash table is set at 0x80.
        b.putInt(0x1c, 0x200).putInt(0x20, 0x80);
        b.put(0x80, "HASH".getBytes(StandardCharsets.US_ASCII)).putInt(0x84, 1).putInt(0x88, 0);
        // The hash table's entry at 0x90 points at the record at 0x100.
        b.putInt(0x90, 1).putInt(0x94, 0x100);
        // FILETIME counts 100-nanosecond ticks from 1601; 11,644,473,600 s is the gap between 1601
        // and 1970, so adding it and multiplying by 10,000,000 converts Unix seconds.
        long filetime = (visitSeconds + 11_644_473_600L) * 10_000_000L;
        // The byte 0x68 at 0x134 is the URL's offset from the record start: 0x100 + 0x68 = 0x168,
        // where the URL is written below.
        b.put(0x100, "URL ".getBytes(StandardCharsets.US_ASCII)).putInt(0x104, 2)
                .putLong(0x108, filetime).putLong(0x110, filetime).put(0x134, (byte) 0x68);
        // The URL is written NUL-terminated at 0x168, inside the record.
        b.put(0x168, (url + "\0").getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }
}
