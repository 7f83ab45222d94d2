/*
 * Defines the contract for an entity found in a data source and supplies default behaviour built
 * on a few abstract getters: the analysis results, the aggregate score, the sources and the item
 * name. The analysis results drive most of the derived answers. They rank the top-scoring results,
 * decide the user-flag and bad-list predicates, and build the user comment. The preview-pane
 * methods fill an insertion-ordered map of labelled rows, and several of them share
 * addScoreDetails, so row keys must stay unique across a whole map. Watchlist lookups are
 * delegated to the WatchlistEntryManager singleton on every call. toMap flattens the item into an
 * ordered key/value map for reports, and Jackson is pointed at a custom serializer for this type.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.ItemToMapSerializer;
import com.dorrolia.df.cybertriage.core.MapSerializer;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistEntryType;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistType;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntryManager;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the top level class representing objects in the proverbial haystack.
 * This represents entities inside the data source we are interested in.
 *
 */
@JsonSerialize(using = ItemToMapSerializer.class)
public interface ThreatItem extends ThreatPipelineEntry, MapSerializer {

    /**
     * Interface fields are implicitly public static final, so this one logger is shared by every
     * implementation; toMap uses it to warn when an item has no extractor.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(ThreatItem.class);
    
    
    /**
     * Boxed and nullable; toMap writes it under the ARTIFACT_OBJ_ID key and the dev-only footer
     * shows it as the object id.
     */
    Long getRecordId();

    void setRecordId(Long recordId);

    long getArtifactId();

    /**
     * Applied as the value style of the Name row built by getThreatItemDetails.
     */
    String getStyleClass();
    
    /**
     * Get the details of the threat item. This is for the preview pane
     *
     * @return the details of the threat item
     */
    default Map<String, DetailNameValuePair<?>> getThreatItemDetails() {
        // A LinkedHashMap keeps rows in insertion order, which becomes display order. Re-putting
        // an existing key replaces that row's value but keeps its original position.
        HashMap<String, DetailNameValuePair<?>> currentDetails = new LinkedHashMap<>();
        
        // Override getItemName as needed.
        currentDetails.put("Name", new DetailNameValuePair.Bldr<>("Name", getItemName()).valueStyleClassName(getStyleClass()).bld());
        
        // Score rows are inserted here, so they sit directly under Name and above the good-list
        // row.
        addScoreDetails(currentDetails);
        
        // When the item is on the good list, the value lists the matching rule strings, which
        // triggers a fresh watchlist query through getRulesString. Both branches use the same
        // label icon.
        currentDetails.put("Item is on Good List?",
                           isOnWhitelist()
                           ? new DetailNameValuePair.Bldr<>("Item is on Good List?", "Matches " + getRulesString())
                                                     .labelStyleClassName("whiteListIcon").bld()
                           : new DetailNameValuePair.Bldr<>("Item is on Good List?", "No")
                                                     .labelStyleClassName("whiteListIcon").bld());

        // The same name used for the Name row is repeated as the description, but only when it is
        // not null, empty or whitespace-only.
        String descriptionForUI = getItemName();
        if (StringUtils.isNotBlank(descriptionForUI)) {
            currentDetails.put("Description", new DetailNameValuePair.Bldr<>("Description", descriptionForUI).bld());
        }

        // Reads the single deprecated source rather than getSources. No source rows are shown when
        // its type is UNKNOWN.
        if (getSourceInfo().getSourceType() != SourceInfo.SourceType.UNKNOWN) {
            currentDetails.put("Source Type",
                               new DetailNameValuePair.Bldr<>("Source Type", getSourceInfo().getSourceType().toString()).bld());
            
            // Each optional source attribute adds its own row only when present; an empty-string
            // value still produces a row for these fields.
            getSourceInfo().getSubType().ifPresent(value -> currentDetails.put("Subtype", new DetailNameValuePair.Bldr<>("Subtype", value).bld()));
            getSourceInfo().getPath().ifPresent(value -> currentDetails.put("Source Path", new DetailNameValuePair.Bldr<>("Source Path", value).bld()));
            getSourceInfo().getKeyName().ifPresent(value -> currentDetails.put("Key Name", new DetailNameValuePair.Bldr<>("Key Name", value).bld()));
            // Value Name is the one source field that also needs a non-empty string before its row
            // is added.
            getSourceInfo().getValueName().ifPresent(value -> { 
                if (!value.isEmpty()) {
                    currentDetails.put("Value Name", new DetailNameValuePair.Bldr<>("Value Name", value).bld());
                }
            });
            getSourceInfo().getEventLogName().ifPresent(value -> currentDetails.put("Event Log Name", new DetailNameValuePair.Bldr<>("Event Log Name", value).bld()));
            getSourceInfo().getEventLogRecordId().ifPresent(value -> currentDetails.put("Event Log Id", new DetailNameValuePair.Bldr<>("Event Log Id", value).bld()));
        }
        
        // Returns the live map, so callers may append further rows to it.
        return currentDetails;
    }

