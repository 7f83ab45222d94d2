package com.dorrolia.df.cybertriage.core.event.psa;

import com.dorrolia.df.cybertriage.core.event.ServiceAnnouncementBase;

/**
 * Asks the running service to shut down; posted by the admin REST endpoint.
 */
public class CTServiceShutdownRequestEvent extends ServiceAnnouncementBase {
}
