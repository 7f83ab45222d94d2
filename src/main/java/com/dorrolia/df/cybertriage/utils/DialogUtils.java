package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.Branding;
import com.dorrolia.fx.utils.CancellableProgressDialog;

import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.controlsfx.dialog.ProgressDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * All Dialog related utilities should go here.
 */
public class DialogUtils {
    /**
     * Shows a progress dialog for Task of unknown state that is not cancellable. This utility function is to be used
     * carefully.
     *
     * @param title     title of the {@link  ProgressDialog}
     * @param task      monitored Task
     * @param ownerSupp supllier of {@link ProgressDialog} owner
     */
    public static void showProgressDialog(String title, Task<?> task
        , Supplier<Window> ownerSupp) {
        // Blocks the caller in showAndWait, which must run on the FX thread, until a watcher
        // thread sees the task done and closes the dialog.
        ProgressDialog progressDialog = new ProgressDialog(task);
        progressDialog.setTitle(title);
        progressDialog.setHeaderText("");
        progressDialog.initOwner(ownerSupp.get());
        progressDialog.initModality(Modality.WINDOW_MODAL);
        progressDialog.initStyle(StageStyle.UTILITY);

        Thread thread = new Thread(new Runnable() {
            // Read and written only through the synchronized accessors below.
            @GuardedBy("this")
            private boolean closed = false;

            public synchronized boolean isClosed() {
                return closed;
            }

            synchronized void setClosed() {
                closed = true;
            }

            @Override
            public void run() {
                // Polls every 100 ms. The close waits until the dialog is showing, so a close
                // issued before showAndWait cannot be lost and leave the caller blocked.
                // Interruption also ends the loop.
                while (isClosed() == false) {
                    try {
                        Thread.sleep(100);
                        // Once the task is done while the dialog is showing, set close and exit.
                        if (progressDialog.isShowing() && task.isDone()) {
                            setClosed();
                        }
                    } catch (InterruptedException ex) {
                        setClosed();
                    }
                }

                // Dialog methods must run on the FX thread, not on this watcher thread.
                Platform.runLater(progressDialog::close);
            }
        }, "DialogTaskFinishedChecker");

        thread.start();

        // If the task has already finished, the dialog is never shown, and the interrupt stops the
        // watcher.
        if (!task.isDone()) {
            progressDialog.showAndWait();
            thread.interrupt();
        } else {
            thread.interrupt();
        }
    }

    /**
     * Returns an expandable {@link Alert} with the {@link Throwable} details including {@link StackTrace}.
     *
     * @param title     the title of the {@link Alert}
     * @param ex        the error details
     * @param expandDlg flag to control if the Alert is to be expanding by default
     *
     * @return an instance of an expandable {@link Alert}
     */
    public static Alert newExceptionAlert(String title, Throwable ex, boolean expandDlg) {
        // Uses a fixed label, and expandDlg chooses whether the stack trace starts expanded.
        return newExpandableAlert(title
            , "The exception stacktrace was:"
            , ExceptionUtils.getStackTrace(ex)
            , expandDlg);
    }

    /**
     * Returns an expandable {@link Alert} with the {@link Throwable} details including {@link StackTrace}.
     *
     * @param title     the title of the {@link Alert}
     * @param lableText the detail about the {@link Throwable}
     * @param ex        the error details
     * @param expandDlg flag to control if the Alert is to be expanding by default
     *
     * @return an instance of an expandable {@link Alert}
     */
    public static Alert newExceptionAlert(String title, String lableText, Throwable ex, boolean expandDlg) {
        return newExpandableAlert(title
            , lableText
            , ExceptionUtils.getStackTrace(ex)
            , expandDlg);
    }

    /**
     * Returns an {@link Alert} of {@link  javafx.scene.control.Alert.AlertType#ERROR} with the {@link Throwable} details
     * including {@link StackTrace}.
     *
     * @param title     the title of the {@link Alert}
     * @param ex        the error details
     *
     * @return an instance of an expandable {@link Alert}
     */
    public static Alert newExceptionAlert(String title, Throwable ex) {
        // Same as the overload above, but the stack trace always starts expanded.
        return newExpandableAlert(title
            , "The exception stacktrace was:"
            , ExceptionUtils.getStackTrace(ex)
            , true);
    }
    
