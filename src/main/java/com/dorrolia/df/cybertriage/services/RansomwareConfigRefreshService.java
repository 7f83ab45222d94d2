/*
 * Reloads the ransomware config lists on every 960th periodic call, never on the first; with a
 * 90-second delay between calls that is about once a day.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.core.RansomwareConfigListsProvider;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.util.concurrent.atomic.AtomicLong;

public class RansomwareConfigRefreshService implements PeriodicExecTask {

    AtomicLong count = new AtomicLong(0);

    @Override
    public void execute() {
        if (count.incrementAndGet() % 960 == 0) {
            ThreatItem.LOGGER.info("Refresh ransomware config lists");
            RansomwareConfigListsProvider.get().loadConfig(false);
        }
    }
}
