/*
 * Runs every registered task in turn on one background thread. The first pass starts 40 seconds
 * after first use, and each later pass starts 90 seconds after the previous one ends.
 */
package com.dorrolia.df.cybertriage.services;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodicExecutionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PeriodicExecutionService.class);
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1,
            new ThreadFactoryBuilder().setNameFormat("Periodic-Exec-Svc").build());
    private final int DELAY = 90;
    /**
     * Copy-on-write lets registerTask run during a pass; the running loop keeps its snapshot, so a
     * new task first runs on the next pass.
     */
    private final List<PeriodicExecTask> tasks = new CopyOnWriteArrayList<>();

    /**
     * Scheduling happens in the private constructor, so it begins when get is first called and the
     * holder class creates the single instance.
     */
    private PeriodicExecutionService() {
        /**
         * sheedule task that goes over each tasks
         * periodicallly
         */
        scheduler.scheduleWithFixedDelay(() -> {
            for (PeriodicExecTask task : tasks) {
                // Each task is guarded on its own: a throwing task is logged and the rest still
                // run, and since nothing escapes the loop the scheduler keeps repeating it.
                try {
                    task.execute();
                } catch (Throwable ex) {
                    LOGGER.error("Error running Periodic Task ", ex);
                }
            }
        }, 40, DELAY, TimeUnit.SECONDS);
    }

    public static PeriodicExecutionService get() {
        return HOLDER.INSTANCE;
    }

    private static class HOLDER {

        private static PeriodicExecutionService INSTANCE = new PeriodicExecutionService();
    }

    public void registerTask(PeriodicExecTask task) {
        tasks.add(task);
    }
    
    public void shutdown() {
        LOGGER.debug("calling shutdown on PeriodicExecutionService scheduler");
        scheduler.shutdown();
        try {
            // Waits up to one second for a pass in progress to finish; shutdown does not interrupt
            // it.
            scheduler.awaitTermination(1000, TimeUnit.MILLISECONDS);
            LOGGER.debug("PeriodicExecutionService scheduler is shutdown");
        } catch (InterruptedException ex) {
            LOGGER.error("PeriodicExecutionService scheduler did not shutdown before timeout");
        }
    }
}
