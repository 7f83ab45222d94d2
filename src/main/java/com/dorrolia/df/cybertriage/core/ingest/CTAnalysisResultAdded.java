/*
 * Immutable holder pairing an added analysis result with a score; both are fixed in the
 * constructor, unchecked for null, and returned unchanged by the getters.
 */
package com.dorrolia.df.cybertriage.core.ingest;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;

public class CTAnalysisResultAdded {
    private final CTAnalysisResult ctAnalysisResult;
    private final CTScore ctScore;

    public CTAnalysisResultAdded(
            CTAnalysisResult ctAnalysisResult,
            CTScore ctScore) {
        this.ctAnalysisResult = ctAnalysisResult;
        this.ctScore = ctScore;
    }

    public CTAnalysisResult getCtAnalysisResult() {
        return ctAnalysisResult;
    }

    public CTScore getAggregateScore() {
        return ctScore;
    }
}
