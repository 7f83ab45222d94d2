package com.dorrolia.df.cybertriage.ui.controls;

import com.dorrolia.df.cybertriage.Branding;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessGroup;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.ThreatTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.controls.suppliers.RelatedDataSupplier;
import com.dorrolia.df.cybertriage.ui.models.ThreatItemTableEntry;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.fx.event.CommentPopupDialogEvent;
import com.dorrolia.fx.event.DashBoardRadioButtonPressedEvent;
import com.dorrolia.fx.event.GroupItemScoreChangeEvent;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.event.ItemLoadedEvent;
import com.dorrolia.fx.event.ItemSelected;
import com.dorrolia.fx.event.ScoreChangeEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

import org.controlsfx.dialog.ProgressDialog;
import org.sleuthkit.datamodel.Score;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UserScoreAdjustmentControl control provides capabilities for user to tag item as good,
 * suspicious, bad or unknown.
 * It also provides ways for user to add or remove a comment on the selected item
 * and to undo previous changes.
 */
public class UserScoreAdjustmentControl extends HBox implements InterComponentEventSubscriber {

    @FXML // ResourceBundle that was given to the FXMLLoader
    private ResourceBundle resources;

    @FXML // URL location of the FXML file that was given to the FXMLLoader
    private URL location;

    @FXML // fx:id="baditemButton"
    private RadioButton baditemButton; // Value injected by FXMLLoader

    @FXML // fx:id="scoreToggle"
    private ToggleGroup scoreToggle; // Value injected by FXMLLoader

    @FXML // fx:id="suspiciousItemButton"
    private RadioButton suspiciousItemButton; // Value injected by FXMLLoader

    @FXML // fx:id="goodItemButton"
    private RadioButton goodItemButton; // Value injected by FXMLLoader

    @FXML // fx:id="unknownButton"
    private RadioButton unknownButton; // Value injected by FXMLLoader

    @FXML // fx:id="undoButton"
    private Button undoButton; // Value injected by FXMLLoader

    @FXML // fx:id="commentPopOverLink"
    private Hyperlink commentPopOverLink; // Value injected by FXMLLoader

    /**
     * Non-modal popup that holds the comment editor above the comment link; autoHide is off, so it
     * closes only when code hides it (focus loss, selection change, link movement or a dashboard
     * radio event).
     */
    private Popup userCommentPopup = new Popup();

    /**
     * Modal stage used when a CommentPopupDialogEvent asks for the comment editor; its owner is
     * set lazily the first time it is needed.
     */
    private Stage userCommentDialog = new Stage();

    /**
     * Hosts recommendThreatControl when a bad or suspicious choice finds related items; its hide
     * and close-request handlers are wired in _initialize.
     */
    private PopoverStage popoverStage = new PopoverStage("Recommended Items");

    /**
     * Replaced by a new instance each time the popup or dialog opens; handleCommentResults, the
     * ItemLoadedEvent handler and the comment services all read or hide the current instance.
     */
    private CommentControl commentControl;

    /**
     * Injected through the setter; the bad and suspicious listeners, the render task and the
     * popover handlers all dereference it, so it has to be set before any of them runs.
     */
    private RecommendThreatControl recommendThreatControl;

    private static final Logger LOGGER = LoggerFactory.getLogger(UserScoreAdjustmentControl.class.getName());

    /**
     * The single selected item; handle(ItemSelected) sets it to null when the selection is empty
     * or holds more than one item.
     */
    private ThreatItem selectedThreatItem;

    /**
     * Null unless more than one item is selected; it is a copy of the event's list, and the
     * ItemLoadedEvent handler replaces entries in place by record id.
     */
    private List<ThreatItem> selectedThreatItems; // used when multiple items are selected

    // list holds the category to reset back if the user decides to undo
    private volatile List<Pair<ThreatItem, Pair<Boolean, Optional<CTAnalysisResult>>>> undoHistoryList = Collections.EMPTY_LIST;

    // supplier for items related to the selected item
    private RelatedDataSupplier relatedDataSupplier = new RelatedDataSupplier();

    private String undo;

    /**
     * False while setSelectedItem swaps the selection; the score listeners, the comment services
     * and the undo loop do nothing while it is false.
     */
    private final AtomicBoolean itemStateLoaded = new AtomicBoolean(false);

    /**
     * True only while a write task's call() is running; the ItemLoadedEvent handler skips
     * refreshing selectedThreatItems while it is set, and other classes read it through
     * getWorkInProgress.
     */
    private final AtomicBoolean workInProgress = new AtomicBoolean(false);

    /**
     * Static and bound in _initialize to this control's popup showing property; because JavaFX
     * bind replaces any earlier binding, the most recently initialized instance drives the shared
     * value.
     */
    private static final BooleanProperty isUserCommentPopupShowing = new SimpleBooleanProperty(false);

    // flag indicating whether active window lost its focus
    private boolean wasUserCommentPopupShowing = false;

    // avoids registering the focus listener more than once
    private boolean focusListenerRegisted = false;
    /**
     * First item of the last non-empty selection; handle(ItemSelected) compares its name with the
     * new selection to decide whether the undo history survives.
     */
    private ThreatItem previousSelectedThreatItem;

    // to hide user comment popup when main window is out of focus
    private ChangeListener<Boolean> ctMainWindowFocusListener = (value, oldValue, newValue) -> {
        // A true-to-false change means the main window lost focus: the open popup is hidden and
        // the flag remembers to show it again.
        if (oldValue == true && newValue == false) {
            if (userCommentPopup.isShowing()) {
                userCommentPopup.hide();
                // Set after hide() because the popup's onHidden handler from _initialize resets
                // this flag to false.
                wasUserCommentPopupShowing = true;
            }
        } else if (oldValue == false && newValue == true) {
            // On regaining focus the popup is shown again at freshly computed coordinates, since
            // the window may have moved in the meantime.
            if (wasUserCommentPopupShowing) {
                showUserCommentPopup();
            }
        }
    };

