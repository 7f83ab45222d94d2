/*
 * Starts the JavaFX toolkit once per JVM and runs work on its thread, blocking the caller until a
 * result, an exception or a timeout.
 */
package com.dorrolia.df.cybertriage.core.db;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * The JavaFX toolkit for the tests that open the program's views, and work handed to its thread.
 */
public final class TestFx {

    private TestFx() {
    }

    /**
     * Starts the toolkit; it runs once per JVM.
     */
    public static void start() {
        try {
            // Platform.startup throws IllegalStateException on a second call, which is swallowed
            // so every test can call start.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs once per JVM
        }
    }

    /**
     * Runs the work on the FX thread and returns its result, or throws what it threw.
     */
    public static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable is caught so that errors also reach the caller, where get rethrows
                // them wrapped in an ExecutionException.
                result.complete(work.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        // Waits at most 60 seconds, then throws TimeoutException. Calling this from the FX thread
        // would always time out, because the queued work cannot run while that thread waits.
        return result.get(60, TimeUnit.SECONDS);
    }
}
