/*
 * Flags threat items that match entries of the Badlist watchlist. startUp loads the current
 * Badlist entries from the database once and stores them in the shared Context, and process reads
 * that set back for each item. Each partial match adds a likely-notable analysis result to the
 * item. Each full match is applied to the item and the database, scored notable if the entry was
 * user-entered and likely notable otherwise. startUp must run before process, because process
 * reads both the context field and the stored set.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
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

public class BadlistPipelineModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    private static final Logger LOGGER = LoggerFactory.getLogger(BadlistPipelineModule.class);
    /**
     * Context key under which the loaded Badlist set is shared between startUp and process.
     */
    private static final String SESSION_BLACKLIST = "sessionBlacklist";

    Context context; 
    
    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        // Kept in the field so that process can reach the stored set; if process runs before
        // startUp, this field is still null.
        this.context = context;
        try {
            this.context.put(SESSION_BLACKLIST,
                    WatchlistEntryManager.get().loadCurrentWatchlistEntriesFromDb(WatchlistEntry.WatchlistType.Badlist));
        } catch (TskCoreException ex) {
            // Wraps the database failure so that the pipeline sees a module start-up error that
            // keeps the original cause.
            throw new ModuleInitializeException("Error initializing blacklist module",ex);
        }
    }

    @Override
    public void shutdown() {
    }

    @Override
    public Result process(ThreatItem threatItem) {
        // The context value is cast unchecked to Set<WatchlistEntry>; it is the set that startUp
        // stored under this key.
        List<WatchlistEntry> partialBlacklistMatches = WatchlistEntryManager.get().getPartialBlacklistMatches(threatItem, (Set<WatchlistEntry>) context.get(SESSION_BLACKLIST));
        for (WatchlistEntry e : partialBlacklistMatches) {
            LOGGER.debug("adding Partial matches {} {}", threatItem.getItemName(), e.getUserComment());
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(threatItem, CTAnalysisResult.CTAnalysisResultType.BADLIST_PARTIAL_HIT, CTScore.LIKELY_NOTABLE, e.getUserComment());
        }
        List<WatchlistEntry> blacklistMatches = new ArrayList<>();
        // Full matches are fetched only when isWatchlistMatch reports a hit; otherwise the list
        // stays empty and the item is left unchanged.
        if (WatchlistEntryManager.get().isWatchlistMatch(threatItem, WatchlistEntry.WatchlistType.Badlist, (Set<WatchlistEntry>) context.get(SESSION_BLACKLIST), false)) {
            blacklistMatches = WatchlistEntryManager.get().getWatchlistMatches(threatItem, WatchlistEntry.WatchlistType.Badlist, (Set<WatchlistEntry>) context.get(SESSION_BLACKLIST));
        }

        if (blacklistMatches.isEmpty()) {
            return Result.SUCCESS;
        } else {
            for (WatchlistEntry match : blacklistMatches) {

                LOGGER.debug("Adding Blacklist to  {} {}", threatItem.getItemName(), match.getUserComment());
                CTScore score = CTScore.LIKELY_NOTABLE;
                // Example: an entry in state USER_ENTERED is applied as NOTABLE, while any other
                // state keeps LIKELY_NOTABLE.
                if (match.getState() == WatchlistEntry.WatchlistState.USER_ENTERED) {
                    score = CTScore.NOTABLE;
                }
                WatchlistEntryManager.applyBlacklistToThreatItemAndDatabase(threatItem, match.getUserComment(), score);
            }
            // Both branches return SUCCESS; matches affect the item only through the side effects
            // above.
            return Result.SUCCESS;
        }
    }
}