    /**
     * Returns an {@link Alert} of {@link  javafx.scene.control.Alert.AlertType#ERROR} with the {@link Throwable} details
     * including {@link StackTrace}.
     *
     * @param title     the title of the {@link Alert}
     * @param ex        the error details
     *
     * @return an instance of an expandable {@link Alert}
     */
    public static Alert newExceptionAlert(String title, String headerText, String contentText, Throwable ex) {
        // headerText and contentText appear in the dialog body, and the stack trace goes in the
        // expandable area, already expanded.
        return newExpandableAlert(title
            , headerText
            , contentText
            ,"The exception stacktrace was:"
            , ExceptionUtils.getStackTrace(ex)
            , true);
    }

    /**
     * Returns an {@link Alert} of {@link  javafx.scene.control.Alert.AlertType#ERROR} with the {@link Throwable} details
     * including {@link StackTrace}.
     *
     * @param title     the title of the {@link Alert}
     * @param ex        the error details
     *
     * @return an instance of an expandable {@link Alert}
     */
    public static Alert newExceptionAlert(String title, String lableText, Throwable ex) {
        return newExpandableAlert(title
            , lableText
            , ExceptionUtils.getStackTrace(ex)
            , true);
    }

    /**
     * Returns an expandable {@link Alert} with the {@link Throwable} details including {@link StackTrace}.
     *
     * @param title     the title of the {@link Alert}
     * @param details   the details about the {@link Throwable}
     * @param expandDlg flag to control if the Alert is to be expanding by default
     *
     * @return an instance of an expandable {@link Alert}
     */
    public static Alert newExpandableAlert(String title, String lableText, String details
        , boolean expandDlg) {
        // Header and content are left null, so only the label and the details text appear, inside
        // the expandable area.
        return newExpandableAlert(title, null, null, lableText, details, expandDlg);
    }

    /**
     * Returns an expandable {@link Alert} with the {@link Throwable} details including {@link StackTrace}.
     *
     * @param title      the title of the {@link Alert}
     * @param headerText the Alert header text.
     * @param lableText  the detail about the {@link Throwable}
     * @param details    the details about the {@link Throwable}
     * @param expandDlg      flag to control if the Alert is to be expanding by default
     *
     * @return an instance of an expandable {@link Alert}
     */
    public static Alert newExpandableAlert(String title, String headerText, String contentText, String lableText, String details
        , boolean expandDlg) {
        // Always an ERROR alert, whatever the text says.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.initStyle(StageStyle.UTILITY);
        alert.setHeaderText(headerText);
        alert.setContentText(contentText);
        
        // Create expandable Exception.
        Label label = new Label(lableText);
        VBox.setVgrow(label, Priority.NEVER);

        TextArea textArea = new TextArea(details);
        textArea.setEditable(false);
        // Without wrapping, stack trace lines keep their layout and scroll horizontally.
        textArea.setWrapText(false);
        // The unbounded max height and ALWAYS grow let the text area take all extra height when
        // the dialog is resized, while the label stays fixed.
        textArea.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(textArea, Priority.ALWAYS);

        VBox vboxContainer = new VBox(5, label, textArea);
        VBox.setVgrow(vboxContainer, Priority.ALWAYS);
        vboxContainer.setMaxHeight(Double.MAX_VALUE);

        alert.getDialogPane().setExpandableContent(vboxContainer);
        alert.getDialogPane().setExpanded(expandDlg);
        
        // Blocks every application window once shown. The caller decides whether to use show or
        // showAndWait.
        alert.initModality(Modality.APPLICATION_MODAL);
        
        return alert;
    }

    private DialogUtils() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(DialogUtils.class);

