package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;

/**
 * Announces that the stored watchlists changed and every watchlist manager must reload them.
 */
public class WatchlistReloadNeeded extends ServiceAnnouncementBase {
}
