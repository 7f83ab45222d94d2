/*
 * Builds a JavaFX toolbar that loads StartupItemsFilter.fxml as its own root and controller, and
 * publishes the startup-item filter state as FilterEvent posts on an injected Guava EventBus. The
 * two hide check boxes become Filters values in one shared set, which updateFilter rebuilds before
 * each post. Search-field edits, Escape and icon clicks all post through the text listener.
 * setEventBus must be called before any user action, because posting calls getEventBus() directly.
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
import java.util.HashSet;
import java.util.Set;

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

public class StartupItemsFilter extends ToolBar implements InterComponentEventPublisher, FilterView {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartupItemsFilter.class.getName());

    private static final boolean isLiteEdition = LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE;
    
   
    private EventBus _eventBus;
    
    /**
     * Cleared and refilled by updateFilter before each post; this same instance is passed to every
     * FilterEvent.
     */
    private final Set<Filters> startupItemsFilter = new HashSet<>();

    @FXML
    private ToggleButton groupToggleButton;

    @FXML
    private CheckBox suspiciousItemsOnlyCheckbox;

    @FXML
    private CheckBox hideTrustedSignatureEntries;

    @FXML
    private CheckBox hideMicrosoftEntries;

    @FXML
    private CheckBox includeWLItems;
 
    @FXML
    private HBox searchTopElement;

    @FXML
    private TextField searchField;

    @FXML
    private StackPane searchIcon;

    public StartupItemsFilter() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("StartupItemsFilter.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error SplitPaneControl loading fxml. ", exception);
        }
    }

    /**
     * Passes false for the file-content flag because this toolbar has no such check box, and
     * always uses the ALL date range.
     */
    @FXML
    public void filterChange(ActionEvent event) {
        updateFilter();
        getEventBus().post(new FilterEvent<>(startupItemsFilter,
                searchField.getText(),
                suspiciousItemsOnlyCheckbox.isSelected(),
                false, includeWLItems.isSelected(), this,DateRangeFilter.ALL));
    }

    @FXML
    void groupToggleAction(ActionEvent event) {
        // Sends the inverse of the selected state; a selected button is labelled "Group Items".
        getEventBus().post(new GroupToggleEvent(!groupToggleButton.selectedProperty().get(), this));
    }

    @FXML
    void initialize() {
        assert suspiciousItemsOnlyCheckbox != null : "fx:id=\"suspiciousItemsOnlyCheckbox\" was not injected: check your FXML file 'StartupItemsFilter.fxml'.";
        assert hideTrustedSignatureEntries != null : "fx:id=\"hideTrustedSignatureEntries\" was not injected: check your FXML file 'StartupItemsFilter.fxml'.";
        assert hideMicrosoftEntries != null : "fx:id=\"hideMicrosoftEntries\" was not injected: check your FXML file 'StartupItemsFilter.fxml'.";
        assert includeWLItems != null : "fx:id=\"includeWLItems\" was not injected: check your FXML file 'StartupItemsFilter.fxml'.";
        assert searchTopElement != null : "fx:id=\"searchTopElement\" was not injected: check your FXML file 'StartupItemsFilter.fxml'.";
        assert searchField != null : "fx:id=\"searchField\" was not injected: check your FXML file 'StartupItemsFilter.fxml'.";
        assert searchIcon != null : "fx:id=\"searchIcon\" was not injected: check your FXML file 'StartupItemsFilter.fxml'.";

        // The raw listener type forces the cast. Each change, clear() included, switches the icon
        // style and posts a filter.
        searchField.textProperty().addListener((ChangeListener) (ov, oldStr, newStr) -> {
            if (((String) newStr).isEmpty()) {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-magnifying-glass");
            } else {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-clear");
            }
            filterChange(null);
        });
       
        // Clearing fires the text listener, which posts the updated filter.
        searchField.addEventHandler(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                searchField.clear();
            }
        });
        searchIcon.setOnMouseClicked(event -> searchField.clear());
        // Lets the search box take the toolbar's spare width.
        HBox.setHgrow(searchTopElement, Priority.ALWAYS);
        
        // Group/Ungroup button
        StringBinding tglTxt = Bindings.createStringBinding(() -> groupToggleButton.isSelected() ? "Group Items" : "Ungroup Items", groupToggleButton.selectedProperty());
        // The bound text cannot be set directly afterwards.
        groupToggleButton.textProperty().bind(tglTxt);
    }

    @Override
    public void setEventBus(EventBus eventBus) {
        _eventBus = eventBus;
    }

    @Override
    public EventBus getEventBus() {
        return _eventBus;
    }


    /**
     * Example: with only hideMicrosoftEntries checked, the set becomes {HIDE_MICROSOFT_ENTRIES};
     * with neither checked it is empty.
     */
    private void updateFilter() {
        startupItemsFilter.clear();
    
        if (hideMicrosoftEntries.isSelected()) {
            startupItemsFilter.add(Filters.HIDE_MICROSOFT_ENTRIES);
        }

        if (hideTrustedSignatureEntries.isSelected()) {
            startupItemsFilter.add(Filters.HIDE_TRUSTED_SIGNATURE_ENTRIES);
        }
    }
    
    /**
     * Sets every check box to off. A non-empty search field posts once through its listener on
     * clear(), then the explicit call posts again.
     */
    @Override
    public void resetFilters() {
        suspiciousItemsOnlyCheckbox.setSelected(false);
        includeWLItems.setSelected(false);
        hideTrustedSignatureEntries.setSelected(false);
        hideMicrosoftEntries.setSelected(false);
        
        searchField.clear();
        filterChange(null);
    }
    /**
     * Values carried in the FilterEvent set, one per hide check box.
     */
    public enum Filters {
        HIDE_TRUSTED_SIGNATURE_ENTRIES,
        HIDE_MICROSOFT_ENTRIES
    };

}
