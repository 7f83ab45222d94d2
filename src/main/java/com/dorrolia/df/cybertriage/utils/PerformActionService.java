/*
 * Runs a Callable on a JavaFX Service background thread while an undecorated, window-modal
 * progress dialog shows a label and a spinning indicator. Callers construct the service and then
 * call exec, which can show the dialog before calling start. In async mode the task holds back its
 * result until a CloseProgressDialogEvent carrying the same uuid releases the latch, so the dialog
 * stays up until that event arrives. On success the dialog is hidden; on failure it is hidden, the
 * error is logged and an error dialog is shown.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.fx.event.CloseProgressDialogEvent;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.google.common.eventbus.Subscribe;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformActionService<T> extends Service<T> implements InterComponentEventSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerformActionService.class);
    private final Callable<T> task;
    private final boolean async;
    private final String uuid;
    private final Window parent;
    private final ProgressIndicator progressIndicator = new ProgressIndicator(ProgressIndicator.INDETERMINATE_PROGRESS);
    private final Stage dialog = new Stage(StageStyle.UNDECORATED);
    private final Label label = new Label();
    private final Group root = new Group();
    private final Scene scene = new Scene(root, 200, 120);
    private final BorderPane mainPane = new BorderPane();
    private final VBox vbox = new VBox();

    /**
     * The count of one means a single matching close event releases the waiting task, and later
     * events change nothing.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    public PerformActionService(Window parent, String progressText, boolean async, Callable<T> task, String uuid) {
        this.parent = parent;
        this.task = task;
        this.async = async;
        this.uuid = uuid;

        setupDialog(progressText);
    }

    @Override
    protected Task<T> createTask() {
        return new Task<T>() {
            @Override
            protected T call() throws Exception {
                // Runs on the background thread; any exception thrown here moves the service to
                // failed().
                T ret = task.call();
                if (async) {
                    // Blocks until handle counts the latch down; the Callable's result is already
                    // computed, and only completion is held back.
                    latch.await();
                }
                return ret;
            }
        };
    }

    @Override
    protected void failed() {
        dialog.hide();
        LOGGER.error(getException().getMessage(), getException());
        DialogUtils.showAppModalErrorDialog("Cyber Triage", "Error", getException().getMessage());
    }

    @Override
    protected void succeeded() {
        dialog.hide();
    }

    public void exec(boolean showDialog, Window owner) {
        if (showDialog) {
            showDialog(owner);
        }
        start();
    }

    private void showDialog(Window owner) {
        // The layout is assembled here rather than in the constructor, so the label and indicator
        // enter the scene only when a dialog is shown.
        root.getChildren().add(mainPane);
        vbox.setSpacing(5);
        vbox.setAlignment(Pos.CENTER);
        vbox.setMinSize(200, 120);

        vbox.getChildren().addAll(new Node[]{label, progressIndicator});

        mainPane.setTop(vbox);

        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.setScene(scene);
        dialog.show();
    }

    @Subscribe
    public void handle(CloseProgressDialogEvent event) {
        // Events with a different uuid are ignored, and with a null uuid no event can release the
        // latch.
        if (Objects.nonNull(uuid) && event.getUuid().equals(uuid)) {
            latch.countDown();
        }
    }

    private void setupDialog(String progressText) {
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(parent);
        dialog.setResizable(false);
        label.setText(progressText);
    }
}
