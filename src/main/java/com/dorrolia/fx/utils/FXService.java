/*
 * Runs a supplier's work on one of three shared, low-priority daemon thread pools and hands the
 * result to a consumer through the JavaFX Service lifecycle. The constructor picks the pool by
 * ThreadGroupType. createTask wraps the supplier in a Task that runs on a pool thread, and
 * succeeded passes the value to the consumer once the Service reports success. All instances share
 * the static executors, queues and thread factories, so every service of one type competes for the
 * same threads. Failures are logged both by the task and by the service.
 */
package com.dorrolia.fx.utils;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FXService<V> extends Service<V> {

	/**
	 * Produces the value on a pool thread each time the service starts a new task.
	 */
	private final Supplier<V> supplier;
	/**
	 * Receives the supplier's result in succeeded, which the JavaFX Service invokes on the FX
	 * application thread.
	 */
	private final Consumer<V> consumer;

	private static final Logger LOGGER = LoggerFactory.getLogger(FXService.class);

	private static final int THREAD_POOL_SIZE = 2;
	/**
	 * Idle time in milliseconds after which a pool thread exits, core threads included.
	 */
	private static final long THREAD_TIME_OUT = 1000L;
	private static final int THREAD_POOL_SIZE_CLIENT = 16;

	// Refusing the offer until the pool is full makes the executor start new threads before queueing
	private static final BlockingQueue<Runnable> IO_QUEUE = new LinkedBlockingQueue<Runnable>() {
		@Override
		public boolean offer(final Runnable runnable) {
			// Core and maximum are both 2 here, so a refusal only lets the executor add threads
			// back up to 2 after idle ones have timed out.
			if (EXECUTOR.getPoolSize() < THREAD_POOL_SIZE) {
				return false;
			} else {
				return super.offer(runnable);
			}
		}
	};

	private static final BlockingQueue<Runnable> IO_QUEUE_ANALYTICS = new LinkedBlockingQueue<Runnable>() {
		@Override
		public boolean offer(final Runnable runnable) {
			// With core 4 and maximum 16, a task arriving while 5 threads exist is refused here,
			// so the executor starts a sixth thread. Only once 16 exist are tasks queued, and the
			// queue has no bound.
			if (EXECUTOR_ANALYTICS.getPoolSize() < THREAD_POOL_SIZE_CLIENT) {
				return false;
			} else {
				return super.offer(runnable);
			}
		}
	};


	private static final BlockingQueue<Runnable> IO_QUEUE_COR_FILE = new LinkedBlockingQueue<Runnable>() {
		@Override
		public boolean offer(final Runnable runnable) {
			// Same grow-before-queue rule as the analytics queue, checked against the
			// correlated-file pool.
			if (EXECUTOR_COR_FILE.getPoolSize() < THREAD_POOL_SIZE_CLIENT) {
				return false;
			} else {
				return super.offer(runnable);
			}
		}
	};

	private static final ThreadGroup THREAD_GROUP = AccessController.doPrivileged((PrivilegedAction<ThreadGroup>) () -> {
		return new ThreadGroup("fx service default thread group");
	});

	private static final ThreadGroup THREAD_GROUP_ANALYTICS = AccessController.doPrivileged((PrivilegedAction<ThreadGroup>) () -> {
		return new ThreadGroup("fx service load analytics group");
	});

	private static final ThreadGroup THREAD_GROUP_COR_FILE = AccessController.doPrivileged((PrivilegedAction<ThreadGroup>) () -> {
		return new ThreadGroup("fx service load correlated files group");
	});

	private static final Thread.UncaughtExceptionHandler UNCAUGHT_HANDLER = (thread, throwable) -> {
		// IllegalMonitorStateException is dropped silently. Every other uncaught throwable from
		// threads of all three factories is logged as a warning.
		if (!(throwable instanceof IllegalMonitorStateException)) {
			LOGGER.warn("Uncaught throwable in " + THREAD_GROUP.getName(), throwable);
		}
	};

	/**
	 * Threads run at the lowest priority and are daemons, so pool work never keeps the JVM from
	 * exiting.
	 */
	private static final ThreadFactory THREAD_FACTORY = run -> AccessController.doPrivileged((PrivilegedAction<Thread>) () -> {
		final Thread th = new Thread(THREAD_GROUP, run, "fx-default-svc");
		th.setUncaughtExceptionHandler(UNCAUGHT_HANDLER);
		th.setPriority(Thread.MIN_PRIORITY);
		th.setDaemon(true);
		return th;
	});


	private static final ThreadFactory THREAD_FACTORY_ANALYTICS = run -> AccessController.doPrivileged((PrivilegedAction<Thread>) () -> {
		final Thread th = new Thread(THREAD_GROUP_ANALYTICS, run, "fx-analyti-svc");
		th.setUncaughtExceptionHandler(UNCAUGHT_HANDLER);
		th.setPriority(Thread.MIN_PRIORITY);
		th.setDaemon(true);
		return th;
	});

	private static final ThreadFactory THREAD_FACTORY_COR_FILE = run -> AccessController.doPrivileged((PrivilegedAction<Thread>) () -> {
		final Thread th = new Thread(THREAD_GROUP_COR_FILE, run, "fx-cor-fle-svc");
		th.setUncaughtExceptionHandler(UNCAUGHT_HANDLER);
		th.setPriority(Thread.MIN_PRIORITY);
		th.setDaemon(true);
		return th;
	});

	/**
	 * AbortPolicy makes execute throw RejectedExecutionException when the queue refuses a task and
	 * no thread can be added.
	 */
	private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, THREAD_TIME_OUT,
			TimeUnit.MILLISECONDS, IO_QUEUE, THREAD_FACTORY, new ThreadPoolExecutor.AbortPolicy());

	private static final ThreadPoolExecutor EXECUTOR_ANALYTICS = new ThreadPoolExecutor(4, THREAD_POOL_SIZE_CLIENT,
			THREAD_TIME_OUT, TimeUnit.MILLISECONDS, IO_QUEUE_ANALYTICS, THREAD_FACTORY_ANALYTICS,
			new ThreadPoolExecutor.AbortPolicy());

	private static final ThreadPoolExecutor EXECUTOR_COR_FILE = new ThreadPoolExecutor(4, THREAD_POOL_SIZE_CLIENT,
			THREAD_TIME_OUT, TimeUnit.MILLISECONDS, IO_QUEUE_COR_FILE, THREAD_FACTORY_COR_FILE,
			new ThreadPoolExecutor.AbortPolicy());

	static {
		// Lets even core threads time out after THREAD_TIME_OUT, so an idle pool shrinks to zero
		// threads and creates new ones on demand.
		EXECUTOR.allowCoreThreadTimeOut(true);
		EXECUTOR_ANALYTICS.allowCoreThreadTimeOut(true);
		EXECUTOR_COR_FILE.allowCoreThreadTimeOut(true);
	}

	private final String name;

	public FXService(final Supplier<V> supplier, final Consumer<V> consumer, final String name) {
		this(supplier, consumer, name, ThreadGroupType.DEFAULT);
	}

	public static enum ThreadGroupType {
		DEFAULT, ANALYTICS, CORRELATED_FILE;
	}

	public FXService(final Supplier<V> supplier, final Consumer<V> consumer, final String name,
			final ThreadGroupType groupType) {
		this.supplier = supplier;
		this.consumer = consumer;
		// A null groupType throws NullPointerException from the switch. Each constant selects its
		// matching static executor, which the Service uses for every run.
		switch (groupType) {
		case ANALYTICS:
			setExecutor(EXECUTOR_ANALYTICS);
			break;
		case CORRELATED_FILE:
			setExecutor(EXECUTOR_COR_FILE);
			break;
		case DEFAULT:
		default:
			setExecutor(EXECUTOR);
			break;
		}
		this.name = name;
	}

	/** {@inheritDoc} */
	@Override
	protected Task<V> createTask() {
		return new Task<V>() {
			@Override
			protected V call() throws Exception {
				// Runs on a pool thread. An exception thrown here moves the task to FAILED instead
				// of propagating.
				return supplier.get();
			}

			@Override
			protected void failed() {
				// Logs at task level. The service's own failed override logs the same exception
				// again.
				LOGGER.error("Error during fx task Execution ", getException());
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	protected void succeeded() {
		super.succeeded();
		// Runs on the FX application thread after the task's value is set. getValue returns the
		// supplier's result, which may be null.
		consumer.accept(getValue());
	}

	/** {@inheritDoc} */
	@Override
	protected void failed() {
		super.failed();
		LOGGER.error("Error occurred while loading data into table columns.", getException());
	}

	/** {@inheritDoc} */
	@Override
	protected void executeTask(final Task<V> task) {
		// Delegates unchanged to Service, which hands the task to the executor chosen in the
		// constructor.
		super.executeTask(task);
	}

}