    // service to rollback the category back to original
    private final EventHandler<ActionEvent> undoActionEventHandler = event -> {
        // Run in background thread
        Service<Void> catUndoService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {

                return new Task<Void>() {

                    @Override
                    protected Void call() throws Exception {

                        // Each entry pairs an item with (came-from-comment flag, result that
                        // existed before the change); entries are replayed in the order they were
                        // recorded.
                        for (Pair<ThreatItem, Pair<Boolean, Optional<CTAnalysisResult>>> pair : undoHistoryList) {
                            // The cached instance is preferred because the stored item may be an
                            // older copy; the stored one is used only when the cache has nothing
                            // for that collection and record id.
                            Optional<ThreatItem> threatItemOpt = (Optional<ThreatItem>) CachedSessionItems.get()
                                    .getItemsFromCache(pair.getKey().getCollectionId(),
                                            pair.getKey().getRecordId());

                            ThreatItem threatItem = threatItemOpt.isPresent() ? threatItemOpt.get() : pair.getKey();

                            // The message feeds the ProgressDialog that is attached when more than
                            // 20 entries are pending.
                            updateMessage("Undo : " + threatItem.getItemName());
                            Pair<Boolean, Optional<CTAnalysisResult>> catPreviousUserFlagged = pair.getValue();

                            // Entries are skipped while a selection swap is in progress
                            // (itemStateLoaded false).
                            if (Objects.nonNull(threatItem) && itemStateLoaded.get()) {

                                // A prior result existed, so it is written back with its own type,
                                // score and justification, restoring the earlier flag or comment
                                // text.
                                if (catPreviousUserFlagged.getValue().isPresent()) {

                                    AnalysisResultsManager.getInstance()
                                            .addAnalysisResultToThreatItem(threatItem, catPreviousUserFlagged.getValue().get().getType(),
                                                    catPreviousUserFlagged.getValue().get().getScore(),
                                                    catPreviousUserFlagged.getValue().get().getJustification());

                                } else { // remove the cat that was newly added
                                    // Nothing existed before, so the result the change created is
                                    // removed: USER_FLAGGED for a score entry, USER_COMMENT for a
                                    // comment entry. Example: an item with no flag is marked Bad,
                                    // giving (false, empty); undo then finds and removes its
                                    // USER_FLAGGED result.
                                    Boolean wasCommentModified = pair.getValue().getKey();

                                    Optional<CTAnalysisResult> cat
                                            = threatItem.getAnalysisResults().stream()
                                                    .filter(
                                                            i -> (wasCommentModified == false
                                                            && i.getType().equals(CTAnalysisResultType.USER_FLAGGED))
                                                            || (wasCommentModified == true
                                                            && i.getType().equals(CTAnalysisResultType.USER_COMMENT)))
                                                    .findAny();

                                    if (cat.isPresent()) {
                                        AnalysisResultsManager.getInstance()
                                                .removeAnalysisResultFromThreatItem(threatItem,
                                                        cat.get().getAnalysisResultObjectId());
                                    }
                                }
                            }
                        }

                        //  recalculate the aggregate score for group score
                        if (selectedThreatItem instanceof CTProcessGroup) {
                            // For a selected process group the aggregate is set to the highest
                            // restored score among process-instance entries that had a prior
                            // result; if none had one the aggregate stays as it is, but the change
                            // event is still posted.
                            CTProcessGroup grp = (CTProcessGroup) selectedThreatItem;
                            undoHistoryList.stream()
                                    .map(pair -> {
                                        if (pair.getKey() instanceof CTProcessInstance // item is a process
                                                && pair.getValue().getValue().isPresent()) { // user flagged category exists
                                            return pair.getValue().getValue().get().getScore();
                                        }
                                        return null;
                                    })
                                    .filter(Objects::nonNull)
                                    .max(CTScore.getScoreComparator())
                                    .ifPresent(score -> {
                                        grp.updateAggregateScore(score);
                                    });
                            //handle the aggregate score change in subscription

                            GlobalEventManager.getUIAsync().postEvent(new GroupItemScoreChangeEvent(grp, this));
                        }

                        // Resets to the shared empty sentinel; saveUserCatInfo tests identity
                        // against it before it allocates a new mutable list.
                        undoHistoryList = Collections.EMPTY_LIST; // clean up the list
                        return null;
                    }

                    @Override
                    protected void succeeded() {
                        // Runs on the FX thread; clearing the toggle only deselects buttons, and
                        // every score listener acts only on newValue true, so no write starts
                        // here.
                        updateCommentLinkText();
                        undoButton.setDisable(true);
                        scoreToggle.selectToggle(null);
                    }

                    @Override
                    protected void failed() {
                        // Shows the error as a notification bubble and also logs it with the
                        // cause.
                        CTErrorHandler.handleErr(
                                new CTError(
                                        CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE,
                                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                        null,
                                        "Error", "Undo Failed",
                                        "Undo operation failed.",
                                        getException()));

                        LOGGER.error("Error during fx task Execution ", getException());
                    }
                };
            }
        };

        // show the progress dialog if size is more than 20
        if (undoHistoryList.size() > 20) {
            // Only batches of more than 20 entries get a dialog: 21 entries show one and 20 do
            // not. The ControlsFX dialog follows the service's state and message.
            ProgressDialog pd = new ProgressDialog(catUndoService);
            pd.initModality(Modality.APPLICATION_MODAL);
            pd.setHeaderText("Cyber Triage");
            pd.setTitle("Please wait...");
        }

