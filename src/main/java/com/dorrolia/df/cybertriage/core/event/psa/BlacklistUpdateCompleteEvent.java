package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;

/**
 * Announces that a bad list update has been applied, so dashboards refresh their item lists.
 */
public class BlacklistUpdateCompleteEvent extends ServiceAnnouncementBase {
}
