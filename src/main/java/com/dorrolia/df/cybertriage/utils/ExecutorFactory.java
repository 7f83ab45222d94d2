/*
 * Hands out the app's shared thread pools as process-wide singletons. The pipeline and
 * remote-launch pools are created on first request, sized by the licensed maximum of concurrent
 * collections. The DNS, event-dispatch, startup and scheduling executors are built eagerly when
 * the class loads. Every pool names its threads with a numbered pattern so they can be told apart
 * in thread dumps.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ExecutorFactory {

    private static ExecutorService PIPELINE_POOL;

    /**
     * Factory method to retrieve the {@link ExecutorService} used to run CT pipelines, sized by the
     * license's maximum number of concurrent collections.
     *
     * @return the pool to run CT pipelines.
     */
    synchronized public static ExecutorService getPipelinePool() {
        // The license is read only on the first call, so a later license change does not resize a
        // pool that already exists.
        if (Objects.isNull(PIPELINE_POOL)) {
            PIPELINE_POOL = Executors
                .newFixedThreadPool(LicenseManager.getInstance().getLicense().getMaxConcurrentCollections(),
                    new ThreadFactoryBuilder().setNameFormat("Pipeline-Factory-Thread-%d").build());
        }
        return PIPELINE_POOL;
    }

    private static ExecutorService PS_EXEC_LAUNCH_POOL;

    /**
     * Same lazy, license-sized scheme as the pipeline pool, but a separate pool, so launches don't
     * compete with pipeline threads.
     */
    synchronized public static ExecutorService getPsExecLaunchPool() {
        if (Objects.isNull(PS_EXEC_LAUNCH_POOL)) {
            PS_EXEC_LAUNCH_POOL = Executors
                .newFixedThreadPool(LicenseManager.getInstance().getLicense().getMaxConcurrentCollections(),
                    new ThreadFactoryBuilder().setNameFormat("psexec-launch-%d").build());
        }
        return PS_EXEC_LAUNCH_POOL;
    }

    /**
     * Fixed at five threads whatever the license allows.
     */
    private static final ExecutorService DNS_LOOKUP_POOL = Executors.newFixedThreadPool(5,
        new ThreadFactoryBuilder().setNameFormat("DNS-resolver-Thread-%d").build()); 

    private static final ExecutorService ASYNC_EVENT_DISPATCH_EXECUTOR = Executors.newFixedThreadPool(5,
        new ThreadFactoryBuilder().setNameFormat("Async-Event-Dispatcher-%d").build());

    private static final ExecutorService STARTUP_EXECUTOR_SERVICE_POOL = Executors.newFixedThreadPool(5,
        new ThreadFactoryBuilder().setNameFormat("Startup-task-%d").build());

    /**
     * A single thread, so scheduled tasks run one at a time and a long task delays the ones after
     * it.
     */
    private static final ScheduledExecutorService BATCH_EXECUTOR = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder().setNameFormat("Batch-Executor-%d").build());

    /**
     * thread pool for event dispatcher
     * @return the asynchronous event dispatch {@link ExecutorService}
     */
    public static ExecutorService getEventDispatcherExecutor() {
        return ASYNC_EVENT_DISPATCH_EXECUTOR;
    }
    
    public static ExecutorService getStartupExecutorService() {
        return STARTUP_EXECUTOR_SERVICE_POOL;
    }

    public static ExecutorService getDNSLookupExecutorService() {
        return DNS_LOOKUP_POOL;
    }

    /**
     * Returns a common single-threaded scheduler to schedule background updates.
     */    
    public static ScheduledExecutorService getTimer() {
        return BATCH_EXECUTOR;
    }
}
