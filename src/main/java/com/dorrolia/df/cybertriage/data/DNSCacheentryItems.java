/*
 * Builds one connection table row per DNS cache entry record id. A new entry becomes a row and
 * returns true; a repeated id reloads the existing row on the FX thread and returns false. Unlike
 * ActiveConnectionItems, no listening-port map is given to the row factory, and no direction is
 * set here.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTDNSCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.ConnectionTableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Keeps track of DNS entries.
 *
 * Produces ConnectionTableEntry objects for display
 */
public class DNSCacheentryItems implements ItemProcessor {

    private final ConcurrentHashMap<Long, ConnectionTableEntry<? extends NetworkConnectionDescriptor>> items = new ConcurrentHashMap<>(3000);

    @Override
    public List<ConnectionTableEntry<? extends NetworkConnectionDescriptor>> getItems() {
        return items.values().stream().collect(Collectors.toList());
    }

    @Override
    public boolean process(ThreatItem item) {
        if (items.containsKey(item.getRecordId())) {
            final ConnectionTableEntry<? extends NetworkConnectionDescriptor> tableEntry  = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);
            return false;
        }

        // The cast depends on canProcess admitting only CTDNSCacheEntry; a new item that is not a
        // NetworkConnectionDescriptor throws ClassCastException.
        final NetworkConnectionDescriptor connection = (NetworkConnectionDescriptor) item;
        // Null stands where ActiveConnectionItems passes its listening-port map.
        items.put(item.getRecordId(), ConnectionTableEntry.newInstance(connection, null));
        return true;
    }

    @Override
    public boolean canProcess(ThreatItem item) {
        return item instanceof CTDNSCacheEntry;
    }

}
