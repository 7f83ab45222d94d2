/*
 * Coalesces requests by name: dispatch stores the newest Runnable per name in a map and, only for
 * the first request of a name, schedules a job that after the delay removes whatever Runnable is
 * then stored and runs it on a cached pool. A single fair semaphore guards both the store and the
 * removal. For example, with delay 500, A at t=0 and B at t=200 under one name leave B in the map,
 * and at t=500 only B runs; a request at t=600 schedules a new job.
 */
package com.dorrolia.df.cybertriage.utils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the provided task per configured intervale. If another request is
 * received within the interval, the previous request is discarded.
 */
public abstract class ThrottledTaskProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThrottledTaskProcessor.class.getName());
    /**
     * One scheduler thread fires all the delayed jobs, so the tasks themselves are handed to the
     * pool rather than run here.
     */
    private final ScheduledExecutorService throttledSchExeService;
    /**
     * Runs the tasks; being a cached pool, long tasks do not hold up later scheduled jobs.
     */
    private final Executor runnableExecutor;
    /**
     * The presence of a name means a job is already scheduled for it; the value is the newest task
     * to run.
     */
    private final ConcurrentHashMap<String, Runnable> runnableTaskMap = new ConcurrentHashMap<>();
    private final long delay;
    /**
     * One permit makes check-and-put in dispatch and remove in the scheduled job mutually
     * exclusive, so a task stored just as the job fires is never left without a scheduled run.
     */
    private final Semaphore available = new Semaphore(1, true);

    /**
     * Creates a new ThrottledProcessor that dispatches tasks after 'delay'
     * milliseconds.
     *
     * @param delay
     * @param name Name of the throttled service
     */
    public ThrottledTaskProcessor(long delay, String name) {
        this.delay = delay;
        this.throttledSchExeService = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("TS-" + name).build());
        this.runnableExecutor = Executors.newCachedThreadPool(new ThreadFactoryBuilder().
                setNameFormat("TR-" + name).build());
    }

    /**
     * Dispatches the runnable provided. May take up to 'delay'
     * milliseconds time to start execution, and will be executed in one of the
     * threads from runnableExecutor
     *
     * @param runnableTask
     */
    protected final void dispatch(final Runnable runnableTask) {
        dispatch("DEFAULT", runnableTask);
    }

    /**
     * Dispatches the task provided. May take up-to 'delay' milliseconds
     * time to be executed. If an existing task with the same activity-name is
     * present in the queue, it is replaced.
     *
     * @param name task name
     * @param runnableTask the task
     */
    protected final void dispatch(final String name, final Runnable runnableTask) {

        try {
            available.acquire();
            // A pending name only has its task replaced; no second job is scheduled, so the wait
            // is measured from the first request.
            if (runnableTaskMap.containsKey(name)) {
                runnableTaskMap.put(name, runnableTask);
                LOGGER.trace("Requesting {}", name);
            }
            else {
                runnableTaskMap.put(name, runnableTask);
                throttledSchExeService.schedule(() -> {
                    try {
                        // Acquired before removal so dispatch cannot put a task between the remove
                        // and the next containsKey check.
                        available.acquire();
                        // Removing the entry ends the window; the next dispatch for this name
                        // schedules a fresh job.
                        Runnable task = runnableTaskMap.remove(name);
                        LOGGER.trace("Scheduling {}", name);
                        if (Objects.nonNull(task)) {
                            // Handing off to the pool returns at once, so the permit is released
                            // without waiting for the task.
                            runnableExecutor.execute(task);
                        }
                    } catch (InterruptedException interruptedEx) {
                        LOGGER.error("InterruptedException ", interruptedEx);
                    } catch (Throwable t) {
                        LOGGER.error("Unknown Error occurred ", t);
                    } finally {
                        available.release();
                    }
                }, delay, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException ex) {
            LOGGER.error("InterruptedException ", ex);
        } finally {
            // Released on every path, including when scheduling was skipped because the name was
            // pending.
            available.release();
        }

    }

}
