/*
 * Tracks items scored LIKELY_NOTABLE or LIKELY_NOTABLE_MANUAL as table rows keyed by record id.
 * canProcess lets in new items only with one of those two scores, but it always lets in ids it
 * already holds, so their later versions reach process and reloadThreatItem. Rows are never
 * removed; getItems instead filters on each row's current score when it is read.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SuspiciousItems implements ItemProcessor<List<ThreatItemTableEntry<ThreatItem>>> {

    private final ConcurrentHashMap<Long, ThreatItemTableEntry<ThreatItem>> items = new ConcurrentHashMap<>(1000);

    @Override
    public List<ThreatItemTableEntry<ThreatItem>> getItems() {
        // For example, if a row stored as LIKELY_NOTABLE later has some other score, it stays in
        // the map but is left out here. It appears again once its score is back to one of the two
        // values.
        return items.values().stream()
                .filter(item -> item.getScore().compareTo(CTScore.LIKELY_NOTABLE) == 0 || item.getScore().compareTo(CTScore.LIKELY_NOTABLE_MANUAL) == 0)
                .collect(Collectors.toList());
    }

    @Override
    public boolean process(ThreatItem item) {
        if (items.containsKey(item.getRecordId())) {
            ThreatItemTableEntry<ThreatItem> tableEntry = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);
            return false;
        }
        items.put(item.getRecordId(), ThreatItemTableEntry.getInstance(item));
        return true;
    }

    @Override
    public boolean canProcess(ThreatItem item) {
        if (items.containsKey(item.getRecordId())) {
            return true;
        }
        return item.getScore().compareTo(CTScore.LIKELY_NOTABLE) == 0 || 
               item.getScore().compareTo(CTScore.LIKELY_NOTABLE_MANUAL) == 0;
    }

}