    /**
     * Shows a progress dialog for cancellable tasks. The dialog shows info about the {@link Task} as{@link Task}'s
     * status and its progress % Upon closing any pending {@link Task} would be cancelled.
     *
     * @param <T>        type of the {@link Task}
     * @param title      title of the {@link  ProgressDialog}
     * @param headerText of {@link  ProgressDialog}
     * @param task       monitored Task
     * @param owner      of {@link ProgressDialog}
     */
    public static <T> void showCancellableProgressDialog(String title, String headerText, Task<T> task, Window owner) {
        // Returns right after show(). When the dialog produces a result, the task is cancelled
        // unless it has already ended.
        CancellableProgressDialog progressDialog = new CancellableProgressDialog(task);
        progressDialog.setTitle(title);
        progressDialog.setHeaderText(headerText);
        progressDialog.initModality(Modality.WINDOW_MODAL);
        progressDialog.initStyle(StageStyle.UTILITY);
        progressDialog.initOwner(owner);

        // wait for result.
        progressDialog.resultProperty().addListener(new ChangeListener<ButtonType>() {
            @Override
            public void changed(ObservableValue<? extends ButtonType> observable, ButtonType oldValue
                , ButtonType newValue) {

                // CANCELLED, FAILED and SUCCEEDED are terminal, so cancel is skipped for them.
                // READY, SCHEDULED and RUNNING reach the default branch.
                switch (task.getState()) {
                    case CANCELLED:
                    case FAILED:
                    case SUCCEEDED:
                        LOGGER.debug("Task completed {}. No cancellation required", task.getState());
                        break;
                    default:
                        LOGGER.info("Task State {}. Initiating task cancellation.", task.getState());
                        task.cancel();
                        break;
                }
            }
        });

        progressDialog.show();
    }

    /**
     * Shows a progress dialog for non-canellable tasks. The dialog shows info about the {@link Task} as{@link Task}'s
     * status and its progress
     *
     * @param title      title of the {@link  ProgressDialog}
     * @param headerText of {@link  ProgressDialog}
     * @param task       monitored Task
     * @param owner      of {@link ProgressDialog}
     */
    public static void showProgressDialog(String title, String headerText, Task<?> task, Window owner) {
        // Non-blocking and offers no cancellation. The caller owns the task's lifetime.
        ProgressDialog progressDialog = new ProgressDialog(task);
        progressDialog.setTitle(title);
        progressDialog.setHeaderText(headerText);
        progressDialog.initModality(Modality.WINDOW_MODAL);
        progressDialog.initStyle(StageStyle.UTILITY);
        progressDialog.initOwner(owner);
        progressDialog.show();
    }

