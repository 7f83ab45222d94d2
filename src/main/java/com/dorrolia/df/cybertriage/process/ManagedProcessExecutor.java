/*
 * Starts the command's process, reads its error and output streams through the command's handlers
 * on daemon threads, waits for the exit, and gives the exit code and handler results to an
 * optional post processor before returning the code. cancel() may be called from another thread:
 * it shares the process and the cancelled flag with call() under the executor's lock, so a cancel
 * before start prevents the start and a later one kills the process tree. An interrupt while
 * waiting kills the process and is rethrown.
 */
package com.dorrolia.df.cybertriage.process;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.input.NullInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one ICommand as an operating system process and waits for it. The command's error and
 * output handlers read the process streams on their own threads; their results and the exit code
 * then go to the optional post processor, and call() returns the exit code. A process that cannot
 * be started gives the exit code -1 and empty results.
 *
 * @param <E> result type of the command's error handler
 * @param <O> result type of the command's output handler
 */
public class ManagedProcessExecutor<E, O> implements Callable<Integer> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManagedProcessExecutor.class);

    /**
     * Exit code reported when the process could not be started or was cancelled before it
     * started.
     */
    public static final int NOT_STARTED_EXIT_CODE = -1;

    /**
     * Receives the exit code and the results of the error and output handlers once the process
     * has ended. A result is empty when the command has no such handler or the handler failed.
     */
    @FunctionalInterface
    public interface PostProcessor<T, E, O> {

        void process(T exitCode, Optional<E> errors, Optional<O> output);
    }

    private final ICommand<E, O> command;
    /**
     * Stored with the command's output type even when the given post processor declares another
     * one; see the three-argument constructor.
     */
    private final Optional<PostProcessor<Integer, E, O>> postProcessor;
    private final Logger logger;

    /**
     * Both are only read and written while holding the lock on this, which call() and cancel()
     * share.
     */
    private Process process;
    private boolean cancelled = false;

    public ManagedProcessExecutor(ICommand<E, O> command) {
        this(command, Optional.empty());
    }

    /**
     * The post processor may declare a different output type than the command, e.g. Void when it
     * only looks at the error lines; it must then leave the output argument alone.
     */
    public ManagedProcessExecutor(ICommand<E, O> command, Optional<? extends PostProcessor<Integer, E, ?>> postProcessor) {
        this(command, postProcessor, LOGGER);
    }

    @SuppressWarnings("unchecked")
    public ManagedProcessExecutor(ICommand<E, O> command, Optional<? extends PostProcessor<Integer, E, ?>> postProcessor, Logger logger) {
        this.command = command;
        // The double cast drops the wildcard output type; the stored post processor is then called
        // with the command's output, which is why it must leave that argument alone. A null
        // Optional counts as empty.
        this.postProcessor = (Optional<PostProcessor<Integer, E, O>>) (Optional<?>) (postProcessor == null ? Optional.empty() : postProcessor);
        // A null logger falls back to the class logger, so no later log call needs a null check.
        this.logger = logger == null ? LOGGER : logger;
    }

    /**
     * Starts the process, waits for it and its stream handlers, and runs the post processor.
     *
     * @return the exit code of the process
     * @throws InterruptedException if the calling thread is interrupted while waiting; the process
     * is then killed
     */
    @Override
    public Integer call() throws InterruptedException {
        List<String> commandLine = command.getCommand();
        ProcessBuilder builder = new ProcessBuilder(commandLine);
        Optional<File> workingDir = command.getWorkingDir();
        workingDir.ifPresent(builder::directory);
        // The variables are added to the inherited environment, replacing entries of the same
        // name.
        builder.environment().putAll(command.getEnvironmentVariables());

        // Handlers are probed with an empty stream, as ICommand.inheritIO does. A stream without a
        // handler is discarded so that a full pipe cannot block the process.
        boolean hasErrorHandler = command.getErrorHandler(new NullInputStream(0)).isPresent();
        boolean hasOutputHandler = command.getOutputHandler(new NullInputStream(0)).isPresent();
        // With inherited IO the process writes to this JVM's own streams, and no reader threads
        // are started below.
        if (command.inheritIO()) {
            builder.inheritIO();
        } else {
            if (!hasErrorHandler) {
                builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            }
            if (!hasOutputHandler) {
                builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            }
        }

        final Process started;
        // Checking the flag and starting under the same lock as cancel() means a cancel either
        // comes first and stops the start, or comes after and finds the process to kill.
        synchronized (this) {
            if (cancelled) {
                logger.info("Command cancelled before it started: {}", command);
                return finish(NOT_STARTED_EXIT_CODE, Optional.empty(), Optional.empty());
            }
            try {
                logger.debug("Starting command: {}", command);
                process = builder.start();
            } catch (IOException | RuntimeException ex) {
                logger.error("Unable to start command: {}", command, ex);
                return finish(NOT_STARTED_EXIT_CODE, Optional.empty(), Optional.empty());
            }
            started = process;
        }

        FutureTask<E> errorTask = null;
        FutureTask<O> outputTask = null;
        if (!command.inheritIO()) {
            // Readers start right after the process so it cannot block on a full pipe; a stream
            // without a handler was already discarded above.
            errorTask = startHandler(command.getErrorHandler(started.getErrorStream()), "stderr");
            outputTask = startHandler(command.getOutputHandler(started.getInputStream()), "stdout");
        }

        int exitCode;
        try {
            // Waiting happens outside the lock so cancel() can run meanwhile; a killed process
            // ends this wait with its exit code.
            exitCode = started.waitFor();
        } catch (InterruptedException ex) {
            logger.warn("Interrupted while waiting for command, killing it: {}", command);
            // Readers are cancelled by interrupt and the InterruptedException is rethrown to the
            // caller; the post processor does not run in this case.
            kill(started);
            if (errorTask != null) {
                errorTask.cancel(true);
            }
            if (outputTask != null) {
                outputTask.cancel(true);
            }
            throw ex;
        }
        logger.debug("Command ended with exit code {}: {}", exitCode, command);

        // The handlers end when the streams reach end of file, which happens once the process is
        // gone.
        Optional<E> errors = getResult(errorTask);
        Optional<O> output = getResult(outputTask);
        return finish(exitCode, errors, output);
    }

    /**
     * Kills the running process and its child processes. A process that has not started yet will
     * not be started. The waiting call() then returns the exit code of the killed process.
     */
    public void cancel() {
        final Process running;
        synchronized (this) {
            // The flag is set even when no process exists yet, so a call() that has not reached
            // its start returns -1 without starting one.
            cancelled = true;
            running = process;
        }
        // Killing happens outside the lock; a process that has already ended is left alone.
        if (running != null && running.isAlive()) {
            logger.info("Cancelling command: {}", command);
            kill(running);
        }
    }

    private int finish(int exitCode, Optional<E> errors, Optional<O> output) {
        // Runs on the thread of call() after the readers have finished, so the post processor sees
        // complete results.
        postProcessor.ifPresent(pp -> pp.process(exitCode, errors, output));
        return exitCode;
    }

    private static void kill(Process p) {
        // Children are killed first, while the parent still exists and they can still be found
        // through it; destroyForcibly does not wait for the processes to end.
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
    }

    private <T> FutureTask<T> startHandler(Optional<Callable<T>> handler, String streamName) {
        if (handler.isEmpty()) {
            return null;
        }
        FutureTask<T> task = new FutureTask<>(handler.get());
        // Daemon threads do not keep the JVM running if a reader is stuck.
        Thread thread = new Thread(task, "process-" + streamName + "-reader");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    private <T> Optional<T> getResult(FutureTask<T> task) throws InterruptedException {
        if (task == null) {
            return Optional.empty();
        }
        try {
            // A handler that returns null gives an empty result; one that throws is logged and
            // also gives an empty result, so a failed reader does not fail the call.
            return Optional.ofNullable(task.get());
        } catch (ExecutionException ex) {
            logger.error("Error reading the streams of command: {}", command, ex.getCause());
            return Optional.empty();
        }
    }
}
