/*
 * Provides a panel of check boxes, one for each kind of collected item plus one for including
 * whitelisted items, and publishes the chosen filter on an event bus. The constructor loads the
 * layout from ItemTypeFilter.fxml with this object as both root and controller, which injects the
 * check boxes. It then fills the fixed set of all fourteen filterable types. Each filterChange
 * call rebuilds the selected set from the state of every box and posts a
 * SessionSummaryFilterEvent. The event carries the whitelist flag, the full set, the selected set
 * and this component. The bus must be supplied through setEventBus before filterChange runs.
 */
package com.dorrolia.df.cybertriage;

import com.dorrolia.df.cybertriage.ui.models.ThreatFilteringType;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.SessionSummaryFilterEvent;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter items based on item type
 */
public class ItemTypeFilter extends VBox implements InterComponentEventPublisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemTypeFilter.class.getName());

    /**
     * Null until setEventBus is called; filterChange posts to it directly.
     */
    private EventBus _eventBus;
    /**
     * Types whose check box is ticked, brought in step with the boxes only when filterChange runs.
     */
    private final Set<ThreatFilteringType> threatFilterTypeSet = new HashSet<>();
    /**
     * Every type this panel can filter on, filled in the constructor and not modified anywhere in
     * this class afterwards.
     */
    private final Set<ThreatFilteringType> threatFilterTypeDefinedSet = new HashSet<>();

    @FXML
    private Label filterLableText;

    @FXML
    private CheckBox arpFilter;
    @FXML
    private CheckBox dnsFilter;
    @FXML
    private CheckBox filesFilter;
    @FXML
    private CheckBox hostsFilter;
    @FXML
    private CheckBox nwDescriptorsFilter;
    @FXML
    private CheckBox processesFilter;
    @FXML
    private CheckBox programsRunFilter;
    @FXML
    private CheckBox registryEntriesFilter;
    @FXML
    private CheckBox routingTableFilter;
    @FXML
    private CheckBox scheduledTasksFilter;
    @FXML
    private CheckBox scheduledTasksRunFilter;
    @FXML
    private CheckBox startupProgramsFilter;
    @FXML
    private CheckBox usersFilter;
    @FXML
    private CheckBox userLoginEventsFilter;
    /**
     * Controls whether whitelisted items are included; it is not an item type, so it has no entry
     * in either set.
     */
    @FXML
    private CheckBox includeWLItems;

    public ItemTypeFilter() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ItemTypeFilter.fxml"));
        // Setting this object as both controller and root makes the FXML fill the @FXML fields
        // above and build its nodes into this VBox rather than into a new one.
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A load failure is only logged; the constructor still completes, but the check box
            // fields are then left null.
            LOGGER.error("Error ItemTypeFilter loading fxml. ", exception);
        }

        // Fourteen entries, one for each type check box that filterChange reads.
        threatFilterTypeDefinedSet.add(ThreatFilteringType.FILE);
        threatFilterTypeDefinedSet.add(ThreatFilteringType.PROCESS);
        threatFilterTypeDefinedSet.add(ThreatFilteringType.USER);
        threatFilterTypeDefinedSet.add(ThreatFilteringType.HOST);
        threatFilterTypeDefinedSet.add(ThreatFilteringType.NW_CONNECTION_DESCRIPTOR);
        threatFilterTypeDefinedSet.add(ThreatFilteringType.ARP_CACHE_ENTRY);
        threatFilterTypeDefinedSet.add(ThreatFilteringType.DNS_CACHE_ENTRY);
        threatFilterTypeDefinedSet.add(ThreatFilteringType.ROUTING_TABLE_ENTRY);
        threatFilterTypeDefinedSet.add(ThreatFilteringType.STARTUP_PROGRAM);
        threatFilterTypeDefinedSet.add(ThreatFilteringType.SCHEDULED_TASK);
        threatFilterTypeDefinedSet.add(ThreatFilteringType.REGISTRY_ENTRY);
        threatFilterTypeDefinedSet.add(ThreatFilteringType.PROGRAM_RUN);
        threatFilterTypeDefinedSet.add(ThreatFilteringType.SCHEDULED_TASK_RUN);
        threatFilterTypeDefinedSet.add(ThreatFilteringType.USER_LOGIN);
    }

    //<editor-fold desc="FILTER CHANGE HANDLER">
    @FXML
    public void filterChange(ActionEvent event) {
        // Each line adds the type when its box is ticked and removes it otherwise, so the whole
        // set is rebuilt on every call whichever box fired. Adding a type already present, or
        // removing an absent one, leaves the set unchanged. Ticking only Files and DNS, for
        // example, leaves {FILE, DNS_CACHE_ENTRY}.
        boolean _temp = filesFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.FILE):threatFilterTypeSet.remove(ThreatFilteringType.FILE);
        _temp = processesFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.PROCESS):threatFilterTypeSet.remove(ThreatFilteringType.PROCESS);
        _temp = usersFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.USER):threatFilterTypeSet.remove(ThreatFilteringType.USER);
        _temp = hostsFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.HOST):threatFilterTypeSet.remove(ThreatFilteringType.HOST);
        _temp = nwDescriptorsFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.NW_CONNECTION_DESCRIPTOR):threatFilterTypeSet.remove(ThreatFilteringType.NW_CONNECTION_DESCRIPTOR);
        _temp = startupProgramsFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.STARTUP_PROGRAM):threatFilterTypeSet.remove(ThreatFilteringType.STARTUP_PROGRAM);
        _temp = scheduledTasksFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.SCHEDULED_TASK):threatFilterTypeSet.remove(ThreatFilteringType.SCHEDULED_TASK);
        _temp = registryEntriesFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.REGISTRY_ENTRY):threatFilterTypeSet.remove(ThreatFilteringType.REGISTRY_ENTRY);
        _temp = programsRunFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.PROGRAM_RUN):threatFilterTypeSet.remove(ThreatFilteringType.PROGRAM_RUN);
        _temp = scheduledTasksRunFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.SCHEDULED_TASK_RUN):threatFilterTypeSet.remove(ThreatFilteringType.SCHEDULED_TASK_RUN);
        _temp = userLoginEventsFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.USER_LOGIN):threatFilterTypeSet.remove(ThreatFilteringType.USER_LOGIN);
        _temp = arpFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.ARP_CACHE_ENTRY):threatFilterTypeSet.remove(ThreatFilteringType.ARP_CACHE_ENTRY);
        _temp = dnsFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.DNS_CACHE_ENTRY):threatFilterTypeSet.remove(ThreatFilteringType.DNS_CACHE_ENTRY);
        _temp = routingTableFilter.isSelected()?threatFilterTypeSet.add(ThreatFilteringType.ROUTING_TABLE_ENTRY):threatFilterTypeSet.remove(ThreatFilteringType.ROUTING_TABLE_ENTRY);
        // Throws NullPointerException if setEventBus has not been called yet; with no type box
        // ticked, the posted selected set is empty.
        getEventBus().post(new SessionSummaryFilterEvent<>(includeWLItems.isSelected(), threatFilterTypeDefinedSet, threatFilterTypeSet, this));
    }
    
    //</editor-fold>
    
    @FXML
    void initialize() {
        // These checks run only when the JVM has assertions enabled; otherwise a missing fx:id
        // surfaces later as a NullPointerException in filterChange.
        assert includeWLItems != null : "fx:id=\"whiteListCheckBox\" was not injected: check your FXML file 'ItemTypeFilter.fxml'.";
        assert filesFilter != null : "fx:id=\"filesFilter\" was not injected: check your FXML file 'ItemTypeFilter.fxml'.";
        assert processesFilter != null : "fx:id=\"processesFilter\" was not injected: check your FXML file 'ItemTypeFilter.fxml'.";
        assert usersFilter != null : "fx:id=\"usersFilter\" was not injected: check your FXML file 'ItemTypeFilter.fxml'.";
        assert hostsFilter != null : "fx:id=\"hostsFilter\" was not injected: check your FXML file 'ItemTypeFilter.fxml'.";
        assert nwDescriptorsFilter != null : "fx:id=\"nwDescriptorsFilter\" was not injected: check your FXML file 'ItemTypeFilter.fxml'.";
        assert startupProgramsFilter != null : "fx:id=\"startupProgramsFilter\" was not injected: check your FXML file 'ItemTypeFilter.fxml'.";
        assert scheduledTasksFilter != null : "fx:id=\"scheduledTasksFilter\" was not injected: check your FXML file 'ItemTypeFilter.fxml'.";
        assert registryEntriesFilter != null : "fx:id=\"registryEntriesFilter\" was not injected: check your FXML file 'ItemTypeFilter.fxml'.";
        assert programsRunFilter != null : "fx:id=\"programsRunFilter\" was not injected: check your FXML file 'ItemTypeFilter.fxml'.";
        assert scheduledTasksRunFilter != null : "fx:id=\"scheduledTasksRunFilter\" was not injected: check your FXML file 'ItemTypeFilter.fxml'.";
        assert programsRunFilter != null : "fx:id=\"programsRunFilter\" was not injected: check your FXML file 'ItemTypeFilter.fxml'.";
        assert userLoginEventsFilter != null : "fx:id=\"userLoginEventsFilter\" was not injected: check your FXML file 'ItemTypeFilter.fxml'.";
    }
    
    //<editor-fold desc="EVENT BUS">
    @Override public void setEventBus(EventBus eventBus) {
        // Only stores the bus used for posting; no listener is registered here.
        this._eventBus = eventBus;
    }
    
    @Override public EventBus getEventBus() {
        return this._eventBus;
    }
    //</editor-fold>
}
