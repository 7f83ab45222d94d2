/*
 * A popover that lists recently opened sessions, leaving out one given session, and opens a
 * session in a SessionReview when its row is double-clicked with the primary button. One
 * observable list is bound to the ListView once, so each loadAndShow only replaces its contents.
 * The popover gets the branding stylesheet whenever its skin changes.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.Branding;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.exception.CTBaseException;
import com.dorrolia.df.cybertriage.core.local.SessionAccessHistory;
import com.dorrolia.df.cybertriage.ui.views.SessionReview;

import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecentSessionsPopOver {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecentSessionsPopOver.class);

    /**
     * One popover per instance, shown and hidden repeatedly rather than recreated.
     */
    private final PopOver recentSessionListPopover = new PopOver();

    private final ListView<Collection> recentSessionList = new ListView<>();

    /**
     * Bound to the list view in the constructor; loadAndShow replaces its contents.
     */
    private final ObservableList<Collection> items = FXCollections.observableArrayList();

    public RecentSessionsPopOver(final SessionReview review) {
        recentSessionList.setItems(items);

        // The popover cannot be torn off, and its arrow sits at the top-right corner.
        recentSessionListPopover.setDetachable(false);
        recentSessionListPopover.setArrowLocation(PopOver.ArrowLocation.TOP_RIGHT);
        recentSessionListPopover.setContentNode(recentSessionList);
        recentSessionListPopover.setId("session-popover");

        recentSessionList.setId("session-list");
        recentSessionList.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(Collection item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty cell must clear its text or it would keep a
                // previous session's name.
                if (item != null) {
                    setText(item.getName());
                } else {
                    setText(null);
                }
            }
        });

        recentSessionList.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        recentSessionList.setOnMouseClicked((MouseEvent mouseEvent) -> {
            // Only a primary-button double-click counts; one on empty space with nothing selected
            // is ignored.
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                if (mouseEvent.getClickCount() == 2) {
                    Collection selectedSession = recentSessionList.getSelectionModel().getSelectedItem();
                    if (selectedSession == null) {
                        return;
                    }
                    // The popover is hidden before loading, so it stays closed even when the load
                    // throws; that failure is logged with the session's host name and timestamp.
                    hide();
                    try {
                        review.loadSession(selectedSession.getCollectionId());
                    } catch (CTBaseException ex) {
                        LOGGER.error("Could not load session. {} {}", selectedSession.getHostName(), selectedSession.getTimestamp());
                    }
                }
            }
        });

        // The skin is created when the popover is first shown, so the stylesheet is added to the
        // skin's root node on each skin change rather than in the constructor.
        recentSessionListPopover.skinProperty().addListener(((InvalidationListener) (evt -> {
            Parent root = (Parent) recentSessionListPopover.getSkin().getNode();
            root.getStylesheets().add(Branding.class.getResource("Styles.css").toExternalForm()); // NOI18N
        })));
    }

    public void loadAndShow(Node owner, Collection filterSession) {
        // Reads the access history fresh on every call and drops the session whose collection id
        // equals filterSession's, so filterSession must not be null; with history A, B, C and
        // filterSession B, the list shows A and C in history order.
        items.setAll(new SessionAccessHistory().getRecentSessions().stream().filter(s -> !s.getCollectionId().equals(filterSession.getCollectionId())).collect(Collectors.toList()));
        recentSessionListPopover.show(owner);
    }

    public void hide() {
        // A zero duration hides the popover at once, with no fade.
        recentSessionListPopover.hide(Duration.millis(0));
    }

}
