/*
 * Runs TableUpdateService and TableUpdateServiceGeneric on tables of strings, each with an
 * AtomicInteger painting counter, through run. run starts a service on the FX thread and waits for
 * it to succeed or fail. The supplier's rows must replace the table items and return the counter
 * to 0. A counter already at 1 must leave both the items and the counter unchanged. A throwing
 * supplier must fail the service, and a later run with the same counter must still paint without
 * touching the placeholders; each table gets its own counter because the counter is state shared
 * between a service and its table.
 */
package com.dorrolia.df.cybertriage.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorrolia.df.cybertriage.core.db.TestFx;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Service;
import javafx.concurrent.Worker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The services the table panes (ports, shares, startup items, process groups, logons...) paint
 * their tables with: the rows come from a supplier off the FX thread, and a request made while one
 * is painting is dropped.
 */
class TableUpdateServiceTest {

    @BeforeAll
    static void start() {
        TestFx.start();
    }

    @Test
    void theTableShowsTheSupplierRows() throws Exception {
        TableView<String> table = table("ws01", "ws02");
        // A counter of 0 means no paint is running.
        AtomicInteger painting = new AtomicInteger();

        // The supplier's list replaces the items rather than adding to them: ws01 is dropped, and
        // ws02 remains only as the supplier's first row.
        run(new TableUpdateService<>(table, painting, () -> List.of("ws02", "srv03")));

        assertEquals(List.of("ws02", "srv03"), TestFx.onFx(() -> List.copyOf(table.getItems())));
        // The counter is back to 0 once the paint has ended.
        assertEquals(0, painting.get());
    }

    @Test
    void aRequestWhileThePaintIsRunningIsDropped() throws Exception {
        TableView<String> table = table("ws01", "ws02");
        // A counter of 1 marks a paint already in progress.
        AtomicInteger painting = new AtomicInteger(1);

        run(new TableUpdateService<>(table, painting, () -> List.of("srv03")));

        assertEquals(List.of("ws01", "ws02"), TestFx.onFx(() -> List.copyOf(table.getItems())));
        // The dropped request does not reset the counter, so it still reads 1.
        assertEquals(1, painting.get());
    }

    @Test
    void aFailedPaintLeavesTheTableFreeForTheNextOne() throws Exception {
        // Two labels with the same text, one per table; the last check compares them as objects,
        // so each table must still hold its own placeholder after the failure.
        Label noRows = new Label("No rows");
        Label noGenericRows = new Label("No rows");
        TableView<String> table = table("ws01");
        AtomicInteger painting = new AtomicInteger();
        TableView<String> genericTable = table("ws01");
        AtomicInteger genericPainting = new AtomicInteger();
        table.setPlaceholder(noRows);
        genericTable.setPlaceholder(noGenericRows);
        // A supplier that always throws makes the service fail, and run rethrows that failure
        // wrapped in an ExecutionException.
        Supplier<List<String>> failing = () -> {
            throw new IllegalStateException("the incident database is closed");
        };

        assertThrows(ExecutionException.class, () -> run(new TableUpdateService<>(table, painting, failing)));
        assertThrows(ExecutionException.class, () -> run(new TableUpdateServiceGeneric<>(genericTable, genericTable.getItems(), genericPainting, failing)));
        // These runs reuse the same counters, so they paint only if the failed runs did not leave
        // the counters set.
        run(new TableUpdateService<>(table, painting, () -> List.of("srv03")));
        run(new TableUpdateServiceGeneric<>(genericTable, genericTable.getItems(), genericPainting, () -> List.of("srv03")));

        assertEquals(List.of("srv03"), TestFx.onFx(() -> List.copyOf(table.getItems())));
        assertEquals(List.of("srv03"), TestFx.onFx(() -> List.copyOf(genericTable.getItems())));
        assertEquals(List.of(noRows, noGenericRows), TestFx.onFx(() -> List.of(table.getPlaceholder(), genericTable.getPlaceholder())));
    }

    private static TableView<String> table(String... rows) throws Exception {
        return TestFx.onFx(() -> new TableView<>(FXCollections.observableArrayList(rows)));
    }

    /**
     * Starts the service on the FX thread as the panes do and waits until it has succeeded; the
     * rows it hands to the FX thread are in place by then.
     */
    private static void run(Service<Void> service) throws Exception {
        // Completed from the service's handlers, which run on the FX thread, so the test thread
        // can block on it.
        CompletableFuture<Worker.State> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            service.setOnSucceeded(event -> done.complete(Worker.State.SUCCEEDED));
            // On failure the future completes exceptionally with the service's exception, so get
            // below throws ExecutionException.
            service.setOnFailed(event -> done.completeExceptionally(service.getException()));
            service.start();
        });
        // Waits at most 30 seconds; if neither handler runs, a TimeoutException fails the test.
        done.get(30, TimeUnit.SECONDS);
        // After success, waits for one empty call on the FX thread, so FX work queued ahead of it
        // has its turn before the caller reads the table.
        TestFx.onFx(() -> null);
    }

}
