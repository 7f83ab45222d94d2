/*
 * Builds a toolbar from WebArtifactFilter.fxml, with this object as both root and controller, for
 * choosing web artifact types, a date range, suspicious-only and include-WL options, and search
 * text. Search text changes and resetFilters end in filterChange, which is also an FXML handler.
 * filterChange first rebuilds the shared artifactTypeSet from the five type check boxes through
 * update, then posts a FilterEvent with the current settings on the injected EventBus. The group
 * toggle posts a separate GroupToggleEvent on the same bus.
 */
package com.dorrolia.df.cybertriage.ui.widgets.filters;

import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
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

/**
 * The WebArtifactFilter is a FXML component which exists in a fxml resource
 * file containing scene graph for utilizing it within Javafx.
 */
public class WebArtifactFilter extends ToolBar implements InterComponentEventPublisher, FilterView {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebArtifactFilter.class.getName());
    /**
     * Set through setEventBus and null until then, so filterChange and groupToggleAction need it
     * set before any control fires.
     */
    private EventBus _eventBus;

    private final static boolean isLiteEdition = LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE;

    /**
     * Mirrors the five type check boxes and is kept in step by update; it holds only the types
     * whose box was selected when update last ran.
     */
    private final Set<CTWebArtifact.ArtifactType> artifactTypeSet = new HashSet<>();

    @FXML
    private ToggleButton groupToggleButton;
    @FXML
    private CheckBox suspiciousItemsOnlyCheckbox;

    @FXML
    private CheckBox downloadsFilter;

    @FXML
    private CheckBox historyFilter;

    @FXML
    private CheckBox bookmarksFilter;

    @FXML
    private CheckBox cookiesFilter;

    @FXML
    private ComboBox<DateRangeFilter> dateRangeFilter;

    @FXML
    private CheckBox includeWLItems;

    @FXML
    private HBox searchTopElement;

    @FXML
    private CheckBox searchCheckBox;

    @FXML
    private TextField searchField;

    @FXML
    private StackPane searchIcon;

    public WebArtifactFilter() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("WebArtifactFilter.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error WebArtifactFilter loading fxml. ", exception);
        }

    }

    /**
     * Called with null from the search listener and resetFilters, so it must not use event. The
     * FilterEvent carries the synced type set, search text, suspicious-only flag, a fixed false,
     * the include-WL flag, this filter as source and the selected date range.
     */
    @FXML
    public void filterChange(ActionEvent event) {
        update();
        getEventBus().post(new FilterEvent<>(artifactTypeSet, searchField.getText(),
                suspiciousItemsOnlyCheckbox.isSelected(),
                false, includeWLItems.isSelected(), this, dateRangeFilter.getValue()));
    }

    /**
     * Posts the negation of the toggle's selected state; together with the text binding in _init,
     * a selected button reads "Group Items" and sends false.
     */
    @FXML
    void groupToggleAction(ActionEvent event) {
        getEventBus().post(new GroupToggleEvent(!groupToggleButton.selectedProperty().get(), this));
    }

    /**
     * Run by FXMLLoader after injection; the assertions are checked only when the JVM runs with
     * assertions enabled, and _init then wires the behaviour.
     */
    @FXML
    void initialize() {
        assert suspiciousItemsOnlyCheckbox != null : "fx:id=\"suspiciousItemsOnlyCheckbox\" was not injected: check your FXML file 'WebArtifactFilter.fxml'.";
        assert downloadsFilter != null : "fx:id=\"downloadsFilter\" was not injected: check your FXML file 'WebArtifactFilter.fxml'.";
        assert historyFilter != null : "fx:id=\"historyFilter\" was not injected: check your FXML file 'WebArtifactFilter.fxml'.";
        assert bookmarksFilter != null : "fx:id=\"bookmarksFilter\" was not injected: check your FXML file 'WebArtifactFilter.fxml'.";
        assert cookiesFilter != null : "fx:id=\"cookiesFilter\" was not injected: check your FXML file 'WebArtifactFilter.fxml'.";
        assert dateRangeFilter != null : "fx:id=\"dateRangeFilter\" was not injected: check your FXML file 'WebArtifactFilter.fxml'.";
        assert includeWLItems != null : "fx:id=\"includeWLItems\" was not injected: check your FXML file 'WebArtifactFilter.fxml'.";
        assert searchTopElement != null : "fx:id=\"searchTopElement\" was not injected: check your FXML file 'WebArtifactFilter.fxml'.";
        assert searchField != null : "fx:id=\"searchField\" was not injected: check your FXML file 'WebArtifactFilter.fxml'.";
        assert searchIcon != null : "fx:id=\"searchIcon\" was not injected: check your FXML file 'WebArtifactFilter.fxml'.";
        assert searchCheckBox != null : "fx:id=\"searchCheckBox\" was not injected: check your FXML file 'WebArtifactFilter.fxml'.";

        _init();
    }

    void _init() {
        // Every text change, including those from Escape and from clicking the icon, swaps the
        // icon's style class and refilters at once, so each typed character posts a FilterEvent.
        // Empty text shows the magnifying-glass class and any other text the clear class; the list
        // is cleared first so only one of the two is present.
        searchField.textProperty().addListener((observable, oldStr, newStr) -> {
            if (newStr.isEmpty()) {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-magnifying-glass");
            } else {
                searchIcon.getStyleClass().clear();
                searchIcon.getStyleClass().add("search-clear");
            }
            filterChange(null);
        });
        searchField.addEventHandler(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                searchField.clear();
            }
        });
        searchIcon.setOnMouseClicked((event) -> searchField.clear());
        HBox.setHgrow(searchTopElement, Priority.ALWAYS);
        includeWLItems.setDisable(false);
        // Index 1 in this list is DateRangeFilter.TWO, which select(1) here and in resetFilters
        // makes the default.
        dateRangeFilter.getItems().addAll(
                DateRangeFilter.ONE,
                DateRangeFilter.TWO,
                DateRangeFilter.FOUR,
                DateRangeFilter.EIGHT,
                DateRangeFilter.TWELVE,
                DateRangeFilter.ALL
        );
        dateRangeFilter.getSelectionModel().select(1);
        //Bind the group toggle button text, so that user will get to know what will be the behaviour is done
        StringBinding tglTxt = Bindings.createStringBinding(() -> groupToggleButton.isSelected() ? "Group Items" : "Ungroup Items", groupToggleButton.selectedProperty());
        // Once bound, the text can't be set directly; it follows selectedProperty, so a selected
        // button shows "Group Items".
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
     * Calls add for each selected box and remove for each cleared one. Both do nothing when the
     * set already matches, so update can run any number of times and always leaves the set equal
     * to the current selections. Example: only downloads and search selected gives {DOWNLOAD,
     * SEARCH}.
     */
    private void update() {
        // Sync the artifact type set with the check box selections.
        boolean changed;
        changed = (downloadsFilter.isSelected()) ? artifactTypeSet.add(CTWebArtifact.ArtifactType.DOWNLOAD) : artifactTypeSet.remove(CTWebArtifact.ArtifactType.DOWNLOAD);
        changed = (historyFilter.isSelected()) ? artifactTypeSet.add(CTWebArtifact.ArtifactType.HISTORY) : artifactTypeSet.remove(CTWebArtifact.ArtifactType.HISTORY);
        changed = (bookmarksFilter.isSelected()) ? artifactTypeSet.add(CTWebArtifact.ArtifactType.BOOKMARK) : artifactTypeSet.remove(CTWebArtifact.ArtifactType.BOOKMARK);
        changed = (cookiesFilter.isSelected()) ? artifactTypeSet.add(CTWebArtifact.ArtifactType.COOKIE) : artifactTypeSet.remove(CTWebArtifact.ArtifactType.COOKIE);
        changed = (searchCheckBox.isSelected()) ? artifactTypeSet.add(CTWebArtifact.ArtifactType.SEARCH) : artifactTypeSet.remove(CTWebArtifact.ArtifactType.SEARCH);
    }

    /**
     * Syncs first so the result reflects the boxes now, then returns an unmodifiable copy so
     * callers can't change the internal set.
     */
    public Set<CTWebArtifact.ArtifactType> getSourceTypeFilterSet() {
        update();
        return Set.copyOf(artifactTypeSet);
    }

    /**
     * Setting a check box's selection from code fires no ActionEvent, so filterChange is called
     * explicitly at the end. Clearing non-empty search text also triggers the text listener, which
     * posts one more event before that. Defaults: downloads, history, bookmarks and search on;
     * cookies, suspicious-only and include-WL off.
     */
    @Override
    public void resetFilters() {
        suspiciousItemsOnlyCheckbox.setSelected(false);
        downloadsFilter.setSelected(true);
        historyFilter.setSelected(true);
        bookmarksFilter.setSelected(true);
        cookiesFilter.setSelected(false);
        searchCheckBox.setSelected(true);
        includeWLItems.setSelected(false);
        searchField.clear();
        dateRangeFilter.getSelectionModel().select(1);
        filterChange(null);
    }
}
