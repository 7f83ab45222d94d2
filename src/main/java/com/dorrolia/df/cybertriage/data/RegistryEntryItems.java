/*
 * Collects registry-entry configuration items as table rows keyed by record id, for callers that
 * check canProcess before passing an item to process. An id seen before is not added again: its
 * existing row is handed to reloadThreatItem with the new item, and process returns false.
 * getItems copies the current rows into a new list.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class RegistryEntryItems implements ItemProcessor {

    /**
     * The capacity is only a starting size, and the map grows past it as needed.
     */
    private final ConcurrentHashMap<Long, ThreatItemTableEntry<CTConfig>> items = new ConcurrentHashMap<>(1000);

    @Override
    public List<ThreatItemTableEntry<CTConfig>> getItems() {
        return items.values().stream().collect(Collectors.toList());
    }

    @Override
    public boolean process(ThreatItem item) {
        if (items.containsKey(item.getRecordId())) {
            ThreatItemTableEntry<CTConfig> tableEntry = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);
            return false;
        }
        // The cast depends on canProcess having accepted the item, because any other type throws
        // ClassCastException here.
        items.put(item.getRecordId(), ThreatItemTableEntry.getInstance((CTConfig) item));
        return true;
    }

    @Override
    public boolean canProcess(ThreatItem item) {
        return (item instanceof CTConfig) && ((CTConfig) item).getSubType().equals(CTConfig.ConfigItemType.REGISTRY_ENTRY);
    }

}
