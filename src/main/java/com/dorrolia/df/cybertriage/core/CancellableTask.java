package com.dorrolia.df.cybertriage.core;

/**
 * Cancellation is cooperative: the task may still be running after cancelTask returns.
 */
public interface CancellableTask {
    /**
     * Tries to cancel the task. It's up to the implementing task to fulfill the request.
     */
    void cancelTask();
}
