/*
 * Shows the logon sessions related to an item in a combo box, with the details of the chosen
 * session in a DetailsViewPane below. The task from initPaintService calls the supplier off the FX
 * thread. It then switches to the FX thread to fill the combo, choose the title from how many
 * sessions there are and which users they belong to, and select the first one. That selection
 * fires the listener, which stores the session in selectedSession and repaints the details pane.
 * The details pane's supplier reads selectedSession. When the list is absent or empty, the combo
 * is disabled and the details pane is painted with no session selected.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogonSessionPane extends VBox implements InterComponentEventSubscriber, WidgetLifecycle<List<CTLogonSession>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogonSessionPane.class.getName());

    /**
     * Returned by shouldRepaint and set to true by reset. Nothing in this class clears it.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);
    /**
     * Set by setSupplier. It must be set before the paint service runs, or the task fails with a
     * NullPointerException that failed() logs.
     */
    private Supplier<Optional<List<CTLogonSession>>> logonSessionProvider;
    private DetailsViewPane detailsPane;

    @FXML
    private Label titleText;

    @FXML
    private ComboBox<CTLogonSession> sessionSelector;

    @FXML
    private StackPane mainStackPane;

    /**
     * Written by the selection listener and cleared by the paint task. The details pane's supplier
     * reads it, so it decides which session's details are shown.
     */
    private Optional<CTLogonSession> selectedSession = Optional.empty();
    private volatile Service<Void> paintService;

    @FXML
    void initialize() {
        assert titleText != null : "fx:id=\"titleText\" was not injected: check your FXML file 'LogonSessionPane.fxml'.";
        assert mainStackPane != null : "fx:id=\"mainStackPane\" was not injected: check your FXML file 'LogonSessionPane.fxml'.";
        assert sessionSelector != null : "fx:id=\"sessionSelector\" was not injected: check your FXML file 'LogonSessionPane.fxml'.";

        detailsPane = new DetailsViewPane(false);
        mainStackPane.getChildren().add(detailsPane);
        detailsPane.reset();
        titleText.setText("Related information for logon session.");

        // The lambda reads selectedSession only when the details pane asks, not when it is
        // registered. Any exception from getThreatItemDetails becomes an empty Optional, so the
        // details pane shows nothing instead of failing.
        detailsPane.setSupplier(
            () -> selectedSession.flatMap(
                threatItem -> {
                    try {
                        return Optional.of(threatItem.getThreatItemDetails().values());

                    } catch (Exception ex) {
                        return Optional.empty();
                    }
                }
            )
        );

        // The closed combo uses a cell from the same factory as the drop-down, so both show the
        // same text.
        sessionSelector.setButtonCell(logonSessionItemComboCellFactory.call(null));
        sessionSelector.setCellFactory(logonSessionItemComboCellFactory);

        sessionSelector.getSelectionModel().selectedItemProperty().addListener(
            (observable, oldValue, newValue) -> {
                CTLogonSession selectedItem = newValue;
                // The details pane is reset on every selection change, including a change to no
                // selection.
                detailsPane.reset();
                // instanceof is false for null, so a cleared selection empties selectedSession and
                // leaves the details pane reset without repainting.
                if (selectedItem instanceof CTLogonSession) {
                    selectedSession = Optional.ofNullable(selectedItem);
                    // toFront is sent to the FX thread so the details pane sits above any other
                    // child of the stack pane.
                    FXUtils.executeOnFxThread(() -> detailsPane.toFront());
                    detailsPane.paint();
                } else {
                    selectedSession = Optional.empty();
                }
            }
        );
    }

    public LogonSessionPane() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("LogonSessionPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // Loads the layout with this pane as root and controller, which injects the @FXML
            // fields and calls initialize. A load failure is only logged.
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("LogonSessionPane fxml load failed.", exception);
        }
    }

    @Override
    public void reset() {
        this.repaint.set(true);
    }

    @Override
    public AtomicBoolean shouldRepaint() {
        return this.repaint;
    }

    @Override
    public Service<Void> getPaintService() {
        return paintService;
    }

    @Override
    public Service<Void> initPaintService() {
        // Each call builds a new Service and replaces the old one. getPaintService returns the
        // latest one.
        paintService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    Node oldPh;
                    @Override
                    protected Void call() throws Exception {
                        // The details pane is cleared before the fetch, so stale details are not
                        // left showing while the list loads.
                        detailsPane.reset();

                        if (isCancelled()) {
                            return null;
                        }

                        // Clearing first makes the details supplier return empty until the new
                        // list's first entry is selected.
                        selectedSession = Optional.empty();
                        // Runs on the service's background thread. Only the widget updates below
                        // are sent to the FX thread.
                        Optional<List<CTLogonSession>> optSessionList = logonSessionProvider.get();

                        if (optSessionList.isPresent()) {
                            if (isCancelled()) {
                                return null;
                            }

                            final List<CTLogonSession> sessions = optSessionList.get();
                            FXUtils.executeOnFxThread(
                                () -> {
                                    if (isCancelled()) {
                                        // no need to swing back to the JFX, we are giving up on this paint operation.
                                        return;
                                    }

                                    sessionSelector.getItems().clear();
                                    if (!sessions.isEmpty()) {
                                        // Example titles: one session gives "Logon details for the
                                        // selected session". Three sessions all of user a give the
                                        // "for user a" text. Mixed users, or any session with no
                                        // local user, give the "any user" text.
                                        if (sessions.size() == 1) {
                                            titleText.setText("Logon details for the selected session");
                                        } else if (allUniqueUsers(sessions)) {
                                            // allUniqueUsers gives true only when every session
                                            // has a local user, so get() finds one here.
                                            titleText.setText("Best matched logon sessions for user " + sessions.get(0).getLocalUser().get().getUserID() + " at the times associated with the selected item.");
                                        } else {
                                            titleText.setText("Best matched logon sessions of any user at the times associated with the selected item.");
                                        }
                                        // show the best match sessions
                                        sessionSelector.setDisable(false);
                                        sessionSelector.getItems().addAll(sessions);
                                        // Selecting the first entry fires the selection listener,
                                        // which stores that session and paints the details pane.
                                        sessionSelector.getSelectionModel().selectFirst();
                                    } else {
                                        // The list is present but empty. The combo is disabled
                                        // with a prompt, and the details pane is painted while
                                        // selectedSession is still empty.
                                        sessionSelector.setPromptText("No related logon sessions found for this item");
                                        titleText.setText("No related logon sessions");
                                        sessionSelector.setDisable(true);
                                        detailsPane.paint();
                                    }
                                }
                            );
                        } else {
                            // There is no list at all, so the combo is cleared and disabled and
                            // the details pane is painted with no session.
                            FXUtils.executeOnFxThread(() -> {
                                    titleText.setText("No related logon sessions");
                                    sessionSelector.getItems().clear();
                                    sessionSelector.setDisable(true);
                                    detailsPane.paint();
                            });
                        }
                        return null;
                    }

                    @Override
                    protected void failed() {
                        // Only logs the error. The widgets keep whatever state the task left them
                        // in.
                        LOGGER.error("Error painting the Logon Session pane ", getException());
                    }
                };
            }
        };

        return paintService;
    }

    @Override
    public void setSupplier(Supplier<Optional<List<CTLogonSession>>> supplier) {
        this.logonSessionProvider = supplier;
    }

    /**
     * Builds text such as "User: id, Start time: t1, End time: t2, Type: name". Each missing user,
     * time or type prints as Unknown. A null item clears the text, so empty cells show nothing.
     */
    final Callback<ListView<CTLogonSession>, ListCell<CTLogonSession>> logonSessionItemComboCellFactory = listView -> {
        ListCell<CTLogonSession> cell = new ListCell<CTLogonSession>() {
            @Override
            protected void updateItem(CTLogonSession item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    String desc = "User: " + (item.getLocalUser().isPresent() ? item.getLocalUser().get().getUserID() : "Unknown");
                    desc += ", Start time: ";
                    desc += item.getStartTime() != null ? TimestampUtil.formatForDisplay(item.getStartTime()) : "Unknown";
                    desc += ", End time: ";
                    desc += item.getEndTime() != null ? TimestampUtil.formatForDisplay(item.getEndTime()): "Unknown";
                    desc += ", Type: ";
                    desc += item.getLogonType() != null ? item.getLogonType().getDisplayName() : "Unknown";
                    setText(desc);
                } else {
                    setText(null);
                }
            }
        };
        return cell;
    };

    /**
     * Returns true when the sessions hold at most one distinct user ID. For IDs [a, a] the count
     * is 1, which gives true. For [a, b] it is 2, which gives false. An empty list gives true.
     * Any session with no local user gives false.
     */
    private boolean allUniqueUsers(List<CTLogonSession> sessions) {
        List<String> userIDs = new ArrayList<>();
        for (CTLogonSession session : sessions) {
            if (!session.getLocalUser().isPresent()) {
                return false;
            }
            userIDs.add(session.getLocalUser().get().getUserID());
        }
        // distinct() compares IDs with String.equals, so IDs that differ only in letter case count
        // as two users.
        return userIDs.stream().distinct().count() <= 1;
    }
}
