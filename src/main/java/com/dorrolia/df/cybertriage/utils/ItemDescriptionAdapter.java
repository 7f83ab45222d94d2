/*
 * Builds short text descriptions of a ThreatItem: one helper summarizes its highest-scoring
 * analysis results, and the other puts the item name in front of that summary, joined by " : ".
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ItemDescriptionAdapter {

    /**
     * Returns null for a null item and "" when the item has no highest-scoring results. Otherwise
     * it returns the first result's description, adding ", and others." when more results follow;
     * for example, results described "A" and "B" give "A, and others.".
     */
    public static String getHighestScoringAnalysisResultsDescription(ThreatItem item) {
        if (Objects.isNull(item)) {
            return null;
        }

        String resultDescr = "";
        List<CTAnalysisResult> highestScoringAnalysisResult = item.getHighestScoringAnalysisResults();
        if (!highestScoringAnalysisResult.isEmpty()) {
            resultDescr = highestScoringAnalysisResult.get(0).getDescription();
            if (highestScoringAnalysisResult.size() > 1) {
                resultDescr = resultDescr + ", and others.";
            }
        }
        return resultDescr;
    }

    public static String getItemCombinedDescription(ThreatItem threatItem) {
        String desc = "";

        if (threatItem.getItemName() != null && !threatItem.getItemName().isEmpty()) {
            desc = desc + threatItem.getItemName();
        }
        String highestScoringResultDecription = getHighestScoringAnalysisResultsDescription(threatItem);
        if (!StringUtils.isEmpty(highestScoringResultDecription)) {

            // The separator is added only when a name came first, so an item with no name yields
            // just the summary.
            if (!desc.isEmpty()) {
                desc = desc + " : ";
            }

            desc = desc + highestScoringResultDecription;
        }
        return desc;
    }
}
