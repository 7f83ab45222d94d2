/*
 * Runs real shell commands through ManagedProcessExecutor and checks what reaches the
 * post-processor and what call() returns. A small AbstractCommandImpl subclass supplies only the
 * command list and loggers, so the line handling under test is the one the shipped commands
 * inherit. The cases cover a normal run with output on both streams, a program that cannot start,
 * cancel() while the process runs from another thread, and cancel() before call(), which must keep
 * anything from starting.
 */
package com.dorrolia.df.cybertriage.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Commands run through the executor with the line handlers of AbstractCommandImpl, as the
 * Volatility, YARA and net commands are.
 */
class ManagedProcessExecutorTest {

    /**
     * Runs a shell script; stands in for the Windows programs of the real commands.
     */
    private static final class ShellCommand extends AbstractCommandImpl {

        /**
         * A single logger serves as both the command logger and the class logger.
         */
        private static final Logger LOGGER = LoggerFactory.getLogger(ShellCommand.class);
        private final List<String> command;

        ShellCommand(String... command) {
            this.command = List.of(command);
        }

        @Override
        public List<String> getCommand() {
            return command;
        }

        @Override
        public Logger getCommandLogger() {
            return LOGGER;
        }

        @Override
        public Logger getClassLogger() {
            return LOGGER;
        }
    }

    @Test
    void exitCodeAndNonBlankOutputLinesReachThePostProcessor() throws Exception {
        List<Object> seen = new ArrayList<>();
        // Writes "first", an empty line and "second" to stdout and "broken" to stderr, then exits
        // with 3.
        ShellCommand command = new ShellCommand("sh", "-c", "echo first; echo; echo second; echo broken >&2; exit 3");
        // Records the exit code, the error lines and the output lines in that order, so a single
        // list comparison checks all three.
        ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> postProcessor = (exitCd, errors, output) -> {
            seen.add(exitCd);
            seen.add(errors.orElseThrow());
            seen.add(output.orElseThrow());
        };

        int exitCode = new ManagedProcessExecutor<>(command, Optional.of(postProcessor)).call();

        assertEquals(3, exitCode);
        // The empty line from the bare echo is dropped, and stderr arrives as its own list.
        assertEquals(List.of(3, List.of("broken"), List.of("first", "second")), seen);
    }

    @Test
    void processThatCannotStartGivesMinusOneAndEmptyResults() throws Exception {
        List<Object> seen = new ArrayList<>();
        // The path does not exist, so the process cannot be started.
        ShellCommand command = new ShellCommand("/nonexistent/volatility.exe", "-f", "image.mem");
        ManagedProcessExecutor.PostProcessor<Integer, List<String>, Void> postProcessor = (exitCd, errors, output) -> {
            seen.add(exitCd);
            seen.add(errors.isPresent() || output.isPresent());
        };

        int exitCode = new ManagedProcessExecutor<>(command, Optional.of(postProcessor)).call();

        assertEquals(ManagedProcessExecutor.NOT_STARTED_EXIT_CODE, exitCode);
        // The post-processor still runs when nothing started, with exit code -1 and both results
        // empty.
        assertEquals(List.of(-1, false), seen);
    }

    @Test
    void cancelKillsTheRunningProcess() throws Exception {
        // No post-processor is given, so only the exit code is returned.
        ManagedProcessExecutor<List<String>, List<String>> executor = new ManagedProcessExecutor<>(new ShellCommand("sleep", "30"));
        // call() blocks until the process ends, so it runs on another thread to leave this one
        // free to cancel.
        CompletableFuture<Integer> result = CompletableFuture.supplyAsync(() -> {
            try {
                return executor.call();
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        });
        // The process must have started before it can be killed.
        Thread.sleep(500);

        executor.cancel();

        // The ten-second bound is well below the 30-second sleep, so a result within it shows that
        // the kill ended the process.
        int exitCode = result.get(10, TimeUnit.SECONDS);
        assertNotEquals(0, exitCode);
    }

    @Test
    void cancelBeforeCallStartsNothing() throws Exception {
        ManagedProcessExecutor<List<String>, List<String>> executor = new ManagedProcessExecutor<>(new ShellCommand("sh", "-c", "exit 0"));
        // cancel() comes before any process exists.
        executor.cancel();

        int exitCode = executor.call();

        // call() then returns the not-started code without running the script.
        assertEquals(ManagedProcessExecutor.NOT_STARTED_EXIT_CODE, exitCode);
    }
}
