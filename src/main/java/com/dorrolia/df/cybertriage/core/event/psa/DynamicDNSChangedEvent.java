package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;

/**
 * Announces that the dynamic DNS domain list has changed, so the options panel reloads it.
 */
public class DynamicDNSChangedEvent extends ServiceAnnouncementBase {
}
