/*
 * Records one session of viewing a collection and sends it as host activity telemetry. The
 * constructor notes the start time and loads the collection and its info from the caches.
 * addPanelVisited then appends timestamped panel names to a shared, unsynchronized list.
 * sendTelemetry builds the payload on the calling thread through generateJSON and hands the post
 * to TelemetryManager on a background JavaFX Service. The payload covers the session times, the
 * visited panels, collection metadata, threat counts and the license type.
 */
package com.dorrolia.df.cybertriage.telemetry;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTCollectionInfo;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.utils.JSONUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostActivityTelemetry {

    private static final Logger LOGGER = LoggerFactory.getLogger(HostActivityTelemetry.class);

    private static final String TELEMETRY_ENDPOINT = "/_ah/api/telemetry/v1/record/host_activity";

    private final long collectionId;
    private final Collection collection;
    private final CTCollectionInfo collectionInfo;
    /**
     * Taken once per instance, so every send from this object reports the same start.
     */
    private final Instant startTime;
    /**
     * Entries keep visiting order, and repeated visits to the same panel are kept as separate
     * entries.
     */
    private final List<PanelVisited> panelsVisited = new ArrayList<>();

    public HostActivityTelemetry(long collectionId) {
        this.startTime = Instant.now();
        this.collectionId = collectionId;
        // Throws IllegalStateException if either cache lacks the id, so an instance only exists
        // for a collection known to both caches.
        this.collection = CachedCollections.get().getCollection(collectionId).orElseThrow(() -> new IllegalStateException("Collection not found " + collectionId));
        this.collectionInfo = CachedCollectionInfo.get().getCollectionInfo(collectionId).orElseThrow(() -> new IllegalStateException("Collection info not found " + collectionId));
    }

    public void addPanelVisited(String panelName) {
        // The visit time is in epoch milliseconds, taken at the moment of the call.
        panelsVisited.add(new PanelVisited(panelName, Instant.now().toEpochMilli()));
    }

    private String generateJSON() throws AppException {

        // endTime is taken on each call, so it marks when sending was requested, not when the post
        // completes.
        Instant endTime = Instant.now();
        Map<String, Object> telemetryMap = new HashMap<>();
        telemetryMap.put("startTime", startTime.toEpochMilli());
        telemetryMap.put("endTime", endTime.toEpochMilli());
        // The list itself goes into the map, so whatever it holds at serialization time is what
        // gets sent.
        telemetryMap.put("panelsVisited", panelsVisited);
        Map<String, Object> collectionIfo = new HashMap<>();
        collectionIfo.put("hashlookup_enabled", collection.isExternalScanRequested());
        collectionIfo.put("fileupload_enabled", collection.isFileContentUploadRequested());
        collectionIfo.put("ingest_start_time", collection.getTimestamp());
        // NOTABLE significance is reported as the bad count and LIKELY_NOTABLE as the suspicious
        // count; each count is a separate query unwrapped through getData().
        collectionIfo.put("bad_threat_count", SessionItemsManager.getInstance().getThreatItemCount(collectionId, Score.Significance.NOTABLE).getData());
        collectionIfo.put("suspicious_threat_count", SessionItemsManager.getInstance().getThreatItemCount(collectionId, Score.Significance.LIKELY_NOTABLE).getData());
        collectionIfo.put("collected_types", collection.getScannedOptions().stream().map(sc -> sc.getDisplayString()).collect(Collectors.toList()));
        collectionIfo.put("version", collection.getCreatedVersion().toString());
        collectionIfo.put("collection_tool_version", collectionInfo.getCollectionToolVersion());
        collectionIfo.put("ingest_type", collection.getIngestType().name());
        telemetryMap.put("collection_metadata", collectionIfo);

        //add license type to the payload
        License license = LicenseManager.getInstance().getLicense();
        // Without a license, the license_type key is left out rather than sent as null.
        if (license != null) {
            telemetryMap.put("license_type", license.getLicenseType());
        }

        String jsonString = JSONUtil.toString(telemetryMap);
        // Escaping lets the whole JSON sit as a string value: for example {"a":1} becomes
        // {\"a\":1}, giving { "data" : "{\"a\":1}" }.
        String escapeJson = StringEscapeUtils.escapeJson(jsonString);
        return String.format("{ \"data\" : \"%s\" }", escapeJson);
    }

    /**
     * Must be called where Service.start is allowed, which is the JavaFX application thread,
     * because a new Service is started at the end.
     */
    public void sendTelemetry() {
        //UI action, generate the JSON and dispatch it to ctcloud in background
        String telemetryJson = "";
        try {
            telemetryJson = generateJSON();
        } catch (AppException ex) {
            // A generation failure is only logged and nothing is sent.
            LOGGER.error("Error generating JSON for collection " + collectionId);
            return;
        }
        if (StringUtils.isBlank(telemetryJson)) {
            LOGGER.warn("Telemetry JSON for collection " + collectionId + " is empty");
            return;
        }
        // These locals are what the anonymous Task captures and uses when it runs on the worker
        // thread.
        long _collectionId = collectionId;
        String _json = telemetryJson;;

        // A new Service is made per call, so each send runs as its own independent background
        // task.
        Service<Void> svc = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        try {
                            // The returned OperationStatus is discarded, so a non-200 status is
                            // not logged; only an AppException is.
                            TelemetryManager.getInstance().sendHostActivityTelemetry(_collectionId, _json);
                        } catch (AppException ex) {
                            LOGGER.error("Error sending host activity telemetry", ex);
                        }
                        return null;
                    }
                };
            }
        };
        svc.start();
    }


    public record PanelVisited(String panelName, long  visitedTime) { }
}
