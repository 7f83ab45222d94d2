/*
 * Turns web-artifact items into connection table rows keyed by record id, using
 * ConnectionTableEntry rather than ThreatItemTableEntry. A repeated id is sent to reloadThreatItem
 * with its existing row, and process returns false. Otherwise a new row is stored and true is
 * returned. getItems copies all rows into a new list.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ConnectionTableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class WebArtifactItems implements ItemProcessor {

    private final ConcurrentHashMap<Long, ConnectionTableEntry<? extends NetworkConnectionDescriptor>> items = new ConcurrentHashMap<>(5000);

    @Override
    public List<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> getItems() {
        return items.values().stream().collect(Collectors.toList());
    }

    @Override
    public boolean process(ThreatItem item) {
        if (items.containsKey(item.getRecordId())) {
            ConnectionTableEntry<? extends NetworkConnectionDescriptor> tableEntry = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);
            return false;
        }
        // The cast assumes canProcess accepted the item, and the row is built with null as the
        // second argument to newInstance.
        items.put(item.getRecordId(), ConnectionTableEntry.newInstance((CTWebArtifact) item, null));
        return true;

    }

    @Override
    public boolean canProcess(ThreatItem item) {
        return (item instanceof CTWebArtifact);
    }

}
