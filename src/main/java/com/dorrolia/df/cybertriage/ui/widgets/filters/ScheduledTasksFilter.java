/*
 * Builds a JavaFX toolbar that loads its own layout from ScheduledTasksFilter.fxml and acts as
 * that layout's root and controller. It turns its check boxes, triggered-task-type check combo and
 * search field into FilterEvent posts on an injected Guava EventBus. setEventBus must be called
 * before any user action, because filterChange and groupToggleAction post straight to
 * getEventBus(). Each post first runs updateFilter, which clears and refills the single
 * scheduledTasksFilterTypes set that is then handed to the event.
 */
package com.dorrolia.df.cybertriage.ui.widgets.filters;

import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks.TriggeredTaskType;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.views.FilterView;
import com.dorrolia.df.cybertriage.ui.widgets.DateRangeFilter;
import com.dorrolia.fx.event.FilterEvent;
import com.dorrolia.fx.event.GroupToggleEvent;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Objects;
import java.util.ResourceBundle;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledTasksFilter extends ToolBar implements InterComponentEventPublisher, FilterView {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledTasksFilter.class.getName());

    /**
     * Evaluated once, when the class initializes, from the LicenseManager singleton's current
     * license.
     */
    private static final boolean isLiteEdition = LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE;
    
   
    private EventBus _eventBus;
    
    /**
     * Typed as Object because it mixes the "enabled" string marker with TriggeredTaskType
     * constants.
     */
    private final Set<Object> scheduledTasksFilterTypes = new HashSet<>();

    /**
     * Maps each task type to its toString label; the inverse view turns a checked combo label back
     * into its enum constant. ImmutableBiMap rejects duplicate values, so two types with the same
     * toString would make build() throw.
     */
    public static final BiMap<TriggeredTaskType, String> TRIGGEREDTASKTYPE_TO_DESCRPTION_MAPPING = ImmutableBiMap.<TriggeredTaskType, String>builder()
            .put(TriggeredTaskType.SCHEDULED_TASK, TriggeredTaskType.SCHEDULED_TASK.toString())
            .put(TriggeredTaskType.WMI_ACTION, TriggeredTaskType.WMI_ACTION.toString())
            .put(TriggeredTaskType.BITS_JOB, TriggeredTaskType.BITS_JOB.toString())
            .put(TriggeredTaskType.SERVICE, TriggeredTaskType.SERVICE.toString())
            .build();

    
    /**
     * Every enum constant except UNKNOWN, shown by its mapped label; a constant absent from the
     * map becomes "", and repeated "" collapse to one entry. Item order follows the collected set,
     * not the enum's declaration order.
     */
    private static final Set<String> triggeredTaskTypeFilterValues = ImmutableSet.copyOf(
            Stream.of(TriggeredTaskType.values()).filter(i -> i != TriggeredTaskType.UNKNOWN).map(i -> ScheduledTasksFilter.TRIGGEREDTASKTYPE_TO_DESCRPTION_MAPPING.getOrDefault(i, "")).collect(Collectors.toSet()));
    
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
    private CheckBox excludeDisabledTasksCheckbox;

    @FXML
    private CheckComboBox<String> triggeredTaskTypeFilter;

    @FXML
    private Button applyButton;

    @FXML
    private HBox searchTopElement;

    @FXML
    private TextField searchField;

    @FXML
    private StackPane searchIcon;

    public ScheduledTasksFilter() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ScheduledTasksFilter.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error SplitPaneControl loading fxml. ", exception);
        }
    }

    /**
     * The event argument is unused, so internal callers pass null; the date range is always ALL.
     */
    @FXML
    public void filterChange(ActionEvent event) {
        updateFilter();
        getEventBus().post(new FilterEvent<>(scheduledTasksFilterTypes,
                searchField.getText(),
                suspiciousItemsOnlyCheckbox.isSelected(),
                fileContentAvailableOnly.isSelected(), includeWLItems.isSelected(), this,DateRangeFilter.ALL));
    }

    @FXML
    void groupToggleAction(ActionEvent event) {
        // Sends the inverse of the button's selected state; by the label binding in initialize, a
        // selected button reads "Group Items" and sends false.
        getEventBus().post(new GroupToggleEvent(!groupToggleButton.selectedProperty().get(), this));
    }

    @FXML
    void initialize() {
        assert suspiciousItemsOnlyCheckbox != null : "fx:id=\"suspiciousItemsOnlyCheckbox\" was not injected: check your FXML file 'ScheduledTasksFilter.fxml'.";
        assert fileContentAvailableOnly != null : "fx:id=\"fileContentAvailableOnly\" was not injected: check your FXML file 'ScheduledTasksFilter.fxml'.";
        assert includeWLItems != null : "fx:id=\"includeWLItems\" was not injected: check your FXML file 'ScheduledTasksFilter.fxml'.";
        assert excludeDisabledTasksCheckbox != null : "fx:id=\"excludeDisabledTasksCheckbox\" was not injected: check your FXML file 'ScheduledTasksFilter.fxml'.";
        assert triggeredTaskTypeFilter != null : "fx:id=\"triggeredTaskTypeFilter\" was not injected: check your FXML file 'ScheduledTasksFilter.fxml'.";
        assert applyButton != null : "fx:id=\"applyButton\" was not injected: check your FXML file 'ScheduledTasksFilter.fxml'.";
        
        // The raw ChangeListener makes newStr an Object, hence the cast. Every text change,
        // including clear(), swaps the icon style and posts a new filter.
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
       
        // Applying makes no sense with no task type checked
        triggeredTaskTypeFilter.getCheckModel().getCheckedItems().addListener((ListChangeListener.Change<? extends String> c) -> {
        if(c.getList().isEmpty()){
            applyButton.setDisable(true);
        } else {
            applyButton.setDisable(false);
        }
      });

        triggeredTaskTypeFilter.setTitle("Triggered Task Type");

        triggeredTaskTypeFilter.getItems().addAll(triggeredTaskTypeFilterValues);
        // The checked-items listener is already attached, so checking all items runs it and
        // enables the apply button.
        triggeredTaskTypeFilter.getCheckModel().checkAll();
          
        // Clearing the field goes through the text listener, so Escape also posts a filter.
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
        // Once bound, the button text cannot be set directly; calling setText would throw.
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
     * Example: with exclude-disabled checked and only the SERVICE and BITS_JOB labels checked, the
     * set becomes {"enabled", SERVICE, BITS_JOB}. A checked label with no inverse mapping, such as
     * "", is skipped.
     */
    private void updateFilter() {
        scheduledTasksFilterTypes.clear();
        if(excludeDisabledTasksCheckbox.isSelected()) {
            scheduledTasksFilterTypes.add("enabled");    
        }
            
        
        triggeredTaskTypeFilter.getCheckModel().getCheckedItems().forEach(item -> {
            if(Objects.nonNull(TRIGGEREDTASKTYPE_TO_DESCRPTION_MAPPING.inverse().get(item))) {
                scheduledTasksFilterTypes.add(TRIGGEREDTASKTYPE_TO_DESCRPTION_MAPPING.inverse().get(item));
            }
        });       
    }
    
    /**
     * Refreshes the shared filter set as a side effect, then returns the check box state.
     */
    public boolean getExcludeDisabledTasksFilter() {
        updateFilter();
        return excludeDisabledTasksCheckbox.isSelected();
    }

    /**
     * Returns a fresh set built with the same label-to-type mapping, so callers do not hold the
     * shared set that updateFilter rebuilds.
     */
    public Set<CTScheduledTasks.TriggeredTaskType> getTriggeredTaskTypeFilterSet() {
        updateFilter();
        
        Set<CTScheduledTasks.TriggeredTaskType> selectedTaskTypes = new HashSet<>();
        triggeredTaskTypeFilter.getCheckModel().getCheckedItems().forEach(item -> {
            if(Objects.nonNull(TRIGGEREDTASKTYPE_TO_DESCRPTION_MAPPING.inverse().get(item))) {
                selectedTaskTypes.add(TRIGGEREDTASKTYPE_TO_DESCRPTION_MAPPING.inverse().get(item));
            }
        });
        return selectedTaskTypes;
    }  
    
    /**
     * Sets the defaults: exclude-disabled is on and every task type is checked. If the search text
     * was non-empty, clear() already posts through the text listener, so two events are posted.
     */
    @Override
    public void resetFilters() {
        suspiciousItemsOnlyCheckbox.setSelected(false);
        includeWLItems.setSelected(false);
        fileContentAvailableOnly.setSelected(false);
        triggeredTaskTypeFilter.getCheckModel().checkAll();
        excludeDisabledTasksCheckbox.setSelected(true);
        
        searchField.clear();
        filterChange(null);
    }

}
