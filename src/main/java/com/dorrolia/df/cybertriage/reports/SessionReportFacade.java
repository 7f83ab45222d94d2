/*
 * Builds the data for one collection's HTML session report. The constructor loads the NOTABLE and
 * LIKELY_NOTABLE threat items for the collection, sorts each group and turns each item into a
 * string-keyed property map, then reads cached host information into another map. Counts, sorted
 * threat-type sets and per-type filters are served from those precomputed lists. The timeline is
 * rebuilt from the raw notable items on each call, and error notes are read from the cache on each
 * call. getThreatItemPropertiesMap is the central converter: it adds common keys, then source
 * details, then type-specific keys picked by instanceof checks.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Note;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.Action;
import com.dorrolia.df.cybertriage.core.items.type.CTARPCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTDNSCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTMountedDrive;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTRoutingTableEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.TimelineEvent;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.cyberDbManager.ScanStatus;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.malware.FileReputationResultDeserializer;
import com.dorrolia.df.cybertriage.malware.MalwareScanLicenseManager;
import com.dorrolia.df.cybertriage.malware.ServiceProvider;
import com.dorrolia.df.cybertriage.malware.model.FileReputationResult;
import com.dorrolia.df.cybertriage.malware.model.FileReputationResultFacade;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.utils.ItemDescriptionAdapter;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes one collection's threat items, timeline, errors and host details as lists and maps of
 * plain values, most of them computed once in the constructor; only displayStatus changes
 * afterwards.
 */
public class SessionReportFacade {

    private final static Logger LOGGER = LoggerFactory.getLogger(SessionReportFacade.class.getName());

    /**
     * The collection being reported on; the id, timestamp, host name and name getters read
     * straight from it.
     */
    private final Collection session;
    /**
     * Property maps for NOTABLE items, in the order produced by
     * transformThreatItemstoPropertiesMap; the count, type-set and per-type getters read this
     * list, not highThreatItems.
     */
    private List<Map<String, Object>> highThreatItemPropMaps;
    private List<Map<String, Object>> mediumThreatItemPropMaps;
    /**
     * Raw LIKELY_NOTABLE items as returned by the manager; the getters use only the property maps
     * built from them.
     */
    private List<ThreatItem> mediumThreatItems;
    /**
     * Raw NOTABLE items in the order the manager returned them; getHighThreatItems returns them
     * and getTimelineThreatItems reads their events.
     */
    private List<ThreatItem> highThreatItems;
    /**
     * Stays the immutable empty map when the cache holds no host info for the collection or
     * loading fails before host info is read.
     */
    private Map<String, Object> hostInfoPropMap = Collections.EMPTY_MAP;
    
    /**
     * Starts as "none" and changes only through updateDisplayStatus.
     */
    private String displayStatus = "none";
    
    /**
     * Does all loading up front, in order: fetch both significance groups, convert each to sorted
     * property maps, then read host info if cached. Any Throwable is caught and logged, so the
     * constructor always returns and the report can still be produced.
     */
    public SessionReportFacade(Collection session) {
        this.session = session;

        try {
            // Score.Significance.NOTABLE selects the high group and LIKELY_NOTABLE the medium
            // group, both for this collection id.
            highThreatItems = SessionItemsManager.getInstance().getThreatItems(session.getCollectionId(), Score.Significance.NOTABLE);
            
            mediumThreatItems = SessionItemsManager.getInstance().getThreatItems(session.getCollectionId(), Score.Significance.LIKELY_NOTABLE);
            
            // Conversion runs only after both fetches; if either fetch or either conversion
            // throws, the catch below supplies the empty lists instead.
            highThreatItemPropMaps = transformThreatItemstoPropertiesMap(highThreatItems);
            mediumThreatItemPropMaps = transformThreatItemstoPropertiesMap(mediumThreatItems);
            
          
            // Host info is optional: with no cached entry for this collection, the empty map from
            // the field initializer is kept.
            if(CachedHostInfo.get().getHostInfo(session.getCollectionId()).isPresent()){
                CTHostInfo hostInfo = CachedHostInfo.get().getCachedHostInfo(session.getCollectionId()).get();
                // transformHostInfoToPropertiesMap also assigns the field itself, so this
                // assignment stores the same map it already holds.
                hostInfoPropMap = transformHostInfoToPropertiesMap(hostInfo);

            }
            

        } catch (Throwable ex) {
            // if fails, create an empty list
            highThreatItems = Collections.EMPTY_LIST;
            highThreatItems = Collections.EMPTY_LIST;
            // Sets the lists the counting getters read to empty immutable lists, so
            // hasHighThreats, hasMediumThreats, the counts and the type sets report nothing
            // instead of failing on null.
            highThreatItemPropMaps = Collections.EMPTY_LIST;
            mediumThreatItemPropMaps = Collections.EMPTY_LIST;
            // The exception is logged with its stack trace; the report continues with no threat
            // items.
            LOGGER.error("Error generating timeline events for html report", ex);
        }
    }

