/*
 * Two Guava event-bus subscribers, one for newly ingested items and one for changed threat items,
 * that both clear the CachedSessionItems entries of the event's collection id; the listener keeps
 * no state of its own.
 */
package com.dorrolia.df.cybertriage.listener;

import com.dorrolia.df.cybertriage.core.event.session.NewItemIngestedEvent;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemChangeEvent;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.google.common.eventbus.Subscribe;

/**
 * Drops the cached items of a collection whose items change while no session review shows it, so
 * the collection is loaded afresh when it is next opened. The home and incident views register it
 * in client mode, where these events come from the server.
 */
public class CacheClearListener {

    @Subscribe
    public void handle(NewItemIngestedEvent event) {
        // Only the collection named by the event is cleared; caches of other collections stay.
        CachedSessionItems.get().clearCachesForCollection(event.getCollectionId());
    }

    @Subscribe
    public void handle(ThreatItemChangeEvent event) {
        CachedSessionItems.get().clearCachesForCollection(event.getCollectionId());
    }
}
