/*
 * A JavaFX toolbar, loaded from FXML with itself as controller, that filters user-accessed data by
 * search text, a suspicious-only flag, a whitelist-items flag and a date range, and also holds a
 * grouping toggle. Every filter change, including each edit of the search text, posts a
 * FilterEvent built from the current control values on the EventBus given through setEventBus. The
 * toggle posts a GroupToggleEvent instead. initialize calls _init to wire listeners and defaults,
 * and resetFilters restores the defaults and posts again.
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
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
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

public class UserAccessedDataFilter extends ToolBar implements InterComponentEventPublisher, FilterView{

    private static final Logger LOGGER = LoggerFactory.getLogger(UserAccessedDataFilter.class.getName());
    private static final boolean isLiteEdition = LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE;
    private EventBus _eventBus;

    public UserAccessedDataFilter() {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("UserAccessedDataFilter.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);

        try {
            fxmlLoader.load();

        } catch (IOException exception) {
            LOGGER.error("Error UserAccessedDataFilter loading fxml. ", exception);
        }

    }

    @FXML
    public void filterChange(ActionEvent event) {
        // Sends a snapshot of the controls as they are now; the first argument is always null and
        // the fourth is always false.
        getEventBus().post(new FilterEvent<>(null,
                this.searchField.getText(),
                suspiciousItemsOnlyCheckbox.isSelected(),
                false,
                includeWLItems.isSelected(),
                this,
                dateRangeFilter.getValue()
        ));
    }

    @FXML
    void groupToggleAction(ActionEvent event) {
        // Posts the inverse of the selected state: when selected it posts false and the bound
        // label reads "Group Items".
        getEventBus().post(new GroupToggleEvent(!groupToggleButton.selectedProperty().get(), this));
    }

    @FXML // fx:id="groupToggleButton"
    private ToggleButton groupToggleButton; // Value injected by FXMLLoader

    @FXML // fx:id="suspiciousItemsOnlyCheckbox"
    private CheckBox suspiciousItemsOnlyCheckbox; // Value injected by FXMLLoader

    @FXML // fx:id="dateRangeFilter"
    private ComboBox<DateRangeFilter> dateRangeFilter; // Value injected by FXMLLoader

    @FXML // fx:id="includeWLItems"
    private CheckBox includeWLItems; // Value injected by FXMLLoader

    @FXML // fx:id="searchTopElement"
    private HBox searchTopElement; // Value injected by FXMLLoader

    @FXML // fx:id="searchField"
    private TextField searchField; // Value injected by FXMLLoader

    @FXML // fx:id="searchIcon"
    private StackPane searchIcon; // Value injected by FXMLLoader

    @FXML // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        assert suspiciousItemsOnlyCheckbox != null : "fx:id=\"suspiciousItemsOnlyCheckbox\" was not injected: check your FXML file 'UserAccessedDataFilter.fxml'.";
        assert dateRangeFilter != null : "fx:id=\"dateRangeFilter\" was not injected: check your FXML file 'UserAccessedDataFilter.fxml'.";
        assert includeWLItems != null : "fx:id=\"includeWLItems\" was not injected: check your FXML file 'UserAccessedDataFilter.fxml'.";
        assert searchTopElement != null : "fx:id=\"searchTopElement\" was not injected: check your FXML file 'UserAccessedDataFilter.fxml'.";
        assert searchField != null : "fx:id=\"searchField\" was not injected: check your FXML file 'UserAccessedDataFilter.fxml'.";
        assert searchIcon != null : "fx:id=\"searchIcon\" was not injected: check your FXML file 'UserAccessedDataFilter.fxml'.";
        _init();
    }

    void _init(){

        // clear() before add leaves exactly one icon style class: the magnifying glass for empty
        // text, the clear icon otherwise. The listener then posts a filter on every text change.
        searchField.textProperty().addListener((ov, oldStr, newStr) -> {
            if(newStr.isEmpty()){
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-magnifying-glass");
            }
            else{
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-clear");

            }
            filterChange(null);
        });

        // Escape clears the text, which fires the listener above and posts a filter if the text
        // was not already empty.
        searchField.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE){
               searchField.clear();
            }
        });


        // Clearing from the icon also goes through the text listener; if the field is already
        // empty the text does not change, so nothing is posted.
        searchIcon.setOnMouseClicked(event -> {
            searchField.clear();
        });

        // Lets the search area take any spare toolbar width.
        HBox.setHgrow(searchTopElement,Priority.ALWAYS);

        // Stays disabled, so the user cannot change it; its selected value is still sent in every
        // FilterEvent.
        includeWLItems.setDisable(true);

        this.dateRangeFilter.getItems().addAll(DateRangeFilter.ONE, DateRangeFilter.TWO, DateRangeFilter.FOUR, DateRangeFilter.EIGHT ,DateRangeFilter.TWELVE, DateRangeFilter.ALL);
        // ALL is the default range; resetFilters selects it again.
        this.dateRangeFilter.getSelectionModel().select(DateRangeFilter.ALL);

        // Recomputes the label every time the toggle's selected property changes.
        StringBinding tglTxt = Bindings.createStringBinding(
                () -> groupToggleButton.isSelected()?"Group Items":"Ungroup Items", groupToggleButton.selectedProperty());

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

    @Override
    public void resetFilters() {
        suspiciousItemsOnlyCheckbox.setSelected(false);
        includeWLItems.setSelected(false);
        searchField.clear();
        dateRangeFilter.getSelectionModel().select(DateRangeFilter.ALL);
        filterChange(null);
    }
}