    /**
     * True only when an implementation overrides getWhitelistEntryTypes with a non-empty list,
     * because the default list is empty.
     */
    default boolean canBeWhitelisted() {
        return !getWhitelistEntryTypes().isEmpty();
    }
    
    default boolean canBeBlacklisted() {
        return !getBlacklistEntryTypes().isEmpty();
    }    
        
    /**
     * A new list is built on each call, so a caller that mutates it does not affect later calls.
     */
    default List<WatchlistEntryType> getWhitelistEntryTypes() {
        return new ArrayList<>();
    }
    
    default List<WatchlistEntryType> getBlacklistEntryTypes() {
        return new ArrayList<>();
    }    

    /**
     * @return the threat type
    */  
    public DataTypeName getObjectType();
    
    /**
     * Return a string giving more details on this specific object.
     * 
     * @return 
     */
    default String getSubTypeDesc() {
        return "";
    }

    /**
     * Treats null, empty and whitespace-only strings as equal to one another; otherwise the
     * comparison is exact and case-sensitive. For example, (null, "  ") is true, ("a", null) is
     * false and ("a", "a ") is false.
     */
    public static boolean stringFieldsMatch(String str1, String str2) {
        if (StringUtils.isBlank(str1) && StringUtils.isBlank(str2)) {
            return true;
        }
        return StringUtils.equals(str1, str2);
    }

    Collection getCollection();
    
    /**
     * Get a white list rule string representation of the item
     *
     * @return the rule string
     */
    default String getRulesString() {
        // Joins the rule strings of every current good-list match with ", ". The result is an
        // empty string when nothing matches, and each call repeats the watchlist query.
        return getWhitelistMatches().stream().map(i -> i.getRuleString()).collect(Collectors.joining(", "));
    }
    
    default String getBlacklistRulesString() {
        return getBlacklistMatches().stream().map(i -> i.getRuleString()).collect(Collectors.joining(", "));
    }    

    /**
     * Determine if this item matches a white list entry and can be whitelisted
     *
     * @return true if it can be whitelisted
     */
    boolean isOnWhitelist();
    
    /**
     * Compute the list of whitelist entries that match this item
     * @return 
     */
    default List<WatchlistEntry> getWhitelistMatches() {
        // Computed on demand by the singleton manager against the Goodlist; nothing is cached on
        // the item.
        return WatchlistEntryManager.get().getWatchlistMatches(this, WatchlistType.Goodlist);
    }  
    
    default List<WatchlistEntry> getBlacklistMatches() {
        return WatchlistEntryManager.get().getWatchlistMatches(this, WatchlistType.Badlist);
    }    

    /**
     * Get collection identifier associated with this entry.
     * 
     * @return 
     */
    Long getCollectionId();

    ThreatFactory<? extends ThreatItem> getFactory();

    /**
     * This is the aggregate score. getHighestScoringAnalysisResults and toMap both allow it to be
     * null.
     */
    CTScore getScore();

    /**
     * Get the list of analysis results
     * @return list of analysis results
     */
    List<CTAnalysisResult> getAnalysisResults();

    /**
     * Add an analysis result.
     * @param analysisResult 
     */
    void addAnalysisResult(CTAnalysisResult analysisResult);

    void updateAnalysisResults(List<CTAnalysisResult> analysisResult);

    void updateAggregateScore(CTScore aggregateScore);
    
    String getItemName();
    
    /**
     * The raw value of the item, e.g. IP address, or file hash. It doesn't have any descriptions.
     * 
     * @return 
     */
    default String getRawDescription() {
        return "";
    }

    /**
     * Requires a USER_FLAGGED result whose own score equals NOTABLE_MANUAL; the aggregate score is
     * not consulted.
     */
    default boolean isUserIdentifiedBad() {
        return getAnalysisResults().stream().anyMatch((cData) -> {
            return (cData.getType().equals(CTAnalysisResultType.USER_FLAGGED) && cData.getScore().equals(CTScore.NOTABLE_MANUAL));
        });
    }
    
