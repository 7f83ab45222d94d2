/*
 * Keeps one row per process-instance record id and returns the rows for a given list of processes.
 * getTableEntries first runs each instance through process, which creates a missing row or reloads
 * an existing one on the FX thread. It then looks up each row and returns them in input order. A
 * process listed twice yields the same row twice, and an empty list gives an empty result.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ProcessInstanceItems implements ItemProcessor {

    private final ConcurrentHashMap<Long, ThreatItemTableEntry<CTProcessInstance>> items = new ConcurrentHashMap<>(1000);

    @Override
    public List<ThreatItemTableEntry<CTProcessInstance>> getItems() {
        return items.values().stream().collect(Collectors.toList());
    }

    @Override
    public boolean process(ThreatItem item) {
        if (items.containsKey(item.getRecordId())) {
            final ThreatItemTableEntry<CTProcessInstance> tableEntry  = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);
            return false;
        }

        // The cast matches canProcess; a new item that is not a CTProcessInstance throws
        // ClassCastException.
        items.put(item.getRecordId(), ThreatItemTableEntry.getInstance((CTProcessInstance) item));
        return true;
    }

    @Override
    public boolean canProcess(ThreatItem item) {
        return item instanceof CTProcessInstance;
    }

    public List<ThreatItemTableEntry<CTProcessInstance>> getTableEntries( List<CTProcessInstance> processInstances) {
        final List<ThreatItemTableEntry<CTProcessInstance>> tableEntries = new ArrayList<>();
        for (final CTProcessInstance inst : processInstances) {
            // The return value is ignored; either way the row now exists under this record id, and
            // a known row is refreshed with this instance.
            process(inst); // in case it's not here
            final ThreatItemTableEntry<CTProcessInstance> te = items.get(inst.getRecordId());
            if (Objects.nonNull(te)) {
                tableEntries.add(te);
            }
        }
        return tableEntries;
    }

}
