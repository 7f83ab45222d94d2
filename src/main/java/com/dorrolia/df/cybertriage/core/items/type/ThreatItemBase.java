package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.DataTransferHelper;
import com.dorrolia.df.cybertriage.utils.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Super class defining most specializations of ThreatItem.
 *
 */
public abstract class ThreatItemBase implements ThreatItem {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreatItemBase.class);

    private Long collectionId;
    private Collection collection;

    // Overall score for this item
    private volatile CTScore score = CTScore.UNKNOWN;

    // record ID for this item
    private long recordId = -1;
    private long artifactId;
    // Where this item was extracted from
    private ThreatItem.Extractor extractor;

    private List<SourceInfo> sources;

    // All of the analysis results. This should be refreshed when needed, to
    // ensure that we have the latest list
    private final List<CTAnalysisResult> analysisResults = 
            new CopyOnWriteArrayList<>();

    // The analysis result factory.
    private final CTAnalysisResult.AnalysisResultFactory analysisResultFactory = 
            CTAnalysisResult::new;
    
    private ThreatItemBase() {
        // Intentionally left blank; not to be used.
    }

    /**
     * Constructor based on a JSON structure from the database.
     *
     * @param inputMap JSON structure from database
     */
    @SuppressWarnings("unchecked")
    public ThreatItemBase(@Nonnull final Map<String, Object> inputMap) {
        // A missing collection ID falls back to -1 and so fails the check below. Reading the value
        // as Number accepts both Integer and Long values from the JSON map.
        collectionId = ((Number) inputMap.getOrDefault(
                FieldName.COLLECTION_ID.toString(), -1L)).longValue();

        if (collectionId <= 0) {
            throw new IllegalStateException(
                    "A valid collection id is required to create a threat item instance.");
        }

        // The collection must already be in CachedCollections, or construction fails with
        // IllegalStateException.
        collection = CachedCollections.get()
                .getCollection(collectionId).<IllegalStateException>orElseThrow(() -> new IllegalStateException("Collection " + collectionId + "not found."));

        // The record ID comes from ARTIFACT_OBJ_ID and is -1 when absent, which matches the
        // field's default.
        setRecordId(((Number)inputMap.getOrDefault(FieldName.ARTIFACT_OBJ_ID.toString(), -1L)).longValue());
        // The artifact ID is 0 when absent.
        setArtifactId(((Number)inputMap.getOrDefault(FieldName.ARTIFACT_ID.toString(), 0L)).longValue());

        // Get any associated analysis results from the input data.
        final List<Map<String, Object>> arMapList = 
                (List<Map<String, Object>>)
                        inputMap.getOrDefault(FieldName.ANALYSIS_RESULTS.toString(), new ArrayList<>());
        // This can use analysisResultFactory because field initializers run before the constructor
        // body. The whole list is then replaced in one step.
        final List<CTAnalysisResult> analysisResults = arMapList
                .stream()
                .map(inpMap -> analysisResultFactory.apply(inpMap))
                .collect(Collectors.toList());

        updateAnalysisResults(analysisResults);

        // A missing EXTRACTOR value is treated as COLLECTION_TOOL.
        DataTransferHelper.mapValue(FieldName.EXTRACTOR,
            _extractor -> {
                extractor = ThreatItem.Extractor
                    .fromString(_extractor)
                    .get();
            },
            ThreatItem.Extractor.COLLECTION_TOOL.toString(),
            inputMap);

        // After construction, sources is never null. The newer SOURCES list takes priority over
        // SOURCE_INFO.
        sources = new ArrayList<SourceInfo>();
        if (inputMap.containsKey(FieldName.SOURCES.toString())) {
            final List<Map<String, Object>> sourceMaps = (List<Map<String, Object>>) inputMap.get(FieldName.SOURCES.toString());

            for (Map<String, Object> sourceMap : sourceMaps) {
                sources.add(new SourceInfo(sourceMap));
            }
        }

        // Support using old format "source_info". In this case,
        // only overwrite the value in the sources list if it's empty.
        if (sources.isEmpty() && inputMap.containsKey(FieldName.SOURCE_INFO.toString())) {
            // This is read only when SOURCES is absent or empty, so at most one source comes from
            // it.
            final Map<String, Object> inpMap = (Map<String, Object>) inputMap.get(FieldName.SOURCE_INFO.toString());
            sources.add(new SourceInfo(inpMap));
        }

        // Set the score
        DataTransferHelper.mapValue(FieldName.SCORE,
            inpMap -> {
                // Given the empty-map fallback, a missing or empty SCORE leaves the score UNKNOWN.
                if (!inpMap.isEmpty()) {
                    score = CTScore.getInstance(inpMap);
                } else {
                    score = CTScore.UNKNOWN;
                }
            },
            Collections.EMPTY_MAP,
            inputMap);
    }

    /**
     * Reset the score.
     *
     * @param score New score
     */
    final void resetScore(final CTScore score) {
        this.score = score;
    }

    /**
     * This is true if any analysis result is a GOODLIST_HIT. An empty result list gives false.
     */
    @Override
    public boolean isOnWhitelist() {
        return this.getAnalysisResults()
                .stream()
                .anyMatch(cat -> cat.getType()
                        .equals(CTAnalysisResult.CTAnalysisResultType.GOODLIST_HIT));
    }

    @Override
    public CTScore getScore() {
        return this.score;
    }

    @Override
    public Collection getCollection() {
        return collection;
    }

    @Override
    public Long getCollectionId() {
        return collectionId;
    }

    /**
     * This is synchronized with addAnalysisResult, so a concurrent add cannot land between clear
     * and addAll and then be lost.
     */
    @Override
    public final synchronized void updateAnalysisResults(final List<CTAnalysisResult> results) {
        analysisResults.clear();
        analysisResults.addAll(results);
    }

    @Override
    public final synchronized void updateAggregateScore(final CTScore score) {
        this.score = score;
    }

    @Override
    public synchronized void addAnalysisResult(final CTAnalysisResult result) {
        analysisResults.add(result);
    }

    /**
     * This is a read-only view of the live list, so later updates show through it. Iteration works
     * on a copy-on-write snapshot.
     */
    @Override
    public List<CTAnalysisResult> getAnalysisResults() {
        return Collections.unmodifiableList(analysisResults);
    }

    @Override
    public final Long getRecordId() {
        return this.recordId;
    }

    /**
     * Record the record ID for this threat item.
     *
     * @param recordId ID of the record
     */
    @Override
    public final void setRecordId(final Long recordId) {
        this.recordId = recordId;
    }

    @Override
    public ThreatItem.Extractor getExtractor() {
        return extractor;
    }

    /**
     * This returns the first source, or a new UNKNOWN source when there are none.
     */
    @Override
    @Deprecated(since = "3.4.0")
    public SourceInfo getSourceInfo() {
        SourceInfo sourceInfo = new SourceInfo(SourceInfo.SourceType.UNKNOWN);

        if (!sources.isEmpty()) {
            sourceInfo = sources.get(0);
        }

        return sourceInfo;
    }

    /**
     * The caller gets a copy. List.copyOf rejects null elements, so a sources list that holds a
     * null makes this throw.
     */
    @Override
    public List<SourceInfo> getSources() {
        return List.copyOf(sources);
    }

    @Override
    final public void setExtractor(Extractor extractor) {
        this.extractor = extractor;
    }

    /**
     * The replacement list is immutable. With zero sources, nothing is set either.
     */
    @Override
    @Deprecated(since = "3.4.0")
    public void setSourceInfo(SourceInfo sourceInfo) {
        // Only replace the sources when exactly one source exists.
        if (sources.size() == 1) {
            sources = List.of(sourceInfo);
        } else {
            LOGGER.warn("setSourceInfo called but more than one sources exist - Not replacing the sources list");
        }
    }

    /**
     * The caller's list is stored as given. getSources hands out copies of it.
     */
    @Override
    public void setSources(List<SourceInfo> sources) {
        this.sources = sources;
    }

    @Override
    public long getArtifactId() {
        return artifactId;
    }

    void setArtifactId(long artifactId) {
        this.artifactId = artifactId;
    }

    /**
     * Subclasses override this. The base class counts one session.
     */
    protected long getSessionsCountForHost() {
        // Return the number of sessions for the current host.
        // The default implementation is that there is one session.
        return 1;
    }

    @Override
    public String toString() {
        return JSONUtil.toString(this.toMap());
    }

}
