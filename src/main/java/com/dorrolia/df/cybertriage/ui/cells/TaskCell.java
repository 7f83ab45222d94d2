/*
 * ListView reuses cells, so updateItem first releases everything bound to the previous task. Then
 * it binds the title and message labels and a newly made progress node to the new task. The
 * factory is called on every non-empty update, so it must return a new node each time. The node is
 * inserted at index 0 so that it sits left of the text box.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * List cell for a running task: a progress node made by the given factory next to the task's
 * title and message, all three bound to the task while the cell shows it.
 */
public class TaskCell extends ListCell<Task<?>> {

    /**
     * A small progress indicator that follows the task's progress; it spins while the progress is
     * indeterminate.
     */
    public static final Callback<Task<?>, ProgressIndicator> PROGRESS_INDICATOR_FACTORY = task -> {
        ProgressIndicator progressIndicator = new ProgressIndicator();
        progressIndicator.setPrefSize(24, 24);
        progressIndicator.setMinSize(24, 24);
        progressIndicator.progressProperty().bind(task.progressProperty());
        return progressIndicator;
    };

    private final Callback<Task<?>, ProgressIndicator> progressFactory;
    private final Label titleLabel = new Label();
    private final Label messageLabel = new Label();
    private final HBox container = new HBox(8);
    private ProgressIndicator progressNode;

    public TaskCell(Callback<Task<?>, ProgressIndicator> progressFactory) {
        this.progressFactory = progressFactory;
        titleLabel.setStyle("-fx-font-weight: bold");
        container.setAlignment(Pos.CENTER_LEFT);
        container.getChildren().add(new VBox(2, titleLabel, messageLabel));
    }

    @Override
    protected void updateItem(Task<?> task, boolean empty) {
        super.updateItem(task, empty);
        // The previous task's bindings are dropped first, so a reused cell never follows two tasks.
        titleLabel.textProperty().unbind();
        messageLabel.textProperty().unbind();
        // The old node is removed as well as unbound, so the container never holds two progress
        // nodes.
        if (progressNode != null) {
            progressNode.progressProperty().unbind();
            container.getChildren().remove(progressNode);
            progressNode = null;
        }
        // An empty cell shows no graphic, and its labels stay unbound until the next task arrives.
        if (empty || task == null) {
            setText(null);
            setGraphic(null);
            return;
        }
        titleLabel.textProperty().bind(task.titleProperty());
        messageLabel.textProperty().bind(task.messageProperty());
        progressNode = progressFactory.call(task);
        container.getChildren().add(0, progressNode);
        setText(null);
        setGraphic(container);
    }
}