    default boolean isUserIdentifiedGood() {
        return getAnalysisResults().stream().anyMatch((cData) -> {
            // Same pattern as the other user-flag checks, but the NONE_MANUAL test uses compareTo
            // returning zero.
            return (cData.getType().equals(CTAnalysisResultType.USER_FLAGGED) && cData.getScore().compareTo(CTScore.NONE_MANUAL) == 0);
        });          
    }
    
    default boolean isUserIdentifiedSuspicious() {
        return getAnalysisResults().stream().anyMatch((cData) -> {
            return (cData.getType().equals(CTAnalysisResultType.USER_FLAGGED) && cData.getScore().equals(CTScore.LIKELY_NOTABLE_MANUAL));
        });          
    }

    /**
     * Unlike isUserIdentifiedSuspicious, this looks only at the significance of the aggregate
     * score, whatever analysis result produced it.
     */
    default boolean isSuspicious() {
        return getScore().getSignificance() == Score.Significance.LIKELY_NOTABLE;
    }

    /*
     * Get the highest scoring analysis result or results, i.e. results with
     * the same level as the aggregate score. Return an empty list if no 
     * analysis results or if aggregate score has UNKNOWN value. 
     * @return A list containing the highest scoring results.
     * If no analysis results or aggregate score is UNKNOWN, empty list is returned
     */
    default List<CTAnalysisResult> getHighestScoringAnalysisResults() {
        
        // Returns early on no results and on a null or UNKNOWN aggregate score, so later steps can
        // assume both are usable.
        if (getAnalysisResults().isEmpty()) {
            return Collections.emptyList();
        }

        CTScore aggregateScore = getScore();
        if ((aggregateScore == null) || (aggregateScore == CTScore.UNKNOWN)) {
            return Collections.emptyList();
        }
        
        // Keeps only results whose score is the same CTScore as the aggregate, compared with ==.
        // These are the results that set the item's overall level.
        List<CTAnalysisResult> highestScoringResults = getAnalysisResults().stream()
                                                          .filter(e -> e.getScore() == aggregateScore)
                                                          .collect(Collectors.toList());
        
        // If there is only one or zero top results, no sorting needs to be done
        if (highestScoringResults.size() <= 1) {
            // A single result needs no ordering. Every return path wraps the list as unmodifiable
            // so callers cannot reorder it.
            return Collections.unmodifiableList(highestScoringResults);
        }
        
        // Prioritize blacklist hits first
       List<CTAnalysisResult> prioritizedHighestScoringResults = new ArrayList<>();
       // Ranking is done in tiers: bad-list hits (full or partial), then user flags, then
       // TSK_MALWARE, then PREVIOUSLY_MARKED_BAD. Each tier keeps the original relative order of
       // its results.
       prioritizedHighestScoringResults.addAll(highestScoringResults.stream()
               .filter(e -> e.getType().equals(CTAnalysisResultType.BADLIST_HIT) || e.getType().equals(CTAnalysisResultType.BADLIST_PARTIAL_HIT))
               .collect(Collectors.toList()));
       // Removing each tier from the working list after copying it stops a result from being added
       // twice. The leftovers then form the final, sorted tier.
       highestScoringResults.removeIf(e -> e.getType().equals(CTAnalysisResultType.BADLIST_HIT) || e.getType().equals(CTAnalysisResultType.BADLIST_PARTIAL_HIT));

       // Prioritize user flags next
       prioritizedHighestScoringResults.addAll(highestScoringResults.stream()
               .filter(e -> e.getType().equals(CTAnalysisResultType.USER_FLAGGED) )
               .collect(Collectors.toList()));
       highestScoringResults.removeIf(e -> e.getType().equals(CTAnalysisResultType.USER_FLAGGED));
       
       // Prioritize malware results
       prioritizedHighestScoringResults.addAll(highestScoringResults.stream()
               .filter(e -> e.getType().equals(CTAnalysisResultType.TSK_MALWARE) )
               .collect(Collectors.toList()));       
       highestScoringResults.removeIf(e -> e.getType().equals(CTAnalysisResultType.TSK_MALWARE));
       
       // Prioritize previously marked bad entries
       prioritizedHighestScoringResults.addAll(highestScoringResults.stream()
               .filter(e -> e.getType().equals(CTAnalysisResultType.PREVIOUSLY_MARKED_BAD) )
               .collect(Collectors.toList()));    
       highestScoringResults.removeIf(e -> e.getType().equals(CTAnalysisResultType.PREVIOUSLY_MARKED_BAD));
       
       // Sort the rest by the name of the analysis result type
       Collections.sort(highestScoringResults, (r1,r2) -> {
            if (r1.getType().equals(CTAnalysisResultType.PREVIOUSLY_MARKED_BAD)) { // always put last
             return 1;
            } 
                    
            // Leftover results are ordered by the enum name from getAnalysisResultType(). For
            // example, tied results [TSK_MALWARE, other, BADLIST_HIT, USER_FLAGGED] come out as
            // BADLIST_HIT, USER_FLAGGED, TSK_MALWARE, other.
            return StringUtils.compare(
                r1.getAnalysisResultType().name(),
                r2.getAnalysisResultType().name());
            });
       // The sorted leftovers go after all priority tiers, so the first element is always from the
       // highest tier present.
       prioritizedHighestScoringResults.addAll(highestScoringResults);
       return Collections.unmodifiableList(prioritizedHighestScoringResults);
    }
    
