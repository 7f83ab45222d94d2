/*
 * Lets the user send a collected file to a remote sandbox service for analysis from a context
 * action. Each click starts a background Service whose task checks the file in order: content must
 * exist, then size limits, then an optional privacy notice, and only then does it submit by
 * collection and record id. Each dialog is built as a Task that runs on the FX thread while the
 * background thread blocks on its result, so the checks run in sequence without freezing the UI. A
 * preference shared by all instances remembers whether the user has opted out of the privacy
 * notice.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.malware.MalwareAnalysisService;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.fx.utils.FXUtils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.action.Action;
import org.openide.util.NbPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitToRecordedFutureAction extends Action {

    /**
     * Preferences node shared by every instance; it keeps the privacy-notice opt-out flag across
     * sessions.
     */
    private static final Preferences PREFERENCES = NbPreferences.forModule(SubmitToRecordedFutureAction.class);
    /**
     * Key for that flag. When it is absent the default is true, so the privacy notice keeps
     * appearing until the user opts out.
     */
    private static final String SHOW_REC_FUTURE_PRIVACY_DIALOG = "show_rec_future_privacy_dialog";

    private final static Logger LOGGER = LoggerFactory.getLogger(SubmitToRecordedFutureAction.class.getName());
    
    public SubmitToRecordedFutureAction(CTFile ctFile) {
        // A null file gives an action with empty text and no event handler, so triggering it does
        // nothing.
        super(ctFile == null ? "" : "Submit to Recorded Future Sandbox");
        setLongText("Submit the contents of the file to sandbox for analysis.");
        setGraphic(CSSImageView.withStyleClass("recordedFutureIcon"));
        if(ctFile != null) {
            setEventHandler((ActionEvent event) -> {
                // A new Service on each click moves the checks, the blocking waits on dialogs and
                // the upload off the FX thread, and each click starts its own independent run.
                Service submitToSandboxService = new Service<Void>() {
                    @Override
                    protected Task<Void> createTask() {
                        return new Task<Void>() {
                            @Override
                            protected Void call() throws Exception {
                                // handle files without content
                                if(!ctFile.wasContentCollected()) {
                                    // There is nothing to upload. The alert must be created and
                                    // shown on the FX thread, and the task ends without waiting
                                    // for it to close.
                                    FXUtils.executeOnFxThread(() -> {
                                        Alert alert = new Alert(Alert.AlertType.ERROR, "File does not have content to extract", new ButtonType[] {});
                                        alert.showAndWait();
                                    });
                                    
                                    return null;
                                }
                                
                                // The 2500L forces long arithmetic, because 2500*1024*1024 =
                                // 2,621,440,000 exceeds Integer.MAX_VALUE (2,147,483,647); the 100
                                // MB bound of 104,857,600 fits in an int. A 500 MB file of
                                // 524,288,000 bytes is large but not very large, so it reaches the
                                // confirmation below.
                                boolean isVeryLargeFile = ctFile.getFileSize() > (2500L * 1024 * 1024);
                                boolean isLargeFile = ctFile.getFileSize() > (100 * 1024 * 1024);
                                
                                // handle very large files
                                if (isVeryLargeFile) {
                                    // Files over the upper bound are refused outright, before any
                                    // confirmation is offered.
                                    FXUtils.executeOnFxThread(() -> {
                                        Alert alert = new Alert(Alert.AlertType.ERROR, "Cannot submit file because file is too large.", new ButtonType[] {});
                                        alert.showAndWait();
                                    });

                                    return null;
                                }
                                
                                // confirm large file
                                if (isLargeFile) {
                                    // The dialog is wrapped in a Task so its answer can return to
                                    // this thread: run() executes it on the FX thread, and get()
                                    // blocks here until the user answers.
                                    Task<Boolean> showLargeFileConfirmationDialog = showLargeFileConfirmationDialog(ctFile);
                                    FXUtils.executeOnFxThread(() -> {
                                        showLargeFileConfirmationDialog.run();
                                    });

                                    try {
                                        // Anything other than an explicit Yes cancels the
                                        // submission, including closing the dialog.
                                        if (!showLargeFileConfirmationDialog.get()) {
                                            return null;
                                        }
                                    } catch (InterruptedException | ExecutionException ex) {
                                        // A dialog that fails or is interrupted counts as No, and
                                        // the file is not submitted.
                                        LOGGER.error("Error occurred when displaying submit large file confirmation dialog", ex);
                                        return null;
                                    }
                                }
                                
                                // display data privacy warning if necessary and from user indicated so in dialog prior
                                if (PREFERENCES.getBoolean(SHOW_REC_FUTURE_PRIVACY_DIALOG, true)) {
                                    // This runs only while the stored flag is true; the opt-out
                                    // checkbox inside this dialog clears the flag for all later
                                    // submissions.
                                    Task<Boolean> showPrivacyConfirmationDialog = newPrivacyConfirmationDialog();
                                    FXUtils.executeOnFxThread(() -> {;
                                        showPrivacyConfirmationDialog.run();
                                    });
                                    
                                    try {
                                        if (!showPrivacyConfirmationDialog.get()) {
                                            return null;
                                        }
                                    } catch (InterruptedException | ExecutionException ex) {
                                        LOGGER.error("Error occurred when displaying recorded future privacy confirmation dialog", ex);
                                        return null;
                                    }
                                }
                                
                                try {
                                    // The file is identified by its collection and record ids
                                    // rather than its bytes. Failures are only logged, and the
                                    // user sees no alert.
                                    MalwareAnalysisService.getInstance().submitToRFuture(ctFile.getCollectionId(), ctFile.getRecordId());
                                } catch (AppException ex) {
                                    LOGGER.error("Error submiting file to sandbox service", ex);
                                }

                                return null;
                            }

                        };
                    }

                };
                
                // The event handler runs on the FX thread, where Service.start must be called; the
                // task itself then runs in the background.
                submitToSandboxService.start();

            });
        }
    }
    
    /**
     * Builds, but does not run, a task that shows the privacy notice modally and returns true only
     * for Yes. Because it creates and shows an Alert, it must be run on the FX thread.
     */
    private Task<Boolean> newPrivacyConfirmationDialog() {
        return new Task<Boolean>() {
        @Override
        protected Boolean call() throws Exception {
            Alert alert = new Alert(Alert.AlertType.NONE);

            // applyCss resolves the default pane's graphic so that it can be carried over to the
            // replacement pane below.
            alert.getDialogPane().applyCss();
            Node graphic = alert.getDialogPane().getGraphic();
            // Subclassing DialogPane lets a checkbox take the place where the details toggle would
            // normally appear.
            alert.setDialogPane(new DialogPane() {
                @Override
                protected Node createDetailsButton() {
                    CheckBox optOut = new CheckBox();
                    optOut.setText("Do not show this dialog again");
                    // Every action on the box stores false, so later submissions skip this dialog.
                    optOut.setOnAction(event -> {
                        PREFERENCES.putBoolean(SHOW_REC_FUTURE_PRIVACY_DIALOG, false);
                    });
                    return optOut;
                }
            });

            // Yes and No replace the default buttons. Closing the window gives an empty result,
            // which is treated as No.
            alert.getDialogPane().getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
            Font font = Font.font(12);

            // set message into text flow blocks
            TextFlow textFlow = new TextFlow();
            // The Text nodes and the link are joined in one TextFlow so that the link sits inline
            // within the message.
            Text text1 = new Text("You are about to upload this file to the private Recorded Future Sandbox ");
            text1.setFont(font);

            Hyperlink link = new Hyperlink("https://private.tria.ge/");
            link.setFont(font);
            link.setOnAction(event -> {
                try {
                    // Opens the link in the system browser; an IOException is only logged.
                    Desktop.getDesktop().browse(URI.create("https://private.tria.ge/"));
                } catch (IOException ex) {
                    LOGGER.error("Error on action event", ex);
                }
            });

            Text text2 = new Text("\n");
            text2.setFont(font);

            Text text3 = new Text("You can find the results once available in the Recorded Future Sandbox Results tab by clicking on the "
                    + "Online File Reputation \"Details\" link from the dashboard.\n\n");
            text3.setFont(font);

            Text text4 = new Text("Privacy Scope:\n");
            text4.setFont(font);

            Text text5 = new Text("• The uploaded file will not be made publicly available.\n");
            text5.setFont(font);

            Text text6 = new Text("• The analysis results (IP addresses, file hashes, etc.) will be anonymously integrated into Recorded Future threat intelligence feeds.\n\n");
            text6.setFont(font);

            Text text7 = new Text("Do you want to upload the file?");
            text7.setFont(font);

            textFlow.getChildren().addAll(text1, link, text2, text3, text4, text5, text6, text7);

            alert.getDialogPane().setContent(textFlow);
            // DialogPane shows its details control only when expandable content exists. An empty
            // Group together with setExpanded(true) therefore makes the opt-out checkbox visible
            // without adding any extra content.
            alert.getDialogPane().setExpandableContent(new Group());
            alert.getDialogPane().setExpanded(true);
            // Restores the graphic that was saved from the original pane.
            alert.getDialogPane().setGraphic(graphic);

            alert.setHeaderText("Recorded Future Privacy Confirmation");
            alert.setTitle("Cyber Triage");

            DialogUtils.configureAlert(alert, null);

            // show the alert and proceed based on yes / no option
            Optional<ButtonType> result = alert.showAndWait();
            // Only an explicit Yes approves; an empty Optional or a No returns false.
            if (result.isPresent() && result.get() == ButtonType.YES) {
                return true;
            } else {
                return false;
            }
        }
    };
    }
    
    /**
     * Follows the same pattern as the privacy notice. It returns an unstarted task that shows a
     * Yes/No alert naming the file and its readable size, and the task yields true only for Yes.
     */
    private Task<Boolean> showLargeFileConfirmationDialog(CTFile ctFile) {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                Alert alert = new Alert(Alert.AlertType.NONE);

                alert.getDialogPane().applyCss();
                Node graphic = alert.getDialogPane().getGraphic();
                alert.getDialogPane().getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);

                // set message into text flow blocks
                TextFlow textFlow = new TextFlow();
                // byteCountToDisplaySize divides down to whole units, so 524,288,000 bytes shows
                // as "500 MB".
                Text text1 = new Text(String.format("The file '%s' is a large file (%s)\n", ctFile.getFileName(), FileUtils.byteCountToDisplaySize(ctFile.getFileSize())));
                Text text2 = new Text("Are you sure you want to upload?");

                textFlow.getChildren().addAll(text1, text2);

                alert.getDialogPane().setContent(textFlow);
                alert.getDialogPane().setGraphic(graphic);

                alert.setHeaderText("Submit Large File Confirmation");
                alert.setTitle("Cyber Triage");

                DialogUtils.configureAlert(alert, null);

                // show the alert and proceed based on yes / no option
                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.YES) {
                    return true;
                } else {
                    return false;
                }
            }
        };
    }
}
