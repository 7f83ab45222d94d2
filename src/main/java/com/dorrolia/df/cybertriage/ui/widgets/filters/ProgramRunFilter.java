/*
 * Provides a toolbar that filters a program-run view by search text and three check boxes and
 * toggles grouping, posting each change on an injected Guava EventBus. The FXML is loaded with
 * this object as root and controller, then initialize wires the search field and binds the group
 * button's label. Every filter change reads all controls afresh, so any trigger posts the complete
 * current state rather than a delta.
 */
package com.dorrolia.df.cybertriage.ui.widgets.filters;

import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.views.FilterView;
import com.dorrolia.df.cybertriage.ui.widgets.DateRangeFilter;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.event.GroupToggleEvent;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgramRunFilter extends ToolBar implements InterComponentEventPublisher, FilterView {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProgramRunFilter.class.getName());
    private static final boolean isLiteEdition = LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE;

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private ToggleButton groupToggleButton;

    @FXML
    private CheckBox suspiciousItemsOnlyCheckbox;

    @FXML
    private CheckBox fileContentAvailableOnly;

    @FXML
    private CheckBox includeWLItems;

    @FXML
    private HBox searchTopElement;

    @FXML
    private TextField searchField;

    @FXML
    private StackPane searchIcon;

    /**
     * Must be set through setEventBus before any control is used, since both posting methods call
     * getEventBus without a null check.
     */
    private EventBus _eventBus;

    public ProgramRunFilter() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ProgramRunFilter.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error SplitPaneControl loading fxml. ", exception);
        }
    }

    @FXML
    public void filterChange(ActionEvent event) {
        update();
        // No tag set is sent (null); the filter is carried entirely by the text and the three
        // check box flags, read at call time, with the date range fixed to all.
        getEventBus().post(new FilterEvent<>(null,
                searchField.getText(),
                suspiciousItemsOnlyCheckbox.isSelected(),
                fileContentAvailableOnly.isSelected(),
                includeWLItems.isSelected(),
                this,
                DateRangeFilter.ALL));

    }

    @FXML
    void groupToggleAction(ActionEvent event) {
        // The posted flag is the inverse of the button's selection; by the label binding in
        // initialize a selected button reads "Group Items", so the flag is true when the button is
        // unselected.
        getEventBus().post(new GroupToggleEvent(!groupToggleButton.selectedProperty().get(), this));
    }

    @FXML
    void initialize() {
        assert suspiciousItemsOnlyCheckbox != null : "fx:id=\"suspiciousItemsOnlyCheckbox\" was not injected: check your FXML file 'ProgramRunFilter.fxml'.";
        assert fileContentAvailableOnly != null : "fx:id=\"fileContentAvailableOnly\" was not injected: check your FXML file 'ProgramRunFilter.fxml'.";
        assert includeWLItems != null : "fx:id=\"includeWLItems\" was not injected: check your FXML file 'ProgramRunFilter.fxml'.";

        //Set listener for search field when text changes then display the crosslink
        searchField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {

            final String newStr = newValue;
            if (newStr.isEmpty()) {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-magnifying-glass");
            } else {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-clear");
            }

            // Posts on every text change, including one caused by clear(), which is how Escape and
            // the icon click refresh the results.
            filterChange(null);
        });

        // Handler for clearing the search text when the escape button is typed
        searchField.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                searchField.clear();
            }
        });

        // Allow the magnifying glass to clear the search field
        searchIcon.setOnMouseClicked(event -> {
            searchField.clear();
        });

        // Lets the search box take the toolbar's spare width.
        HBox.setHgrow(searchTopElement, Priority.ALWAYS);
        // The label is recomputed whenever selectedProperty changes; once bound, the text cannot
        // be set directly elsewhere.
        StringBinding tglTxt = Bindings.createStringBinding(() -> (groupToggleButton.isSelected()) ? "Group Items" : "Ungroup Items", groupToggleButton.selectedProperty());
        groupToggleButton.textProperty().bind(tglTxt);

    }

    @Override
    public void setEventBus(EventBus eventBus) {
        this._eventBus = eventBus;
    }

    @Override
    public EventBus getEventBus() {
        return this._eventBus;
    }

    private void update() {
    }

    @Override
    public void resetFilters() {
        // setSelected does not fire the check boxes' actions, and clear() only posts when text was
        // present, so the final explicit call guarantees at least one event reflecting the reset
        // state; with prior search text two events are posted.
        suspiciousItemsOnlyCheckbox.setSelected(false);
        fileContentAvailableOnly.setSelected(false);
        includeWLItems.setSelected(false);
        searchField.clear();
        filterChange(null);
    }
}
