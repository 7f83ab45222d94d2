// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

/**
 * What adding an analysis result gives back (and posts as a case event): the new result and the
 * aggregate score of its object afterwards.
 */
public class AnalysisResultAdded {

    private final AnalysisResult analysisResult;
    private final Score aggregateScore;

    AnalysisResultAdded(AnalysisResult analysisResult, Score aggregateScore) {
        this.analysisResult = analysisResult;
        this.aggregateScore = aggregateScore;
    }

    public AnalysisResult getAnalysisResult() {
        return analysisResult;
    }

    public Score getAggregateScore() {
        return aggregateScore;
    }
}
