/*
 * Binds a label and a progress bar to a Task, watches the task's state to close itself, and uses
 * the pressed button as the result. It closes by setting a result, which a JavaFX Dialog treats as
 * a request to close.
 */
package com.dorrolia.fx.utils;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

/**
 * Progress dialog for a task that the user may cancel: it shows the task's message and progress
 * and has a Cancel button. The dialog closes by itself when the task ends; its result is then OK,
 * and CANCEL when the user closed it first. Cancelling the task is left to the owner of the dialog.
 */
public class CancellableProgressDialog extends Dialog<ButtonType> {

    public CancellableProgressDialog(Task<?> task) {
        Label messageLabel = new Label();
        messageLabel.textProperty().bind(task.messageProperty());
        messageLabel.setWrapText(true);
        ProgressBar progressBar = new ProgressBar();
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setPrefWidth(360);
        // A task that has not started reports progress -1, which the bar shows as indeterminate.
        progressBar.progressProperty().bind(task.progressProperty());

        VBox content = new VBox(10, messageLabel, progressBar);
        getDialogPane().setContent(content);
        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        // Cancel or closing the window gives CANCEL, and the task's end gives OK through
        // setResult.
        setResultConverter(buttonType -> buttonType);

        task.stateProperty().addListener((observable, oldState, newState) -> {
            // The isShowing check stops a task that ends before show() from setting a result too
            // early; the onShown handler covers that case instead.
            if (isDone(newState) && isShowing()) {
                setResult(ButtonType.OK);
            }
        });
        // A task that already ended before the dialog opened closes it right away.
        setOnShown(event -> {
            if (isDone(task.getState())) {
                setResult(ButtonType.OK);
            }
        });
    }

    /**
     * The three terminal states; READY, SCHEDULED and RUNNING keep the dialog open.
     */
    private static boolean isDone(Worker.State state) {
        return state == Worker.State.SUCCEEDED || state == Worker.State.FAILED || state == Worker.State.CANCELLED;
    }
}