    /**
     * Shows an Information Dialog as an Application modal (i.e. Specified window will
     * indirectly unresponsive until user responds to the dialog.)
     *
     * @param title
     * @param headerText
     * @param infoText
     */
    public static void showAppModalInfoDialog(String title, String headerText, String infoText) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, infoText);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.initModality(Modality.APPLICATION_MODAL);
        
        // showAndWait blocks until the user dismisses the alert and must run on the FX thread.
        alert.showAndWait();
    }

    /**
     * Shows an Information Dialog as an Application modal (i.e. {@code owner} Window will
     * indirectly unresponsive until user responds to the dialog.)
     *
     * @param title
     * @param headerText
     * @param infoText
     */
    public static void showAppModalInfoDialog(String title, String headerText, String infoText, Window owner) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, infoText);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.initOwner(owner);
        alert.initModality(Modality.APPLICATION_MODAL);

        alert.showAndWait();
    }

    /**
     * Shows an Information Dialog as an Application modal (i.e. Specified window will
     * indirectly unresponsive until user responds to the dialog.)
     *
     * @param title
     * @param headerText
     * @param infoText
     * @param dlgLatch
     */
    public static void showAppModalInfoDialog(String title, String headerText, String infoText, CountDownLatch dlgLatch) {
        // The latch is counted down only after the dialog closes, so a thread waiting on it
        // resumes after the user responds.
        showAppModalInfoDialog(title, headerText, infoText);
        dlgLatch.countDown();
    }

    /**
     * Shows an Error Dialog as an Application modal (i.e. Specified window will
     * indirectly unresponsive until user responds to the dialog.)
     *
     * @param title
     * @param headerText
     * @param errText
     */
    public static void showAppModalErrorDialog(String title, String headerText, String errText) {
        Alert alert = new Alert(Alert.AlertType.ERROR, errText);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.initModality(Modality.APPLICATION_MODAL);
        
        alert.showAndWait();
    }
    
    /**
     * Shows a scroller Error Dialog as an Application modal (i.e. Specified window will
     * indirectly unresponsive until user responds to the dialog.)
     *
     * @param title
     * @param headerText
     * @param errText
     */
    public static void showAppModalScrollableErrorDialog(String title, String headerText, String errText) {
        Alert alert = new Alert(Alert.AlertType.ERROR, errText);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.initModality(Modality.APPLICATION_MODAL);
        
        // Make scrollable alert :
        alert.setResizable(true);

        TextArea textArea = new TextArea(errText);
        textArea.setEditable(false);
        textArea.setWrapText(false);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        // setContent below replaces the content label built from errText, so the text is shown
        // once, inside the TextArea.
        expContent.add(textArea, 0, 1);

        alert.getDialogPane().setContent(expContent);
        
        alert.showAndWait();
    }
    
    /**
     * Shows a warning Dialog as an Application modal (i.e. Specified window will
     * indirectly unresponsive until user responds to the dialog.)
     *
     * @param title
     * @param headerText
     * @param warnText
     */
    public static void showAppModalWarningDialog(String title, String headerText, String warnText) {
        Alert alert = new Alert(Alert.AlertType.WARNING, warnText);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.initModality(Modality.APPLICATION_MODAL);
        
        alert.showAndWait();
    }
    
    /**
     * Shows an Error Dialog as an Application modal (i.e. Specified window will indirectly unresponsive until user
     * responds to the dialog.)
     *
     * @param title
     * @param headerText
     * @param errText
     * @param dlgLatch
     */
    public static void showAppModalErrorDialog(String title, String headerText, String errText, CountDownLatch dlgLatch) {
        // Counts the latch down only after the user closes the error dialog.
        showAppModalErrorDialog(title, headerText, errText);
        dlgLatch.countDown();
    }

    /**
     * Shows a warning Dialog as an Application modal (i.e. Specified window will indirectly unresponsive until user
     * responds to the dialog.)
     *
     * @param title
     * @param headerText
     * @param errText
     * @param dlgLatch
     */
    public static void showAppModalWarningDialog(String title, String headerText, String errText, CountDownLatch dlgLatch) {
        // Counts the latch down only after the user closes the warning dialog.
        showAppModalWarningDialog(title, headerText, errText);
        dlgLatch.countDown();
    }
    
    /**
     * The init* calls must be made before the dialog is first shown, or JavaFX throws
     * IllegalStateException. This also overwrites any title set earlier.
     */
    public static void configureAlert(Dialog<?> alert, Window owner) {
        alert.setTitle("CyberTriage");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initStyle(StageStyle.UTILITY);
        alert.initOwner(owner);
        alert.setResizable(false);
    }

    /**
     * Hides dialog forcefully.
     * If there is no cancel button in the dialog, 
     * this method temporarily adds cancel button and hides it.
     * As a result, this method clicks close button but results cancel result.
     * @param dialog Dialog to hide
     */
    public static void forcefullyHideDialog(Dialog<?> dialog) {
        DialogPane dialogPane = dialog.getDialogPane();
        
        // A JavaFX Dialog refuses to close without a CANCEL_CLOSE button unless it already has a
        // result. Adding CANCEL briefly lets hide() succeed, and the result is the cancel result.
        if (containsCancelButton(dialog)) {
            dialog.hide();
            return;
        }

        dialogPane.getButtonTypes().add(ButtonType.CANCEL);

        dialog.hide();
        // Removed again so the dialog's buttons are unchanged if it is shown later.
        dialogPane.getButtonTypes().remove(ButtonType.CANCEL);
    }

    /**
     * Check whether cancel button is included in the dialog.
     * @return true if cancel button exists.
     */
    public static boolean containsCancelButton(Dialog<?> dialog) {
        DialogPane dialogPane = dialog.getDialogPane();
        
        for (ButtonType type : dialogPane.getButtonTypes()) {
            // Matches on ButtonData, so any custom button with CANCEL_CLOSE counts, not only
            // ButtonType.CANCEL.
            if (type.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE) {
                return true;
            }
        }

        return false;
    }
    
    public static void showDialog(
        Parent content,
        String title,
        Window ownerWindow
    ) {
        // A new stage on every call. It blocks the caller until closed and stops input to all
        // other windows meanwhile.
        Stage stage = new Stage();
        stage.getIcons().addAll(Branding.getLogos());
        stage.setTitle("Extract Collection tool");
        // A close request only hides the stage, which ends showAndWait.
        stage.setOnCloseRequest(event -> stage.hide());

        stage.initOwner(ownerWindow);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(Boolean.FALSE);
        stage.setScene(new Scene(content));
        
        stage.showAndWait();
    }
}
