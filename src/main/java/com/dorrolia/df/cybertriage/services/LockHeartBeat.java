/*
 * Renews the lock on the currently open incident on each periodic call, with this client's bearer
 * id as the holder.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.utils.CTHostIDGenerationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockHeartBeat implements PeriodicExecTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(LockHeartBeat.class);

    @Override
    public void execute() {
        Long currentIncident = GlobalState.getCurrentlyOpenIncidentId();
        // -999 marks that no incident is open
        if (currentIncident.longValue() == -999L) {
            return;
        }
        LOGGER.debug("Updating lock for incident {}", currentIncident);
        try {
            // Any failure, errors included, is logged and swallowed so that it never escapes to
            // the caller; the next call tries again.
            IncidentManager.getInstance().updateLock(currentIncident, CTHostIDGenerationUtil.generateBearerIdForClient());
        } catch (Throwable ex) {
            LOGGER.error("Failed to update lock for incident {}", currentIncident);
        }
    }
    
}
