package com.dorrolia.df.cybertriage.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.IncidentManager;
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
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collections as the collection tool writes them, taken in by the program's own ingest.
 */
public final class TestCollections {

    private TestCollections() {
    }

    /**
     * Starts the toolkit and the core databases on a new SQLite folder with an incident and a
     * collection of host ws01, offline and behind a licence that allows the analytics, and imports
     * the items into the collection as from a collection file; returns the collection id.
     * TestDatabases.stop() closes what this opened.
     */
    public static long imported(Path contentDir, List<Map<String, Object>> items) throws Exception {
        TestFx.start();
        long collectionId = TestDatabases.startWithCollection(contentDir, SessionIngestType.COLLECTION_FILE);
        TestLicenses.use(TestLicenses.of(Map.of("supportsAnalytics", true), Map.of()));
        GlobalState.setAirGapped(true);
        subscribeCaches();
        ingest(collectionId, collectionJson(items));
        return collectionId;
    }

    /**
     * The caches that follow the ingest through events, subscribed as the program's launch does.
     */
    public static void subscribeCaches() {
        for (Object cache : List.of(CachedCollections.get(), CachedIncidents.get(), CachedSessionItems.get(),
                CachedCollectionInfo.get(), CachedHostInfo.get())) {
            GlobalEventManager.get().registerEventSubscriber(cache);
            GlobalEventManager.getAsync().registerEventSubscriber(cache);
        }
    }

    /**
     * Parses the JSON into the collection as an import of a collection file does, then waits
     * until the collection is processed.
     */
    private static void ingest(long collectionId, String json) throws Exception {
        StreamingJSONParser parser = new StreamingJSONParser(new JsonReader(new StringReader(json)), collectionId, null, false);
        SessionTasksAdmin.tryReserveSessionSpotIfBandwidthAvailable(collectionId);
        SessionTasksAdmin.getInstance().submitTask(parser, collectionId, true, SessionTasksAdmin.CancelTaskType.ALWAYS_CANCELLABLE).get();
        awaitCompleted(collectionId);
    }

    public static void awaitCompleted(long collectionId) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        SessionState state = null;
        while (System.currentTimeMillis() < deadline) {
            state = IncidentManager.getInstance().getCollection(collectionId).get().getIngestState();
            if (state == SessionState.COMPLETED || state == SessionState.ERROR) {
                break;
            }
            Thread.sleep(200);
        }
        assertEquals(SessionState.COMPLETED, state);
    }

    /**
     * One output section with the host WS01, the run parameters and the given items, each a map
     * of one data type name to its fields.
     */
    public static String collectionJson(List<Map<String, Object>> items) {
        List<Map<String, Object>> section = new ArrayList<>(List.of(
                Map.of(DataTypeName.TARGET_INFO.toString(), Map.of(FieldName.LOCAL_HOST_NAME.toString(), "WS01",
                        FieldName.AGENT_VERSION.toString(), "3.2",
                        FieldName.TIME.toString(), Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())),
                Map.of(DataTypeName.PARAMS.toString(), Map.of("skip_full_scan", "yes"))));
        section.addAll(items);
        return new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("cyberTriageAgentOutput", List.of(
                Map.of("cyberTriageOutputSection", section),
                Map.of("cyberTriageEndOfSection", "1"))));
    }

    /**
     * A process running for an hour, seen in memory.
     */
    public static Map<String, Object> process(long pid, long ppid, String name, String path) {
        return Map.of(DataTypeName.PROCESS.toString(), processFields(pid, ppid, name, path));
    }

    /**
     * A process running for an hour under the local account bob or alice of WS01, seen in memory.
     */
    public static Map<String, Object> process(long pid, long ppid, String name, String path, String user) {
        Map<String, Object> fields = new HashMap<>(processFields(pid, ppid, name, path));
        fields.putAll(Map.of(FieldName.USER_ID.toString(), user, FieldName.USER_DOMAIN.toString(), "WS01",
                FieldName.USER_SID.toString(), "S-1-5-21-100-200-300-" + (user.equals("bob") ? "1001" : "1002")));
        return Map.of(DataTypeName.PROCESS.toString(), fields);
    }

    private static Map<String, Object> processFields(long pid, long ppid, String name, String path) {
        return Map.of(FieldName.PID.toString(), pid, FieldName.PPID.toString(), ppid,
                FieldName.NAME.toString(), name, FieldName.PATH.toString(), path,
                FieldName.START_TIME.toString(), System.currentTimeMillis() - 3_600_000,
                FieldName.SOURCE_INFO.toString(), Map.of(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.MEMORY.toString()));
    }
}