    /**
     * Answers from recorded analysis results, not from a live watchlist query as
     * getBlacklistMatches does.
     */
    default boolean isBlacklisted() {
        return getAnalysisResults().stream()
                .anyMatch(e -> e.getType().equals(CTAnalysisResultType.BADLIST_HIT) || e.getType().equals(CTAnalysisResultType.BADLIST_PARTIAL_HIT));
    }
    
    /**
     * Joins the descriptions of full and partial bad-list results with ", ", and yields an empty
     * string when there are none.
     */
    default String getBlacklistDescription() {
        return getAnalysisResults().stream().filter(e -> e.getType().equals(CTAnalysisResultType.BADLIST_HIT) || e.getType().equals(CTAnalysisResultType.BADLIST_PARTIAL_HIT))
                   .map(CTAnalysisResult::getDescription).collect(Collectors.joining(", "));
        
    }

    Extractor getExtractor();

    /**
     * @deprecated
     * use getSources instead.
     * @return returns source info
     */
    @Deprecated(since = "3.4.0")
    SourceInfo getSourceInfo();
    /**
     * toMap serializes this list, while the preview details still read the single getSourceInfo.
     */
    List<SourceInfo> getSources();

    void setExtractor(Extractor extractor);

    /**
     * @deprecated
     * @param source source to set.
     */
    @Deprecated(since = "3.4.0")
    void setSourceInfo(SourceInfo source);
    void setSources(List<SourceInfo> sources);

    /**
     * Each constant carries its own serialized string, which toString returns and which can differ
     * from the constant name; for example WIN_API serializes as "SystemAPI".
     */
    public static enum Extractor {
        TSK("TSK"),
        WIN_API("SystemAPI"),
        EVTX_EXPORT("EvtxExport"),
        CYBERTRIAGE("CyberTriage"),
        VOLATILITY("Volatility"),
        COLLECTION_TOOL("CollectionTool");

        private final String value;

        private Extractor(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * Matches against the serialized string, not name(), and is case-sensitive.
         * fromString("SystemAPI") gives WIN_API, while fromString("WIN_API") or null gives an
         * empty Optional.
         */
        public static Optional<Extractor> fromString(String value) {
            return Stream.of(values()).filter(s -> s.toString().equals(value)).findFirst();
        }
    }

    /**
     * This lets the report know whether this is NEW or OLD so It can be determined
     * before the report what should be shown.
     *
     */
    public static enum IsNew {
        /**
         * displayName is the short label and detailString is the longer sentence for detail views.
         */
        N_A("N/A", "No other sessions for this host"),
        OLD("Old", "New on this Session : No"),
        NEW("New", "New on this Session : Yes"),
        PENDING("Pending", "Pending computation");

        private final String displayName;
        private final String detailString;

        public String getDisplayName() { return this.displayName; }
        public String getDetailString() { return detailString; }

        private IsNew(String displayName, String detailString) {
            this.displayName = displayName;
            this.detailString = detailString;
        }
    }

    /**
     *  Get timeline events for the item.
     *
     *  @return list of events if there's any and empty list otherwise.
     */
    default List<TimelineEvent> getTimelineEvents(int maxEvents) {
        // The default ignores maxEvents and returns the shared immutable empty list, so callers
        // must not add to it.
        return Collections.EMPTY_LIST;
    }
    
