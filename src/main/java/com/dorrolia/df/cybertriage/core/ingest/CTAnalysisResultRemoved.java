/*
 * Immutable holder for the object id of a removed analysis result plus a score, both fixed at
 * construction; the id is a boxed Long and may be null.
 */
package com.dorrolia.df.cybertriage.core.ingest;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;

public class CTAnalysisResultRemoved {
    private final Long analysisResultObjectId;
    private final CTScore ctScore;

    public CTAnalysisResultRemoved(
            Long analysisResultObjectId,
            CTScore ctScore) {
        this.analysisResultObjectId = analysisResultObjectId;
        this.ctScore = ctScore;
    }

    public Long getAnalysisResultObjectId() {
        return analysisResultObjectId;
    }

    public CTScore getAggregateScore() {
        return ctScore;
    }
}