    public Long getCollectionId() {
        return session.getCollectionId();
    }

    /**
     * Formats the collection's raw timestamp through TimestampUtil for display; getTimestamp
     * returns the same raw value as a decimal string.
     */
    public String getCreateTime() {
        return TimestampUtil.formatForDisplay(session.getTimestamp());
    }

    public String getTimestamp(){
        return String.valueOf(session.getTimestamp());
    }

    public String getHostName() {
        return session.getHostName();
    }

    public String getDisplayName() {
        return session.getName();
    }

    public String getScore() {
        return "";
    }

    /**
     * Returns the field itself in fetch order, not the sorted order used by the property maps.
     */
    public List<ThreatItem> getHighThreatItems() {
        return highThreatItems;
    }

    /**
     * Counts property maps rather than raw items; the conversion maps items one to one, so the
     * counts match when loading succeeded.
     */
    public boolean hasMediumThreats(){
        return mediumThreatItemPropMaps.size() >0;
    }
    
    public boolean hasHighThreats() {
        return getHighThreatCount() > 0;
    }

    public int getHighThreatCount() {
        return highThreatItemPropMaps.size();
    }

    /**
     * "Suspicious" here means the LIKELY_NOTABLE group.
     */
    public int getSuspiciousThreatCount() {
        return mediumThreatItemPropMaps.size();
    }

    
    /**
     * Distinct threat type descriptions of the notable items in natural string order; duplicates
     * collapse in the TreeSet, e.g. maps with types B, A, B give [A, B]. toString() needs each
     * threatTypeDesc value to be non-null.
     */
    public Set<String> getHighThreatTypeSortedSet() {
        return highThreatItemPropMaps.stream()
                .map(item -> item.get("threatTypeDesc").toString())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    
    /**
     * Same as the notable set, over the LIKELY_NOTABLE maps.
     */
    public Set<String> getMediumThreatTypeSortedSet(){
        return mediumThreatItemPropMaps.stream()
                .map(item -> item.get("threatTypeDesc").toString())
                .collect(Collectors.toCollection(TreeSet::new));

    }

    public String getStatus() {
        String progress = "In Progress";

        return progress;
    }

    public boolean isWizardRun() {
        return true;
    }

    /**
     * Builds the whole error list through getErrors only to test its size, so each call re-reads
     * CachedSessionItems.
     */
    public boolean hasErrors() {
        return getErrors().size() > 0;
    }

    /**
     * List.copyOf gives an unmodifiable copy of the list, but the maps inside are the same
     * instances the facade holds.
     */
    public List<Map<String,Object>> getMediumThreatItemPropMaps() {
        return List.copyOf(this.mediumThreatItemPropMaps);
    }
    
    /**
     * Return the list of medium threat items of this type.
     * 
     * @param itemType
     * @return 
     */
    public List<Map<String,Object>> getMediumThreatItemsOfType(String itemType) {
        
        // Exact, case-sensitive match on threatTypeDesc. Returns a new list in the sorted order of
        // the source; it is empty when no type matches or itemType is null, since
        // String.equals(null) is false.
        return mediumThreatItemPropMaps.stream()
        .filter(mItem -> mItem.get("threatTypeDesc").toString().equals(itemType))
        .collect(Collectors.toList());
    }       
            
    /**
     * Unmodifiable copy of the list; the contained maps are shared with the facade.
     */
    public List<Map<String,Object>> getHighThreatItemPropMaps() {
        return List.copyOf(this.highThreatItemPropMaps);
    }
    
    
    /**
     * Return the list of high threat items of this type.
     * 
     * @param itemType
     * @return 
     */
    public List<Map<String,Object>> getHighThreatItemsOfType(String itemType) {

        // Same filter as the medium variant, applied to the notable maps.
        return highThreatItemPropMaps.stream()
        .filter(mItem -> mItem.get("threatTypeDesc").toString().equals(itemType))
        .collect(Collectors.toList());
    }   
    
    
    /**
     * Wraps each item in a ThreatItemTableEntry, sorts, and converts each entry to a property map.
     * Items are ordered by threat type description, then sub-type description, then
     * highest-scoring analysis description. For example (B, x), (A, y), (A, x) come out as (A, x),
     * (A, y), (B, x). String.compareTo makes the order case-sensitive, and a null key would throw,
     * which the constructor's catch turns into empty lists.
     */
    private List<Map<String,Object>> transformThreatItemstoPropertiesMap(List<ThreatItem> threatItems) {
        List<ThreatItemTableEntry<?>> items = threatItems.stream()
                .map(ThreatItemTableEntry::getInstance)
                .collect(Collectors.toList());

        // Later keys are compared only on ties, so the costlier description lookup runs only when
        // type and sub-type descriptions are both equal.
        return items.stream().sorted((o1, o2) -> {
                            String item1 = o1.getThreatTypeDesc();
                            String item2 = o2.getThreatTypeDesc();
                            int comp = item1.compareTo(item2);
                            if (comp != 0) {
                                return comp;
                            }

                            // if threat type is the same, compare descriptions
                            String subitem1 = o1.getBackingThreatItem().getSubTypeDesc();
                            String subitem2 = o2.getBackingThreatItem().getSubTypeDesc();
                            int comp2 = subitem1.compareTo(subitem2);
                            if (comp2 != 0) {
                                return comp2;
                            }

                            //if descriptions is also the same, compare descriptionForUI
                            String description1 = ItemDescriptionAdapter.getHighestScoringAnalysisResultsDescription(o1.getBackingThreatItem());
                            String description2 = ItemDescriptionAdapter.getHighestScoringAnalysisResultsDescription(o2.getBackingThreatItem());
                            return description1.compareTo(description2);
                        })
                        .map(item -> {
                            // The wrapper is passed so the map can take the table entry's type
                            // description and user; every other field comes from the backing item.
                            Map<String, Object> itemMap = getThreatItemPropertiesMap(item);
                           return itemMap;
                        })
                        .collect(Collectors.toList());

    }
    
    
    /**
     * List of timeline groups that each have a date string and a list of
     * timelines slices.
     *
     * @return List of timeline events in order of date
     */
    public List<Map<String, Object>> getTimelineThreatItems() {
        
        // Only NOTABLE items contribute. Events are sorted by zoned date-time and grouped by
        // getDate into a LinkedHashMap. Groups therefore keep the order of their first sorted
        // event, and events stay sorted within each group. Nothing is cached, so every call
        // rebuilds the list.
        try {

            Map<String, List<TimelineEvent>> groupedTimelineEvents = highThreatItems.stream().flatMap(ti -> {
                try {
                    // The argument 1 is passed as is to each item's getTimelineEvents.
                    return ti.getTimelineEvents(1).stream();
                } catch (Throwable ex) {
                    // An item whose event lookup throws contributes no events, so one bad item
                    // does not empty the whole timeline; failures outside this lambda reach the
                    // outer catch.
                    List<TimelineEvent> events = new ArrayList<>();
                    return events.stream();
                }
            })
                    .sorted((t1, t2) -> t1.getZonedDateTime().compareTo(t2.getZonedDateTime()))
                    .collect(Collectors.groupingBy(TimelineEvent::getDate, LinkedHashMap::new, Collectors.toList()));

            // Generate the nested map
            return groupedTimelineEvents.entrySet()
                    .stream()
                    .map(entry -> {
                        // Each group becomes a single-entry map from its date string to its
                        // slices. For example, two events on one date and one on another give
                        // [{d1: [s1, s2]}, {d2: [s3]}] in the order of the sorted events.
                        Map<String, Object> itemPropertiesMap = new HashMap<>();
                        List<Map<String, Object>> timelineSlices = new ArrayList<>();
                        entry.getValue().stream().map(event -> {
                            // Each slice holds the event time and the short and long descriptions
                            // under fixed keys.
                            Map<String, Object> timelineSlice = new HashMap<>();
                            timelineSlice.put("timeStamp", event.getTime());
                            timelineSlice.put("shortDescription", event.getShortDescription());
                            timelineSlice.put("longDescription", event.getDescription());
                            return timelineSlice;
                        }).forEachOrdered(timelineSlice -> {
                            timelineSlices.add(timelineSlice);
                        });
                        itemPropertiesMap.put(entry.getKey(), timelineSlices);
                        return itemPropertiesMap;
                    })
                    .collect(Collectors.toList());

        } catch (Throwable ex) {
            // Any other failure is logged and yields an empty timeline instead of an exception.
            LOGGER.error("Error generating timeline events for html report", ex);
            return Collections.emptyList();
        }

    }

    /**
     * Flattens one threat item into a map: common keys first, then source details, then the keys
     * of each matching item type. The type checks are independent ifs, so a later put replaces an
     * earlier value under the same key. A CTWindowsEvent replaces recordId with its event record
     * id, and a non-outgoing logon session with a source user replaces user. Most values are
     * strings, but some keys hold lists, ids or objects taken from the item.
     */
    private Map<String,Object> getThreatItemPropertiesMap(ThreatItemTableEntry<?> threatItemTableEntry) {

        final ThreatItem originalThreatItem = threatItemTableEntry.getBackingThreatItem();
        // Common;

        Map<String, Object> itemPropertiesMap = new HashMap<>();
        // threatTypeDesc comes from the table entry, not the backing item; the sort, the type sets
        // and the per-type filters all key on this value.
        itemPropertiesMap.put("threatTypeDesc", threatItemTableEntry.getThreatTypeDesc());
        itemPropertiesMap.put("name", originalThreatItem.getItemName());
        itemPropertiesMap.put("descriptionForUI", ItemDescriptionAdapter.getHighestScoringAnalysisResultsDescription(originalThreatItem));
        
        itemPropertiesMap.put("user", threatItemTableEntry.getUser());

        itemPropertiesMap.put("usercomment", originalThreatItem.getUserComment());

        itemPropertiesMap.put("recordId", originalThreatItem.getRecordId());

        // Only FileCorrelatedThreat items have a scan status; every other item gets an empty
        // string, so the key is always present.
        itemPropertiesMap.put("status", (originalThreatItem instanceof FileCorrelatedThreat) ? ((FileCorrelatedThreat) originalThreatItem).getFileScannedStatus().toString() : "");

        // When CyboxGenerator can build an observable, the map gets a relative path under cybox/
        // made from the generated name plus .xml; otherwise neither hasCyboxFile nor cybox is set.
        if (CyboxGenerator.canCreateObservable(originalThreatItem)) {
            String cyboxFileName = CyboxGenerator.makeCyboxOutputFilename(originalThreatItem) + ".xml";
            itemPropertiesMap.put("hasCyboxFile", "true");
            itemPropertiesMap.put("cybox", "cybox/" + cyboxFileName);
        }

        // get source info
        if (originalThreatItem.getSources().stream().anyMatch(s -> s.getSourceType() != SourceInfo.SourceType.UNKNOWN)) {
            // Sources are reported when at least one has a known type. An item whose sources are
            // all UNKNOWN, or that has none, gets hasSourceInfo false and no sources key. Once
            // reported, every source is listed, UNKNOWN ones included.
            itemPropertiesMap.put("hasSourceInfo", "true");

            // create properties for each source
            List<Map<String, Object>> sourceProperties = new ArrayList<>();

            // The source object IDs will actually be the object IDs of the ancillary items that
            // were used to determine the source. 
            // So for example, if the source is a WindowsEvent, then the source object ID
            // will have the ID of the WindowsEvent and not the ID of the parent item.
            Map<Long, ThreatItem> sourceObjectMap = Map.of();
            // Ids go into a set, so each source object is fetched once. If the lookup throws
            // AppException, the map stays empty and every source takes the plain branch below.
            try {
                Set<Long> sourceObjectIds = originalThreatItem.getSources().stream()
                        .filter(s -> s.getSourceObjectId().isPresent())
                        .map(s -> s.getSourceObjectId().get())
                        .collect(Collectors.toSet());
                List<ThreatItem> sourceObjects = SessionItemsManager.getInstance().getItems(originalThreatItem.getCollectionId(), sourceObjectIds);
                sourceObjectMap = sourceObjects.stream().collect(Collectors.toMap(ThreatItem::getRecordId, Function.identity()));
            } catch (AppException ex) {
                LOGGER.error("Error looking up source objects for threat item ", ex);
            }

            // One map per source, in the item's source order; sourceType is set for each one.
            for (SourceInfo sourceInfo : originalThreatItem.getSources()) {
                Map<String, Object> sourcePropertiesMap = new HashMap<>();
                
                sourcePropertiesMap.put("sourceType", sourceInfo.getSourceType().toString());

                // if the source object is a Windows event, then we lookup the description in the referred event
                if (sourceInfo.getSourceType() == SourceInfo.SourceType.WINDOWS_EVENT
                        && sourceInfo.getSourceObjectId().isPresent()
                        && sourceObjectMap.containsKey(sourceInfo.getSourceObjectId().get())) {
                    // Expands a Windows event source from the fetched event only when its id was
                    // found in the lookup; the cast expects the object stored under that id to be
                    // a CTWindowsEvent.
                    CTWindowsEvent windowsEvent = (CTWindowsEvent) sourceObjectMap.get(sourceInfo.getSourceObjectId().get());

                    // include description, if it is present
                    String description = windowsEvent.getDescription();
                    // A null or blank description is left out rather than stored; a null log name
                    // below becomes an empty string.
                    if (description != null && !description.isBlank()) {
                        sourcePropertiesMap.put("sourceDescription", description);

                    }

                    sourcePropertiesMap.put("sourceEventLog", Objects.toString(windowsEvent.getLogName(), ""));
                    sourcePropertiesMap.put("sourceEventRecordId", windowsEvent.getEventRecordId());
                    sourcePropertiesMap.put("sourceEventId", windowsEvent.getEventId());
                } else {
                    // we aren't looking at a Windows event, so we'll just directly add source info
                    sourceInfo.getSubType().ifPresent(value -> sourcePropertiesMap.put("sourceSubtype", value.toString()));
                    sourceInfo.getPath().ifPresent(value -> sourcePropertiesMap.put("sourcePath", value));
                    sourceInfo.getKeyName().ifPresent(value -> sourcePropertiesMap.put("sourceKey", value));
                    sourceInfo.getValueName().ifPresent(value -> sourcePropertiesMap.put("sourceValue", value));
                    sourceInfo.getEventLogName().ifPresent(value -> sourcePropertiesMap.put("sourceEventLog", value));
                    sourceInfo.getEventLogRecordId().ifPresent(value -> sourcePropertiesMap.put("sourceEventRecordId", value));
                    sourceInfo.getEventLogEventId().ifPresent(value -> sourcePropertiesMap.put("sourceEventId", value));
                    // possibleConfigurationChange holds the last-write time formatted for display.
                    sourceInfo.getLastWriteTimestamp().ifPresent(value -> sourcePropertiesMap.put("possibleConfigurationChange",
                            TimestampUtil.formatForDisplay(sourceInfo.getLastWriteTimestamp().get())));
                }

                sourceProperties.add(sourcePropertiesMap);
            }
            itemPropertiesMap.put("sources", sourceProperties);
        } else {
            // The else branch sets hasSourceInfo to false and adds no sources list.
            itemPropertiesMap.put("hasSourceInfo", "false");

        }

        // File items add three hashes, two sets of dates and, when a scan result exists, malware
        // properties.
        if (originalThreatItem instanceof CTFile) {
            CTFile fileItem = (CTFile) originalThreatItem;

            String md5Hash = fileItem.getMD5Hash();
            itemPropertiesMap.put("fileHash", md5Hash);
            String sha256Hash = fileItem.getSHA256Hash();
            itemPropertiesMap.put("sha256Hash", sha256Hash);
            String sha1Hash = fileItem.getSHA1Hash();
            itemPropertiesMap.put("sha1Hash", sha1Hash);

            // A date of 0 or less, e.g. 0, becomes "Unknown"; 1 or more is formatted.
            itemPropertiesMap.put("siDateCreated", fileItem.getCreateDate() > 0 ? TimestampUtil.formatForDisplay(fileItem.getCreateDate()) : "Unknown");
            itemPropertiesMap.put("siDateAccessed", fileItem.getAccessDate() > 0 ? TimestampUtil.formatForDisplay(fileItem.getAccessDate()) : "Unknown");
            itemPropertiesMap.put("siDateModified", fileItem.getModifyDate() > 0 ? TimestampUtil.formatForDisplay(fileItem.getModifyDate()) : "Unknown");
            itemPropertiesMap.put("siDateChanged", fileItem.getChangedDate() > 0 ? TimestampUtil.formatForDisplay(fileItem.getChangedDate()) : "Unknown");

            // File-name attribute dates are added only when the FN create date is positive. Each
            // date still gets its own check, so an FN access date of 0 shows Unknown while the
            // create date is formatted.
            if (fileItem.getFNCreateDate() > 0) {
                itemPropertiesMap.put("fnDateCreated", fileItem.getFNCreateDate() > 0 ? TimestampUtil.formatForDisplay(fileItem.getFNCreateDate()) : "Unknown");
                itemPropertiesMap.put("fnDateAccessed", fileItem.getFNAccessDate() > 0 ? TimestampUtil.formatForDisplay(fileItem.getFNAccessDate()) : "Unknown");
                itemPropertiesMap.put("fnDateModified", fileItem.getFNModifyDate() > 0 ? TimestampUtil.formatForDisplay(fileItem.getFNModifyDate()) : "Unknown");
                itemPropertiesMap.put("fnDateChanged", fileItem.getFNChangedDate() > 0 ? TimestampUtil.formatForDisplay(fileItem.getFNChangedDate()) : "Unknown");
            }

            // The malware block below runs only for a non-blank scan result; otherwise
            // showMalwareResult is not set at all.
            ScanStatus scanStatus = fileItem.getFileScannedStatus();

            // First record the scan result
            String scanResult = scanStatus.getScanResult();

            if (StringUtils.isNotBlank(scanResult)) {
                
                FileReputationResult res = null;
                try {
                    // Scan results from the ServiceProvider value named here with a scanned
                    // version below 2.12.0 are parsed with the deserializer flag set to true; any
                    // other provider or version uses false.
                    if (scanStatus.getServiceProvider() == ServiceProvider.ReversingLabs
                            && new VersionString(scanStatus.getScannedVersion()).compareTo(new VersionString("2.12.0")) < 0) {
                        res = FileReputationResultDeserializer.deserializeFileReputationJSON(scanResult, true);
                    } else {
                        res = FileReputationResultDeserializer.deserializeFileReputationJSON(scanResult, false);
                    }
                } catch (IOException ex) {
                    // A parse failure leaves res null, which sets showMalwareResult to false. Only
                    // IOException is caught here; other exceptions propagate out of this method.
                    LOGGER.error("Error when parsing scan results", ex);
                }

                if (Objects.nonNull(res)) {
                    // The facade is given the provider currently reported by
                    // MalwareScanLicenseManager, not the provider stored in the scan status.
                    FileReputationResultFacade fileReputationResultFacade = new FileReputationResultFacade(res, MalwareScanLicenseManager.getServiceProvider());

                    java.util.Collection<Pair<String, String>> malwareScanProperties = fileReputationResultFacade.getMalwareScanProperties();
                    itemPropertiesMap.put("showMalwareResult", "true");
                    // Each malware property with a non-blank value is copied under its own key in
                    // collection order, replacing any earlier entry of the same name.
                    malwareScanProperties.stream()
                            .filter(prop -> StringUtils.isNotBlank(prop.getValue()))
                            .forEachOrdered(prop -> {
                                itemPropertiesMap.put(prop.getKey(), prop.getValue());
                            });

                } else {
                    itemPropertiesMap.put("showMalwareResult", "false");

                }
            }

        }

        // User dates are formatted without the positive-value check used for file dates.
        if (originalThreatItem instanceof CTUser) {
            CTUser user = (CTUser) originalThreatItem;
            itemPropertiesMap.put("userSID", user.getUserSID());
            itemPropertiesMap.put("homeDir", user.getHomeDir());
            itemPropertiesMap.put("accountType", user.getAccountTypeStr());
            itemPropertiesMap.put("accountStatus", user.getAccountStatus().toString());
            itemPropertiesMap.put("isAdmin", user.getAdminPriv().toString());
            itemPropertiesMap.put("creationDate", TimestampUtil.formatForDisplay(user.getCreateDate()));
            itemPropertiesMap.put("lastLoginDate", TimestampUtil.formatForDisplay(user.getLastLoginDate()));
        }

        if (originalThreatItem instanceof CTHostAddress) {
            CTHostAddress host = (CTHostAddress) originalThreatItem;
            // lookupGeoLocation runs while the map is built, once for each host-address item.
            itemPropertiesMap.put("hostGeoLocation", host.lookupGeoLocation());
        }

        // Only startup programs and scheduled tasks add keys here; other config sub-types add
        // nothing in this block.
        if (originalThreatItem instanceof CTConfig) {
            if (((CTConfig) originalThreatItem).getSubType().equals(CTConfig.ConfigItemType.STARTUP_PROGRAM)) {

                CTConfig configItem = (CTConfig) originalThreatItem;
                if (configItem.getArguments().isPresent()) {
                    itemPropertiesMap.put("arguments", configItem.getArguments().get());
                }

            }
            if (((CTConfig) originalThreatItem).getSubType().equals(CTConfig.ConfigItemType.SCHEDULED_TASK)) {

                CTConfig configItem = (CTConfig) originalThreatItem;
                if (configItem.getActions().isPresent()) {
                    if (configItem.getActions().isPresent()) {

                        List<Action> actionsList = configItem.getActions().get();
                        // actionsList holds the Action objects themselves, not strings.
                        itemPropertiesMap.put("actionsList", actionsList);

                    }

                }

            }
        }

        // A null earliest or latest time becomes "Unknown".
        if (originalThreatItem instanceof CTProcessConfig) {

            CTProcessConfig processConfig = (CTProcessConfig) originalThreatItem;

            itemPropertiesMap.put("path", processConfig.getPath());

            if (processConfig.getArguments().isPresent()) {
                itemPropertiesMap.put("arguments", processConfig.getArguments().get());
            }
            itemPropertiesMap.put("earliestTime", Objects.nonNull(processConfig.getEarliestTime()) ? TimestampUtil.formatForDisplay(processConfig.getEarliestTime()) : "Unknown");
            itemPropertiesMap.put("latestTime", Objects.nonNull(processConfig.getLatestTime()) ? TimestampUtil.formatForDisplay(processConfig.getLatestTime()) : "Unknown");
        }

        // timestamp is the formatted start time, or "Unknown" when it is null; process ids and
        // parent details are added only for running processes.
        if (originalThreatItem instanceof CTProcessInstance) {
            CTProcessInstance programRunEvent = (CTProcessInstance) originalThreatItem;
            itemPropertiesMap.put("path", programRunEvent.getPath());

            if (programRunEvent.getArguments().isPresent()) {
                itemPropertiesMap.put("arguments", programRunEvent.getArguments().get());
            }
            itemPropertiesMap.put("timestamp", Objects.nonNull(programRunEvent.getStartTime()) ? TimestampUtil.formatForDisplay(programRunEvent.getStartTime()) : "Unknown");

            if (programRunEvent.isRunningProcess()) {

                CTProcessInstance parent = programRunEvent.getParent();

                itemPropertiesMap.put("pid", Long.toString(programRunEvent.getPID()));
                itemPropertiesMap.put("ppid", Long.toString(programRunEvent.getPPID()));
                // With no parent, parentName and parentPath are empty while ppid is still taken
                // from the instance.
                itemPropertiesMap.put("parentName", (parent != null) ? parent.getDisplayName() : "");
                itemPropertiesMap.put("parentPath", (parent != null) ? parent.getPath() : "");
                itemPropertiesMap.put("isService", (programRunEvent.isService() ? "Yes" : "No"));

            }
        }

        // Ports go through Long.toString, so they appear as decimal strings.
        if (originalThreatItem instanceof CTActiveConnection) {
            CTActiveConnection activeConn = (CTActiveConnection) originalThreatItem;

            itemPropertiesMap.put("connectionType", activeConn.getConnectionType());
            itemPropertiesMap.put("state", activeConn.getState().toString());
            itemPropertiesMap.put("process", activeConn.getProcessNameAndPID());
            itemPropertiesMap.put("localIP", activeConn.getLocalIP());
            itemPropertiesMap.put("localHostname", activeConn.getLocalHostName());
            itemPropertiesMap.put("localPort", Long.toString(activeConn.getLocalPort()));
            itemPropertiesMap.put("remoteIP", activeConn.getRemoteIP());
            itemPropertiesMap.put("remoteHostname", activeConn.getRemoteHostName());
            itemPropertiesMap.put("remotePort", Long.toString(activeConn.getRemotePort()));
        }

        if (originalThreatItem instanceof CTListeningPort) {
            CTListeningPort listeningPort = (CTListeningPort) originalThreatItem;

            // Listening ports reuse the key names of active connections for the fields they share.
            itemPropertiesMap.put("connectionType", listeningPort.getConnectionType());
            itemPropertiesMap.put("process", listeningPort.getProcessNameAndPID());
            itemPropertiesMap.put("localIP", listeningPort.getLocalIP());
            itemPropertiesMap.put("localHostname", listeningPort.getLocalHostName());
            itemPropertiesMap.put("localPort", Long.toString(listeningPort.getLocalPort()));

        }

        if (originalThreatItem instanceof CTMountedDrive) {
            CTMountedDrive mountedDrive = (CTMountedDrive) originalThreatItem;

            // remoteHostname is the same key that connections and cache entries use.
            itemPropertiesMap.put("remoteHostname", mountedDrive.getRemoteHostName());
            itemPropertiesMap.put("shareName", mountedDrive.getRemoteShareName());
            
        }

        if (originalThreatItem instanceof CTDNSCacheEntry) {

            CTDNSCacheEntry dnsEntry = (CTDNSCacheEntry) originalThreatItem;
            Set<String> remoteIPs = dnsEntry.getRemoteIP();

            // The resolved addresses are joined with single spaces in the set's iteration order,
            // e.g. {a, b} gives "a b"; an empty set gives an empty string.
            itemPropertiesMap.put("remoteIP", String.join(" ", remoteIPs));
            itemPropertiesMap.put("remoteHostname", dnsEntry.getRemoteHostName());

        }
        if (originalThreatItem instanceof CTARPCacheEntry) {
            CTARPCacheEntry arpEntry = (CTARPCacheEntry) originalThreatItem;

            itemPropertiesMap.put("remoteIP", arpEntry.getRemoteIP());
            itemPropertiesMap.put("physicalAddress", arpEntry.getPhysicalAddress());

        }

        if (originalThreatItem instanceof CTRoutingTableEntry) {
            CTRoutingTableEntry routingTableEntry = (CTRoutingTableEntry) originalThreatItem;
            itemPropertiesMap.put("remoteIP", routingTableEntry.getRemoteIP());
            itemPropertiesMap.put("nextHopAddress", routingTableEntry.getNextHopAddress());

        }

        if (originalThreatItem instanceof CTWebArtifact) {
            CTWebArtifact webArtifact = (CTWebArtifact) originalThreatItem;

            // type is the sub-type description, and description is the page title, separate from
            // descriptionForUI.
            itemPropertiesMap.put("type", webArtifact.getSubTypeDesc());
            itemPropertiesMap.put("downloadFilePath", webArtifact.getPath());
            itemPropertiesMap.put("description", webArtifact.getTitle());

            itemPropertiesMap.put("lastAccess", Objects.nonNull(webArtifact.getTime()) ? TimestampUtil.formatForDisplay(webArtifact.getTime()) : "Unknown");
            itemPropertiesMap.put("firstAccess", Objects.nonNull(webArtifact.getCreatedTime()) ? TimestampUtil.formatForDisplay(webArtifact.getCreatedTime()) : "Unknown");
        }

        if (originalThreatItem instanceof CTUserAccessedData) {
            CTUserAccessedData userAccessedData = (CTUserAccessedData) originalThreatItem;

            itemPropertiesMap.put("path", userAccessedData.getPath());
            // A missing access date becomes "Unknown".
            itemPropertiesMap.put("accessDate", userAccessedData.getAccessDate().isPresent() ? TimestampUtil.formatForDisplay(userAccessedData.getAccessDate().get()) : "Unknown");

        }

        // The direction decides the user and host keys. OUTGOING adds localUser, remoteUser and
        // remoteHost. Any other direction writes the source user under user, replacing the table
        // entry's value, and the source host under host.
        if (originalThreatItem instanceof CTLogonSession) {
            CTLogonSession logonSession = (CTLogonSession) originalThreatItem;

            itemPropertiesMap.put("startTime", Objects.nonNull(logonSession.getStartTime()) ? TimestampUtil.formatForDisplay(logonSession.getStartTime()) : "Unknown");
            itemPropertiesMap.put("endTime", Objects.nonNull(logonSession.getEndTime()) ? TimestampUtil.formatForDisplay(logonSession.getEndTime()) : "Unknown");
            itemPropertiesMap.put("logonStatus", logonSession.getLogonStatus().toString());
            itemPropertiesMap.put("logonType", logonSession.getLogonType().toString());
            itemPropertiesMap.put("direction", logonSession.getDirection().toString());

            // outgoing sessions list local and remote users, others the source user and host
            if (logonSession.getDirection().equals(RelativeDirection.OUTGOING)) {
                if (logonSession.getSourceUser().isPresent()) {
                    String sourceUser = logonSession.getSourceUser().get().getUserInfo();

                    itemPropertiesMap.put("localUser", sourceUser);

                }
                if (logonSession.getDestinationUser().isPresent()) {
                    String destinationUser = logonSession.getDestinationUser().get().getUserInfo();

                    itemPropertiesMap.put("remoteUser", destinationUser);

                }
                if (StringUtils.isNotBlank(logonSession.getDestinationHostName())) {

                    itemPropertiesMap.put("remoteHost", logonSession.getDestinationHostName());

                }
            } else {
                if (logonSession.getSourceUser().isPresent()) {
                    String sourceUser = logonSession.getSourceUser().get().getUserInfo();

                    itemPropertiesMap.put("user", sourceUser);

                }
                if (StringUtils.isNotBlank(logonSession.getSourceHostName())) {

                    itemPropertiesMap.put("host", logonSession.getSourceHostName());

                }
            }

            // lookup geo info
            // pick the most relevant host
            String hostName = (logonSession.getDirection() == RelativeDirection.INCOMING) ? logonSession.getSourceHostName() : logonSession.getDestinationHostName();
            // Uses the source host for INCOMING sessions and the destination host for every other
            // direction. A blank name, a host missing from CachedHosts, or a null geo result
            // leaves country unset.
            String country = StringUtils.isNotBlank(hostName)
                    ? CachedHosts.get().getHostByName(logonSession.getCollectionId(), hostName).map(hst -> hst.lookupGeoLocation()).orElse("") : "";
            if (!StringUtils.isEmpty(country)) {
                itemPropertiesMap.put("country", country);
            }
        }

        if (originalThreatItem instanceof CTWindowsEvent) {
            CTWindowsEvent windowsEvent = (CTWindowsEvent) originalThreatItem;

            // timestamp here is the event time, replacing any earlier value; payload is added only
            // when non-null.
            itemPropertiesMap.put("timestamp", TimestampUtil.formatForDisplay(windowsEvent.getTimestamp()));
            itemPropertiesMap.put("eventId", windowsEvent.getEventId());

            itemPropertiesMap.put("eventDescription", windowsEvent.getDescription());
            itemPropertiesMap.put("recordId", windowsEvent.getEventRecordId());

            if (windowsEvent.getPayload() != null) {
                itemPropertiesMap.put("payload", windowsEvent.getPayload());
            }
        }
        
        return itemPropertiesMap;
    }

    /**
     * Reads the cached notes for this collection and keeps those whose level is marked for
     * display. Each becomes a three-key map with formatted time, severity and text, in cache
     * order. Nothing is stored, so each call, including the one from hasErrors, repeats the work.
     */
    public List<Map<String, String>> getErrors() {

        List<Note> errors = new ArrayList<>();
        // use cached errors
        errors.addAll(CachedSessionItems.getErrors(session.getCollectionId())
                .stream()
                .filter(t -> t.isLevelDisplayed())
                .collect(Collectors.toList()));


        return errors
                .stream()
                .map(item -> {
                    Map<String, String> itemMap = new HashMap<>();
                    itemMap.put("timeStamp", TimestampUtil.formatForDisplay(item.getTimestamp()));
                    itemMap.put("severity", item.getSeverityString());
                    itemMap.put("text", item.getText());
                    return itemMap;
                })
                .collect(Collectors.toList());

    }
    
    
    /**
     * The status for the report.
     * @return 
     */
    public String getDisplayStatus() {
        // Returns "none" unless updateDisplayStatus has been called.
        return displayStatus;
    }

    /**
     * Returns this so a caller can set the status and pass the facade on in one expression.
     */
    public SessionReportFacade updateDisplayStatus(String ds) {
        this.displayStatus = ds;
        return this;
    }
    
    /**
     * Returns the stored map itself, so callers share it; it is the immutable empty map when no
     * host info was found.
     */
    public Map<String, Object> getHostInfo() {
        return hostInfoPropMap;
    }
    
    
    /**
     * Builds a new HashMap with five host fields, stores it in hostInfoPropMap and returns the
     * same map.
     */
    private Map<String, Object> transformHostInfoToPropertiesMap(CTHostInfo hostInfo){
        
        hostInfoPropMap =new HashMap<>();
        hostInfoPropMap.put("localHostName", hostInfo.getLocalHostName());
        
        hostInfoPropMap.put("winNTVersion", hostInfo.getWinNTVersion());
        hostInfoPropMap.put("winInstallDate", hostInfo.getWinInstallDate());
        hostInfoPropMap.put("winProductName", hostInfo.getWinProductName());
        hostInfoPropMap.put("winEncryptionSetting", hostInfo.getWinEncryptionSetting());
        return hostInfoPropMap;
    }
}