    /**
     * Add details about the screen related to the score.
     * 
     * @param currentDetails 
     */
    default void addScoreDetails(Map<String, DetailNameValuePair<?>> currentDetails) {                
        // Get the highest scoring analysis results
        List<CTAnalysisResult> highestScoringAnalysisResult = getHighestScoringAnalysisResults();
        // Adds no rows at all when there is no qualifying top result, for example when the score
        // is UNKNOWN.
        if (highestScoringAnalysisResult.isEmpty() == false) {
            // Every top result carries the aggregate score because of the earlier filter, so the
            // first one stands for all of them.
            CTScore score = highestScoringAnalysisResult.get(0).getScore();
            String scoreDescription = score.getDescription();
            
            String scoreStyleClass;
            // The "transparentIcon" style is swapped for an empty style class, so the score value
            // is shown unstyled.
            if (score.getStyleClass().equals("transparentIcon")) {
                    scoreStyleClass = "";
            } else {
                scoreStyleClass = score.getStyleClass();
            }
            
            // A label-only row that acts as a section heading; the rows after it are indented with
            // leading tabs in their labels.
            currentDetails.put("Highest Scoring Results", new DetailNameValuePair.Bldr<>().labelName("Highest Scoring Results").bld());
            currentDetails.put("Score", new DetailNameValuePair.Bldr<>().labelName("\tScore")
                    .value(scoreDescription)
                    .valueStyleClassName(scoreStyleClass).bld());

            // Pre-incrementing gives the first result the suffix "1", so its keys are "Analysis
            // Result Type1", "Configuration1" and so on. The suffixes keep each result's rows from
            // overwriting the previous result's rows in the map.
            Integer counter = 0;
            for (CTAnalysisResult analysisResult : highestScoringAnalysisResult) {
                String countStr = (++counter).toString();
                
                // Now add analysis result type to the details
                if (analysisResult.getConclusion().isPresent()) {
                    // When a conclusion exists, the type description and the conclusion
                    // description are joined as "type: conclusion".
                    currentDetails.put("Analysis Result Type" + countStr, new DetailNameValuePair.Bldr<>().labelName("\tAnalysis Result Type")
                            .value(analysisResult.getType().getDescription() + ": " + analysisResult.getConclusion().get().getDescription()).bld());
                } else {
                    currentDetails.put("Analysis Result Type" + countStr, new DetailNameValuePair.Bldr<>().labelName("\tAnalysis Result Type")
                            .value(analysisResult.getType().getDescription()).bld());
                }

                // add configuration
                if (!analysisResult.getConfiguration().isEmpty()) {
                    // Configuration and justification rows are added only when non-empty, so a
                    // result can contribute one to three rows.
                    currentDetails.put("Configuration" + countStr, new DetailNameValuePair.Bldr<>().labelName("\t\tConfiguration")
                            .value(analysisResult.getConfiguration())
                            .bld());
                }

                // add justification if there's one
                if (!analysisResult.getJustification().isEmpty()) {
                   currentDetails.put("Justification" + countStr, new DetailNameValuePair.Bldr<>().labelName("\t\tJustification")
                            .value(analysisResult.getJustification()).bld());
                }

            }
        }
    }
        
    /**
     * Add the header details.
     * 
     * @param currentDetails 
     */
    default void getThreatItemDetailsHeader(Map<String, DetailNameValuePair<?>> currentDetails) {
        // Fails fast with a NullPointerException carrying this message when no map is given.
        Preconditions.checkNotNull(currentDetails, "Current Details cannot be Null");
        // Unlike getThreatItemDetails, this Name row has no value style class.
        currentDetails.put("Name", new DetailNameValuePair.Bldr<>()
                                                        .labelName("Name")
                                                        .value(getItemName()).bld());

        currentDetails.put("Item Type", new DetailNameValuePair.Bldr<>()
                                           .labelName("Item Type")                                           
                                           .value(getThreatItemType()).bld());

        addScoreDetails(currentDetails);

        // The comment is the joined USER_COMMENT justifications; the row is skipped when that
        // string is empty.
        if (!StringUtils.isEmpty(getUserComment())) {
            currentDetails.put("User Comment", new DetailNameValuePair.Bldr<>()
                                            .labelName("User Comment")
                                            .value(getUserComment()).bld());
        }
        // Blank rows are keyed by different runs of spaces (one here, two and seven in the
        // footer), so several blank rows can live in the same map without replacing one another.
        currentDetails.put(" ", new DetailNameValuePair.Bldr<>().bldBlankRow());                                                     
    }    

