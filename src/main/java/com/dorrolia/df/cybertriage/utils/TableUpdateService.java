/*
 * Runs as a JavaFX Service whose task fetches rows from a Supplier on a worker thread and paints
 * them into a TableView. An AtomicInteger supplied by the caller, and possibly shared by several
 * services, marks an update in flight: it is raised on the worker thread before fetching and
 * lowered on the FX thread after the rows are set or the supplier fails. A request that arrives
 * while it is at 1 or more is discarded, not queued. A progress indicator replaces the placeholder
 * while loading, and the previous selection is restored when that item is still present.
 */
package com.dorrolia.df.cybertriage.utils;


import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to update Tables with the results of a Supplier.
 * If existing request is in progress, returns without updating the list.
 *
 * @param <T>
 */
public class TableUpdateService<T> extends Service<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TableUpdateService.class);
    private final TableView<T> tableView;
    /**
     * Owned by the caller; 0 means no update pending, and every increment here is matched by one
     * decrement on the FX thread.
     */
    private final AtomicInteger updateRequestCounterReference;
    private final Supplier<? extends List<? extends T>> listSupplier;

    /**
     *
     * Creates the service that paints the table.
     *
     *
     * @param tableView
     * @param updateRequestCounterReference
     * @param listSupplier
     */
    public TableUpdateService(TableView<T> tableView, AtomicInteger updateRequestCounterReference, Supplier<? extends List<? extends T>> listSupplier) {
        this.tableView = tableView;
        this.updateRequestCounterReference = updateRequestCounterReference;
        this.listSupplier = listSupplier;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected void failed() {
                // Runs when call throws, including the rethrown supplier failure.
                LOGGER.error("Error during fx task Execution ", getException());
            }
            @Override
            protected Void call() throws Exception {
                try {
                    LOGGER.trace("Starting..");
                    // A counter at 1 or more means another paint has not yet reached its final
                    // FX-thread step, so this request is dropped.
                    if (updateRequestCounterReference.get() < 1) {
                        updateRequestCounterReference.incrementAndGet();
                        // Synchronizes on the table's item list for the duration of the fetch.
                        synchronized (tableView.getItems()) {
                            Node oldPlaceHolder = tableView.getPlaceholder();
                            ProgressIndicator pi = new ProgressIndicator();
                            pi.setMaxSize(50, 50);
                            // Scene-graph changes are posted to the FX thread; the list is cleared
                            // there so the spinner shows in an empty table.
                            Platform.runLater(() -> {
                                tableView.setPlaceholder(new StackPane(pi));
                                tableView.getItems().clear();
                            });
                            LOGGER.trace("Getting the list..");
                            final List<? extends T> itemsToPopulate;
                            try {
                                // The supplier runs on the worker thread, so it may block without
                                // freezing the UI.
                                itemsToPopulate = listSupplier.get();
                            } catch (RuntimeException ex) {
                                // Restores the placeholder and lowers the counter on failure, so
                                // later requests are not discarded forever.
                                Platform.runLater(() -> {
                                    tableView.setPlaceholder(oldPlaceHolder);
                                    updateRequestCounterReference.decrementAndGet();
                                });
                                // Rethrown so the task ends in the failed state and failed() logs
                                // it.
                                throw ex;
                            }
                            Platform.runLater(() -> {
                                tableView.setPlaceholder(oldPlaceHolder);
                                // Captured before setAll replaces the rows; contains uses equals,
                                // so an equal new item is selected again.
                                T selectedItem = tableView.getSelectionModel().getSelectedItem();
                                tableView.getItems().setAll(itemsToPopulate);
                                tableView.getSelectionModel().clearSelection();
                                if (tableView.getItems().contains(selectedItem)) {
                                    tableView.getSelectionModel().select(selectedItem);
                                }
                                // Lowered only after the rows are set, so requests arriving while
                                // this paint is still queued on the FX thread are also discarded.
                                updateRequestCounterReference.decrementAndGet();
                                if(LOGGER.isDebugEnabled()){
                                    LOGGER.debug("{} updated complete. {} items loaded", tableView.getId(), tableView.getItems().size());
                                }
                            });
                        }
                    }
                    else {
                        LOGGER.debug("{} update in progress. Discarding additional requests.", tableView.getId());
                    }
                } catch (Exception ex) {
                    LOGGER.error("Error painting table ", ex);
                    throw ex;
                }
                LOGGER.trace("Done painting.");
                return null;
            }
        };
    }
}
