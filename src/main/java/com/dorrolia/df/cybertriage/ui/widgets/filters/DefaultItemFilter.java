/*
 * A general item-filter toolbar that loads DefaultItemFilter.fxml with itself as root and
 * controller. It posts FilterEvents built from the search text and two checkboxes, and
 * GroupToggleEvents from a toggle button, on an injected EventBus. Four constructor flags choose
 * which controls start disabled; they are stored before load because the loader calls initialize
 * during load. Unlike the accounts filter, it has no type selection, so its FilterEvents carry a
 * null type set.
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

/**
 * Filter Control.
 */
public class DefaultItemFilter extends ToolBar implements InterComponentEventPublisher, FilterView {

        private static final Logger LOGGER = LoggerFactory.getLogger(DefaultItemFilter.class.getName());
        private static final boolean isLiteEdition = LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE;

    private EventBus _eventBus;
    /**
     * These flags are final and only read in initialize, so a control's enabled state is fixed at
     * construction.
     */
    private final boolean enableSuspItemsFilter;
    private final boolean enableWLItemsFilter;
    private final boolean enableSearchFilter;
    private final boolean enableGroupToggle;
    

    @FXML
    private ToolBar defaultItemFilter;
    
    @FXML
    private ToggleButton groupToggleButton;

    @FXML
    private CheckBox suspiciousItemsOnlyCheckbox;

    @FXML
    private CheckBox includeWLItems;
    
    @FXML
    private HBox searchTopElement;

    @FXML
    private TextField searchField;

    @FXML
    private StackPane searchIcon;

    
    public DefaultItemFilter() {
        // Enables every filter and, through the chained constructor, the group toggle.
        this(true, true, true);
    }
    
    public DefaultItemFilter(boolean enableSuspItemsFilter, boolean enableWLItemsFilter, boolean enableSearchFilter) {
        // The group toggle stays enabled in this form.
        this(enableSuspItemsFilter, enableWLItemsFilter, enableSearchFilter, true);
    }
    
    public DefaultItemFilter(boolean enableSuspItemsFilter, boolean enableWLItemsFilter, boolean enableSearchFilter, boolean enableGroupToggle) {
        this.enableSuspItemsFilter = enableSuspItemsFilter;
        this.enableWLItemsFilter = enableWLItemsFilter;
        this.enableSearchFilter = enableSearchFilter;
        this.enableGroupToggle = enableGroupToggle;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("DefaultItemFilter.fxml"));

        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);

        try {
            // On failure the exception is only logged, leaving the injected fields null, so
            // initialize never runs and later handlers would throw NullPointerException.
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error SplitPaneControl loading fxml. ", exception);
        }
    }

    @FXML
    public void filterChange(ActionEvent event) {
        // Null is passed for the type set because this toolbar offers no type choice; the
        // suspicious and included-items flags are read from the checkboxes whether or not they are
        // disabled.
        getEventBus().post(new FilterEvent<>(null, searchField.getText(), suspiciousItemsOnlyCheckbox.isSelected(), false, includeWLItems.isSelected(), this, DateRangeFilter.ALL));
    }

    @FXML
    void groupToggleAction(ActionEvent event) {
        // The event carries the negation of the selected state, so a selected button posts false.
        getEventBus().post(new GroupToggleEvent(!groupToggleButton.selectedProperty().get(), this));
    }

    @FXML
    void initialize() {
        assert defaultItemFilter != null : "fx:id=\"defaultItemFilter\" was not injected: check your FXML file 'DefaultItemFilter.fxml'.";
        assert suspiciousItemsOnlyCheckbox != null : "fx:id=\"suspiciousItemsOnlyCheckbox\" was not injected: check your FXML file 'DefaultItemFilter.fxml'.";
        assert includeWLItems != null : "fx:id=\"includeWLItems\" was not injected: check your FXML file 'DefaultItemFilter.fxml'.";
        assert searchTopElement != null : "fx:id=\"searchTopElement\" was not injected: check your FXML file 'DefaultItemFilter.fxml'.";
        assert searchField != null : "fx:id=\"searchField\" was not injected: check your FXML file 'DefaultItemFilter.fxml'.";
        assert searchIcon != null : "fx:id=\"searchIcon\" was not injected: check your FXML file 'DefaultItemFilter.fxml'.";

        /**
         * This listens to the search box to notify us of text entered
         */
         searchField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            // Exactly one icon style class is kept; an empty field shows the magnifying glass, and
            // any other text shows the clear style.
            if (newValue.isEmpty()) {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-magnifying-glass");
            } else {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-clear");
            }
            // Each text change, including one caused by clear(), posts a filter event right away.
            filterChange(null);
        });

        /**
         * Add an escape handler
         */
        searchField.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                // clear() fires the text listener only if there was text, which resets the icon
                // and posts an event.
                searchField.clear();
            }
        });

        /**
         * Clicking the search icon clears the search field.
         */
        searchIcon.setOnMouseClicked(event -> {
            LOGGER.debug("Mouse clicked .. nothing happened...");
            searchField.clear();
        });

        // Lets the search area absorb any extra toolbar width.
        HBox.setHgrow(searchTopElement, Priority.ALWAYS);
        // Disabling only blocks user input; the controls keep their values, and filterChange still
        // reads them.
        suspiciousItemsOnlyCheckbox.setDisable(!enableSuspItemsFilter);
        includeWLItems.setDisable(!enableWLItemsFilter);
        searchField.setDisable(!enableSearchFilter);
    
        /**
         * Update text for group toggle button
         */
        StringBinding tglTxt = Bindings.createStringBinding(() -> groupToggleButton.isSelected() ? "Group Items" : "Ungroup Items", groupToggleButton.selectedProperty());
        // Selected shows "Group Items", unselected shows "Ungroup Items"; the binding updates the
        // label on every toggle.
        groupToggleButton.textProperty().bind(tglTxt);
        groupToggleButton.setDisable(!enableGroupToggle);
    }


    @Override
    public void setEventBus(EventBus eventBus) {
        _eventBus = eventBus;
    }

    @Override
    public EventBus getEventBus() {
        return _eventBus;
    }
    
    @Override
    public void resetFilters() {
        // Disabled controls are reset too. Clearing non-empty search text already posts an event
        // through the text listener, so the explicit call below posts a second one.
        suspiciousItemsOnlyCheckbox.setSelected(false);
        includeWLItems.setSelected(false);
        searchField.clear();
        filterChange(null);
    }
}
