/*
 * Builds one JSON document for a collection. It assembles the whole report as nested maps in
 * memory and then serializes it with Jackson in a single call. writeReport reads the cached host
 * info, loads every item through getAllItems, converts each item with toJSONMap, and then writes
 * the result to the caller's writer. All items are held in memory before anything is written.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.db.LogonSessionQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.ItemDescriptionAdapter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.Writer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a host's JSON report: one JSON object with the collection details, the host information
 * and all the host's items, each item as its field map plus its threat type and score text.
 */
public class JsonReportWriter implements ReportWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonReportWriter.class);

    private final Collection collection;
    private final ObjectMapper mapper;

    public JsonReportWriter(Collection session) {
        this.collection = session;
        mapper = new ObjectMapper();
        // This overrides the insertion order of the LinkedHashMaps. Every map, including the
        // top-level report and each item map, is written with its keys sorted, so "collection_id"
        // appears before "host_name".
        mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        // NON_EMPTY leaves out nulls and empty strings, lists and maps. A collection with no items
        // therefore writes no "items" key at all, and a null collection name is left out.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        // The caller owns the writer and flushes it.
        mapper.getFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    }

    /**
     * The item's fields with "threat_type" (display name of its type), "score" (score text instead
     * of the score object) and, for scored items, "score_description" (the highest scoring
     * analysis results).
     */
    public Map<String, Object> toJSONMap(ThreatItem item) {
        // A new map is filled from item.toMap(), so adding keys does not change the map that
        // item.toMap() returned. The keys put below replace any keys of the same name that came
        // from toMap.
        Map<String, Object> jsonMap = new LinkedHashMap<>(item.toMap());
        jsonMap.put("threat_type", item.getThreatItemType().getDisplayName());
        if (item.getScore() != null) {
            // When the item has no score, whatever toMap put under "score" stays as it is.
            jsonMap.put("score", item.getScore().getDescription());
        }
        String scoreDescription = ItemDescriptionAdapter.getHighestScoringAnalysisResultsDescription(item);
        if (StringUtils.isNotBlank(scoreDescription)) {
            jsonMap.put("score_description", scoreDescription);
        }
        return jsonMap;
    }

    /**
     * Every item of the host, scored or not: the item types the review's item caches hold, each
     * read through the query those caches use.
     */
    private static List<ThreatItem> getAllItems(Long collectionId) throws AppException {
        SessionItemsManager sim = SessionItemsManager.getInstance();
        List<ThreatItem> items = new ArrayList<>();
        // A fixed list of types. A type that is not named here, or loaded below, never appears in
        // the report.
        for (DataTypeName type : List.of(DataTypeName.FILE, DataTypeName.USER, DataTypeName.HOST, DataTypeName.CONFIG_ITEM,
                DataTypeName.DNS_CACHE_ENTRY, DataTypeName.NW_CONNECTION_DESCRIPTOR, DataTypeName.WEB_ARTIFACT,
                DataTypeName.OS_CONFIG_SETTING, DataTypeName.PROCESS_CONFIG, DataTypeName.USER_ACCESSED_DATA)) {
            items.addAll(sim.getItems(collectionId, type));
        }
        // Process instances and logon sessions are read through their own queries, each given a
        // newly constructed, default constraints object wrapped in its JSONParamAdaptor.
        items.addAll(sim.getProcessInstance(collectionId, new ProcessQueryConstraints.JSONParamAdaptor(new ProcessQueryConstraints())));
        items.addAll(sim.getLogonSessions(collectionId, new LogonSessionQueryConstraints.JSONParamAdaptor(new LogonSessionQueryConstraints())));
        // All filter arguments are passed as null.
        items.addAll(sim.getWindowsEvents(collectionId, null, null, null, null, null, null, null));
        return items;
    }

    @Override
    public void writeReport(Writer writer) throws AppException {
        Long collectionId = collection.getCollectionId();
        Optional<CTHostInfo> hostInfo = CachedHostInfo.get().getHostInfo(collectionId);
        // Same host name rule as the other report writers: the local host name of the host info,
        // else the collection's host name.
        String localHostName = hostInfo.map(CTHostInfo::getLocalHostName).orElse("");
        // isEmpty, not isBlank, so a local host name made only of whitespace is kept and not
        // replaced by the collection's host name.
        if (StringUtils.isEmpty(localHostName)) {
            localHostName = collection.getHostName();
        }

        Map<String, Object> report = new LinkedHashMap<>();
        report.put("host_name", localHostName);
        report.put("collection_id", collectionId);
        report.put("collection_name", collection.getName());
        // Instant.toString gives ISO-8601 text in UTC, whatever the server's time zone.
        report.put("collection_timestamp", Instant.ofEpochMilli(collection.getTimestamp()).toString());
        report.put("report_timestamp", Instant.now().toString());

        hostInfo.ifPresent(info -> report.put("host_info", info.toMap()));

        List<Map<String, Object>> items = new ArrayList<>();
        for (ThreatItem item : getAllItems(collectionId)) {
            items.add(toJSONMap(item));
        }
        report.put("items", items);
        LOGGER.debug("Writing JSON report of collection {} with {} items", collectionId, items.size());

        try {
            // The writer is not closed here, because AUTO_CLOSE_TARGET is disabled. An IOException
            // is rethrown as an AppException with status 500.
            mapper.writerWithDefaultPrettyPrinter().writeValue(writer, report);
        } catch (IOException ex) {
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Error when generating json report", ex);
        }
    }
}
