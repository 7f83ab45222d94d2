/*
 * A JavaFX toolbar that loads its layout from FXML, acts as its own controller, and lets the user
 * build a timeline query from item types, the Bad/Suspicious score flags, a date-time pivot and
 * paging. Each user action builds a TimelineFilterEvent with its builder and posts it on the
 * EventBus given through setEventBus, so that bus must be set before any control is used. handle
 * receives TimelineFilterEvents, copies their state back into the controls on the FX thread, and
 * enables or disables the buttons. filterTypes changes only when filters are applied, while
 * badScores is rebuilt from the checkboxes by update before every post that carries it.
 */
package com.dorrolia.df.cybertriage.ui.widgets.filters;

import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.timeline.TimelineQueryDirection;
import com.dorrolia.df.cybertriage.ui.views.FilterView;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.event.TimelineFilterEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ToolBar;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineFilter extends ToolBar implements InterComponentEventPublisher, InterComponentEventSubscriber, FilterView {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimelineFilter.class.getName());
    private static final boolean isLiteEdition = LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE;
    private EventBus _eventBus;
    private final Set<SourceInfo.SourceSubType> sourceTypeFilterSet = new HashSet<>();

    final ObservableList<String> typesList;
    /**
     * The fixed type labels offered in the type check box; applyFIlterAction copies the checked
     * ones into filterTypes, and handle matches incoming types against the same strings.
     */
    private static final ImmutableSet<String> types = ImmutableSet.of(
            "Active Connection",
            "File",
            "Listening Port",
            "Logon Session",
            "Network Share",
            "Process",
            "Data Accessed",
            "Triggered Task",
            "Startup Item",
            "User",
            "Web Artifact");

    public static ImmutableSet<String> getTypes() {
        return types;
    }

    /**
     * Starts with every type, so date and paging events posted before the first apply carry all
     * types; applyFIlterAction replaces the set rather than changing it.
     */
    private Set<String> filterTypes = new HashSet<>(types);
    /**
     * Holds "Bad", "Suspicious", both or neither, following the two checkboxes; update edits this
     * same instance, which is then handed to events.
     */
    private Set<String> badScores = new HashSet<>();

    public TimelineFilter() {
        // Filled before load() because initialize, which runs during load(), copies typesList into
        // the check box.
        typesList = FXCollections.observableArrayList(types);
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("TimelineFilter.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);

        // A load failure is only logged, so the toolbar stays empty and its @FXML fields stay
        // null.
        try {
            fxmlLoader.load();

        } catch (IOException exception) {
            LOGGER.error("Error SplitPaneControl loading fxml. ", exception);
        }

    }

    @FXML // fx:id="resetButton"
    private Button resetButton;

    @FXML // fx:id="dateField"
    private DatePicker dateField; // Value injected by FXMLLoader

    @FXML // fx:id="hourField"
    private ComboBox<Integer> hourField; // Value injected by FXMLLoader

    @FXML // fx:id="minuteField"
    private ComboBox<Integer> minuteField; // Value injected by FXMLLoader

    @FXML // fx:id="goButton"
    private Button goButton; // Value injected by FXMLLoader

    @FXML // fx:id="previousPageButton"
    private Button previousPageButton; // Value injected by FXMLLoader

    @FXML // fx:id="nextPageButton"
    private Button nextPageButton; // Value injected by FXMLLoader

    @FXML // fx:id="applyFiltersButton"
    private Button applyFiltersButton; // Value injected by FXMLLoader

    @FXML // fx:id="typeCheckComboBox"
    private CheckComboBox<String> typeCheckComboBox; // Value injected by FXMLLoader

    @FXML // fx:id="badItemCheckBox"
    private CheckBox badItemCheckBox; // Value injected by FXMLLoader

    @FXML // fx:id="suspiciousItemsCheckBox"
    private CheckBox suspiciousItemsCheckBox; // Value injected by FXMLLoader

    @FXML // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        assert dateField != null : "fx:id=\"dateField\" was not injected: check your FXML file 'TimelineFilter.fxml'.";
        assert hourField != null : "fx:id=\"hourField\" was not injected: check your FXML file 'TimelineFilter.fxml'.";
        assert minuteField != null : "fx:id=\"minuteField\" was not injected: check your FXML file 'TimelineFilter.fxml'.";
        assert goButton != null : "fx:id=\"goButton\" was not injected: check your FXML file 'TimelineFilter.fxml'.";
        assert typeCheckComboBox != null : "fx:id=\"typeCheckComboBox\" was not injected: check your FXML file 'TimelineFilter.fxml'.";
        assert applyFiltersButton != null : "fx:id=\"applyFiltersButton\" was not injected: check your FXML file 'TimelineFilter.fxml'.";
        assert resetButton != null : "fx:id=\"resetButton\" was not injected: check your FXML file 'TimelineFilter.fxml'.";
        assert badItemCheckBox != null : "fx:id=\"badItemCheckBox\" was not injected: check your FXML file 'TimelineFilter.fxml'.";
        assert suspiciousItemsCheckBox !=null : "fx:id=\"suspiciousItemsCheckBox\" was not injected: check your FXML file 'TimelineFilter.fxml'.";

        // Hours 0–23 and minutes 0–59 match the ranges LocalTime.of accepts, so any picked value
        // is valid in filterByDateTime.
        for (int i = 0; i<24; i++) {
            hourField.getItems().add(i);
        }

        for (int i = 0; i<60; i++) {
            minuteField.getItems().add(i);
        }

        // Keeps Apply disabled while no type is checked, so the button cannot apply an empty type
        // set.
        typeCheckComboBox.getCheckModel().getCheckedItems().addListener(new ListChangeListener<String>() {
            public void onChanged(Change<? extends String> c) {
                if (c.getList().size() == 0) {
                    applyFiltersButton.setDisable(true);
                } else {
                    applyFiltersButton.setDisable(false);
                }

            }
        });

        typeCheckComboBox.setTitle("Filter by Type");
        typeCheckComboBox.getItems().addAll(typesList);
        // Checking all items fires the listener above, so Apply starts enabled.
        typeCheckComboBox.getCheckModel().checkAll();
    }

    @Override
    public void setEventBus(EventBus eventBus) {
        this._eventBus = eventBus;
    }

    @Override
    public EventBus getEventBus() {
        return this._eventBus;
    }

    /**
     * Add and remove on a set leave the same contents when repeated; e.g. Bad checked and
     * Suspicious unchecked always gives {"Bad"}.
     */
    private void update() {
        boolean temp = true;
        temp = (this.badItemCheckBox.isSelected()) ? badScores.add("Bad") : badScores.remove("Bad");
        temp = (this.suspiciousItemsCheckBox.isSelected()) ? badScores.add("Suspicious") : badScores.remove("Suspicious");
    }

    /**
     * Refreshes badScores first, then returns an unmodifiable copy, so callers cannot change this
     * widget's set.
     */
    public Set<SourceInfo.SourceSubType> getSourceTypeFilterSet() {
        update();
        return Set.copyOf(sourceTypeFilterSet);
    }

    @FXML
    void applyFIlterAction(ActionEvent event) {
        // Copies the checked items into a new set, so later checks do not change the posted set
        // until Apply is pressed again.
        filterTypes = new HashSet<>(typeCheckComboBox.getCheckModel().getCheckedItems());
        update();
        getEventBus().post(new TimelineFilterEvent.Builder(this).filterTypes(filterTypes).applyButtonPressed(true).badScores(this.badScores).build());
    }
    @FXML
    void resetButtonPressed(ActionEvent event) {
        // Re-checks every type and re-applies; the Bad and Suspicious checkboxes keep their state
        // because update reads them as they are.
        typeCheckComboBox.getCheckModel().checkAll();
        applyFIlterAction(null);
    }

    @FXML
    void filterByDateTime(ActionEvent event) {
        // With no date nothing is posted; a missing hour or minute counts as 0, e.g. a date with
        // hour 14 and no minute gives 14:00 in the user's preferred zone, sent as an AROUND pivot.
        LocalDate ldate = dateField.getValue();
        if (null == ldate) {
            return;
        }

        Integer hr = (hourField.getValue()!=null)?hourField.getValue():0;
        Integer min = (minuteField.getValue()!=null)?minuteField.getValue():0;
        LocalTime ltime = LocalTime.of(hr, min);
        ZonedDateTime zdt = ZonedDateTime.of(ldate, ltime, TimestampUtil.getUserPreferredTimezone());
        getEventBus().post(new TimelineFilterEvent
                .Builder(this)
                .filterTypes(filterTypes)
                .direction(TimelineQueryDirection.AROUND)
                .dateTimePivot(zdt)
                .build());
    }

    @FXML
    void badCheckBoxPressed(ActionEvent event){
        // Uses the last applied filterTypes, not the current checks, and asks for the LATEST items
        // with the new score set.
        update();
        getEventBus().post(new TimelineFilterEvent
                .Builder(this)
                .filterTypes(filterTypes)
                .direction(TimelineQueryDirection.LATEST)
                .badScores(this.badScores)
                .build());
    }

    @FXML
    void suspiciousCheckBoxPressed(ActionEvent event){
        // Same post as badCheckBoxPressed, because update reads both checkboxes whichever one
        // changed.
        update();
        getEventBus().post(new TimelineFilterEvent
                .Builder(this)
                .filterTypes(filterTypes)
                .direction(TimelineQueryDirection.LATEST)
                .badScores(this.badScores)
                .build());
    }

    @FXML
    void pageBackward(ActionEvent event) {
        // Disabled at once so repeated clicks cannot queue pages; handle enables it again when a
        // BACKWARD event with a non-null disable value arrives.
        previousPageButton.setDisable(true);
        getEventBus().post(new TimelineFilterEvent
                .Builder(this).filterTypes(filterTypes)
                .direction(TimelineQueryDirection.BACKWARD)
                .build());
    }

    @FXML
    void pageForward(ActionEvent event) {
        // Mirrors pageBackward: handle re-enables it again only through a FORWARD event.
        nextPageButton.setDisable(true);
        getEventBus().post(new TimelineFilterEvent
                .Builder(this)
                .filterTypes(filterTypes)
                .direction(TimelineQueryDirection.FORWARD)
                .build());
    }

    @Override
    public void resetFilters() {
        typeCheckComboBox.getCheckModel().checkAll();
        badItemCheckBox.setSelected(false);
        suspiciousItemsCheckBox.setSelected(false);
        applyFIlterAction(null);
        dateField.setValue(null);
        hourField.setValue(null);
        minuteField.setValue(null);
    }

    @Subscribe
    public void handle(TimelineFilterEvent event) {
        // Runs on the FX thread because the bus may deliver from another thread; a null field in
        // the event leaves that part of the UI unchanged.
        FXUtils.executeOnFxThread(() -> {
            if (event.getDisableFilter() != null) {
                typeCheckComboBox.setDisable(event.getDisableFilter());
                applyFiltersButton.setDisable(event.getDisableFilter());
                resetButton.setDisable(event.getDisableFilter());
            }
            // Calling setSelected in code does not fire the checkbox's onAction handler, so
            // syncing here does not post another event.
            if (Objects.nonNull(event.getOnlyBadItems())){
                badItemCheckBox.setSelected(event.getOnlyBadItems().contains("Bad"));
                suspiciousItemsCheckBox.setSelected(event.getOnlyBadItems().contains("Suspicious"));
            }

            if (event.getFilterTypes() != null) {
                // Changes only the check marks, which updates the Apply listener; filterTypes
                // stays as it was until Apply is pressed, and event types that are not in the list
                // are ignored.
                typeCheckComboBox.getItems().forEach(type -> {
                    if (event.getFilterTypes().contains(type)) {
                        typeCheckComboBox.getCheckModel().check(type);
                    } else {
                        typeCheckComboBox.getCheckModel().clearCheck(type);
                    }
                });

            }

            // Only FORWARD and BACKWARD events affect the page buttons; other directions leave
            // both unchanged.
            if (event.getDisable() != null) {
                if (event.getTimelineQueryDirection() == TimelineQueryDirection.FORWARD) {
                    nextPageButton.setDisable(event.getDisable());
                }
                if (event.getTimelineQueryDirection() == TimelineQueryDirection.BACKWARD) {
                    previousPageButton.setDisable(event.getDisable());
                }


            }
        });
    }
}
