/*
 * Exposes the throttled dispatch of ThrottledTaskProcessor as public submit methods for plain
 * Runnables. A task starts on a pooled thread up to the configured delay later, and a newer task
 * submitted under the same name before that replaces the older one.
 */
package com.dorrolia.df.cybertriage.utils;

/**
 * Executes submitted tasks asynchronously after a throttling delay.
 */
public class ThrottledAsyncExecutor extends ThrottledTaskProcessor {

    /**
     * Creates a throttled executor.
     *
     * @param delay
     * @param name Name of the throttled service
     */
    public ThrottledAsyncExecutor(long delay, String name) {
        super(delay, name);

    }

    /**
     * Dispatches the task provided. May take up to 'delay' milliseconds time to
     * start execution
     *
     * @param runnableTask
     */
    final public void submit(final Runnable runnableTask) {
        // Uses the shared default key, so unnamed submissions within one delay window collapse to
        // the latest.
        super.dispatch(runnableTask);
    }

    /**
     * Dispatches the task provided. May take up-to 'delay' milliseconds time to
     * be executed. If an existing task with the same activity-name is present
     * in the queue, it is replaced.
     *
     * @param name task name
     * @param runnableTask the task
     */
    final public void submit(final String name, final Runnable runnableTask) {
        // Different names are throttled independently; each gets its own scheduled run.
        super.dispatch(name, runnableTask);
    }
    
}
