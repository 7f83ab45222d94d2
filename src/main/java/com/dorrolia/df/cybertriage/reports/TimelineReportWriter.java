/*
 * Streams one collection's timeline to a caller-supplied Writer as CSV rows or JSON lines.
 * writeReport fetches timeline items in pages of 5000, first the latest page and then pages
 * further back. Each request uses the first item of the previous page as its cursor, until a short
 * page arrives. For every page the matching stored threat items are looked up in one batch by
 * record id. Each row combines the timeline event with that item's type and score, or with a file
 * type and unknown score for $SI entries that have no item. The rows of a page are emitted from
 * the last list element to the first.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.ThreatTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.timeline.TimelineItem;
import com.dorrolia.df.cybertriage.timeline.TimelineQueryDirection;
import com.dorrolia.df.cybertriage.ui.widgets.filters.TimelineFilter;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.dorrolia.df.cybertriage.utils.ItemDescriptionAdapter;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write the timeline report as CSV or JSON lines.
 *
 *
 */
public class TimelineReportWriter implements  ReportWriter{

    private static final Logger LOGGER = LoggerFactory.getLogger(TimelineReportWriter.class);
    private String localHostName;

    private final Collection session;
    private final boolean isCSV;
    private final ObjectMapper mapper;
    private final JsonReportWriter jsonRG;

    public TimelineReportWriter(Collection session, boolean isCSV) {        
        this.session = session;
        this.isCSV = isCSV;
        // This host name is written into every JSON line; the cached value for the collection is
        // used, falling back to the session host name when it is empty.
        this.localHostName = CachedHostInfo.get().getHostInfo(this.session.getCollectionId()).isPresent() ? CachedHostInfo.get().getHostInfo(this.session.getCollectionId()).get().getLocalHostName() : "";
        if (localHostName.isEmpty()) {
            localHostName = session.getHostName();
        }
        // Null and empty values are left out of JSON lines, and map keys are sorted, so every line
        // lists its fields in alphabetical order.
        mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
        mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        jsonRG = new JsonReportWriter(session);
    }

    /**
     * Generate json line of timeline items.
     *
     * @param jsonMap
     * @return
     */
    private String generateJSONLine(Map<String, Object> jsonMap) {
        // An empty map yields an empty string. A map that fails to serialize is logged and also
        // yields an empty string, which the caller still ends with a newline, leaving a blank line
        // in the output.
        if (!jsonMap.isEmpty()) {
            try {
                // hostName is added to the caller's map, so that map is changed in place.
                jsonMap.put("hostName", localHostName);
                return mapper.writeValueAsString(jsonMap);
            } catch (JsonProcessingException ex) {
                LOGGER.error("generating json line failed - {} ", jsonMap, ex);
            }
        }
        return "";
    }

    /**
     * Generate json string for list of timeline items
     *
     * @param timelineItems
     * @param writer
     */
    private void generateJSONLString(List<TimelineItem> timelineItems, Writer writer) throws IOException, AppException {
        // The iterator starts past the last element and walks backwards, so rows come out from the
        // last item of the page to the first.
        ListIterator listIterator = timelineItems.listIterator(timelineItems.size());
        Map<String, Object> jsonMap;
        // All lines of a page, up to 5000, are collected in memory and handed to the writer in a
        // single write call.
        StringBuilder jsonBufferBuilder = new StringBuilder();
        Map<Long, ThreatItem> threatItems = getThreatItems(timelineItems);
        while (listIterator.hasPrevious()) {
            TimelineItem timeLineItem = (TimelineItem) listIterator.previous();
            jsonMap = new HashMap<>();
            Optional<ThreatItem> threatItem = Optional.ofNullable(threatItems.get(timeLineItem.getRecordId()));

            // $SI entries without a stored threat item are reported as files with an unknown score
            if (timeLineItem.getShortDesc().startsWith("$SI") && !threatItem.isPresent()) {
                jsonMap.put("threat_type", ThreatTypeName.FILES.getDisplayName());
                jsonMap.put("score", CTScore.UNKNOWN.getDescription());
            } else if (threatItem.isPresent()) {
                // The item's own fields go in first so that the timeline fields put below replace
                // any item field with the same key.
                jsonMap.putAll(jsonRG.toJSONMap(threatItem.get()));
            }
            
          
            jsonMap.put("event_timestamp", TimestampUtil.epochToIso8601(timeLineItem.getEpoch()));
            jsonMap.put("epoch_timestamp", timeLineItem.getEpoch());
            jsonMap.put("message", timeLineItem.getDesc());
            // Short descriptions starting with $ are passed through getPriorityDescr; all others
            // are written unchanged.
            jsonMap.put("timestamp_description", timeLineItem.getShortDesc().startsWith("$") ? FileUtils.getPriorityDescr(timeLineItem.getShortDesc()) : timeLineItem.getShortDesc());

            String jsonLine = generateJSONLine(jsonMap);
            jsonBufferBuilder.append(jsonLine);
            jsonBufferBuilder.append("\n");            
        }
        writer.write(jsonBufferBuilder.toString());
    }

