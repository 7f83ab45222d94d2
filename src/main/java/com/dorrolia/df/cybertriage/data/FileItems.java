/*
 * Keeps one table row per file record id. A new file becomes a row and returns true; a repeated id
 * reloads its row on the FX thread and returns false. The raw ItemProcessor type leaves getItems'
 * list type unchecked by the interface.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Keeps track of Files items.
 */

public class FileItems implements ItemProcessor {

    private final ConcurrentHashMap<Long, ThreatItemTableEntry<CTFile>> items = new ConcurrentHashMap<>(1000);

    @Override
    public List<ThreatItemTableEntry<CTFile>> getItems() {
        return items.values().stream().collect(Collectors.toList());
    }

    @Override
    public boolean process(ThreatItem item) {
        if (items.containsKey(item.getRecordId())) {
            final ThreatItemTableEntry<CTFile> tableEntry  = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);
            return false;
        }

        // The cast matches canProcess; a new item that is not a CTFile throws ClassCastException
        // here.
        items.put(item.getRecordId(), ThreatItemTableEntry.getInstance((CTFile) item));
        return true;
    }

    @Override
    public boolean canProcess(ThreatItem item) {
        return item instanceof CTFile;
    }

}
