package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;

/**
 * Announces that the good list (white list) entries have changed, so open watchlist panels reload.
 */
public class WhiteListChangedEvent extends ServiceAnnouncementBase {
}