    /**
     * Add details that we don't need to show the user for some debugging and sanity checks, but
     * they don't need to be shown since it just makes the page noisy
     * 
     * @param currentDetails 
     */
    default void getThreatItemDetailsFooter(Map<String, DetailNameValuePair<?>> currentDetails) {
        currentDetails.put("  ", new DetailNameValuePair.Bldr<>().bldBlankRow());
        Preconditions.checkNotNull(currentDetails, "Current Details cannot be Null");
    
        // Debug rows are added only in DEVELOPMENT builds; other build types get just the leading
        // blank row.
        if (VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT) {
            currentDetails.put("       ", new DetailNameValuePair.Bldr<>().bldBlankRow());
            currentDetails.put("Development Debug Only", new DetailNameValuePair.Bldr<>().labelName("Debug Info (Dev only)").bld());
            currentDetails.put("Obj ID", new DetailNameValuePair.Bldr<>().labelName("Object Id").value(getRecordId()).bld());
            // Shows hashCode(), which is identity-based unless an implementation overrides it.
            currentDetails.put("JVM Obj ID", new DetailNameValuePair.Bldr<>().labelName("JVM Object Id").value(hashCode()).bld());
            currentDetails.put("Artifact ID", new DetailNameValuePair.Bldr<>().labelName("Artifact Id").value(getArtifactId()).bld());
                        
            // Extra ids are added only for implementations of these specific types, via casts
            // guarded by instanceof.
            if (this instanceof NetworkConnectionDescriptor) {                
                currentDetails.put("Host Object ID", new DetailNameValuePair.Bldr<>().labelName("Host Id").value(((NetworkConnectionDescriptor) this).getRemoteHostAddressObjectId()).bld());
            }           
            
            if (this instanceof UserThreatItemBase) {
                currentDetails.put("User Object ID", new DetailNameValuePair.Bldr<>().labelName("User Object Id").value(((UserThreatItemBase) this).getOsAccountId()).bld());    
            }
        }
    }
        
    
    // ** Report Functions  ** //
    @Override
    default Map<String, Object> toMap() {
        // Insertion order fixes the key order of the serialized report. Keys come from FieldName
        // so they match the database field names.
        HashMap<String, Object> objectMap = new LinkedHashMap<>();
        // Collection id and record id are always written, even when null. Later fields are written
        // only when they have content.
        objectMap.put(FieldName.COLLECTION_ID.toString(), getCollectionId());
        objectMap.put(FieldName.ARTIFACT_OBJ_ID.toString(), getRecordId());

        // The score is nested as its own map and left out entirely when null.
        if (getScore() != null) objectMap.put(FieldName.SCORE.toString(), getScore().toMap());
        
        List<Map<String, Object>> categoriesMapSet = getAnalysisResults()
                .stream()
                .map(CTAnalysisResult::toMap)
                .collect(Collectors.toCollection(ArrayList::new));
        // An item without analysis results gets no ANALYSIS_RESULTS key, rather than an empty
        // list.
        if (!categoriesMapSet.isEmpty()) objectMap.put(FieldName.ANALYSIS_RESULTS.toString(), categoriesMapSet);

        // A missing extractor leaves its key out and logs a warning with the item's toString.
        if (getExtractor() != null) {
            objectMap.put(FieldName.EXTRACTOR.toString(), getExtractor().toString());
        } else {
            LOGGER.warn("Null Extractor {}", this);
        }
        
        List<Map<String, Object>> sourcesMapSet = getSources()
            .stream()
            .map(source -> source.toMap())
            .collect(Collectors.toCollection(ArrayList::new));
        // As with analysis results, the SOURCES key is left out when the list is empty.
        if (!sourcesMapSet.isEmpty()) objectMap.put(FieldName.SOURCES.toString(), sourcesMapSet);

        if (getObjectType() != null) objectMap.put(FieldName.TYPE.toString(), getObjectType().toString());
        return objectMap;
    }    

    ThreatTypeName getThreatItemType();

    /**
     * Joins the justifications of all USER_COMMENT results with a bare ",", not the ", " used
     * elsewhere. It returns an empty string when there are no comments.
     */
    default String getUserComment() {
        return getAnalysisResults().stream()
                .filter(e -> e.getType().equals(CTAnalysisResultType.USER_COMMENT))
                .map(CTAnalysisResult::getJustification).collect(Collectors.joining(","));
    }

    default String nullSafe(String value) {
        // Maps null to an empty string and passes every other value through unchanged.
        return Objects.nonNull(value) ? value : "";
    }
}
