/*
 * Pop-up editor for the user comment on one ThreatItem. The constructor loads CommentControl.fxml
 * with this object as both root and controller, and FXML then calls initialize, which binds the
 * buttons, progress indicator and text area to a few boolean properties. A caller runs paint to
 * load an item's comment, shows the control in a window, and afterwards reads which of OK, delete
 * or cancel was chosen and the resulting comment result. OK and delete only raise a flag and start
 * a five-second timer; when it fires, the update pane shows and the buttons lock. Closing hides
 * the window holding this control's parent, so the control must sit in a shown scene.
 */
package com.dorrolia.df.cybertriage.ui.controls;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentControl extends StackPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommentControl.class.getName());

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private TextArea commentTextArea;

    @FXML
    private Button okButton;

    @FXML
    private Button cancelButton;

    @FXML
    private Region arrowRegion;

    @FXML
    private Button deleteCommentButton;

    @FXML
    private FlowPane updateMessagePane;
    
    @FXML
    private Hyperlink updateCommentLink;

    @FXML
    private ProgressIndicator commentProgressIndicator;
    
    /**
     * Gets its text only from the delay timer in startDelayTimer.
     */
    @FXML
    private Label discliamerMessageLabel;
    
    /**
     * Drives the visibility of arrowRegion through the binding in init; paint sets it.
     */
    private BooleanProperty isDashBoard = new SimpleBooleanProperty(false);
    
    /**
     * Holds the item's existing USER_COMMENT result after paint, or a freshly built one after OK;
     * empty means the item had no such result and OK has not been pressed.
     */
    private Optional<CTAnalysisResult> userCommentCategory = Optional.empty();
    
    private ThreatItem selectedThreatItem;

    /**
     * The OK and delete flags are properties because init binds to them; once either is true, all
     * three buttons and the text area stay disabled until a caller resets the flag through its
     * setter.
     */
    private BooleanProperty okButtonPressedProperty = new SimpleBooleanProperty(false);
    
    private BooleanProperty deleteButtonPressedProperty = new SimpleBooleanProperty(false);
    
    /**
     * Plain field with no bindings; set true by every path that hides the window without saving:
     * Cancel, the Close link, and OK with empty or unchanged text.
     */
    private boolean cancelButtonPressed = false;
    
    /**
     * The stored comment as loaded by paint or extended by the update link, not the live text area
     * content; while it is empty the delete button stays disabled.
     */
    private StringProperty commentProperty = new SimpleStringProperty("");
    
    /**
     * When true the update pane is visible and OK, Cancel and delete are disabled; the delay timer
     * or a caller sets it, and the update link clears it.
     */
    private BooleanProperty showDisclaimerMessage = new SimpleBooleanProperty(false);

    /**
     * @param selectedThreatItem the selectedThreatItem to set
     */
    public void setSelectedThreatItem(ThreatItem selectedThreatItem) {
        this.selectedThreatItem = selectedThreatItem;
    }

    /**
     * When the link reads Close, the text startDelayTimer gives it, this acts like Cancel. Any
     * other text re-reads the item's USER_COMMENT result and appends the item's current comment
     * under a separator. For example, text "new" and stored "old" become "new", a blank line, the
     * separator line, then "old". That result goes into both commentProperty and the text area,
     * and the update pane is hidden.
     */
    @FXML
    void updateCommentLinkAction(ActionEvent event) {
        
        if (updateCommentLink.getText().equals("Close")) {
            cancelButtonPressed = true;
            this.getParent().getScene().getWindow().hide();
        } else {
            userCommentCategory = selectedThreatItem.getAnalysisResults().stream().
                    filter(cat -> cat.getType().equals(CTAnalysisResult.CTAnalysisResultType.USER_COMMENT)).findAny();

            StringBuilder commentBuilder = new StringBuilder();
            commentBuilder.append(commentTextArea.getText());
            commentBuilder.append("\n\n");
            commentBuilder.append("--------Updated Comment---------\n");
            commentBuilder.append(selectedThreatItem.getUserComment());
            commentProperty.set(commentBuilder.toString());
            commentTextArea.setText(commentProperty.get());
            showDisclaimerMessage.set(false);
        }
    
    }

    /**
     * FXMLLoader calls this after injecting the fields; the asserts act only when assertions are
     * enabled. init is called from here because its bindings dereference the injected controls.
     */
    @FXML
    void initialize() {
        assert commentTextArea != null : "fx:id=\"commentTextArea\" was not injected: check your FXML file 'CommentControl.fxml'.";
        assert okButton != null : "fx:id=\"okButton\" was not injected: check your FXML file 'CommentControl.fxml'.";
        assert cancelButton != null : "fx:id=\"cancelButton\" was not injected: check your FXML file 'CommentControl.fxml'.";
        assert arrowRegion != null : "fx:id=\"arrowRegion\" was not injected: check your FXML file 'CommentControl.fxml'.";
        assert deleteCommentButton != null : "fx:id=\"deleteCommentButton\" was not injected: check your FXML file 'CommentControl.fxml'.";
        assert updateMessagePane != null : "fx:id=\"updateMessagePane\" was not injected: check your FXML file 'CommentControl.fxml'.";
        assert updateCommentLink != null : "fx:id=\"updateCommentLink\" was not injected: check your FXML file 'CommentControl.fxml'.";
        assert discliamerMessageLabel != null : "fx:id=\"discliamerMessageLabel\" was not injected: check your FXML file 'CommentControl.fxml'.";
        assert commentProgressIndicator != null : "fx:id=\"commentProgressIndicator\" was not injected: check your FXML file 'CommentControl.fxml'.";

        init();
    }

    /**
     * If loading the FXML throws an IOException, the error is only logged and the control is
     * returned without its FXML content.
     */
    public CommentControl() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("CommentControl.fxml"));

        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();

        } catch (IOException exception) {
            LOGGER.error("Error loading CommentControl fxml. ", exception);
        }

    }
    
    /**
     * Binding instead of setting keeps the controls in step with the flags. The progress indicator
     * shows and the text area locks while OK or delete is pending, and delete also needs a
     * non-empty stored comment.
     */
    private void init() {
        
        commentProgressIndicator.visibleProperty().bind(Bindings.or(okButtonPressedProperty, deleteButtonPressedProperty));
        
        commentTextArea.disableProperty().bind(Bindings.or(okButtonPressedProperty, deleteButtonPressedProperty));
        
        arrowRegion.visibleProperty().bind(isDashBoard);
        
        deleteCommentButton.disableProperty().bind(
                commentProperty.isEmpty()
                .or(showDisclaimerMessage)
                .or(okButtonPressedProperty)
                .or(deleteButtonPressedProperty));
        
        okButton.disableProperty().bind(showDisclaimerMessage
                .or(okButtonPressedProperty)
                .or(deleteButtonPressedProperty));
        
        cancelButton.disableProperty().bind(showDisclaimerMessage
                .or(okButtonPressedProperty)
                .or(deleteButtonPressedProperty));
        
        updateMessagePane.visibleProperty().bind(showDisclaimerMessage);
        
        cancelButton.setOnAction(event -> {
            cancelButtonPressed = true;
            this.getParent().getScene().getWindow().hide();
        });
        
        // Empty text, or text equal to the comment of an item that already has a USER_COMMENT
        // result, closes as a cancel. Any other text saves, including any non-empty text when no
        // such result exists. For example, stored "abc" with text "abc" closes, while text "abcd"
        // goes to okButtonAction.
        okButton.setOnAction(event -> {
            if (!commentTextArea.getText().isEmpty()) {
                if (userCommentCategory.isPresent()) {
                    if (!commentTextArea.getText().equals(selectedThreatItem.getUserComment())) {
                        okButtonAction();
                    } else {
                        cancelButtonPressed = true;
                        this.getParent().getScene().getWindow().hide();
                    }
                } else {
                    okButtonAction();
                }
            } else {
                cancelButtonPressed = true;
                this.getParent().getScene().getWindow().hide();
            }
        });
        
        deleteCommentButton.setOnAction(event -> deleteButtonAction());
    }
    
    /**
     * Must run before the control is used: every handler dereferences the item set here, and the
     * presence of the USER_COMMENT result found here changes the OK logic.
     */
    public void paint(boolean isDashBoard, ThreatItem selectedThreatItem) {
        
        this.isDashBoard.set(isDashBoard);
        this.selectedThreatItem = selectedThreatItem;
        this.userCommentCategory = selectedThreatItem.getAnalysisResults().stream().
                filter(cat -> cat.getType().equals(CTAnalysisResult.CTAnalysisResultType.USER_COMMENT)).findAny();
        commentProperty.set(selectedThreatItem.getUserComment());
        commentTextArea.clear();
        commentTextArea.setText(commentProperty.get());
        
    }
    
    /**
     * Built locally with -1 for all three numeric ids, CTScore.UNKNOWN and the given comment text;
     * nothing in this class stores it, and the caller reads it through getUserCommentCategory.
     */
    private CTAnalysisResult getUserFlaggedCategory(String comment) {
        CTAnalysisResult userFlag = new CTAnalysisResult(-1L,-1L, -1L, CTAnalysisResult.CTAnalysisResultType.USER_COMMENT,
                CTScore.UNKNOWN, comment, null, "" , "");
        return userFlag;
    }

    public boolean isOkButtonPressed() {
        return okButtonPressedProperty.get();
    }

    public void setOkButtonPressed(boolean okButtonPressed) {
        this.okButtonPressedProperty.set(okButtonPressed);
    }

    public Optional<CTAnalysisResult> getUserCommentCategory() {
        return userCommentCategory;
    }
    
    public boolean isDeleteButtonPressed() {
        return deleteButtonPressedProperty.get();
    }

    public void setDeleteButtonPressed(boolean deleteButtonPressed) {
        this.deleteButtonPressedProperty.set(deleteButtonPressed);
    }
    
    /**
     * Replaces any existing result with one holding the text area's text. After this,
     * getUserCommentCategory returns the new text, while getComment still returns the comment
     * loaded by paint.
     */
    private void okButtonAction() {
        userCommentCategory = Optional.of(getUserFlaggedCategory(commentTextArea.getText()));
        okButtonPressedProperty.set(true);
        startDelayTimer();
    }
    
    /**
     * Only flags the request and starts the timer; nothing in this class removes the comment.
     */
    private void deleteButtonAction() {
        deleteButtonPressedProperty.set(true);
        startDelayTimer();
    }

    public void setShowDisclaimerMessage(Boolean showDisclaimerMessage) {
        this.showDisclaimerMessage.set(showDisclaimerMessage);
    }
    
    public String getComment() {
        return commentProperty.get();
    }
    
    public boolean isCancelButtonPressed() {
        return cancelButtonPressed;
    }

    public void setCancelButtonPressed(boolean cancelButtonPressed) {
        this.cancelButtonPressed = cancelButtonPressed;
    }

    /**
     * @return the okButtonPressedProperty
     */
    public BooleanProperty getOkButtonPressedProperty() {
        return okButtonPressedProperty;
    }

    /**
     * @return the deleteButtonPressedProperty
     */
    public BooleanProperty getDeleteButtonPressedProperty() {
        return deleteButtonPressedProperty;
    }
    
    /**
     * Each OK or delete starts a new PauseTransition, and nothing here stops it. After five
     * seconds the label gets its waiting text, the link turns into Close, and
     * showDisclaimerMessage locks the buttons.
     */
    private void startDelayTimer() {
        
        PauseTransition delay = new PauseTransition(Duration.seconds(5.0));
        delay.setOnFinished(event -> {
            discliamerMessageLabel.setText("This is taking longer than usual......");
            updateCommentLink.setText("Close");
            showDisclaimerMessage.set(true);
        });
        delay.play();
    }

}
