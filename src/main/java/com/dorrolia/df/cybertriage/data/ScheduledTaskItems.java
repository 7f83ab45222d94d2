/*
 * Collects scheduled-task configuration items as table rows keyed by record id, and also indexes
 * each new row by its name. process sends a known record id's row to reloadThreatItem and returns
 * false, and otherwise creates a row and returns true. getItems reads only the id-keyed map.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ScheduledTaskItems implements ItemProcessor {

    private final ConcurrentHashMap<Long, ThreatItemTableEntry<CTConfig>> items = new ConcurrentHashMap<>(1000);
    /**
     * This index is filled only when a row is created. If two rows share a name, only the later
     * one stays here, while both stay in items.
     */
    private final ConcurrentHashMap<String, ThreatItemTableEntry<CTConfig>> itemNamesView = new ConcurrentHashMap<>(1000);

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
        } else if (item instanceof CTConfig) {
            ThreatItemTableEntry row = ThreatItemTableEntry.getInstance(item);
            items.put(item.getRecordId(), row);
            itemNamesView.put(row.getName(), row);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canProcess(ThreatItem item) {
        return ((item instanceof CTConfig) && ((CTConfig) item).getSubType() == CTConfig.ConfigItemType.SCHEDULED_TASK);
    }

}
