/*
 * Runs as a JavaFX Service that fills a given ObservableList with rows from a Supplier while its
 * TableView shows a progress indicator, restoring the table's selection afterwards. As in the
 * non-generic variant, a caller-supplied AtomicInteger marks an update in flight, and requests
 * arriving while it is 1 or more are dropped. UI steps go through FXUtils.executeOnFxThread; the
 * fetch runs on the task's worker thread. On supplier failure the counter is lowered at once on
 * the worker thread, while on success it is lowered inside the final UI step.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.fx.utils.FXUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to update Tables with the arbitrary content..
 * If existing request is in progress, returns without updating the list.
 *
 * @param <T>
 */
public class TableUpdateServiceGeneric<T> extends Service<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TableUpdateServiceGeneric.class);
    private final TableView<T> tableView;
    private final AtomicInteger updateRequestCounterReference;
    /**
     * Must return a List<T> exactly, unlike the wildcard supplier of the non-generic variant.
     */
    private final Supplier<List<T>> listSupplier;
    /**
     * The list that receives the rows; the selection is checked against it, not against the
     * table's items.
     */
    private final ObservableList<T> observableListToUpdate;

    /**
     *
     * Creates the service that paints the table/observable list.
     *
     * @param tableView Table view of the list
     * @param observableListToUpdate
     * @param updateRequestCounterReference
     * @param listSupplier
     */
    public TableUpdateServiceGeneric(TableView<T> tableView, ObservableList<T> observableListToUpdate, AtomicInteger updateRequestCounterReference, Supplier<List<T>> listSupplier) {
        this.tableView = tableView;
        this.updateRequestCounterReference = updateRequestCounterReference;
        this.listSupplier = listSupplier;
        this.observableListToUpdate = observableListToUpdate;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            // Held per task so the restore steps can reach the placeholder read before the spinner
            // replaced it.
            private Node oldPlaceHolder = null;
            @Override
            protected Void call()  throws Exception {
                try {
                    LOGGER.trace("Starting..");
                    if (updateRequestCounterReference.get() < 1) {
                        updateRequestCounterReference.incrementAndGet();
                        // Read on the worker thread before the spinner is installed, so it holds
                        // the caller's placeholder.
                        oldPlaceHolder = tableView.getPlaceholder();
                        FXUtils.executeOnFxThread(() -> {
                            ProgressIndicator pi = new ProgressIndicator();
                            pi.setMaxSize(50, 50);
                            tableView.setPlaceholder(new StackPane(pi));
                            // Cleared alongside showing the spinner, so the spinner appears over
                            // an empty list.
                            observableListToUpdate.clear();
                        });
                        LOGGER.trace("Getting the list..");
                        List<T> itemsToPopulate;
                        try {
                            itemsToPopulate = listSupplier.get();
                        } catch (RuntimeException e) {
                            FXUtils.executeOnFxThread(() -> {
                                // A null placeholder is not written back, so the spinner stays
                                // when there was none before.
                                if (null != oldPlaceHolder) {
                                    tableView.setPlaceholder(oldPlaceHolder);
                                }
                            });
                            // Lowered here on the worker thread, not inside the UI step, so a new
                            // request may start before the placeholder is restored.
                            updateRequestCounterReference.decrementAndGet();
                            throw e;
                        }
                        FXUtils.executeOnFxThread(() -> {
                            if (null != oldPlaceHolder) {
                                tableView.setPlaceholder(oldPlaceHolder);
                            }
                            // Taken before setAll replaces the rows, then selected again only if
                            // an equal item is still in the list.
                            T selectedItem = tableView.getSelectionModel().getSelectedItem();
                            observableListToUpdate.setAll(itemsToPopulate);
                            tableView.getSelectionModel().clearSelection();
                            if (observableListToUpdate.contains(selectedItem)) {
                                tableView.getSelectionModel().select(selectedItem);
                            }
                            // Lowered last, after the rows and selection are settled.
                            updateRequestCounterReference.decrementAndGet();
                        });
                        return null;
                    } else {
                        // The discarded request ends normally with a null result.
                        LOGGER.debug("{} update in progress. Discarding additional requests.", tableView.getId());
                        return null;
                    }

                } catch (Exception ex) {
                    LOGGER.error("Error painting table ", ex);
                    throw ex;
                }
            }

            @Override
            protected void failed() {
                // Called when call throws, including the rethrown supplier failure.
                LOGGER.error("Error during Table update ", getException());
            }

        };
    }
}
