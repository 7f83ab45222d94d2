/*
 * Shows the known incidents in a table ordered by last-access time and lets the user open one or
 * return to the home page. FXML injects the controls, and `initialize` then calls `init`, which
 * wires the columns, the open button, double-click rows and the sort order, and subscribes this
 * object to the global event bus. `initView` lists incidents through `CachedIncidents` inside an
 * `FXService` and hands the result to a callback that refills the table. `handle` drops an
 * incident from the table as soon as its deletion starts. Opening an incident goes through
 * `wizardContainer.showIncidentSummary`.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentDeleteEvent;
import com.dorrolia.df.cybertriage.ui.cells.TimeStampCellFactory;
import com.dorrolia.df.cybertriage.utils.DeleteState;
import com.dorrolia.fx.utils.FXService;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

public class RecentIncidents implements WizardContent {

    @FXML
    private VBox recentIncidentsPane;

    @FXML
    private TableView<Incident> recentIncidentsTable;

    @FXML
    private TableColumn<Incident, String> incidentColumn;

    @FXML
    private TableColumn<Incident, Number> creationTimeColumn;

    @FXML
    private TableColumn<Incident, Number> lastAccessTimeColumn;

    @FXML
    private Button openIncidentButton;

    private WizardContainer wizardContainer;
    static final String NAME = "Recent Incidents";
    private String previousSceneName;
    /**
     * The table is given this list itself through `setItems`, so `setAll` and `removeIf` on it
     * change the visible rows directly.
     */
    private final ObservableList<Incident> incidents = FXCollections.observableArrayList();

    @FXML
    void initialize() {
        // These checks run only when assertions are enabled; otherwise a missing fx:id first shows
        // up as a NullPointerException inside `init`.
        assert recentIncidentsPane != null : "fx:id=\"recentIncidentsPane\" was not injected: check your FXML file 'RecentIncidents.fxml'.";
        assert recentIncidentsTable != null : "fx:id=\"recentIncidentsTable\" was not injected: check your FXML file 'RecentIncidents.fxml'.";
        assert incidentColumn != null : "fx:id=\"incidentColumn\" was not injected: check your FXML file 'RecentIncidents.fxml'.";
        assert creationTimeColumn != null : "fx:id=\"creationTimeColumn\" was not injected: check your FXML file 'RecentIncidents.fxml'.";
        assert lastAccessTimeColumn != null : "fx:id=\"lastAccessTimeColumn\" was not injected: check your FXML file 'RecentIncidents.fxml'.";
        assert openIncidentButton != null : "fx:id=\"openIncidentButton\" was not injected: check your FXML file 'RecentIncidents.fxml'.";
        init();
    }

    @Override
    public void setWizardContainer(WizardContainer container) {
        wizardContainer = container;
    }
    
    @Override
    public Node getRoot() {
        return recentIncidentsPane;
    }
    
    @Override
    public String getName() { return NAME; }
    
    @Override
    public void setPreviousSceneName(String name) {
        this.previousSceneName = name;
    }
    
    @Override
    public String getPreviousSceneName() {
        return previousSceneName;
    }
    
    @FXML
    void gotoHomeAction(ActionEvent event) {
        // Until `setWizardContainer` has been called this action does nothing.
        if (Objects.nonNull(wizardContainer)) {
            wizardContainer.advance(getName(),
                    "Home", WizardContainer.TxDirection.BACKWARD);
        }
    }
    
    private void init() {
        // The placeholder appears whenever the list is empty, including before the first
        // `initView` load has delivered its result.
        Label loadingIncidentsPlaceholder = new Label("No Incidents Found.");
        recentIncidentsTable.setPlaceholder(loadingIncidentsPlaceholder);
        recentIncidentsTable.setItems(incidents);
        
        // The cell value is the raw long timestamp, which the cell factory below renders. The
        // value is wrapped in a fresh property, so a cell does not follow later changes to the
        // Incident.
        this.creationTimeColumn.setCellValueFactory(cellData -> new SimpleLongProperty(cellData.getValue().getCreatedTime()));       
        
        TimeStampCellFactory creationTimeFactory = new TimeStampCellFactory<>();
        this.creationTimeColumn.setCellFactory(column -> creationTimeFactory.forTable((TableColumn) column));
        
        this.lastAccessTimeColumn.setCellValueFactory(cellData -> new SimpleLongProperty(cellData.getValue().getLastAccessTimestamp()));
         
        TimeStampCellFactory lastAccessTimeFactory = new TimeStampCellFactory<>();
        this.lastAccessTimeColumn.setCellFactory(column -> lastAccessTimeFactory.forTable((TableColumn) column));
        
        incidentColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getName()));
        
        // The open button is enabled only while a row is selected, so `openSelectedIncident`
        // called from the button always finds a selection.
        openIncidentButton.disableProperty().bind(
                recentIncidentsTable.getSelectionModel().selectedItemProperty().isNull());
        
        openIncidentButton.setOnAction(this::openSelectedIncident);
        // double-clicking a row opens its incident
        recentIncidentsTable.setRowFactory(table -> new TableRow<Incident>(){
            @Override
            protected void updateItem(Incident item, boolean empty) {
                super.updateItem(item, empty);
                // Rows are reused as the table scrolls, so an empty row must drop its handler;
                // otherwise a click below the last incident would still open something.
                if (empty || item == null){
                    setOnMouseClicked(null);
                } else {
                    setOnMouseClicked(event -> {
                        // The first click selects the row, and the second one opens whatever is
                        // now selected.
                        if (event.getClickCount() > 1) {
                            openSelectedIncident(event);
                        }
                    });
                }
            }
        });
        
        // Makes last-access time the active sort column, so each later `sort()` call reorders the
        // rows by it using that column's sort type.
        recentIncidentsTable.getSortOrder().add(this.lastAccessTimeColumn);
        // The subscription lets the `@Subscribe` method `handle` receive incident-delete events.
        GlobalEventManager.getAsync().registerEventSubscriber(this);
    }
    
    @Override
    public void initView() {
        // Every call starts a new service. Because the callback uses `setAll`, the result of a
        // later load replaces the rows rather than adding to them.
        FXService<List<Incident>> fXService = new FXService<>(
                () -> {
                    return CachedIncidents.get().listIncidents();
                },
                (incidents) -> {
                    this.incidents.setAll(incidents);
                    // Re-sorting puts the freshly loaded rows into last-access order.
                    recentIncidentsTable.sort();
                },
                "ld-IncidentP"
        );
        fXService.start();                
    } 
    
    @Subscribe
    public void handle(IncidentDeleteEvent evt) {
        // Only the STARTED state is acted on, so a row disappears as soon as deletion begins, and
        // later states change nothing.
        if (evt.getDeleteState() == DeleteState.STARTED) {
            // The list backs a live table, so the removal is run on the FX thread.
            FXUtils.executeOnFxThread(() -> {
                // The id is compared as a primitive long. For example, an event for id 42 removes
                // every row whose incident id is 42.
                incidents.removeIf(t -> t.getIncidentId() == evt.getIncidentId().longValue());
                recentIncidentsTable.sort();
            });
        }
    }
    
    private void openSelectedIncident(Event event) {
        // This relies on a selection existing: the button is disabled without one, and a
        // double-click first selects its row.
        Incident incident = recentIncidentsTable.getSelectionModel().getSelectedItem();
        wizardContainer.showIncidentSummary(incident, true);
    }
}
