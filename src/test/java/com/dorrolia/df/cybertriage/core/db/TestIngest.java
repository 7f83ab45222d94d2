/*
 * Drives an ingest as the collection tool or a collection file would. Helpers build the tool's
 * JSON with its host and parameter header, plus process items with fixed account SIDs. The ingest
 * itself is run by streaming over TLS to JSONIngestService, by submitting a StreamingJSONParser
 * task, or by parsing directly. Each entry point first sets up the core databases, the
 * event-driven caches or the keystore. Every ingest ends by polling the collection's ingest state
 * until COMPLETED or ERROR.
 */
package com.dorrolia.df.cybertriage.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.RansomwareConfigListsProvider;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.ingest.StreamingJSONParser;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.license.TestLicenses;
import com.dorrolia.df.cybertriage.memory.CTJSONGenerator;
import com.dorrolia.df.cybertriage.server.JSONIngestService;
import com.dorrolia.df.cybertriage.services.SharedStartupItems;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A live collection as the collection tool delivers it: the JSON stream goes over TLS to the
 * program's ingest service.
 */
public final class TestIngest {

    private TestIngest() {
    }

    /**
     * Starts the core databases with a collection (TestDatabases.startWithCollection), subscribes
     * the caches that follow the ingest through events as the program's launch does, and puts the
     * ingest service's keystore in place; returns the collection id.
     */
    public static long startWithCollection(Path contentDir) throws Exception {
        // The collection is created as a manually started remote agent session.
        long collectionId = TestDatabases.startWithCollection(contentDir, SessionIngestType.REMOTE_AGENT_MANUAL);
        subscribeCaches();
        // The keystore goes into the folder of the path SharedStartupItems reports, which is where
        // the service and clientSocket both open it.
        TestKeystore.make(Path.of(SharedStartupItems.getKeystoreFilePath()).getParent());
        return collectionId;
    }

    /**
     * The caches that follow the ingest through events, subscribed as the program's launch does,
     * and the ransom note lists the launch loads, here the bundled ones, so that no cloud is asked.
     */
    public static void subscribeCaches() {
        // Each cache is registered with both the synchronous and the asynchronous event manager.
        for (Object cache : List.of(CachedCollections.get(), CachedIncidents.get(), CachedSessionItems.get(),
                CachedCollectionInfo.get(), CachedHostInfo.get())) {
            GlobalEventManager.get().registerEventSubscriber(cache);
            GlobalEventManager.getAsync().registerEventSubscriber(cache);
        }
        // Initialised only once per JVM. The air-gapped flag is set just for the initialisation
        // and then restored to its previous value.
        if (RansomwareConfigListsProvider.get() == null) {
            boolean airGapped = GlobalState.isAirGapped();
            GlobalState.setAirGapped(true);
            RansomwareConfigListsProvider.initialize();
            GlobalState.setAirGapped(airGapped);
        }
    }

