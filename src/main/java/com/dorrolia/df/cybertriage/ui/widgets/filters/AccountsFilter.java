/*
 * A toolbar for filtering account items that loads AccountsFilter.fxml with itself as root and
 * controller. Changes to the search text or filter controls become FilterEvents posted on an
 * injected EventBus. Labels checked in the CheckComboBox are mapped back to OsAccountInstanceType
 * values through the inverse of CTUser's type-to-description mapping and kept in
 * instanceTypeFilterSet. update rebuilds that set before each event and before the getter returns
 * it. The group toggle is wired to post GroupToggleEvents but is disabled in initialize.
 * resetFilters restores the initial selections and then posts an event.
 */
package com.dorrolia.df.cybertriage.ui.widgets.filters;

import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.views.FilterView;
import com.dorrolia.df.cybertriage.ui.widgets.DateRangeFilter;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.event.GroupToggleEvent;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.CheckComboBox;
import org.sleuthkit.datamodel.OsAccountInstance.OsAccountInstanceType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter Control.
 */
public class AccountsFilter extends ToolBar implements InterComponentEventPublisher, FilterView {

        private static final Logger LOGGER = LoggerFactory.getLogger(AccountsFilter.class.getName());
        /**
         * Evaluated once, when the class is first initialized.
         */
        private static final boolean isLiteEdition = LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE;

    private EventBus _eventBus;
    /**
     * One set instance is handed to every FilterEvent and to callers of
     * getAccountInstanceTypeFilterSet; update clears and refills it in place.
     */
    private final Set<OsAccountInstanceType> instanceTypeFilterSet = new HashSet<>();

    /**
     * One label per instance type; types without a short description map to "", and collecting
     * into a set folds duplicates, so several unmapped types yield a single "" entry. The combo
     * box lists labels in this set's iteration order.
     */
    private static final Set<String> accountInstanceFilterValues = ImmutableSet.copyOf(Stream.of(OsAccountInstanceType.values())
        .map(i -> CTUser.INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING.getOrDefault(i, ""))
        .collect(Collectors.toSet())                
    );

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

    @FXML
    private CheckComboBox<String> accountInstanceTypeFilter;

    @FXML
    private Button applyButton;


    public AccountsFilter() {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("AccountsFilter.fxml"));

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
        // Rebuilds the type set first so the posted event reflects the current checks.
        update();
        getEventBus().post(new FilterEvent<>(instanceTypeFilterSet, searchField.getText(), suspiciousItemsOnlyCheckbox.isSelected(), false, includeWLItems.isSelected(), this, DateRangeFilter.ALL));
    }

    @FXML
    void groupToggleAction(ActionEvent event) {
        // The event carries the negation of the selected state, so a selected button posts false.
        getEventBus().post(new GroupToggleEvent(!groupToggleButton.selectedProperty().get(), this));
    }

    @FXML
    void initialize() {
        assert suspiciousItemsOnlyCheckbox != null : "fx:id=\"suspiciousItemsOnlyCheckbox\" was not injected: check your FXML file 'AccountsFilter.fxml'.";
        assert includeWLItems != null : "fx:id=\"includeWLItems\" was not injected: check your FXML file 'AccountsFilter.fxml'.";
        assert accountInstanceTypeFilter != null : "fx:id=\"accountsFilter\" was not injected: check your FXML file 'AccountsFilter.fxml'.";
        assert applyButton != null : "fx:id=\"applyButton\" was not injected: check your FXML file 'AccountsFilter.fxml'.";

        /**
         * This listens to the search box to notify us of text entered
         */
         searchField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            // Style classes are replaced rather than appended, so the icon has exactly one of the
            // two classes; every text change, including a clear, also posts a filter event.
            if (newValue.isEmpty()) {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-magnifying-glass");
            } else {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-clear");
            }
            filterChange(null);
        });

        /**
         * Add an escape handler
         */
        searchField.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                // clear() fires the text listener above only if the field was non-empty, which
                // resets the icon and posts a filter event.
                searchField.clear();
            }
        });

        /**
         * Clicking the search icon clears the search field.
         */
        searchIcon.setOnMouseClicked(event -> {
            // Same path as Escape: the text listener handles the icon and the event.
            searchField.clear();
        });

        HBox.setHgrow(searchTopElement, Priority.ALWAYS);
        // Apply is disabled whenever no instance type is checked.
        accountInstanceTypeFilter.getCheckModel().getCheckedItems().addListener((ListChangeListener<String>) c -> {
            if (c.getList().isEmpty()) {
                applyButton.setDisable(true);
            } else {
                applyButton.setDisable(false);
            }
        });
        accountInstanceTypeFilter.setTitle("Filter by Observed Actions");
        // Everything is checked, then the REFERENCED label is unchecked, so the initial filter
        // covers every type except REFERENCED.
        accountInstanceTypeFilter.getItems().addAll(accountInstanceFilterValues);
        accountInstanceTypeFilter.getCheckModel().checkAll();
        accountInstanceTypeFilter.getCheckModel().clearCheck(CTUser.INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING.get(OsAccountInstanceType.REFERENCED));
        
        /**
         * Update text for group toggle button
         */
        StringBinding tglTxt = Bindings.createStringBinding(() -> groupToggleButton.isSelected() ? "Group Items" : "Ungroup Items", groupToggleButton.selectedProperty());
        groupToggleButton.textProperty().bind(tglTxt);
        // Disabled here regardless of any setting, so groupToggleAction cannot be triggered from
        // this button.
        groupToggleButton.setDisable(true);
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
     * Labels with no inverse mapping are skipped; for example, checked labels {"", label of type
     * X} give {X}, and if only "" is checked, the set ends up empty.
     */
    private void update() {
        instanceTypeFilterSet.clear();
        accountInstanceTypeFilter.getCheckModel().getCheckedItems().forEach(item -> {
            if (Objects.nonNull(CTUser.INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING.inverse().get(item))) {
                instanceTypeFilterSet.add(CTUser.INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING.inverse().get(item));
            }
        });
    }
    
    /**
     * Returns the live set, which the next update or filterChange will clear and refill.
     */
    public Set<OsAccountInstanceType> getAccountInstanceTypeFilterSet() {
        update();
        return instanceTypeFilterSet;
    }
    
    @Override
    public void resetFilters() {
        // Mirrors the setup in initialize. If the search field had text, clearing it fires the
        // text listener, which posts one FilterEvent; the explicit filterChange then posts a
        // second.
        suspiciousItemsOnlyCheckbox.setSelected(false);
        accountInstanceTypeFilter.getCheckModel().checkAll();
        accountInstanceTypeFilter.getCheckModel().clearCheck(CTUser.INSTANCETYPE_TO_SHORT_DESCRPTION_MAPPING.get(OsAccountInstanceType.REFERENCED));
        includeWLItems.setSelected(false);
        searchField.clear();
        filterChange(null);
    }
}
