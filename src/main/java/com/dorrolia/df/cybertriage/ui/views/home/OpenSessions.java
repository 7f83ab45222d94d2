/*
 * A JavaFX controller for a wizard screen that shows collections in a table sorted by last access
 * time. It lets the user open the selected collection's summary with a button or a double-click,
 * both of which pass the collection id to the wizard container. initialize runs after FXML
 * injection and wires the columns, the button and the row click handling. It also subscribes the
 * controller to the async event bus, where a RefreshCollectionUIEvent is routed to initView.
 */
package com.dorrolia.df.cybertriage.ui.views.home;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.ui.cells.TimeStampCellFactory;
import com.dorrolia.fx.event.RefreshCollectionUIEvent;
import com.google.common.eventbus.Subscribe;

import java.util.Objects;

import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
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

/**
 * This class provides the view to list collections (sessions)
 * and allows user to open the summary of the selected collection
 * 
 */

public class OpenSessions implements WizardContent {
    
    @FXML
    private VBox openSessionsPane;

    @FXML
    private TableView<Collection> sessionsTable;

    @FXML
    private TableColumn<Collection, String> incidentNameCol;

    @FXML
    private TableColumn<Collection, String> hostnameCol;

    /**
     * Field name kept as declared; the FXML id must match it exactly, including the capital C.
     */
    @FXML
    private TableColumn<Collection, Number> CollectionTimeCol;

    @FXML
    private TableColumn<Collection, Number> lastAccessTimeCol;

    @FXML
    private Button opensessionButton;

    private WizardContainer wizardContainer;

    static final String NAME = "Open Sessions";
    private String previousSceneName;
    
    /**
     * Goes back to Home Screen
     *
     * @param event
     */
    @FXML
    void gotoHomeAction(final ActionEvent event) {
        // Avoids a NullPointerException if the back action fires before setWizardContainer is
        // called.
        if (Objects.nonNull(wizardContainer)) {
            this.wizardContainer.advance(this.getName(), "Home", WizardContainer.TxDirection.BACKWARD);
        }
    }

    @FXML
    void initialize() {
        assert openSessionsPane != null : "fx:id=\"openSessionsPane\" was not injected: check your FXML file 'OpenSessions.fxml'.";
        assert sessionsTable != null : "fx:id=\"sessionsTable\" was not injected: check your FXML file 'OpenSessions.fxml'.";
        assert incidentNameCol != null : "fx:id=\"incidentNameCol\" was not injected: check your FXML file 'OpenSessions.fxml'.";
        assert hostnameCol != null : "fx:id=\"hostnameCol\" was not injected: check your FXML file 'OpenSessions.fxml'.";
        assert CollectionTimeCol != null : "fx:id=\"CollectionTimeCol\" was not injected: check your FXML file 'OpenSessions.fxml'.";
        assert lastAccessTimeCol != null : "fx:id=\"lastAccessTimeCol\" was not injected: check your FXML file 'OpenSessions.fxml'.";
        assert opensessionButton != null : "fx:id=\"opensessionButton\" was not injected: check your FXML file 'OpenSessions.fxml'.";
        
        // Called last so every injected control exists before it is configured.
        this.init();
    }

    @Override
    public void setWizardContainer(WizardContainer wizCont) {
        this.wizardContainer = wizCont;
    }

    @Override
    public Node getRoot() {
        return this.openSessionsPane;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setPreviousSceneName(String previousSceneName) {
        this.previousSceneName = previousSceneName;
    }
    
    @Override
    public String getPreviousSceneName() {
        return this.previousSceneName;
    }
    
    @Override
    public void initView() {
    }
    
    @Subscribe
    public void handle(RefreshCollectionUIEvent event) {
        // Refresh handling goes through initView, so reload behaviour is whatever initView does.
        this.initView();
    }
    
    private void init() {
        sessionsTable.setPlaceholder(new Label("No Sessions found."));
        
        CollectionTimeCol.setCellValueFactory(cellData -> {
            return new SimpleLongProperty(cellData.getValue().getTimestamp());
        });
        // Each time column gets its own TimeStampCellFactory instance, one for collection time and
        // one for last access time.
        TimeStampCellFactory<Collection> cellFactory = new TimeStampCellFactory<>();
        CollectionTimeCol.setCellFactory((TableColumn<Collection, Number> column) -> {
            return cellFactory.forTable(column);
        });
          
        this.lastAccessTimeCol.setCellValueFactory(cellData -> {
            return new SimpleLongProperty(cellData.getValue().getLastAccessTimestamp());
        });
        
        TimeStampCellFactory<Collection> lastAccessCellFactory = new TimeStampCellFactory<>();
        this.lastAccessTimeCol.setCellFactory((TableColumn<Collection, Number> column) -> {
            return lastAccessCellFactory.forTable(column);
        });

        hostnameCol.setCellValueFactory(cellData -> {
            return new SimpleStringProperty(cellData.getValue().getHostName() + 
                (StringUtils.isBlank(cellData.getValue().getHostIpAddress()) ? "" : " (" + cellData.getValue().getHostIpAddress() + ")"));
        });

        incidentNameCol.setCellValueFactory(cellData -> {
            return new SimpleStringProperty(cellData.getValue().getIncidentName());
        });

        // The button is enabled only while a row is selected, which is the precondition
        // openSelectedSession relies on.
        this.opensessionButton.disableProperty().bind(sessionsTable.getSelectionModel().selectedItemProperty().isNull());
        this.opensessionButton.setOnAction(this::openSelectedSession);
        
        // Reused rows drop their click handler when empty, so only a double-click on a filled row
        // opens a session.
        sessionsTable.setRowFactory(tableView -> new TableRow<Collection>() {
            @Override
            protected void updateItem(Collection session, boolean empty) {
                super.updateItem(session, empty);

                if (empty || (session == null)) {
                    setOnMouseClicked(null);
                } else {
                    setOnMouseClicked(event -> {
                        if (event.getClickCount() > 1) {
                            openSelectedSession(event);
                        }
                    });
                }
            }
        });
        
        // Last access time becomes the active sort column for the table.
        this.sessionsTable.getSortOrder().add(this.lastAccessTimeCol);
        // Registration happens once, at FXML load, rather than in initView. Refresh events
        // therefore reach this controller from load time on.
        GlobalEventManager.getAsync().registerEventSubscriber(this);
    }
    
    private void openSelectedSession(Event evt){
        // This method expects a selected row and does no null check of its own; the button binding
        // and the row factory only call it when a row can be selected.
        this.wizardContainer.showSessionSummary(this.sessionsTable.getSelectionModel().getSelectedItem().getCollectionId(), true);
    }
}
