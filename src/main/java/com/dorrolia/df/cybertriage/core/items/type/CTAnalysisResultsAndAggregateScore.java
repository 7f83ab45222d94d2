package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.google.common.collect.ImmutableList;

/**
 * Class that contains analysis results plus an aggregate score
 *
 */
public class CTAnalysisResultsAndAggregateScore {

    private final ImmutableList<CTAnalysisResult> analysisResults;

    /**
     * Aggregate score
     */
    private final CTScore aggregateScore;

    /**
     * 
     * @param analysisResults
     * @param aggregateScore
     */
    public CTAnalysisResultsAndAggregateScore(ImmutableList<CTAnalysisResult> analysisResults, CTScore aggregateScore) {
        // Stores both arguments as given, without null checks. The ImmutableList type keeps the
        // list contents unchangeable here and for callers.
        this.analysisResults = analysisResults;
        this.aggregateScore = aggregateScore;
    }

    /**
     *
     * @return analysis results
     */
    public ImmutableList<CTAnalysisResult> getAnalysisResults() {
        return analysisResults;
    }

    /**
     *
     * @return aggregate score
     */
    public CTScore getAggregateScore() {
        return aggregateScore;
    }

}
