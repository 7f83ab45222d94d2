/*
 * Keeps one table row per user-accessed-data item, keyed by record id. A repeated id updates its
 * existing row through reloadThreatItem and makes process return false, while a new id adds a row
 * and returns true. getItems hands back a new list of the current rows.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class UserAccessedDataItems implements ItemProcessor {

    private final ConcurrentHashMap<Long, ThreatItemTableEntry<CTUserAccessedData>> items = new ConcurrentHashMap<>(50);

    @Override
    public List<ThreatItemTableEntry<CTUserAccessedData>> getItems() {
        return items.values().stream().collect(Collectors.toList());
    }

    @Override
    public boolean process(ThreatItem item) {
        if (items.containsKey(item.getRecordId())) {
            ThreatItemTableEntry<CTUserAccessedData> tableEntry = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);
            return false;
        }
        // The cast is only valid for items that canProcess accepted, and any other type throws
        // ClassCastException.
        items.put(item.getRecordId(), ThreatItemTableEntry.getInstance((CTUserAccessedData) item));
        return true;

    }

    @Override
    public boolean canProcess(ThreatItem item) {
        return (item instanceof CTUserAccessedData);
    }

}