    /**
     * The items of a page of timeline rows, by record id, read as the review reads items by id.
     */
    private Map<Long, ThreatItem> getThreatItems(List<TimelineItem> timelineItems) throws AppException {
        // Null record ids are dropped and duplicates collapse into the set, so each item is
        // requested once, in a single call for the whole page. If the lookup returns two items
        // with the same record id, the first one is kept.
        Set<Long> recordIds = timelineItems.stream().map(TimelineItem::getRecordId).filter(Objects::nonNull).collect(Collectors.toSet());
        return SessionItemsManager.getInstance().getItems(session.getCollectionId(), recordIds).stream()
                .collect(Collectors.toMap(ThreatItem::getRecordId, item -> item, (first, second) -> first));
    }

    /**
     * Generate CSV string for list of timeline items
     *
     * @param timelineItems
     * @param csvPrinter
     */
    private void generateCSVString(List<TimelineItem> timelineItems, CSVPrinter csvPrinter) throws IOException, AppException {
        ListIterator listIterator = timelineItems.listIterator(timelineItems.size());
        Map<Long, ThreatItem> threatItems = getThreatItems(timelineItems);
        // Field Order: event_timestamp, epoch_timestamp, message, timestamp_description, item_type, threat_level
        Object cols[];   
       
        while (listIterator.hasPrevious()) {
            // A new array is used for each row. Columns 4 and 5 stay null when the item is neither
            // an $SI entry nor a stored item.
            cols = new Object[6];
            TimelineItem timeLineItem = (TimelineItem) listIterator.previous();
            cols[0] = TimestampUtil.epochToIso8601(timeLineItem.getEpoch());
            cols[1] = timeLineItem.getEpoch();
            cols[2] = timeLineItem.getDesc();
            cols[3] = timeLineItem.getShortDesc().startsWith("$") ? FileUtils.getPriorityDescr(timeLineItem.getShortDesc()) : timeLineItem.getShortDesc();
            
            Optional<ThreatItem> threatItem = Optional.ofNullable(threatItems.get(timeLineItem.getRecordId()));

            // $SI entries without a stored threat item are reported as files with an unknown score
            if (timeLineItem.getShortDesc().startsWith("$SI") && !threatItem.isPresent()) {                
                cols[4] = ThreatTypeName.FILES.getDisplayName();
                cols[5] = CTScore.UNKNOWN.getDescription();                
            } else if (threatItem.isPresent()) {                  
                ThreatItem item = threatItem.get();   
                cols[4] = item.getThreatItemType().getDisplayName();
                //Append top analysis name to score name to make it more meaningful.
                String threatLevelDesc = item.getScore().getDescription() + ((item.getScore().ordinal()>CTScore.UNKNOWN.ordinal()? (". " + ItemDescriptionAdapter.getHighestScoringAnalysisResultsDescription(item)): ""));
                cols[5] = threatLevelDesc; 
            }
            // Each call prints one six-column row; with the default format, null cells become
            // empty fields.
            csvPrinter.printRecord(cols);
        }         
    }

    
     
    @Override
    public void writeReport(Writer writer) throws AppException {
        CSVPrinter csvPrinter = null;
        try {
            if (isCSV) {
                // The header row is written before any data, so it appears even when the
                // collection has no timeline items.
                csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT);
                csvPrinter.printRecord("event_timestamp", "epoch_timestamp", "message", "timestamp_description", "item_type", "threat_level");
            }

            SessionItemsManager sim = SessionItemsManager.getInstance();
            // The first page is requested in the LATEST direction with Long.MAX_VALUE and no
            // record id, and holds at most 5000 items.
            List<TimelineItem> timelineItems = sim.getTimelineItems(session.getCollectionId(), 5000, TimelineQueryDirection.LATEST, Long.MAX_VALUE, null, TimelineFilter.getTypes(), Collections.emptySet()).getTimelineItems();

            if (isCSV) {
                generateCSVString(timelineItems, csvPrinter);
            } else {
                generateJSONLString(timelineItems, writer);
            }

            // With no items there is no cursor to page back from, so only the CSV header, if any,
            // has been written.
            if (timelineItems.isEmpty()) {
                return;
            }
                        
            // The first list element is the cursor: the next BACKWARD request passes its epoch and
            // record id.
            Long timeStamp = timelineItems.get(0).getEpoch();
            Long recordId = timelineItems.get(0).getRecordId();
            // Paging stops when the cursor epoch is 1 or less, when its record id is null, or when
            // a page holds fewer than 5000 items. For example, 12,000 items are written as pages
            // of 5000, 5000 and 2000, and the short last page ends the loop; with exactly 10,000
            // items the third request returns nothing and ends it.
            while (timeStamp>1 && Objects.nonNull(recordId)) {     
                timelineItems = sim.getTimelineItems(session.getCollectionId(), 5000, TimelineQueryDirection.BACKWARD, timeStamp, recordId, TimelineFilter.getTypes(), Collections.emptySet()).getTimelineItems();                
                // A short page is the last one: it is written and the loop ends without moving the
                // cursor.
                if (timelineItems.size() < 5000) {
                    if (isCSV) {
                        generateCSVString(timelineItems, csvPrinter);
                    }else{
                        generateJSONLString(timelineItems, writer);
                    }
                    break;
                }
                
                if (isCSV) {
                    generateCSVString(timelineItems, csvPrinter);
                } else {       
                    generateJSONLString(timelineItems, writer);
                }
                timeStamp = timelineItems.get(0).getEpoch();
                recordId = timelineItems.get(0).getRecordId();
            }
            
        } catch (AppException ex) {
           throw ex;     
        } catch (IOException ex) {
            throw new AppException(500, "Error when generating timeline report", ex);
        }     
    }
}
