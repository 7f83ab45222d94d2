/*
 * Reduces a list of analysis results to its highest CTScore by CTScore's own ordering, falling
 * back to UNKNOWN for an empty list.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;

import java.util.List;
import java.util.Optional;

/**
 * Computes the highest score among analysis results.
 *
 */
public class ThreatScorer {

    public static CTScore computeScore(List<CTAnalysisResult> results) {

        try {
            Optional<CTScore> maxScore = results.stream()
                    .map(category -> category.getScore())
                    .max((s1, s2) -> s1.compareTo(s2));

            if (maxScore.isPresent()) {
                return maxScore.get();
            } else {
                return CTScore.UNKNOWN;
            }
        } catch (java.lang.NullPointerException ex) {
            return CTScore.UNKNOWN;
        }
    }
}
