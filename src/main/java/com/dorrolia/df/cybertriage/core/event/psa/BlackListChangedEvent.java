package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;

/**
 * Announces that the bad list (black list) entries have changed, so open watchlist panels reload.
 */
public class BlackListChangedEvent extends ServiceAnnouncementBase {
}
