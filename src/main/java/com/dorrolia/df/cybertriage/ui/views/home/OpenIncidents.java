/*
 * A JavaFX controller for a wizard screen that lists incidents in a table sorted by creation time
 * and lets the user open or delete the selected one. FXML injection triggers initialize, which
 * wires columns, buttons and double-click rows once. initView subscribes the controller to three
 * event buses and loads the incident list in the background, and unloadView removes those
 * subscriptions. Deleting shows a confirmation dialog and then runs a background task tagged with
 * a fresh progress id. The IncidentDeleteUIEvent handler uses that id to close the matching
 * progress dialog, and it also updates the shared observable list that backs the table.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.ui.cells.TimeStampCellFactory;
import com.dorrolia.df.cybertriage.utils.CTHostIDGenerationUtil;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.dorrolia.df.cybertriage.utils.PerformActionService;
import com.dorrolia.fx.event.CloseProgressDialogEvent;
import com.dorrolia.fx.event.IncidentDeleteUIEvent;
import com.dorrolia.fx.event.RefreshIncidentUIEvent;
import com.dorrolia.fx.utils.FXService;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class provides the view and functionality to select a incident from existing list of incidents
 */
public class OpenIncidents implements WizardContent {

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenIncidents.class);
    @FXML
    private VBox openIncidentsPane;

    @FXML
    private TableView<Incident> incidentsTable;

    @FXML
    private TableColumn<Incident, String> incidentNameCol;

    @FXML
    private TableColumn<Incident, Number> creationTimeCol;
    
    @FXML
    private TableColumn<Incident, String> descriptionColumn;
    
    @FXML
    private Button deleteIncidentButton;

    @FXML
    private Button openIncidentButton;

    private WizardContainer wizardContainer;
    /**
     * Backing list of incidentsTable, so any change to it redraws the table. It is replaced
     * wholesale by refreshIncidentTable and shrunk by removeIf in the delete handler.
     */
    private final ObservableList<Incident> incidents = FXCollections.observableArrayList();
    /**
     * Set from the confirmation dialog's result just before the delete task is built. The task
     * reads it through this when it runs, not as a captured copy.
     */
    private boolean deleteCorrelation = false;
    /**
     * Holds the id of the most recent delete's progress dialog. Each new delete overwrites it, and
     * every delete-event branch except STARTED sends it in a CloseProgressDialogEvent.
     */
    private String progressIdentifier;
    static final String NAME = "Open Incident";
    private String previousSceneName;
    
    /**
     * Goes back to Home Screen
     *
     * @param event
     */
    @FXML
    void gotoHomeAction(final ActionEvent event) {
        // Guards against the action firing before setWizardContainer has been called.
        if (Objects.nonNull(wizardContainer)) {
            this.wizardContainer.advance(this.getName(), "Home", WizardContainer.TxDirection.BACKWARD);
        }
    }

    
    /**
     * Intializes the View elements
     */
    @FXML
    void initialize() {
        // These asserts only run when the JVM has assertions enabled; otherwise a missing
        // injection surfaces later as a NullPointerException in init.
        assert openIncidentsPane != null : "fx:id=\"openIncidentsPane\" was not injected: check your FXML file 'OpenIncidents.fxml'.";
        assert incidentsTable != null : "fx:id=\"sessionsTable\" was not injected: check your FXML file 'OpenIncidents.fxml'.";
        assert incidentNameCol != null : "fx:id=\"incidentNameCol\" was not injected: check your FXML file 'OpenIncidents.fxml'.";
        assert creationTimeCol != null : "fx:id=\"creationTimeCol\" was not injected: check your FXML file 'OpenIncidents.fxml'.";
        assert openIncidentButton != null : "fx:id=\"opensessionButton\" was not injected: check your FXML file 'OpenIncidents.fxml'.";
        assert descriptionColumn != null : "fx:id=\"descriptionColumn\" was not injected: check your FXML file 'OpenIncidents.fxml'.";
        assert deleteIncidentButton != null : "fx:id=\"deleteIncidentButton\" was not injected: check your FXML file 'OpenIncidents.fxml'.";
        // Runs only after the FXML fields are injected, because init dereferences every one of
        // them.
        this.init();
    }

    /**
     * Sets the wizardContainer
     *
     * @param wizCont 
     */
    @Override
    public void setWizardContainer(WizardContainer wizCont) {
        this.wizardContainer = wizCont;
    }

    /**
     * Returns the root node of the view
     * 
     * @return Node 
     */
    @Override
    public Node getRoot() {
        return this.openIncidentsPane;
    }

    /**
     * Returns the Scene Name
     * 
     * @return String 
     */
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setPreviousSceneName(String previousSceneName) {
       this.previousSceneName = previousSceneName;
    }
    
    @Override
    public String getPreviousSceneName(){
        return this.previousSceneName;
    }
    
    /**
     * Initializes the view by loading the incident table
     */
    @Override
    public void initView() {
        // The controller is registered on all three buses, so the handle methods receive an event
        // whichever bus posts it. unloadView must undo all three registrations.
        GlobalEventManager.getUIAsync().registerEventSubscriber(this);
        GlobalEventManager.get().registerEventSubscriber(this);
        GlobalEventManager.getAsync().registerEventSubscriber(this);
        refreshIncidentTable();
    }
    
    private void refreshIncidentTable() {
        // The first lambda builds a new list from the cached incidents, which keeps the table's
        // list separate from the cache's collection. The second lambda receives that list,
        // replaces the table contents and calls sort(), because setAll discards the order set by
        // the column's sort.
        FXService<List<Incident>> incidentService = new FXService<>(() -> {
            return CachedIncidents.get().listIncidents().stream().collect(Collectors.toList());
        }, (List<Incident> incList) -> {
            incidents.setAll(incList);
            incidentsTable.sort();
        }, "ld-IncidentP");
        incidentService.start();
    }
    
    private void init() {
        incidentsTable.setPlaceholder(new Label("No Incidents Found."));
        incidentsTable.setItems(incidents);
        // The Number-typed column needs an observable long, and TimeStampCellFactory then controls
        // how that value is displayed.
        this.creationTimeCol.setCellValueFactory(cellData -> {
            return new SimpleLongProperty(cellData.getValue().getCreatedTime());
        });
        TimeStampCellFactory<Incident> cellFactory = new TimeStampCellFactory<>();
        this.creationTimeCol.setCellFactory((TableColumn<Incident, Number> column1) -> {
            return cellFactory.forTable(column1);
        });
        
        this.incidentNameCol.setCellValueFactory(cellData -> {
            return new SimpleStringProperty(cellData.getValue().getName());
        });
        this.descriptionColumn.setCellValueFactory(cellData -> {
            return new SimpleStringProperty(cellData.getValue().getDescription());
        });
        
        // Binding makes both buttons usable only while a row is selected. Because the property is
        // bound, calling setDisable on it elsewhere would throw.
        this.openIncidentButton.disableProperty().bind(incidentsTable.getSelectionModel().selectedItemProperty().isNull());
        this.openIncidentButton.setOnAction(this::openSelectedIncident);
        
        this.deleteIncidentButton.disableProperty().bind(incidentsTable.getSelectionModel().selectedItemProperty().isNull());
        this.deleteIncidentButton.setOnAction(this::deleteIncident);
        
        // Rows are reused as the table scrolls, so updateItem clears the click handler on empty
        // rows. A double-click on a filled row opens the current selection, while a single click
        // only selects.
        incidentsTable.setRowFactory(tableView -> new TableRow<Incident>() {
            @Override
            protected void updateItem(Incident item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || (item == null)) {
                    setOnMouseClicked(null);
                } else {
                    setOnMouseClicked(event -> {
                        if (event.getClickCount() > 1) {
                            openSelectedIncident(event);
                        }
                    });
                }
            }
        });
        
        // Makes creation time the active sort column, so later calls to incidentsTable.sort()
        // order rows by it.
        this.incidentsTable.getSortOrder().add(this.creationTimeCol);
    }

    @Subscribe
    public void handle(IncidentDeleteUIEvent deleteEvent) {
        // One delete produces a sequence of these events. Every state except STARTED closes the
        // progress dialog matching progressIdentifier.
        switch(deleteEvent.getDeleteState()) {
            case NOT_STARTED:
                /* 
                 * The delete request failed. Close the progress dialog and show the error message.
                */
                GlobalEventManager.getUIAsync().postEvent(new CloseProgressDialogEvent(this, this.progressIdentifier));
                DialogUtils.showAppModalErrorDialog("Cyber Triage", "Error deleting incident", "Unable to delete incident,\n Please contact support@vendor.example");
                break;
            case STARTED:
                 /*
                    The incident is being deleted; remove it from the table.
                */
                FXUtils.executeOnFxThread(() ->{
                    // Matches incidents by numeric id; longValue() forces a primitive comparison.
                    // The removal runs on the FX thread because the list backs the visible table.
                    this.incidents.removeIf((Incident t) -> t.getIncidentId() == deleteEvent.getIncidentId().longValue());
                    incidentsTable.sort();
                });
                break;
            case COMPLETED:
                 // On success, an info dialog appears only when the event carries a non-blank
                 // message; otherwise the progress dialog simply closes.
                 GlobalEventManager.getUIAsync().postEvent(new CloseProgressDialogEvent(this, this.progressIdentifier));
                 FXUtils.executeOnFxThread(()->{
                     if(StringUtils.isNotBlank(deleteEvent.getMessage())) {
                        DialogUtils.showAppModalInfoDialog("Cyber Triage", "Incident Deleted", deleteEvent.getMessage());
                     }
                 });
                break;
            // Any other state closes the progress dialog and shows a warning, but only when a
            // message is present.
            default:
                 GlobalEventManager.getUIAsync().postEvent(new CloseProgressDialogEvent(this, this.progressIdentifier));
                FXUtils.executeOnFxThread(()->{
                   if(StringUtils.isNotBlank(deleteEvent.getMessage())) {
                        DialogUtils.showAppModalWarningDialog("Cyber Triage", "Error deleting incident", deleteEvent.getMessage());
                    } 
                });
                break;
        }
    }
    
    @Subscribe
    public void handle(RefreshIncidentUIEvent event) {
       // Hands off to the FX thread before starting the reload service.
       FXUtils.executeOnFxThread(()->{
          this.refreshIncidentTable();
       });
    }
    
    private void openSelectedIncident(Event evt) {
        Incident selectedIncident = incidentsTable.getSelectionModel().getSelectedItem();
        // A double-click can arrive with no selection, in which case nothing happens.
        if (Objects.nonNull(selectedIncident)) {
            this.wizardContainer.showIncidentSummary(selectedIncident, true);
        }
    }
    
    private void deleteIncident(Event evt) {
        String msg = "This will permanently delete the incident and all the hosts within this incident.";
        DeleteConfirmationDialog dialog = new DeleteConfirmationDialog("Cyber Triage", "Confirm Delete Incident", msg, false, getRoot().getScene().getWindow());
        Optional<Boolean> deleteCorrelationOpt = dialog.show();
        // An empty Optional leaves the method with nothing started. A present value both confirms
        // the delete and carries the flag later passed to deleteIncident.
        if(deleteCorrelationOpt.isPresent()) {
            deleteCorrelation = deleteCorrelationOpt.get();
            Callable<OperationStatus> task = () -> {
               // The incident id is taken from the table's selection when the task executes, so it
               // reflects the selection at that moment.
               OperationStatus deleteOps = IncidentManager.getInstance().deleteIncident(incidentsTable.getSelectionModel().getSelectedItem().getIncidentId(),
                   CTHostIDGenerationUtil.generateBearerIdForClient(),
                   this.deleteCorrelation);
                // 202 (Accepted) means the delete request was taken
                if (deleteOps.getStatus() == 202) {
                    return deleteOps;
                } 
                // Any status other than 202 becomes an exception whose message is the operation's
                // own message, so the service sees it as a failure.
                throw new Exception(deleteOps.getMessage());
            };
            // A new random id per delete lets the event handler close this delete's progress
            // dialog.
            this.progressIdentifier = UUID.randomUUID().toString();
            PerformActionService<OperationStatus> deleteIncidentActionService = new PerformActionService<>(getRoot().getScene().getWindow(), "Deleting Incident...",  true, task, this.progressIdentifier);
            // The service is registered on the same UI bus that handle uses to post
            // CloseProgressDialogEvent, tagged with this.progressIdentifier.
            GlobalEventManager.getUIAsync().registerEventSubscriber(deleteIncidentActionService);
            deleteIncidentActionService.exec(true, getRoot().getScene().getWindow());  
        }
    }
    
    @Override
    public void unloadView() {
        GlobalEventManager.get().unregisterEventSubscriber(this);
        GlobalEventManager.getAsync().unregisterEventSubscriber(this);
        GlobalEventManager.getUIAsync().unregisterEventSubscriber(this);
    }
}
