/*
 * Marks items that match goodlist entries. startUp loads the current goodlist entries from the
 * database once and stores them in the shared Context under "sessionWhitelist". process reads that
 * set on every call: it does a match test, then fetches the matching entries and applies each
 * one's comment to the item and the database. If loading fails, the error is logged and the key is
 * left unset. process always returns SUCCESS.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntryManager;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoodlistPipelineModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    private static final Logger LOGGER = LoggerFactory.getLogger(GoodlistPipelineModule.class);

    private final static String SESSION_WHITELIST = "sessionWhitelist"; //NON-NLS

    Context context;

    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        this.context = context;
        try {
            // The whole set is loaded once per session and kept in the context, so each process
            // call does not go back to the database for entries.
            this.context.put(SESSION_WHITELIST, WatchlistEntryManager.get().loadCurrentWatchlistEntriesFromDb(WatchlistEntry.WatchlistType.Goodlist));

        } catch (TskCoreException ex) {
            LOGGER.error("Error initializing whitelist module", ex);
        }
    }

    @Override
    public void shutdown() {
        // do nothing
    }

    
    @Override
    public Result process(ThreatItem threatItem) {
        List<WatchlistEntry> goodlistMatches = new ArrayList<WatchlistEntry>();
        
        // collect the goodlist entries matching this item
        if (WatchlistEntryManager.get().isWatchlistMatch(threatItem, WatchlistEntry.WatchlistType.Goodlist,(Set<WatchlistEntry>) context.get(SESSION_WHITELIST), false)) {
            // Matching entries are only fetched after the yes/no test passes, and they are looked
            // up again against the same session set.
            goodlistMatches = WatchlistEntryManager.get().getWatchlistMatches(threatItem, WatchlistEntry.WatchlistType.Goodlist,(Set<WatchlistEntry>) context.get(SESSION_WHITELIST));
        }
        if (!goodlistMatches.isEmpty()) {
            for (WatchlistEntry match : goodlistMatches) {
                LOGGER.debug("Adding Goodlist to  {} {}", threatItem.getItemName(), match.getUserComment());
                // Runs once per matching entry, so an item that matches two goodlist entries is
                // marked twice, once with each entry's comment.
                WatchlistEntryManager.applyWhitelistToThreatItemAndDatabase(threatItem, match.getUserComment());
            }
        }
        return Result.SUCCESS;
    }
}
