/*
 * Keeps one table row per Windows event item, keyed by record id. process adds a row and returns
 * true for an unseen id. For a known id it hands the existing row and the new item to
 * reloadThreatItem and returns false. getItems returns a fresh list of the rows.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class WindowsEventItems implements ItemProcessor {

    private final ConcurrentHashMap<Long, ThreatItemTableEntry<CTWindowsEvent>> items = new ConcurrentHashMap<>(50);

    @Override
    public List<ThreatItemTableEntry<CTWindowsEvent>> getItems() {
        return items.values().stream().collect(Collectors.toList());
    }

    @Override
    public boolean process(ThreatItem item) {
        if (items.containsKey(item.getRecordId())) {
            ThreatItemTableEntry<CTWindowsEvent> tableEntry = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);
            return false;
        }
        // The cast is valid only for items canProcess accepted, so any other type throws
        // ClassCastException.
        items.put(item.getRecordId(), ThreatItemTableEntry.getInstance((CTWindowsEvent) item));
        return true;

    }

    @Override
    public boolean canProcess(ThreatItem item) {
        return (item instanceof CTWindowsEvent);
    }

}