        // Service.start runs createTask's Task on a background thread; this handler is invoked
        // from the undo button's action, which runs on the FX thread.
        catUndoService.start();
    };

    /**
     * Filled on the FX thread by showProgressForRelatedItems; its size decides whether the
     * recommendation popover opens or the write starts directly, and it is passed to
     * recommendThreatControl.paint.
     */
    private List<ThreatItemTableEntry<ThreatItem>> relatedThreatItems = new ArrayList<>();

    /**
     * Has to be called before a bad or suspicious choice or the popover is hidden, because those
     * paths use the control without a null check.
     */
    public void setRecommendThreatControl(RecommendThreatControl recommendThreatControl) {
        this.recommendThreatControl = recommendThreatControl;
    }

    @FXML
    void initialize() {
        // FXMLLoader calls this after injecting the fields; the asserts take effect only when the
        // JVM runs with assertions enabled.
        assert baditemButton != null : "fx:id=\"baditemButton\" was not injected: check your FXML file 'UserScoreAdjustmentControl.fxml'.";
        assert scoreToggle != null : "fx:id=\"scoreToggle\" was not injected: check your FXML file 'UserScoreAdjustmentControl.fxml'.";
        assert suspiciousItemButton != null : "fx:id=\"suspiciousItemButton\" was not injected: check your FXML file 'UserScoreAdjustmentControl.fxml'.";
        assert goodItemButton != null : "fx:id=\"goodItemButton\" was not injected: check your FXML file 'UserScoreAdjustmentControl.fxml'.";
        assert unknownButton != null : "fx:id=\"unknownButton\" was not injected: check your FXML file 'UserScoreAdjustmentControl.fxml'.";
        assert undoButton != null : "fx:id=\"undoButton\" was not injected: check your FXML file 'UserScoreAdjustmentControl.fxml'.";
        assert commentPopOverLink != null : "fx:id=\"commentPopOverLink\" was not injected: check your FXML file 'UserScoreAdjustmentControl.fxml'.";

        _initialize();
    }

    /**
     * The control is both the FXML root and its controller, so load() injects the fields and then
     * calls initialize(); an IOException is only logged, which leaves the control empty and its
     * injected fields null.
     */
    public UserScoreAdjustmentControl() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("UserScoreAdjustmentControl.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error UserScoreAdjustmentControl loading fxml. ", exception);
        }
    }

    private void _initialize() {

        // The drop shadow is placed on the popup scene's root; autoFix keeps the popup on screen,
        // and autoHide is off so that clicks elsewhere do not close it.
        userCommentPopup.getScene().getRoot().setEffect(
                new DropShadow(BlurType.GAUSSIAN, Color.GREY, 10, 0.2, 0, 0));
        userCommentPopup.setAutoFix(true);
        userCommentPopup.setAutoHide(false);

        // An initial editor exists so that handleCommentResults and the ItemLoadedEvent handler
        // have an instance to query before the first open.
        commentControl = new CommentControl();

        // set binding between userCommentPopup is showing or not
        isUserCommentPopupShowing.bind(userCommentPopup.showingProperty());

        // The dialog blocks input to every other window of the application while it is open.
        userCommentDialog.initModality(Modality.APPLICATION_MODAL);
        userCommentDialog.setTitle("Add/Edit Comment");
        userCommentDialog.setResizable(false);

        // hide comment popup when the link moves within the scene
        commentPopOverLink.localToSceneTransformProperty().addListener((value, oldValue, newValue) -> {
            // The popup's screen position is computed once when it is shown, so any change in the
            // link's scene transform (layout or scrolling) hides it.
            FXUtils.executeOnFxThread(() -> {
                if (userCommentPopup.isShowing()) {
                    userCommentPopup.hide();
                }
            });
        });

        // A new editor is built on each click so that listeners attached to an earlier instance do
        // not pile up; it is painted with true here and with false in the dialog path.
        commentPopOverLink.setOnAction((event) -> {
            commentControl = new CommentControl();
            userCommentPopup.getContent().clear();
            userCommentPopup.getContent().add(commentControl);

            commentControl.paint(true, selectedThreatItem);
            // Score buttons and the link stay disabled while the editor is open; the onHidden
            // handler restores them through updateControlStatus.
            disableOtherControls();
            addListenerToCommentControlButtons();

            // The window focus listener is added once and lazily, because the scene and window are
            // not available while the constructor runs.
            if (focusListenerRegisted == false) {
                getScene().getWindow().focusedProperty().addListener(ctMainWindowFocusListener);
                focusListenerRegisted = true;
            }
            showUserCommentPopup();
        });

        // On close the re-show flag is cleared, a cancel is processed, and the button states are
        // rebuilt from the current item.
        userCommentPopup.setOnHidden(event -> {
            wasUserCommentPopupShowing = false;
            handleCommentResults();
            updateControlStatus();
        });

        userCommentDialog.setOnHidden(event -> {
            handleCommentResults();
            updateControlStatus();
        });

        // Hiding the recommendation window stops the recommendation control's delay timer.
        popoverStage.getPopoverStage().setOnHidden(event -> {
            recommendThreatControl.stopDelayTimer();
        });
        // Consuming the close request keeps the window open; instead, the control shows a message
        // telling the user to close it with its OK button.
        popoverStage.getPopoverStage().setOnCloseRequest(event -> {
            event.consume();
            recommendThreatControl.setCloseButtonPressedProperty(true);
            recommendThreatControl.setProgressMessageProperty("Please use \"" + recommendThreatControl.getOkButtonText() + "\" button to close this window");

        });
        // With nothing selected yet, this leaves every control disabled and the listeners
        // attached.
        updateControlStatus();
    }

    private void showUserCommentPopup() {
        // Coordinates are in screen space, as Popup.show expects; this needs the control to be in
        // a scene that has a window.
        final Double[] popupCoord = updatePopupDisplayCoordinates();
        userCommentPopup.show(getScene().getWindow(), popupCoord[0], popupCoord[1]);
    }

    /**
     * The undo action is replaced by a no-op and the four score listeners are removed, so later
     * selectToggle calls do not start writes.
     */
    private void disconnectButtonsFromActions() {
        undoButton.setOnAction((event) -> {

        });

        unknownButton.selectedProperty().removeListener(unknownButtonChangeListner);
        suspiciousItemButton.selectedProperty().removeListener(suspiciousItemButtonCL);
        goodItemButton.selectedProperty().removeListener(goodItemButtonCL);
        baditemButton.selectedProperty().removeListener(badItemButtonCL);
    }

    /**
     * Adds the listeners back; every call is paired with a removal through disableControls in
     * updateControlStatus, so each listener stays registered only once.
     */
    private void connectButtonsWithActions() {
        baditemButton.selectedProperty().addListener(badItemButtonCL);
        goodItemButton.selectedProperty().addListener(goodItemButtonCL);
        suspiciousItemButton.selectedProperty().addListener(suspiciousItemButtonCL);
        unknownButton.selectedProperty().addListener(unknownButtonChangeListner);

        // undo service
        undoButton.setOnAction(undoActionEventHandler);
    }

    // service to allow creation of categories in other thread and UI on background task
    private ChangeListener<Boolean> badItemButtonCL = (observable, oldValue, newValue) -> {

        // Only a newly selected button acts, and only once the selection has finished loading;
        // deselection events are ignored.
        if (itemStateLoaded.get() && newValue == true) {

            // A single item with the analytics license goes through the related-items search; a
            // multi-selection (selectedThreatItem null) or an unlicensed user starts the bad write
            // directly.
            if (Objects.nonNull(selectedThreatItem)) {

                if (LicenseManager.getInstance().getLicense().supportsAnalytics()) {

                    // Blocks in a nested event loop (showAndWait) until the search task succeeds
                    // and hides its dialog, so relatedThreatItems is filled by the time the next
                    // line runs.
                    showProgressForRelatedItems(CTScore.NOTABLE_MANUAL);

                    // When related items are found, this branch only renders and shows the
                    // recommendation popover and does not start the bad write itself.
                    if (relatedThreatItems.size() > 0) {
                        showProgressDialogForRendering(CTScore.NOTABLE_MANUAL);

                        // dialog is being shown, we disable other buttons
                        disableOtherControls();

                        // setting up the content
                        popoverStage.setContent(recommendThreatControl);
                        // The popover root gets an id and the branding stylesheet so that it can
                        // be styled.
                        popoverStage.getRoot().setId("recommendationPane");
                        popoverStage.getRoot().getStylesheets().add(Branding.class.getResource("Styles.css").toExternalForm());
                        // displaying the popover recommendation dialog
                        popoverStage.show(getParent().getScene().getWindow());

                        // setting back recommendation control fields.
                        recommendThreatControl.setOkButtonPressedProperty(false);
                        // The recommendation control's OK, disclaimer and close flags are reset
                        // once the popover is open.
                        recommendThreatControl.setShowDisclaimerMessage(false);
                        recommendThreatControl.setCloseButtonPressedProperty(false);
                    } else {
                        startMarkBadServie();
                    }
                } else {
                    startMarkBadServie();
                }

            } else {
                startMarkBadServie();
            }
        }
    };

    // service to mark items as good in other thread and UI on background task
    private ChangeListener<Boolean> goodItemButtonCL = (observable, oldValue, newValue) -> {
        // Marks as good. For a process group it flags every member process instead of the group
        // itself, and in both cases it records the prior flag for undo first.
        if (itemStateLoaded.get() && newValue == true) {
            Service<Void> markAsGoodService = new Service<Void>() {
                @Override
                protected Task<Void> createTask() {
                    return new Task<Void>() {
                        @Override
                        protected Void call() throws Exception {
                            // Cleared at the end of call() only when the body completes normally.
                            workInProgress.set(true);
                            if (Objects.nonNull(selectedThreatItem)) {

                                // Process instances are fetched in pages of 500; asking for
                                // limit+1 rows shows whether another page follows without a
                                // separate count.
                                if (selectedThreatItem instanceof CTProcessGroup) {
                                    CTProcessGroup grp = (CTProcessGroup) selectedThreatItem;
                                    try {
                                        boolean hasMoreProcesses = true;
                                        final long limit = 500;
                                        long offset = 0;

                                        do {
                                            List<CTProcessInstance> processInstances = Collections.emptyList();

                                            ProcessQueryConstraints qc = grp.getQueryConstraints()
                                                    .orElseThrow();
                                            // Example: a group of 1200 instances. Offset 0 returns
                                            // 501 rows, so 500 are processed and the offset
                                            // becomes 500; offset 500 returns 501, so 500 more are
                                            // processed and the offset becomes 1000; offset 1000
                                            // returns 200, which are processed, and the loop
                                            // stops.
                                            qc.setLimit(limit + 1); // fetch limit+1 items
                                            qc.setOffset(offset);

                                            processInstances
                                                    = SessionItemsManager.getInstance()
                                                    .getProcessInstance(grp.getCollectionId(),
                                                            new ProcessQueryConstraints.JSONParamAdaptor(qc));

                                            // Only the first limit rows of the reply are processed
                                            // below; the extra one is left for the next page.
                                            if (processInstances.size() > limit) { // we fetched limit+1 items
                                                offset += limit;
                                                processInstances = processInstances.subList(0, (int) limit);
                                            } else {
                                                hasMoreProcesses = false;
                                            }

                                            for (CTProcessInstance processInstance : processInstances) {
                                                // update the object in cache
                                                Optional<ThreatItem> cachedItem = (Optional<ThreatItem>) CachedSessionItems.get()
                                                        .getItemsFromCache(processInstance.getCollectionId(), processInstance.getRecordId());

                                                // The cached instance is flagged so that other views
                                                // holding the cached object see the change; an
                                                // uncached instance is added to the cache first.
                                                if (cachedItem.isPresent() && cachedItem.get() instanceof CTProcessInstance) {
                                                    processInstance = (CTProcessInstance) cachedItem.get();
                                                } else {
                                                    CachedSessionItems.get().addItemToCache(processInstance);
                                                }

                                                LOGGER.debug("Adding Category User Identified / Good / Highest - {} {}", oldValue, newValue);
                                                // The prior flag of each instance is recorded
                                                // individually, so undo can restore each member of
                                                // the group.
                                                saveUserCatInfo(processInstance, false);

                                                AnalysisResultsManager.getInstance()
                                                        .addAnalysisResultToThreatItem(processInstance,
                                                                CTAnalysisResultType.USER_FLAGGED, CTScore.NONE_MANUAL,
                                                                CTAnalysisResultType.USER_FLAGGED.getDescription());
                                            }
                                        } while (hasMoreProcesses);
                                        // The group's aggregate is set directly to NONE_MANUAL and
                                        // the change is posted for subscribers instead of being
                                        // recomputed from its members.
                                        grp.updateAggregateScore(CTScore.NONE_MANUAL);
                                        GlobalEventManager.getUIAsync().postEvent(new GroupItemScoreChangeEvent(grp, this)); //handle the aggregate score change in subscription
                                    } catch (NoSuchElementException | AppException ex) {
                                        LOGGER.error("Error looking up logon session group data", ex);
                                    }

                                } else {
                                    LOGGER.debug("Adding Category User Identified / Good / Highest - {} {}", oldValue, newValue);
                                    saveUserCatInfo(selectedThreatItem, false);
                                    AnalysisResultsManager.getInstance()
                                            .addAnalysisResultToThreatItem(selectedThreatItem,
                                                    CTAnalysisResultType.USER_FLAGGED, CTScore.NONE_MANUAL,
                                                    CTAnalysisResultType.USER_FLAGGED.getDescription());
                                }
                            }

                            // Each item of a multi-selection is recorded and flagged NONE_MANUAL
                            // with the type's description as justification; the message feeds the
                            // progress dialog.
                            if (Objects.nonNull(selectedThreatItems)) {
                                for (ThreatItem item : selectedThreatItems) {
                                    saveUserCatInfo(item, false);

                                    AnalysisResultsManager.getInstance()
                                            .addAnalysisResultToThreatItem(item, CTAnalysisResultType.USER_FLAGGED,
                                                    CTScore.NONE_MANUAL, CTAnalysisResultType.USER_FLAGGED.getDescription());

                                    updateMessage("Updating : " + item.getItemName());
                                }
                            }

                            workInProgress.set(false);
                            return null;
                        }

                        @Override
                        protected void succeeded() {
                            // Runs on the FX thread after call() returns, making the recorded
                            // history undoable.
                            undoButton.setDisable(false);
                        }

                        @Override
                        protected void failed() {
                            CTErrorHandler.handleErr(
                                    new CTError(
                                            CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE,
                                            CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                            null,
                                            "Error", "Toggle to good Failed",
                                            "Toggle to good operation failed.",
                                            getException()));
                        }
                    };
                }
            };

            LOGGER.debug("Adding Category User Identified / Good / Highest - {} {}", oldValue, newValue);

            // show the progress dialog if size is more than 20
            if (Objects.nonNull(selectedThreatItems) && selectedThreatItems.size() > 20) {
                ProgressDialog pd = new ProgressDialog(markAsGoodService);
                pd.initModality(Modality.APPLICATION_MODAL);
                pd.setHeaderText("Cyber Triage");
                pd.setTitle("Please wait...");
            }

            markAsGoodService.start();

        }
    };

    // service to allow creation of category suspicious in other thread and UI on background task
    private ChangeListener<Boolean> suspiciousItemButtonCL = (observable, oldValue, newValue) -> {
        // Same flow as the bad listener, but with LIKELY_NOTABLE_MANUAL passed to the
        // related-items search and the render step.
        if (itemStateLoaded.get() && newValue == true) {

            // A multi-selection or an unlicensed user goes straight to startMarkSuspiciousServie.
            if (Objects.nonNull(selectedThreatItem)) {
                if (LicenseManager.getInstance().getLicense().supportsAnalytics()) {

                    showProgressForRelatedItems(CTScore.LIKELY_NOTABLE_MANUAL);

                    if (relatedThreatItems.size() > 0) {

                        showProgressDialogForRendering(CTScore.LIKELY_NOTABLE_MANUAL);
                        // dialog is being shown, we disable other buttons
                        disableOtherControls();

                        // setting up the content
                        popoverStage.setContent(recommendThreatControl);
                        popoverStage.getRoot().setId("recommendationPane");
                        popoverStage.getRoot().getStylesheets().add(Branding.class.getResource("Styles.css").toExternalForm());
                        // displaying the popover recommendation dialog
                        popoverStage.show(getParent().getScene().getWindow());

                        // setting back recommendation control fields.
                        recommendThreatControl.setOkButtonPressedProperty(false);
                        recommendThreatControl.setShowDisclaimerMessage(false);
                        recommendThreatControl.setCloseButtonPressedProperty(false);

                    } else {
                        startMarkSuspiciousServie();
                    }
                } else {
                    startMarkSuspiciousServie();
                }
            } else {
                startMarkSuspiciousServie();

            }
        }
    };

    // service to allow removal of the user flagged category in UI on background task
    private ChangeListener<Boolean> unknownButtonChangeListner = (observable, oldValue, newValue) -> {

        // Marking an item unknown removes its user flag instead of adding a result; the prior flag
        // is recorded first so that undo can add it back.
        if (itemStateLoaded.get() && newValue == true) {

            Service<Void> unknownButtonPressService = new Service<Void>() {
                @Override
                protected Task<Void> createTask() {
                    return new Task<Void>() {
                        @Override
                        protected Void call() throws Exception {
                            workInProgress.set(true);
                            if (Objects.nonNull(selectedThreatItem)) {
                                LOGGER.debug("Unknown  - {} {}", oldValue, newValue);

                                saveUserCatInfo(selectedThreatItem, false);

                                // Only the first USER_FLAGGED result found is removed.
                                Optional<CTAnalysisResult> ar
                                        = selectedThreatItem.getAnalysisResults().stream()
                                                .filter((cat) -> cat.getType().equals(CTAnalysisResultType.USER_FLAGGED))
                                                .findFirst();

                                if (ar.isPresent()) {
                                    AnalysisResultsManager.getInstance()
                                            .removeAnalysisResultFromThreatItem(selectedThreatItem,
                                                    ar.get().getAnalysisResultObjectId());
                                }
                            }

                            // Every item of a multi-selection is handled the same way, and a
                            // message is posted before each one for the progress dialog.
                            if (Objects.nonNull(selectedThreatItems)) {
                                for (ThreatItem item : selectedThreatItems) {
                                    updateMessage("Updating : " + item.getItemName());
                                    saveUserCatInfo(item, false);

                                    Optional<CTAnalysisResult> ar
                                            = item.getAnalysisResults().stream()
                                                    .filter((cat) -> cat.getType().equals(CTAnalysisResultType.USER_FLAGGED))
                                                    .findFirst();
                                    if (ar.isPresent()) {
                                        AnalysisResultsManager.getInstance()
                                                .removeAnalysisResultFromThreatItem(item, ar.get().getAnalysisResultObjectId());
                                    }
                                }
                            }
                            workInProgress.set(false);
                            return null;
                        }

                        @Override
                        protected void succeeded() {
                            // Enables undo even when no item had a flag to remove.
                            undoButton.setDisable(false);
                        }

                        @Override
                        protected void failed() {
                            CTErrorHandler.handleErr(
                                    new CTError(
                                            CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE,
                                            CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                            null,
                                            "Error", "Toggle to unknown Failed",
                                            "Toggle to unknown operation failed.",
                                            getException()));
                        }
                    };
                }
            };

            // show the progress dialog if size is more than 20
            if (Objects.nonNull(selectedThreatItems) && selectedThreatItems.size() > 20) {
                ProgressDialog pd = new ProgressDialog(unknownButtonPressService);
                pd.initModality(Modality.APPLICATION_MODAL);
                pd.setHeaderText("Cyber Triage");
                pd.setTitle("Please wait...");
            }
            unknownButtonPressService.start();
        }
    };

    // service to allow creation of category bad in other thread and UI on background task
    private void startMarkBadServie() {

        // Flags the single item and then any multi-selection as NOTABLE_MANUAL with no
        // justification argument; unlike the good and unknown listeners, it attaches no progress
        // dialog.
        Service<Void> markAsBadService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        workInProgress.set(true);
                        if (Objects.nonNull(selectedThreatItem)) {
                            saveUserCatInfo(selectedThreatItem, false);

                            AnalysisResultsManager.getInstance()
                                    .addAnalysisResultToThreatItem(selectedThreatItem,
                                            CTAnalysisResultType.USER_FLAGGED, CTScore.NOTABLE_MANUAL);
                        }
                        if (Objects.nonNull(selectedThreatItems)) {
                            for (ThreatItem item : selectedThreatItems) {
                                saveUserCatInfo(item, false);

                                AnalysisResultsManager.getInstance()
                                        .addAnalysisResultToThreatItem(item, CTAnalysisResultType.USER_FLAGGED,
                                                CTScore.NOTABLE_MANUAL);
                                // The message is posted after each item's write and has an effect
                                // only if something observes this service.
                                updateMessage("Updating : " + item.getItemName());
                            }
                        }
                        workInProgress.set(false);
                        return null;
                    }

                    @Override
                    protected void succeeded() {
                        undoButton.setDisable(false);
                    }

                    @Override
                    protected void failed() {
                        CTErrorHandler.handleErr(
                                new CTError(
                                        CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE,
                                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                        null,
                                        "Error", "Toggle to Bad Failed",
                                        "Toggle to Bad operation failed.",
                                        getException()));
                    }
                };
            }
        };
        markAsBadService.start();
    }

    // service to allow creation of category as suspicious in other thread and UI on background task
    private void startMarkSuspiciousServie() {

        // Same as startMarkBadServie but with LIKELY_NOTABLE_MANUAL, and it posts no progress
        // messages.
        Service<Void> markAsSuspiciousService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        workInProgress.set(true);
                        if (Objects.nonNull(selectedThreatItem)) {

                            saveUserCatInfo(selectedThreatItem, false);

                            AnalysisResultsManager.getInstance()
                                    .addAnalysisResultToThreatItem(selectedThreatItem,
                                            CTAnalysisResultType.USER_FLAGGED, CTScore.LIKELY_NOTABLE_MANUAL);
                        }
                        if (Objects.nonNull(selectedThreatItems)) {
                            for (ThreatItem item : selectedThreatItems) {
                                saveUserCatInfo(item, false);

                                AnalysisResultsManager.getInstance()
                                        .addAnalysisResultToThreatItem(item, CTAnalysisResultType.USER_FLAGGED,
                                                CTScore.LIKELY_NOTABLE_MANUAL);
                            }
                        }
                        workInProgress.set(false);
                        return null;
                    }

                    @Override
                    protected void succeeded() {
                        undoButton.setDisable(false);
                    }

                    @Override
                    protected void failed() {
                        CTErrorHandler.handleErr(
                                new CTError(
                                        CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE,
                                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                        null,
                                        "Error", "Toggle to Suspicious Failed",
                                        "Toggle to Suspicious operation failed.",
                                        getException()));
                    }
                };
            }
        };
        markAsSuspiciousService.start();
    }

    /*
     *  Task to render the recommendation engine
     */
    private Task<Void> renderRecommendationControl(CTScore score) {
        // Runs recommendThreatControl.paint on the thread started by
        // showProgressDialogForRendering, passing this control, the current related items and the
        // chosen score.
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {

                recommendThreatControl.paint(selectedThreatItem, UserScoreAdjustmentControl.this, relatedThreatItems, score);

                return null;
            }
        };
    }

    /*
     *  Task to add related items to Recommendation Engine
     */
    private Task<List<ThreatItemTableEntry<ThreatItem>>> collectRelatedItemsTask(CTScore score) {
        return new Task<List<ThreatItemTableEntry<ThreatItem>>>() {

            @Override
            protected List<ThreatItemTableEntry<ThreatItem>> call() throws InterruptedException {

                // The supplier is given the selected item and the chosen score before it is asked
                // for results, so the two setter calls have to come first.
                List<ThreatItem> foundItems = new ArrayList<>();
                relatedDataSupplier.setSelectedThreatItem(selectedThreatItem);
                relatedDataSupplier.setUserSelectedScore(score);

                // add related items to the entries list
                Optional<List<ThreatItem>> related = relatedDataSupplier.getRelatedDataSupplier().get();

                if (related.isPresent()) {
                    // Removes the selected item itself from the list the supplier returned,
                    // matching by record id; this changes that list in place.
                    related.get().removeIf((ti) -> ti.getRecordId().equals(selectedThreatItem.getRecordId()));
                    foundItems.addAll(related.get());
                }

                // Progress jumps straight to complete; the message reads "No related Items found"
                // for 0 items and "one related item found" for 1.
                updateProgress(100, 100);
                updateMessage(foundItems.isEmpty() ? "No related Items found"
                        : foundItems.size() == 1 ? "one related item found" : foundItems.size() + "related items found");

                if (foundItems.isEmpty()) {
                    // When nothing is found, the task keeps its dialog and message up for three
                    // seconds before succeeding and hiding it.
                    Thread.sleep(3000);
                }

                return foundItems.stream()
                        .map(ti -> ThreatItemTableEntry.getInstance(ti)) // Convert to ThreatItemTableEntry
                        .map(tableEntry -> {
                            // The relation label is looked up by the selected item's type and then
                            // by the related item's type; it is left unset when there is no map
                            // for the selected type.
                            if (RecommendThreatControl.RELATION_MAP.get(selectedThreatItem.getThreatItemType()) != null) {
                                tableEntry.setRelationStringProperty(RecommendThreatControl.RELATION_MAP.get(selectedThreatItem.getThreatItemType())
                                        .get(tableEntry.getBackingThreatItem().getThreatItemType()));
                            }

                            // For the three process item types, " ran at " and the formatted
                            // timestamp are appended to the display name when a timestamp exists.
                            if (tableEntry.getBackingThreatItem().getThreatItemType() == ThreatTypeName.PROCESSES_CONFIG
                                    || tableEntry.getBackingThreatItem().getThreatItemType() == ThreatTypeName.PROCESSES_INSTANCE
                                    || tableEntry.getBackingThreatItem().getThreatItemType() == ThreatTypeName.PROCESSES) {

                                tableEntry.setName(tableEntry.getName() + (tableEntry.timeStampProperty().get() != null ? " ran at " + TimestampUtil.formatForDisplay(tableEntry.timeStampProperty().get(), true) : ""));
                            }

                            return tableEntry;
                        }).collect(Collectors.toList());
            }
        };
    }

    /*
     *  showProgressDialog for rendering the recommendation control
     */
    private void showProgressDialogForRendering(CTScore score) {

        // initialize the render progress dialog
        final Task<Void> renderRecommendationControlTask = renderRecommendationControl(score);
        // The render task drives a utility-style progress dialog owned by the main window.
        final ProgressDialog progressDialog = new ProgressDialog(renderRecommendationControlTask);
        progressDialog.initStyle(StageStyle.UTILITY);
        progressDialog.setTitle("CyberTriage");
        progressDialog.setHeaderText("Rendering Recommendation Engine");
        progressDialog.initOwner(getParent().getScene().getWindow());

        // Success hides the dialog, which ends the showAndWait below.
        renderRecommendationControlTask.setOnSucceeded(e -> {
            progressDialog.hide();
        });

        progressDialog.setOnShown((e) -> {
            // The worker thread starts only once the dialog is shown, so the dialog is already
            // observing the task when it begins.
            new Thread(renderRecommendationControlTask).start();
        });

        // Blocks the caller in a nested event loop until the dialog is hidden.
        progressDialog.showAndWait();
    }

    /*
     *  showProgressDialog for collecting related items
     */
    private void showProgressForRelatedItems(CTScore score) {
        // initialize the search progress dialog

        final Task<List<ThreatItemTableEntry<ThreatItem>>> collectRelatedItemsTask = collectRelatedItemsTask(score);
        // Same dialog pattern as the render step, driven by the related-items search task.
        final ProgressDialog progressDialog = new ProgressDialog(collectRelatedItemsTask);
        progressDialog.initStyle(StageStyle.UTILITY);
        progressDialog.setTitle("CyberTriage");
        progressDialog.setHeaderText("Searching for related items");
        progressDialog.initOwner(getParent().getScene().getWindow());

        // Runs on the FX thread; the list is replaced before the dialog hides, so the caller sees
        // the new contents once showAndWait returns.
        collectRelatedItemsTask.setOnSucceeded(e -> {
            // add related items to the entries list
            relatedThreatItems.clear();
            relatedThreatItems.addAll(collectRelatedItemsTask.getValue());
            progressDialog.hide();
        });

        // The search runs on its own thread, started only after the dialog is visible.
        progressDialog.setOnShown((e) -> new Thread(collectRelatedItemsTask).start());

        progressDialog.showAndWait();
    }

    /*
     * save current categories in UI so that user doesnt loose if they pressed undo button
     */
    protected void saveUserCatInfo(ThreatItem item, boolean wasCommentAdded) {
        // store the user flagged category for undo functionality
        Pair<Boolean, Optional<CTAnalysisResult>> catPreviousUserFlagged
                = new Pair<>(wasCommentAdded, item.getAnalysisResults().stream()
                        .filter(i -> (wasCommentAdded == false && i.getType()
                        .equals(CTAnalysisResultType.USER_FLAGGED))
                        || (wasCommentAdded == true
                        && i.getType().equals(CTAnalysisResultType.USER_COMMENT)))
                        .findAny());

        // The sentinel is an immutable shared empty list; the first recording after each reset
        // replaces it, by identity check, with a mutable list.
        if (undoHistoryList == Collections.EMPTY_LIST) {
            undoHistoryList = new ArrayList<>();
        }

        // drop entries for the same item whose comment flag differs from this one
        undoHistoryList.removeIf(p -> p.getKey().equals(item) == true
                && p.getValue().getKey().equals(!wasCommentAdded) == true);
        // Mixing a comment change and a score change on one item keeps only the latest kind:
        // adding a comment records (item, true, prior comment); marking the item Good next removes
        // that entry and adds (item, false, prior flag), so undo then reverts only the flag.
        undoHistoryList.add(new Pair<>(item, catPreviousUserFlagged));
    }

    
    /**
     * Handles the item selection events on threat items
     * @param event 
     */
    @Subscribe
    public synchronized void handle(ItemSelected event) {
        // Synchronized so that overlapping selection events update previousSelectedThreatItem one
        // at a time; the UI work itself is queued on the FX thread.
        LOGGER.trace("Item Selected - updating Related Data Panel {}", event);
        
        List<ThreatItem> threatItems = event.get() ;
        // Exactly one item fills selectedThreatItem and more than one fills selectedThreatItems; a
        // null or empty list leaves both null. Example: three items give null and a three-item
        // list.
        ThreatItem singleItem = (Objects.isNull(threatItems)) ? null
                : threatItems.size() == 1 ? threatItems.get(0) : null;
        List<ThreatItem> multipleItems = (Objects.isNull(threatItems)) ? null
                : threatItems.size() > 1 ? threatItems : null;

        // when an item with the same name is selected again we can
        // allow the undo button to remain enabled.
        if (previousSelectedThreatItem != null && Objects.nonNull(threatItems)
                && threatItems.size() == 1
                && threatItems.get(0).getItemName()
                        .equals(previousSelectedThreatItem.getItemName())) {
            // Reselecting an item with the same name, compared by getItemName rather than
            // identity, keeps the undo history and the undo button state.
            FXUtils.executeOnFxThread(() -> {
                setSelectedItem(singleItem, multipleItems);
            });
        } else {
            FXUtils.executeOnFxThread(() -> {
                // Any other selection discards the history, since its entries belong to the
                // previously selected items.
                undoButton.setDisable(true); // cannot undo when selected item changes
                undoHistoryList = Collections.EMPTY_LIST; // when different file is selected empty the list
                setSelectedItem(singleItem, multipleItems);
            });
        }

        if (threatItems != null && !threatItems.isEmpty()) {
            // Updated on the calling thread right away, even though the selection change itself
            // runs later on the FX thread.
            previousSelectedThreatItem = threatItems.get(0);
        }

    }

    @Subscribe
    public void handle(ScoreChangeEvent event) {

        // Calls the matching listener directly with (null, false, true), bypassing the radio
        // buttons, so the write still depends on itemStateLoaded; UNKNOWN and any unlisted score
        // take the unknown path.
        FXUtils.executeOnFxThread(() -> {
            switch (event.getScore()) {
                case NONE_MANUAL:
                    goodItemButtonCL.changed(null, false, true);
                    break;
                case LIKELY_NOTABLE_MANUAL:
                    suspiciousItemButtonCL.changed(null, false, true);
                    break;
                case NOTABLE_MANUAL:
                    badItemButtonCL.changed(null, false, true);
                    break;
                case UNKNOWN:
                default:
                    unknownButtonChangeListner.changed(null, false, true);
                    break;
            }
        });
    }

    private void setSelectedItem(ThreatItem item, List<ThreatItem> selectedItems) {

        // Set to false first so that a score listener fired during the swap does nothing, then set
        // back to true once the controls are rebuilt.
        itemStateLoaded.set(false); // double check e.g. enable the button and while its processing button gets pushed
        // The comment popup is hidden only when a different item replaces a non-null current item,
        // as decided by equals.
        if (Objects.nonNull(selectedThreatItem) && selectedThreatItem.equals(item) == false) {
            userCommentPopup.hide();
        }

        selectedThreatItem = item;

        // Copied so that in-place replacements made by the ItemLoadedEvent handler do not alter
        // the event's own list.
        selectedThreatItems = selectedItems != null ? new ArrayList<>(selectedItems) : null;
        updateControlStatus();
        itemStateLoaded.set(true);
    }

    /**
     * Synchronized like the selection handler; a freshly loaded instance replaces the selected
     * item or the matching multi-selection entries.
     */
    @Subscribe
    public synchronized void handle(ItemLoadedEvent event) {

        // if selected item is the one loaded process it
        if (selectedThreatItem != null && selectedThreatItem.getRecordId().equals(event.get().getRecordId())) {
            LOGGER.debug("Item Loaded Event , updating ..", event);
            // Assigned on the event thread before the FX work runs, so later writes act on the
            // loaded instance.
            selectedThreatItem = event.get();
            FXUtils.executeOnFxThread(() -> {

                // update the selected item in comment control and display information of file items
                // been updated
                if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT
                        && (userCommentPopup.isShowing() || userCommentDialog.isShowing())
                        && commentControl.isOkButtonPressed() == false
                        && commentControl.isDeleteButtonPressed() == false) {
                    // In CLIENT mode, while the editor is open and neither OK nor Delete was
                    // pressed, the editor is switched to the reloaded item and shows its
                    // disclaimer message.
                    commentControl.setSelectedThreatItem(selectedThreatItem);
                    commentControl.setShowDisclaimerMessage(true);
                } else if ((userCommentPopup.isShowing() || userCommentDialog.isShowing())
                        && (commentControl.isOkButtonPressed() || commentControl.isDeleteButtonPressed())) {
                    // Once OK or Delete has been pressed, the load closes whichever window holds
                    // the editor and clears both flags; the close also triggers that window's
                    // onHidden refresh.
                    commentControl.getParent().getScene().getWindow().hide();
                    commentControl.setOkButtonPressed(false);
                    commentControl.setDeleteButtonPressed(false);
                }

                updateControlStatus();
            });
        }

        // Multi-selection entries are swapped for the loaded instance only when no write task is
        // running; the record id check avoids an FX refresh for unrelated loads.
        if (selectedThreatItems != null && workInProgress.get() == false) {
            if (selectedThreatItems.stream().anyMatch(item -> item.getRecordId().equals(event.get().getRecordId()))) {
                for (int i = 0; i < selectedThreatItems.size(); i++) { // make sure the items are updated in selection

                    ThreatItem selectedItem = selectedThreatItems.get(i);
                    if (selectedItem.getRecordId().equals(event.get().getRecordId())) {
                        selectedThreatItems.set(i, event.get());
                    }
                }
                FXUtils.executeOnFxThread(() -> updateControlStatus());
            }
        }
    }

    /**
     * Opens the editor in the modal dialog rather than the popup, and only when the event's record
     * id matches the selected item.
     */
    @Subscribe
    public void handle(CommentPopupDialogEvent event) {

        // if selected item is the one loaded process it
        if (selectedThreatItem != null && selectedThreatItem.getRecordId().equals(event.getRecordId())) {
            FXUtils.executeOnFxThread(() -> {
                commentControl = new CommentControl();
                commentControl.paint(false, selectedThreatItem);
                // Stage.initOwner cannot be called once the stage has been shown, so the owner is
                // set only the first time.
                if (userCommentDialog.getOwner() == null) {
                    userCommentDialog.initOwner(getParent().getScene().getWindow());
                }

                StackPane stackPane = new StackPane();
                stackPane.getChildren().add(commentControl);

                addListenerToCommentControlButtons();

                // disable other controls while the comment dialog is displayed
                disableOtherControls();

                // A new scene is built each time because the editor is a new instance.
                userCommentDialog.setScene(new Scene(stackPane));
                userCommentDialog.show();
            });
        }
    }

    @Subscribe
    public void handle(DashBoardRadioButtonPressedEvent event) {
        // Any dashboard radio button press hides an open comment popup, which runs its onHidden
        // refresh.
        FXUtils.executeOnFxThread(() -> {
            if (userCommentPopup.isShowing()) {
                userCommentPopup.hide();
            }
        });
    }

    /**
     * Has to run on the FX thread. It disables and detaches everything, clears the toggle,
     * re-enables what the selection allows, selects the toggle for the current score, and only
     * then reattaches the listeners.
     */
    private void updateControlStatus() {
        disableControls();

        scoreToggle.selectToggle(null);

        if (Objects.isNull(selectedThreatItem)) {
            if (Objects.nonNull(selectedThreatItems)) {
                // Good and bad are always enabled for a multi-selection, while the comment link
                // stays disabled.
                goodItemButton.setDisable(false);
                baditemButton.setDisable(false);

                // Unknown and suspicious are enabled only when every selected item qualifies on
                // its own.
                if (selectedThreatItems.stream().allMatch((ti) -> canEnableUnknownButton(ti))) {
                    unknownButton.setDisable(false);
                }

                if (selectedThreatItems.stream().allMatch((ti) -> canEnableSuspiciousItemButton(ti))) {
                    suspiciousItemButton.setDisable(false);
                }

                // Set "none" if all selected items are none
                CTScore groupScore = CTScore.UNKNOWN;
                // All-good selections show the good toggle; otherwise the highest significant
                // score by CTScore's comparator is used, and UNKNOWN remains when no item has a
                // significant score. Example: [NONE, NONE_MANUAL] gives NONE, which selects the
                // good button.
                if (selectedThreatItems.stream()
                        .map((item) -> item.getScore())
                        .allMatch((score) -> score.equals(CTScore.NONE) || score.equals(CTScore.NONE_MANUAL))) {
                    groupScore = CTScore.NONE;
                } else {
                    // otherwise use the highest score among items with a significant score
                    Optional<CTScore> optScore = selectedThreatItems.stream()
                            .map((item) -> item.getScore())
                            .filter((score) -> score.getSignificance() != Score.Significance.NONE)
                            .max(CTScore.getScoreComparator());
                    if (optScore.isPresent()) {
                        groupScore = optScore.get();
                    }
                }
                setSelectedControl(groupScore);
            }
        } else {
            // Determine what we can enable
            if (canEnableGoodItemsButton(selectedThreatItem)) {
                goodItemButton.setDisable(false);
            }

            if (canEnableBadItemsButton(selectedThreatItem)) {
                baditemButton.setDisable(false);
            }

            if (canEnableCommentPopOverLink(selectedThreatItem)) {
                commentPopOverLink.setDisable(false);
            }

            if (canEnableUnknownButton(selectedThreatItem)) {
                unknownButton.setDisable(false);
            }

            if (canEnableSuspiciousItemButton(selectedThreatItem)) {
                suspiciousItemButton.setDisable(false);
            }

            // Selects the toggle for the single item's own score while the listeners are still
            // detached.
            setSelectedControl(selectedThreatItem.getScore());
        }

        updateCommentLinkText();
        // Has to stay last so that the selectToggle calls above run without listeners attached.
        connectButtonsWithActions();
    }

    /**
     * Non-group items always allow good; a process group allows it only when its
     * allItemsBadOrSuspicious check returns true.
     */
    static public boolean canEnableGoodItemsButton(ThreatItem selectedThreatItem) {
        if (selectedThreatItem instanceof CTProcessGroup) {
            CTProcessGroup grp = (CTProcessGroup) selectedThreatItem;
            return grp.allItemsBadOrSuspicious();
        }
        return true;
    }

    /**
     * Process groups can only be marked good, never bad.
     */
    static public boolean canEnableBadItemsButton(ThreatItem selectedThreatItem) {
        if (selectedThreatItem instanceof CTProcessGroup) {
            return false;
        }
        return true;
    }

    /**
     * Comments are not offered on process groups.
     */
    static public boolean canEnableCommentPopOverLink(ThreatItem selectedThreatItem) {
        if (selectedThreatItem instanceof CTProcessGroup) {
            return false;
        }
        return true;
    }

    static public boolean canEnableSuspiciousItemButton(ThreatItem selectedThreatItem) {
        if (selectedThreatItem instanceof CTProcessGroup) {
            return false;
        }

        // Counts non-user results whose score ordinal is above LIKELY_NOTABLE_MANUAL's; any such
        // result blocks the suspicious choice, so suspicious is offered only when every non-user
        // result ranks at or below that ordinal.
        long highOrGreaterNonUserFlaggedCategoryCount = selectedThreatItem.getAnalysisResults()
                .stream()
                .filter((cat) -> !cat.getType().equals(CTAnalysisResultType.USER_FLAGGED))
                .filter((cat) -> cat.getScore().ordinal() > CTScore.LIKELY_NOTABLE_MANUAL.ordinal())
                .count();

        if (highOrGreaterNonUserFlaggedCategoryCount > 0) {
            return false;
        }
        return true;
    }

    static public boolean canEnableUnknownButton(ThreatItem selectedThreatItem) {
        if (selectedThreatItem instanceof CTProcessGroup) {
            return false;
        }

        // Unknown button is enabled only for user flagged items whose other
        // analysis results are all unknown
    
        if ((selectedThreatItem.isUserIdentifiedBad()  
                || selectedThreatItem.isUserIdentifiedGood() 
                || selectedThreatItem.isUserIdentifiedSuspicious())
                && selectedThreatItem.getAnalysisResults().stream()
                        .filter(cat -> !cat.getType().equals(CTAnalysisResultType.USER_FLAGGED))
                        .allMatch(cat -> cat.getScore() == CTScore.UNKNOWN)) {

            return true;
        }
        
        return false;
    }
    
    private void setSelectedControl(CTScore score) {
        // Automatic and manual scores of the same level map to the same button; UNKNOWN and any
        // unlisted score select unknown.
        switch (score) {
            case UNKNOWN:
                LOGGER.debug("Score {} activating unknown button ..", score);
                scoreToggle.selectToggle(unknownButton);
                break;

            case NONE:
            case NONE_MANUAL:
            case LIKELY_NONE:
                LOGGER.debug("Score {} activating Good button ..", score);
                scoreToggle.selectToggle(goodItemButton);
                break;

            case LIKELY_NOTABLE:
            case LIKELY_NOTABLE_MANUAL:
                LOGGER.debug("Score {} activating Suspicious button ..", score);
                scoreToggle.selectToggle(suspiciousItemButton);
                break;

            case NOTABLE:
            case NOTABLE_MANUAL:
                LOGGER.debug("Score {} activating bad button ..", score);
                scoreToggle.selectToggle(baditemButton);
                break;

            default:
                LOGGER.debug("Score {} activating unknown button ..", score);
                scoreToggle.selectToggle(unknownButton);
        }
    }

    /**
     * Leaves the undo button's enabled state as it was; only the score buttons and the comment
     * link are disabled.
     */
    private void disableControls() {
        baditemButton.setDisable(true);
        suspiciousItemButton.setDisable(true);
        goodItemButton.setDisable(true);
        unknownButton.setDisable(true);
        commentPopOverLink.setDisable(true);

        disconnectButtonsFromActions();
    }

    /**
     * Screen position is window origin plus scene offset plus the link's position in the scene,
     * centred on the link and shifted by fixed offsets. Example: window x 100, scene x 8, link x
     * 300, width 90 give 100+8+300+45-185 = 268.
     */
    private Double[] updatePopupDisplayCoordinates() {
        Scene scene = commentPopOverLink.getScene();
        Point2D windowCoord = new Point2D(scene.getWindow().getX(), scene.getWindow().getY());
        Point2D sceneCoord = new Point2D(scene.getX(), scene.getY());
        Point2D nodeCoord = commentPopOverLink.localToScene(0.0, 0.0);
        double commentWidth = commentPopOverLink.getWidth();
        double clickX = Math.round(
                windowCoord.getX() + sceneCoord.getX() + nodeCoord.getX() + (commentWidth / 2.0) - 185.0);
        double clickY = Math.round(
                windowCoord.getY() + sceneCoord.getY() + nodeCoord.getY() - 190.0);

        return new Double[]{clickX, clickY};
    }

    // service to add the user comment in other thread and UI on background task
    private void startaddUserCommentService(CTAnalysisResult ar) {
        // Ignored while a selection swap is in progress; the prior comment is recorded with the
        // comment flag true so that undo restores or removes the comment.
        if (itemStateLoaded.get()) {
            Service<Void> addCommentService = new Service<Void>() {
                @Override
                protected Task<Void> createTask() {
                    return new Task<Void>() {
                        @Override
                        protected Void call() throws Exception {
                            workInProgress.set(true);
                            if (Objects.nonNull(selectedThreatItem)) {
                                LOGGER.debug("Adding Category User Comment");
                                saveUserCatInfo(selectedThreatItem, true);
                                // The result's type, score and justification come from the
                                // editor's result object.
                                AnalysisResultsManager.getInstance()
                                        .addAnalysisResultToThreatItem(selectedThreatItem,
                                                ar.getType(), ar.getScore(), ar.getJustification());
                            }
                            workInProgress.set(false);
                            return null;
                        }

                        @Override
                        protected void succeeded() {
                            // Runs on the FX thread once the comment is stored; the link text
                            // switches to edit mode and undo becomes available.
                            commentPopOverLink.setText("Edit Comment");
                            undoButton.setDisable(false);
                        }

                        @Override
                        protected void failed() {
                            // On failure the controls are rebuilt and the editor's window is
                            // closed before the error bubble is shown.
                            updateControlStatus();
                            commentControl.getParent().getScene().getWindow().hide();
                            CTErrorHandler.handleErr(new CTError(
                                            CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE,
                                            CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                            null,
                                            "Error", "Adding comment failed.",
                                            "Adding comment to the selected threatItem failed.",
                                            getException()));
                        }
                    };
                }
            };
            addCommentService.start();

        }
    }

    // service to delete the user comment in other thread and UI on background task
    private void startDeleteUserCommentService(CTAnalysisResult ar) {
        // Same gating and undo recording as the add service, but it removes the editor's result by
        // its object id.
        if (itemStateLoaded.get()) {
            Service<Void> deleteCommentService = new Service<Void>() {
                @Override
                protected Task<Void> createTask() {
                    return new Task<Void>() {
                        @Override
                        protected Void call() throws Exception {
                            workInProgress.set(true);
                            if (Objects.nonNull(selectedThreatItem)) {
                                LOGGER.debug("Removing Category User Comment");
                                saveUserCatInfo(selectedThreatItem, true);
                                AnalysisResultsManager.getInstance()
                                        .removeAnalysisResultFromThreatItem(selectedThreatItem, ar.getAnalysisResultObjectId());

                            }
                            workInProgress.set(false);
                            return null;
                        }

                        @Override
                        protected void succeeded() {
                            // Once the comment is gone, the link offers to add a new one.
                            commentPopOverLink.setText("Add Comment");
                            undoButton.setDisable(false);
                        }

                        @Override
                        protected void failed() {
                            updateControlStatus();
                            commentControl.getParent().getScene().getWindow().hide();
                            CTErrorHandler.handleErr(new CTError(
                                    CTError.CTErrorCategory.ERR_CAT_BACKGROUND_TASK_FAILURE,
                                    CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                    null,
                                    "Error", "Deleting comment comment",
                                    "Deleting comment of the selected threatItem failed.",
                                    getException()));
                        }
                    };
                }
            };
            deleteCommentService.start();
        }
    }

    // update comment link text
    private void updateCommentLinkText() {
        // The link reads "Edit Comment" only for a single selected item that has a USER_COMMENT
        // result; a multi-selection or no selection gets "Add Comment".
        if (!Objects.isNull(selectedThreatItem) && selectedThreatItem.getAnalysisResults().stream()
                .anyMatch(cat -> cat.getType().equals(CTAnalysisResultType.USER_COMMENT))) {
            commentPopOverLink.setText("Edit Comment");
        } else {
            commentPopOverLink.setText("Add Comment");
        }
    }

    /**
     * Used while an editor or the recommendation popover is open; updateControlStatus later
     * re-enables the controls and reattaches the listeners.
     */
    private void disableOtherControls() {
        baditemButton.setDisable(true);
        suspiciousItemButton.setDisable(true);
        goodItemButton.setDisable(true);
        unknownButton.setDisable(true);
        commentPopOverLink.setDisable(true);

        // disconnect other buttons click event to actual task
        disconnectButtonsFromActions();
    }

    // reset the cancel state of the comment control and refresh the controls
    private void handleCommentResults() {
        // Only a cancel is handled here; the OK and Delete flags are reset by the ItemLoadedEvent
        // handler.
        if (commentControl.isCancelButtonPressed()) {
            commentControl.setCancelButtonPressed(false);
            updateControlStatus();
        }
    }

    /**
     * Other classes can observe whether any instance's comment popup is open through this shared
     * static property.
     */
    public static BooleanProperty getIsUserCommentPopupShowing() {
        return isUserCommentPopupShowing;
    }

    // adding listner to comment control buttons action
    private void addListenerToCommentControlButtons() {
        // Attached to the current editor only, because a new editor is built on each open; OK or
        // Delete does nothing when the editor returns no result.
        commentControl.getOkButtonPressedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == true) {
                Optional<CTAnalysisResult> userCommentCategory = commentControl.getUserCommentCategory();
                if (userCommentCategory.isPresent()) {
                    startaddUserCommentService(userCommentCategory.get());
                }
            }
        });

        commentControl.getDeleteButtonPressedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == true) {
                Optional<CTAnalysisResult> userCommentCategory = commentControl.getUserCommentCategory();
                if (userCommentCategory.isPresent()) {
                    startDeleteUserCommentService(userCommentCategory.get());
                }
            }
        });
    }

    public AtomicBoolean getWorkInProgress() {
        return workInProgress;
    }

    public Button getUndoButton() {
        return undoButton;
    }

    /**
     * Shift with B, S, G or U selects the matching enabled, unselected radio button, which fires
     * its listener just like a click; Shift+C fires the comment link; Ctrl+Z fires undo when it is
     * enabled.
     */
    public void handleKeyCombination(final KeyCodeCombination combination) {

        if (combination.getShift() == KeyCombination.ModifierValue.DOWN) {
            switch (combination.getCode()) {
                case B:
                    if (!baditemButton.isDisabled() && !baditemButton.isSelected()) {
                        // setSelected(true) changes the selected property, so badItemButtonCL runs
                        // with newValue true.
                        baditemButton.setSelected(true);
                        LOGGER.debug("Keyboard shortcut - SHIFT B => Marking BAD");
                    }
                    break;

                case S:
                    if (!suspiciousItemButton.isDisabled() && !suspiciousItemButton.isSelected()) {
                        suspiciousItemButton.setSelected(true);
                        LOGGER.debug("Keyboard shortcut - SHIFT S => Marking Suspicious");
                    }
                    break;

                case G:
                    if (!goodItemButton.isDisabled() && !goodItemButton.isSelected()) {
                        goodItemButton.setSelected(true);
                        LOGGER.debug("Keyboard shortcut - SHIFT G => Marking Good");
                    }
                    break;

                case U:
                    if (!unknownButton.isDisabled() && !unknownButton.isSelected()) {
                        unknownButton.setSelected(true);
                        LOGGER.debug("Keyboard shortcut - SHIFT U => Marking Unknown");
                    }
                    break;

                case C:
                    if (!commentPopOverLink.isDisabled()) {
                        commentPopOverLink.fire();
                        LOGGER.debug("Keyboard shortcut - SHIFT C => Adding comment");
                    }
                    break;
            }
        }
        // Checked separately from Shift, so Ctrl+Shift+Z still undoes: the Shift switch has no Z
        // case and this branch fires.
        if (combination.getControl() == KeyCombination.ModifierValue.DOWN) {
            if (combination.getCode() == KeyCode.Z) {
                if (!undoButton.isDisabled()) {
                    undoButton.fire();
                    LOGGER.debug("Keyboard shortcut - CTRL Z => Undo");
                }
            }
        }
    }
}
