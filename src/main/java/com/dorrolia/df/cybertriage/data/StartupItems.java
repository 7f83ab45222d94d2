/*
 * Collects startup-program configuration items as table rows keyed by record id. process returns
 * true only when it creates a row; for a repeated id it passes the existing row and the new item
 * to reloadThreatItem and returns false. getItems returns a fresh list of all rows.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class StartupItems implements ItemProcessor {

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
        // The cast assumes canProcess has already accepted the item, so other types throw
        // ClassCastException.
        items.put(item.getRecordId(), ThreatItemTableEntry.getInstance((CTConfig) item));
        return true;

    }

    @Override
    public boolean canProcess(ThreatItem item) {
        return (item instanceof CTConfig) && ((CTConfig) item).getSubType().equals(CTConfig.ConfigItemType.STARTUP_PROGRAM);
    }
}