    /**
     * What the collection tool sends: one output section for each list of items, the first one led
     * by host WS01 and the run parameters.
     */
    @SafeVarargs
    public static String collectionJson(List<Map<String, Object>>... sections) {
        // Each section becomes a cyberTriageOutputSection followed by a cyberTriageEndOfSection
        // numbered from 1. For two sections that gives four entries: section, "1", section, "2".
        List<Map<String, Object>> output = new ArrayList<>();
        for (int i = 0; i < sections.length; i++) {
            List<Map<String, Object>> items = new ArrayList<>();
            if (i == 0) {
                // Only the first section is led by TARGET_INFO and PARAMS. The time is the current
                // instant cut to whole seconds, in ISO-8601 form.
                items.add(Map.of(DataTypeName.TARGET_INFO.toString(), Map.of(FieldName.LOCAL_HOST_NAME.toString(), "WS01",
                        FieldName.AGENT_VERSION.toString(), "3.2",
                        FieldName.TIME.toString(), Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())));
                items.add(Map.of(DataTypeName.PARAMS.toString(), Map.of("skip_full_scan", "yes")));
            }
            items.addAll(sections[i]);
            output.add(Map.of("cyberTriageOutputSection", items));
            output.add(Map.of("cyberTriageEndOfSection", String.valueOf(i + 1)));
        }
        // Pretty printing means the JSON spans many lines.
        return new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("cyberTriageAgentOutput", output));
    }

    /**
     * A process running for an hour, seen in memory.
     */
    public static Map<String, Object> process(long pid, long ppid, String name, String path) {
        return Map.of(DataTypeName.PROCESS.toString(), processFields(pid, ppid, name, path));
    }

    /**
     * A process running for an hour under the local account bob or alice of WS01 or under SYSTEM,
     * seen in memory.
     */
    public static Map<String, Object> process(long pid, long ppid, String name, String path, String user) {
        // Copied into a HashMap because the map from processFields is immutable.
        Map<String, Object> fields = new HashMap<>(processFields(pid, ppid, name, path));
        // SYSTEM gets S-1-5-18 and bob gets the suffix 1001. Any other name, not only alice, gets
        // 1002.
        fields.putAll(Map.of(FieldName.USER_ID.toString(), user, FieldName.USER_DOMAIN.toString(), "WS01",
                FieldName.USER_SID.toString(), user.equals("SYSTEM") ? "S-1-5-18" : "S-1-5-21-100-200-300-" + (user.equals("bob") ? "1001" : "1002")));
        return Map.of(DataTypeName.PROCESS.toString(), fields);
    }

    private static Map<String, Object> processFields(long pid, long ppid, String name, String path) {
        // START_TIME is 3,600,000 ms, one hour, before now. Source type MEMORY marks the process
        // as seen in memory.
        return Map.of(FieldName.PID.toString(), pid, FieldName.PPID.toString(), ppid,
                FieldName.NAME.toString(), name, FieldName.PATH.toString(), path,
                FieldName.START_TIME.toString(), System.currentTimeMillis() - 3_600_000,
                FieldName.SOURCE_INFO.toString(), Map.of(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.MEMORY.toString()));
    }

    /**
     * Starts the toolkit and the core databases on a new SQLite folder with an incident and a
     * collection of host ws01, offline and behind a licence that allows the analytics, and imports
     * the collection JSON into the collection as from a collection file; returns the collection id.
     * TestDatabases.stop() closes what this opened.
     */
    public static long imported(Path contentDir, String json) throws Exception {
        // The toolkit is started before the databases because the parser runs as a task.
        TestFx.start();
        long collectionId = TestDatabases.startWithCollection(contentDir, SessionIngestType.COLLECTION_FILE);
        TestLicenses.use(TestLicenses.of(Map.of("supportsAnalytics", true), Map.of()));
        // Unlike in subscribeCaches, air-gapped mode is left on for the rest of the JVM.
        GlobalState.setAirGapped(true);
        subscribeCaches();
        importFile(collectionId, json);
        return collectionId;
    }

    /**
     * Parses the JSON into the collection as an import of a collection file does, then waits
     * until the collection is processed.
     */
    public static void importFile(long collectionId, String json) throws Exception {
        StreamingJSONParser parser = new StreamingJSONParser(new JsonReader(new StringReader(json)), collectionId, null, false);
        // A session spot is reserved before submitting, and the test fails if none is free.
        assertTrue(SessionTasksAdmin.tryReserveSessionSpotIfBandwidthAvailable(collectionId));
        // get() waits only for the parse task. awaitIngest below then waits for the collection's
        // processing to finish.
        SessionTasksAdmin.getInstance().submitTask(parser, collectionId, true, SessionTasksAdmin.CancelTaskType.ALWAYS_CANCELLABLE).get();
        // Fails on ERROR, and also on a state that is still running when the wait times out.
        assertEquals(SessionState.COMPLETED, awaitIngest(collectionId));
    }

    /**
     * What a test writes as a collection's JSON stream.
     */
    public interface CollectionJson {

        /**
         * Writes items through the generator, which ingest feeds into a StringWriter.
         */
        void write(CTJSONGenerator json) throws IOException;
    }

    /**
     * Ingests a collection's JSON stream as the program ingests a memory image's or a collection
     * file's: CTJSONGenerator writes it, StreamingJSONParser reads it into the collection, and the
     * pipeline, the scans and the finalization follow. Returns the JSON once the ingest has ended.
     * The program runs air-gapped, so that the ingest reaches no outside service (host look-ups,
     * online scans, telemetry), set up as after the launch (subscribeCaches). The JavaFX toolkit
     * must run (the parser is a task).
     */
    public static String ingest(long collectionId, CollectionJson items) throws Exception {
        GlobalState.setAirGapped(true);
        subscribeCaches();
        StringWriter json = new StringWriter();
        items.write(new CTJSONGenerator(json));
        // parse() runs on the calling thread, without the spot reservation and task submission
        // that importFile uses.
        new StreamingJSONParser(new JsonReader(new StringReader(json.toString())), collectionId, null, false).parse();
        // The final state is not checked, so the JSON is returned even if the ingest ended in
        // ERROR or timed out.
        awaitIngest(collectionId);
        return json.toString();
    }

    /**
     * Streams the collection to the ingest service as the collection tool does and returns the
     * state the collection's ingest ends in.
     */
    public static SessionState stream(long collectionId, String json) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Port 0 is passed, so the client reads the real port back from getServerPortNumber.
        JSONIngestService service = new JSONIngestService(0, 1, JSONIngestService.Mode.OnDemand, collectionId, null, true);
        executor.submit(service);

        try (SSLSocket socket = clientSocket(service.getServerPortNumber())) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            // The handshake runs in order: the server sends CT_AGENT_RUN, the client sends its
            // session id and gets CT_SESSION_OK, then sends the JSON ending in a newline, and the
            // server closes with CT_AGENT_EXIT.
            assertEquals("CT_AGENT_RUN", in.readLine());
            out.write(("CT_SESSION_ID=" + collectionId + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertTrue(in.readLine().startsWith("CT_SESSION_OK"));
            out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertEquals("CT_AGENT_EXIT", in.readLine());
        } finally {
            // Runs even when an assertion fails, so the service and its thread never outlive the
            // test.
            service.shutdown();
            executor.shutdown();
        }

        return awaitIngest(collectionId);
    }

    /**
     * Waits up to a minute for the collection's ingest to end and returns its state.
     */
    public static SessionState awaitIngest(long collectionId) throws Exception {
        // Polls every 200 ms for up to 60 seconds and returns the last state seen. That may be a
        // running state on timeout, or null if the loop never ran. A missing collection makes
        // Optional.get throw.
        long deadline = System.currentTimeMillis() + 60_000;
        SessionState state = null;
        while (System.currentTimeMillis() < deadline) {
            state = IncidentManager.getInstance().getCollection(collectionId).get().getIngestState();
            if (state == SessionState.COMPLETED || state == SessionState.ERROR) {
                break;
            }
            Thread.sleep(200);
        }
        return state;
    }

    /**
     * A TLS client that trusts the server's own certificate, as the collection tool does.
     */
    private static SSLSocket clientSocket(int port) throws Exception {
        // The server's own JKS keystore, opened with the shared passphrase, serves as the trust
        // store.
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(SharedStartupItems.getKeystoreFilePath())) {
            trusted.load(in, TestKeystore.PASSPHRASE.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        // Only TLS 1.2 is offered. Null key managers mean the client presents no certificate.
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
        // The read timeout makes readLine throw instead of hanging when the server stays silent.
        socket.setSoTimeout(60_000);
        return socket;
    }
}
