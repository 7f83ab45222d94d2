/*
 * Passes threat-item score changes on to the correlation store. On each ThreatItemScoreChangeEvent
 * the item is looked up in the session cache by collection id and UUID. If it is found, its new
 * score is queued on CorrelatedItemsPersistenceManager; if not, the event is dropped.
 */
package com.dorrolia.df.cybertriage.core.correlation;

import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemScoreChangeEvent;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;

public class CorrelatedItemsEventListener {

    /**
     * Registers with both the synchronous and the asynchronous event bus, so handle may run on
     * either bus's thread.
     */
    CorrelatedItemsEventListener() {
        GlobalEventManager.get().registerEventSubscriber(this);
        GlobalEventManager.getAsync().registerEventSubscriber(this);
    }

    @Subscribe
    public void handle(ThreatItemScoreChangeEvent event) {
        final Optional<ThreatItem> threatItemOpt = CachedSessionItems.get().getItemsFromCache(event.getCollectionId(), event.getThreatItemUUID());
        if (threatItemOpt.isPresent()) {
                 CorrelatedItemsPersistenceManager.getInstance().updateCorrelatedItemScore(threatItemOpt.get(), event.getNewScore());
        }
       

    }
    
}
