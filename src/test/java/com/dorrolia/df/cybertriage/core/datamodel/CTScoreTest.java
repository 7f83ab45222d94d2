/*
 * Checks how CTScore is built from a stored score map and how its two comparators rank scores. The
 * main comparator places a user's "none" above the automatic weak scores and below the suspicious
 * and notable ones. The alternate comparator ties two scores that differ only in being manual.
 */
package com.dorrolia.df.cybertriage.core.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.db.CTProcessInstanceExtTable;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sleuthkit.datamodel.Score;

/**
 * Scores as the case database, the item maps and the score comparisons use them.
 */
class CTScoreTest {

    @Test
    @SuppressWarnings("unchecked")
    void anExtensionTableRowWithAnOverrideGivesTheUsersScore() {
        // updateItemScore writes the score into this item map as a nested map under the SCORE
        // field.
        Map<String, Object> item = new HashMap<>();
        CTProcessInstanceExtTable.getInstance().updateItemScore(item, Score.Significance.NOTABLE.getName(), Score.Priority.OVERRIDE.getName());
        // Notable significance with override priority reads back as NOTABLE_MANUAL.
        assertEquals(CTScore.NOTABLE_MANUAL, CTScore.getInstance((Map<String, Object>) item.get(FieldName.SCORE.toString())));
    }

    @Test
    void aUsersGoodRanksAboveTheAutomaticScoresAndBelowSuspicious() {
        // a process group is "all bad or suspicious" when its weakest score ranks above NONE_MANUAL
        Comparator<CTScore> comparator = CTScore.getScoreComparator();
        // Each automatic weak score, including UNKNOWN, ranks below NONE_MANUAL.
        for (CTScore weaker : List.of(CTScore.UNKNOWN, CTScore.LIKELY_NONE, CTScore.NONE)) {
            assertTrue(comparator.compare(weaker, CTScore.NONE_MANUAL) < 0, weaker.name());
        }
        // Both likely-notable scores and both notable scores rank above it, manual or not.
        for (CTScore stronger : List.of(CTScore.LIKELY_NOTABLE, CTScore.LIKELY_NOTABLE_MANUAL, CTScore.NOTABLE, CTScore.NOTABLE_MANUAL)) {
            assertTrue(comparator.compare(stronger, CTScore.NONE_MANUAL) > 0, stronger.name());
        }
        // rows with the same icon sort by their text
        assertEquals(0, CTScore.getAlternateScoreComparator().compare(CTScore.NOTABLE, CTScore.NOTABLE_MANUAL));
    }
}
