/*
 * Collects table rows for items scored NOTABLE or NOTABLE_MANUAL. canProcess also admits any
 * record id already held, so a later rescore of that item reaches its row through a reload.
 * getItems filters rows by their current score, so a row whose score dropped stays stored but is
 * hidden and uncounted.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Keeps track of suspicious items.
 *
 */
public class BadItems implements ItemProcessor<List<ThreatItemTableEntry<ThreatItem>>> {

    private final ConcurrentHashMap<Long, ThreatItemTableEntry<ThreatItem>> items = new ConcurrentHashMap<>(100);

    @Override
    public boolean process(ThreatItem item) {

        if (items.containsKey(item.getRecordId())) {
            final ThreatItemTableEntry<ThreatItem> tableEntry = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);
            return false;
        }

        items.put(item.getRecordId(), ThreatItemTableEntry.getInstance(item));
        return true;

    }

    @Override
    public boolean canProcess(ThreatItem item
    ) {
        // Known ids pass whatever their new score, so a downgraded item reloads its row instead of
        // leaving a stale notable score on it.
        if (items.containsKey(item.getRecordId())) {
            return true;
        }

        return item.getScore().compareTo(CTScore.NOTABLE) == 0 || item.getScore().compareTo(CTScore.NOTABLE_MANUAL) == 0;
    }

    @Override
    public List<ThreatItemTableEntry<ThreatItem>> getItems() {
        return items.values().stream()
                .filter(item -> (item.getScore().compareTo(CTScore.NOTABLE) == 0 || item.getScore().compareTo(CTScore.NOTABLE_MANUAL) == 0))
                .collect(Collectors.toList());
    }
    
    @Override
    public long getSuspiciousItemCount() {
        // Overrides the default LIKELY_NOTABLE count: here every row passing the NOTABLE filter
        // counts.
        return getItems().size();
    }
}
