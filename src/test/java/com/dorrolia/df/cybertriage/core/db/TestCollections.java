package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.google.gson.GsonBuilder;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collections as the collection tool sends them, and the caches that follow their ingest.
 */
public final class TestCollections {

    private TestCollections() {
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
     * The collection tool's JSON: one output section for each list of items, the first one led by
     * host WS01 and the run parameters.
     */
    @SafeVarargs
    public static String json(List<Map<String, Object>>... sections) {
        List<Map<String, Object>> output = new ArrayList<>();
        for (int i = 0; i < sections.length; i++) {
            List<Map<String, Object>> items = new ArrayList<>();
            if (i == 0) {
                items.add(Map.of(DataTypeName.TARGET_INFO.toString(), Map.of(FieldName.LOCAL_HOST_NAME.toString(), "WS01",
                        FieldName.AGENT_VERSION.toString(), "3.2",
                        FieldName.TIME.toString(), Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())));
                items.add(Map.of(DataTypeName.PARAMS.toString(), Map.of("skip_full_scan", "yes")));
            }
            items.addAll(sections[i]);
            output.add(Map.of("cyberTriageOutputSection", items));
            output.add(Map.of("cyberTriageEndOfSection", String.valueOf(i + 1)));
        }
        return new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("cyberTriageAgentOutput", output));
    }

    /**
     * A process running in memory, started an hour ago.
     */
    public static Map<String, Object> process(long pid, String name, String path) {
        return Map.of(DataTypeName.PROCESS.toString(), Map.of(FieldName.PID.toString(), pid, FieldName.PPID.toString(), 612L,
                FieldName.NAME.toString(), name, FieldName.PATH.toString(), path,
                FieldName.START_TIME.toString(), System.currentTimeMillis() - 3_600_000,
                FieldName.SOURCE_INFO.toString(), Map.of(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.MEMORY.toString())));
    }
}
