/*
 * Periodic task whose execute triggers the server stale-session sweep on every 960th call only.
 * incrementAndGet hands each call a distinct count, so concurrent calls still trigger exactly one
 * sweep per 960 calls.
 */
package com.dorrolia.df.cybertriage.services;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionCleanupService implements PeriodicExecTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionCleanupService.class);

    //cleanup runs only on every 960th execution
    AtomicLong count = new AtomicLong(0);

    @Override
    public void execute() {
        if (count.incrementAndGet() % 960 == 0) {
            LOGGER.info("Clean up stuck sessions");
            SessionCleanupManager.get().cleanUpSessionsPeriodically();
        }
    }

}
