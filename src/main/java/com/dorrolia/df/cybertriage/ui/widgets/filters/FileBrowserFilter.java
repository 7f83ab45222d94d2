/*
 * Provides a toolbar that switches a file view between a suspicious-files mode and a file-explorer
 * mode and filters that view by search text. Every change is announced as a FilterEvent on an
 * injected Guava EventBus. The constructor loads the FXML with this object as both root and
 * controller, and initialize then wires the listeners. Both mode actions and the search listener
 * refill one shared tag set before posting. The two toggle buttons are guarded so that a selected
 * one cannot be unselected.
 */
package com.dorrolia.df.cybertriage.ui.widgets.filters;

import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.views.FilterView;
import com.dorrolia.df.cybertriage.ui.widgets.DateRangeFilter;
import com.dorrolia.fx.event.ActivateTableViewEvent;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBrowserFilter extends ToolBar implements InterComponentEventPublisher, FilterView {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileBrowserFilter.class.getName());
    private static final boolean isLiteEdition = LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE;

    @FXML
    private ToolBar defaultItemFilter;

    @FXML
    private ToggleButton displaySuspFilesBtn;

    @FXML
    private ToggleGroup suspFileBrowserToggle;

    @FXML
    private ToggleButton fileExplorerBtn;

    @FXML
    private HBox searchTopElement;

    @FXML
    private TextField searchField;

    @FXML
    private StackPane searchIcon;

    /**
     * Null until setEventBus is called; every posting path dereferences it without a check, so it
     * must be set before the user can touch the controls.
     */
    private EventBus _eventBus;

    /**
     * Holds exactly one tag after each post ("suspiciousfiles", "fileexplorer" or "searchField");
     * the same instance is cleared, refilled and handed to every posted FilterEvent.
     */
    private final Set<String> filterSet = new HashSet<>();

    public FileBrowserFilter() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("FileBrowserFilter.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error SplitPaneControl loading fxml. ", exception);
        }
    }

    @FXML
    void displaySuspiciousFilesAction(ActionEvent event) {

        // Clearing the search first matters: if text was present, the listener posts a search
        // event with the suspicious flag true, and the mode event below becomes the last one
        // posted. With an already empty field the text does not change and nothing extra fires.
        searchField.clear();
        filterSet.clear();
        filterSet.add("suspiciousfiles");
        //fire event for suspicious files
        getEventBus().post(new FilterEvent<>(filterSet, "", true, false, false, this, DateRangeFilter.ALL));
    }

    @FXML
    void viewFileExplorerAction(ActionEvent event) {
        // Same ordering as the suspicious action, but with the explorer tag and the suspicious
        // flag false.
        searchField.clear();
        filterSet.clear();
        filterSet.add("fileexplorer");
        //fire event for the file explorer
        getEventBus().post(new FilterEvent<>(filterSet, "", false, false, false, this, DateRangeFilter.ALL));
    }

    /**
     * Fires a filter change event using the state of this filter bar's controls.
     *
     * @param suspiciousItemOnly Whether only suspicious items should be included
     */
    public void filterChange(boolean suspiciousItemOnly) {

        // Rebuilds the shared set with the search tag and sends the current text; the other two
        // boolean flags and the date range are fixed here, so only the suspicious flag varies
        // between modes.
        filterSet.clear();
        filterSet.add("searchField");
        getEventBus().post(new FilterEvent<>(filterSet,
                searchField.getText(),
                suspiciousItemOnly,
                false,
                false,
                this,
                DateRangeFilter.ALL));
    }

    @FXML
    void initialize() {
        assert defaultItemFilter != null : "fx:id=\"defaultItemFilter\" was not injected: check your FXML file 'FileBrowserFilter.fxml'.";
        assert displaySuspFilesBtn != null : "fx:id=\"displaySuspFilesBtn\" was not injected: check your FXML file 'FileBrowserFilter.fxml'.";
        assert suspFileBrowserToggle != null : "fx:id=\"suspFileBrowserToggle\" was not injected: check your FXML file 'FileBrowserFilter.fxml'.";
        assert fileExplorerBtn != null : "fx:id=\"fileExplorerBtn\" was not injected: check your FXML file 'FileBrowserFilter.fxml'.";
        assert searchTopElement != null : "fx:id=\"searchTopElement\" was not injected: check your FXML file 'FileBrowserFilter.fxml'.";
        assert searchField != null : "fx:id=\"searchField\" was not injected: check your FXML file 'FileBrowserFilter.fxml'.";
        assert searchIcon != null : "fx:id=\"searchIcon\" was not injected: check your FXML file 'FileBrowserFilter.fxml'.";

        //Set listener for search field when text changes then display the crosslink
        searchField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {

            final String newStr = newValue;
            // Swaps the icon style so that an empty field shows a magnifying glass and any text
            // shows a clear icon; the style list is emptied first so the two classes never sit
            // together.
            if (newStr.isEmpty()) {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-magnifying-glass");
            } else {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-clear");
            }

            // Chooses the flag from the active mode: a selected suspicious button gives true, a
            // selected explorer button gives false, and with neither selected yet no event is
            // posted.
            if (!displaySuspFilesBtn.isSelected()) {
                if (fileExplorerBtn.isSelected()) {
                    filterChange(false);
                }
            } else {
                filterChange(true);
            }
        });

        // Handler for clearing the search text when the escape button is typed
        searchField.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                // Clearing changes the text, so the listener above posts the updated filter; no
                // separate post is needed here.
                searchField.clear();
            }
        });

        // Allow the magnifying glass to clear the search field
        searchIcon.setOnMouseClicked(event -> {
            searchField.clear();
        });

        // Consuming the press on an already selected button stops ToggleButton from unselecting
        // itself, so once a mode is chosen the group always has one selected button and the text
        // listener always has a mode to report.
        ImmutableList.of(displaySuspFilesBtn, fileExplorerBtn).stream().forEach((btn) -> {
            // Keep a selected toggle button from being deselected by a click or the space key.
            btn.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.SPACE && btn.isSelected()) {
                    event.consume();
                }
            });
            btn.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (btn.isSelected()) {
                    event.consume();
                }
            });
        });

    }

    @Override
    public void setEventBus(EventBus eventBus) {
        this._eventBus = eventBus;
    }

    @Override
    public EventBus getEventBus() {
        return this._eventBus;
    }

    @Override
    public void resetFilters() {
        // setSelected does not fire the button's action, so the action method is called directly
        // with a null event, which it never reads; the trailing clear then finds the field already
        // empty and posts nothing further.
        displaySuspFilesBtn.setSelected(true);
        displaySuspiciousFilesAction(null);
        searchField.clear();
    }

    @Subscribe
    public void handle(ActivateTableViewEvent event) {

    }

    /**
     * Only moves the selection; no action runs and no FilterEvent is posted by this call.
     */
    public void activateSuspiciousItemsView() {
        displaySuspFilesBtn.setSelected(true);
    }

    public void activateFileBrowseView() {
        fileExplorerBtn.setSelected(true);
    }

}
