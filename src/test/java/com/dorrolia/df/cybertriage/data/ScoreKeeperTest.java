/*
 * Feeds a ScoreKeeper items built by a dynamic proxy that answers only getRecordId and getScore,
 * and follows one record id from an unknown score to a known one and back to unknown. Any other
 * method the keeper called would throw UnsupportedOperationException, so the test also shows these
 * two are all the keeper reads from an item.
 */
package com.dorrolia.df.cybertriage.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * The score keeper tracks every item with a known score and forgets one whose score falls back to
 * UNKNOWN.
 */
class ScoreKeeperTest {

    private static ThreatItem item(long recordId, CTScore score) {
        return (ThreatItem) Proxy.newProxyInstance(ThreatItem.class.getClassLoader(), new Class<?>[]{ThreatItem.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRecordId":
                            return recordId;
                        case "getScore":
                            return score;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Test
    void knownScoresAreKeptUntilTheyAreUnknownAgain() {
        ScoreKeeper keeper = new ScoreKeeper();
        // An item that is not tracked and has an UNKNOWN score is refused, while a known score is
        // accepted.
        assertFalse(keeper.canProcess(item(7, CTScore.UNKNOWN)));
        assertTrue(keeper.canProcess(item(7, CTScore.LIKELY_NONE)));

        // process returns true when it keeps the item. The kept score is the one last given,
        // NONE_MANUAL, not the LIKELY_NONE that was only checked before.
        assertTrue(keeper.process(item(7, CTScore.NONE_MANUAL)));
        assertEquals(CTScore.NONE_MANUAL, keeper.getItemScore(7L));

        // a tracked item is taken even when its new score is UNKNOWN, and then dropped
        assertTrue(keeper.canProcess(item(7, CTScore.UNKNOWN)));
        // process returns false when it drops the item, and getItemScore then reports UNKNOWN for
        // that id.
        assertFalse(keeper.process(item(7, CTScore.UNKNOWN)));
        assertEquals(CTScore.UNKNOWN, keeper.getItemScore(7L));
    }
}
