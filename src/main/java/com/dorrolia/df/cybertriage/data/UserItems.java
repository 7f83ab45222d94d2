/*
 * Keeps one UserTableEntry per user item, keyed by record id, instead of the generic threat-item
 * rows. process creates a row for an unseen id and returns true. For an id already present, it
 * passes that row and the incoming item to reloadThreatItem and returns false. getItems returns a
 * new list of the rows.
 */
package com.dorrolia.df.cybertriage.data;

import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.UserTableEntry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserItems implements ItemProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserItems.class);
    private final ConcurrentHashMap<Long, UserTableEntry> items = new ConcurrentHashMap<>(100);

    public UserItems() {
    }

    @Override
    public List<UserTableEntry> getItems() {
        return items.values().stream().collect(Collectors.toList());
    }

    @Override
    public boolean process(ThreatItem item) {
        if (items.containsKey(item.getRecordId())) {
            UserTableEntry tableEntry = items.get(item.getRecordId());
            reloadThreatItem(tableEntry, item);
            return false;
        }
        // process must only receive items accepted by canProcess, or this cast throws
        // ClassCastException.
        CTUser user = (CTUser) item;
        UserTableEntry tblEntry = UserTableEntry.getInstance(user);
        items.put(item.getRecordId(), tblEntry);
        return true;
    }

    @Override
    public boolean canProcess(ThreatItem item) {
        return (item instanceof CTUser);
    }

}
