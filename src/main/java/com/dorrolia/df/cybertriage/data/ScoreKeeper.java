/*
 * Remembers the score of every item whose score is known, keyed by record id, so getItemScore can
 * answer lookups without table rows. canProcess and process work as a pair: an id already held is
 * always accepted again, so when its score falls back to UNKNOWN, process drops it from the map.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("squid:MaximumInheritanceDepth")
public class ScoreKeeper implements ItemProcessor<List<ThreatItemTableEntry<ThreatItem>>> {
    
    private final ConcurrentHashMap<Long, CTScore> items = new ConcurrentHashMap<>(100000);

    @Override
    public List<ThreatItemTableEntry<ThreatItem>> getItems() {
        return Collections.emptyList();
    }

    @Override
    public boolean process(ThreatItem item) {
        if (item.getScore() == CTScore.UNKNOWN) {
            items.remove(item.getRecordId());
            return false;
        } else {
            items.put(item.getRecordId(), item.getScore());
            return true;
        }
    }

    @Override
    public boolean canProcess(ThreatItem item) {
        if (items.containsKey(item.getRecordId())) {
            return true;
        }
        // This depends on the declaration order of CTScore, so only constants declared after
        // UNKNOWN count as scored.
        if (item.getScore().ordinal() > CTScore.UNKNOWN.ordinal()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public long getSuspiciousItemCount() {
        return getItems().size();
    }

    public CTScore getItemScore(Long recordId) {
        // Ids never stored, or removed after an UNKNOWN score, read back as UNKNOWN.
        return items.getOrDefault(recordId, CTScore.UNKNOWN);
    }
}
