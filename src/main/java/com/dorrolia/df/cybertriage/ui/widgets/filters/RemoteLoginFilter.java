/*
 * Provides a toolbar that filters a login view by login kind, connection direction, search text
 * and two flags, and toggles grouping, publishing each change on an injected Guava EventBus. A
 * combo box picks remote or local logins, and choosing local disables the direction check boxes
 * and grouping. Each filter change first rebuilds a shared set of Filter values from the controls.
 * It then posts that set with the search text and flags in one FilterEvent.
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
import java.util.Objects;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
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

public class RemoteLoginFilter extends ToolBar implements InterComponentEventPublisher, FilterView {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteLoginFilter.class.getName());
    private static final boolean isLiteEdition = LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE;
    @FXML
    private CheckBox suspiciousItemsOnlyCheckbox;
    @FXML
    private ToggleButton groupToggleButton;
    @FXML
    private CheckBox incomingConnections;
    @FXML
    private CheckBox outgoingConnections;
    @FXML
    private CheckBox includeWLItems;
    @FXML
    private HBox searchTopElement;
    @FXML
    private TextField searchField;
    @FXML
    private StackPane searchIcon;
    @FXML
    private ComboBox<String> changeLoginsComboBox;
    private EventBus _eventBus;
    /**
     * Rebuilt by updateFilter before every post and passed by reference in each FilterEvent; it
     * holds at most one login kind plus zero to two directions.
     */
    private final Set<Filter> remoteLoginFilterSet = new HashSet<>();

    public RemoteLoginFilter() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("RemoteLoginFilter.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error RemoteLoginFilter loading fxml. ", exception);
        }

    }

    @FXML
    void filterChange(ActionEvent event) {
        updateFilter();
        // The file-content flag is always false here; the search text and the remaining flags are
        // read from the controls at call time.
        getEventBus().post(new FilterEvent<>(remoteLoginFilterSet,
                searchField.getText(),
                suspiciousItemsOnlyCheckbox.isSelected(),
                false,
                includeWLItems.isSelected(),
                this,
                DateRangeFilter.ALL));
    }

    @FXML
    void groupToggleAction(ActionEvent event) {
        // Sends the inverse of the selection; the binding in initialize labels a selected button
        // "Group Items".
        getEventBus().post(new GroupToggleEvent(!groupToggleButton.selectedProperty().get(), this));
    }

    @FXML
    void initialize() {
        assert suspiciousItemsOnlyCheckbox != null : "fx:id=\"suspiciousItemsOnlyCheckbox\" was not injected: check your FXML file 'RemoteLoginFilter.fxml'.";
        assert groupToggleButton != null : "fx:id=\"groupToggleButton\" was not injected: check your FXML file 'RemoteLoginFilter.fxml'.";
        assert incomingConnections != null : "fx:id=\"incomingConnections\" was not injected: check your FXML file 'RemoteLoginFilter.fxml'.";
        assert outgoingConnections != null : "fx:id=\"outgoingConnections\" was not injected: check your FXML file 'RemoteLoginFilter.fxml'.";
        assert includeWLItems != null : "fx:id=\"includeWLItems\" was not injected: check your FXML file 'RemoteLoginFilter.fxml'.";
        assert searchTopElement != null : "fx:id=\"searchTopElement\" was not injected: check your FXML file 'RemoteLoginFilter.fxml'.";
        assert searchField != null : "fx:id=\"searchField\" was not injected: check your FXML file 'RemoteLoginFilter.fxml'.";
        assert searchIcon != null : "fx:id=\"searchIcon\" was not injected: check your FXML file 'RemoteLoginFilter.fxml'.";
        assert changeLoginsComboBox != null : "fx:id=\"changeLoginsComboBox\" was not injected: check your FXML file 'RemoteLoginFilter.fxml'.";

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

            // Every text change, including clear() from Escape or the icon, reposts the full
            // filter.
            filterChange(null);
        });

        // Handler for clearing the search text when the escape button is typed
        searchField.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                searchField.clear();
            }
        });

        // These two strings are compared literally in the listener below, in updateFilter and in
        // resetFilters, so a changed label must be changed in those places too.
        changeLoginsComboBox.setItems(FXCollections.observableArrayList("Remote Logins", "Local Logins"));
        changeLoginsComboBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Any value other than "Local Logins", null included, re-enables the direction
                // boxes and grouping and restores the remote-host prompt.
                if ("Local Logins".equals(newValue)) {
                    incomingConnections.setDisable(true);
                    outgoingConnections.setDisable(true);
                    groupToggleButton.setDisable(true);
                    searchField.setPromptText("Search using Local Username");
                } else {
                    incomingConnections.setDisable(false);
                    outgoingConnections.setDisable(false);
                    groupToggleButton.setDisable(false);
                    searchField.setPromptText("Search using Remote Host");
                }
                // Posts after the enable state and prompt are updated, so the event reflects the
                // newly chosen login kind.
                RemoteLoginFilter.this.filterChange(null);
            }
        });

        // Allow the magnifying glass to clear the search field
        searchIcon.setOnMouseClicked(event -> {
            searchField.clear();
        });

        HBox.setHgrow(searchTopElement, Priority.ALWAYS);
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

    private void updateFilter() {
        remoteLoginFilterSet.clear();
        // A null value, with nothing selected yet, adds no login kind; "Remote Logins" adds
        // REMOTE_LOGIN and "Local Logins" adds LOCAL_LOGIN.
        if (Objects.nonNull(changeLoginsComboBox.getValue())) {
            if (changeLoginsComboBox.getValue().equals("Remote Logins")) {
                remoteLoginFilterSet.add(Filter.REMOTE_LOGIN);
            } else if (changeLoginsComboBox.getValue().equals("Local Logins")) {
                remoteLoginFilterSet.add(Filter.LOCAL_LOGIN);
            }
        }
        // Direction boxes are read even when disabled for local logins, since disabling keeps
        // their selection: "Local Logins" with both boxes checked yields {LOCAL_LOGIN,
        // INCOMING_CONNECTIONS, OUTGOING_CONNECTIONS}.
        if (incomingConnections.isSelected()) {
            remoteLoginFilterSet.add(Filter.INCOMING_CONNECTIONS);
        }
        if (outgoingConnections.isSelected()) {
            remoteLoginFilterSet.add(Filter.OUTGOING_CONNECTIONS);
        }
    }

    @Override
    public void resetFilters() {
        // If the combo changes value, its listener posts an event at once using the old check box
        // states; the explicit filterChange at the end then posts the fully reset state, so that
        // event is the last one seen.
        changeLoginsComboBox.getSelectionModel().select("Remote Logins");
        suspiciousItemsOnlyCheckbox.setSelected(false);
        includeWLItems.setSelected(false);
        // Both directions default to checked, unlike the two flags above, which default off.
        incomingConnections.setSelected(true);
        outgoingConnections.setSelected(true);
        searchField.clear();
        filterChange(null);
    }

    /**
     * Tokens placed in the filter set: two describe the login kind and two the connection
     * direction, and updateFilter combines them.
     */
    public enum Filter {
        INCOMING_CONNECTIONS,
        OUTGOING_CONNECTIONS,
        LOCAL_LOGIN,
        REMOTE_LOGIN
    }
}
