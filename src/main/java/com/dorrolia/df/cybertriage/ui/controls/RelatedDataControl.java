/*
 * A JavaFX tab pane that shows data related to a single selected threat item, with one tab per
 * kind of related data, each tab holding a widget that pulls its content from a supplier. The
 * constructor loads the FXML with this object as both root and controller, and initialize then
 * gives each widget its supplier and places it in its tab. Event-bus handlers change the selected
 * item or the active tab. setThreatItemOnTab resets every widget, stores the item in
 * selectedThreatItem and in the shared RelatedDataSupplier, enables or disables tabs by the item's
 * type, and then selects and paints a tab on the FX thread. Widgets are painted only when their
 * tab is selected, and setEventBus must be called before three of the child widgets join the event
 * bus.
 */
package com.dorrolia.df.cybertriage.ui.controls;

import com.dorrolia.df.cybertriage.core.correlation.CorrelatedInstance;
import com.dorrolia.df.cybertriage.core.correlation.CorrelationQueryManager;
import com.dorrolia.df.cybertriage.core.correlation.SignatureEntry;
import com.dorrolia.df.cybertriage.core.correlation.SignatureGenerator;
import com.dorrolia.df.cybertriage.core.event.session.SessionProcessingComplete;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTFileAdapter;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTMountedDrive;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessGroup;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTStartupItems;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTUserAccessedData;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.UserThreatItemBase;
import com.dorrolia.df.cybertriage.cyberDbManager.LogonStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.ui.controls.suppliers.RelatedDataSupplier;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.ui.widgets.CorrelationDetailsPane;
import com.dorrolia.df.cybertriage.ui.widgets.DetailsViewPane;
import com.dorrolia.df.cybertriage.ui.widgets.HostDetailsPane;
import com.dorrolia.df.cybertriage.ui.widgets.LogonSessionPane;
import com.dorrolia.df.cybertriage.ui.widgets.ProcessTable;
import com.dorrolia.df.cybertriage.ui.widgets.SourcesPane;
import com.dorrolia.df.cybertriage.ui.widgets.StartupItemsPane;
import com.dorrolia.df.cybertriage.ui.widgets.ThreatAnalysisResultsPane;
import com.dorrolia.df.cybertriage.ui.widgets.UserAccessedDataPane;
import com.dorrolia.df.cybertriage.ui.widgets.WidgetLifecycle;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.fx.event.ActivateTabEvent;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.event.ItemLoadedEvent;
import com.dorrolia.fx.event.ItemSelected;
import com.dorrolia.fx.event.WrappedRelayEvent;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays data related to the selected threat item.
 */
public class RelatedDataControl extends TabPane implements InterComponentEventSubscriber, InterComponentEventPublisher {

    /**
     * Shared by every instance; the name comes from the class name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RelatedDataControl.class.getName());

    private final DetailsViewPane threatDetailPane = new DetailsViewPane(true);
    private final ThreatAnalysisResultsPane analysisResultsPane = new ThreatAnalysisResultsPane();
    private final FileControl fileControlPane = new FileControl();
    private final CorrelationDetailsPane correlatedHostsPane = new CorrelationDetailsPane();

    private final StartupItemsPane startupItemsPane = new StartupItemsPane(new AvailableContextMenu(false, false, false));
    private final UserAccessedDataPane userAccessedDataPane = new UserAccessedDataPane(new AvailableContextMenu(false, false, false));
    private final UserControl userControl = new UserControl(new AvailableContextMenu(false, false, false));
    private final ProcessControl processControl = new ProcessControl(new AvailableContextMenu(false, false, false));
    private final HostDetailsPane hostDetailsPane = new HostDetailsPane();
    private final LogonSessionPane logonSessionPane = new LogonSessionPane();
    private final SourcesPane sourcesPane = new SourcesPane();
    /**
     * Current selection, or null when nothing or more than one item is selected; volatile so
     * supplier lambdas run on another thread see the latest write from setThreatItemOnTab.
     */
    private volatile ThreatItem selectedThreatItem;

    /**
     * Held here and also forwarded to userControl in updateDataprovider.
     */
    private volatile DataProvider dataprovider;
    /**
     * Set by setEventBus; initEventBus reads it, so it must be assigned before any child is
     * registered.
     */
    private EventBus _eventBus;

    @FXML // fx:id="relatedDataTabPane"
    private TabPane relatedDataTabPane;

    @FXML // fx:id="threatDetailsTab"
    private Tab threatDetailsTab;

    @FXML // fx:id="fileTab"
    private Tab fileTab;

    @FXML // fx:id="processTab"
    private Tab processTab;

    @FXML // fx:id="userTab"
    private Tab userTab;

    @FXML // fx:id="startupItemsTab"
    private Tab startupItemsTab;

    @FXML // fx:id="userAccessedDataTab"
    private Tab userAccessedDataTab;

    @FXML // fx:id="hostInfoTab"
    private Tab hostInfoTab;

    @FXML // fx:id="loginSessionTab"
    private Tab loginSessionTab;

    @FXML // fx:id="sourcesTab"
    private Tab sourcesTab;

    @FXML // fx:id="alsoSeenTab"
    private Tab alsoSeenTab;

    @FXML // fx:id="analysisResultsTab"
    private Tab analysisResultsTab;

    /**
     * Holds its own copy of the selected item, pushed in by setThreatItemOnTab, so the suppliers
     * it hands out see the same selection as this control.
     */
    private final RelatedDataSupplier relatedDataSupplier = new RelatedDataSupplier();
    /**
     * Reads the field on every call rather than capturing it, so a pane gets the item current at
     * paint time; it yields an empty Optional when nothing is selected.
     */
    private final Supplier<Optional<ThreatItem>> relatedThreatItemsSupplier
            = () -> Optional.ofNullable(selectedThreatItem);

    /**
     * Builds the "also seen" list by generating signatures for the current item and querying
     * correlation details for each one, appending every result into one list. For example, with
     * three signatures where the lookup for the second throws AppException, the results of the
     * first and third are returned and the failure is only logged.
     */
    private final Supplier<Optional<List<CorrelatedInstance>>> correlatedThreatItemsSupplier
            = () -> {
                List<CorrelatedInstance> correlatedInstances = new ArrayList<>();
                List<SignatureEntry> entries = new SignatureGenerator().generateSignatures(selectedThreatItem);

                if (!entries.isEmpty()) {
                    for (SignatureEntry entry : entries) {
                        try {
                            correlatedInstances.addAll(CorrelationQueryManager.getInstance().getCorrelationDetails(entry.getSignatureType(), entry.getIncidentId(),
                                    entry.getCollectionId(), ImmutableList.of(entry.getHash())));
                        } catch (AppException ex) {
                            LOGGER.error("Error looking up correlation info {}", entry, ex);
                        }
                    }
                }
                // The list is never null, so the Optional is always present, possibly holding an
                // empty list.
                return Optional.ofNullable(correlatedInstances);
            };

    /**
     * Loads RelatedDataControl.fxml from the same package as this class. An IOException is only
     * logged, so construction still completes.
     */
    public RelatedDataControl() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("RelatedDataControl.fxml"));

        // Making this pane the root and the controller binds the loaded tabs to this instance and
        // lets the loader fill the @FXML fields and call initialize.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("RelatedDataControl fxml load failed.", exception);
        }
    }

    /**
     * Called once by FXMLLoader after injection; the asserts only run when the JVM has assertions
     * enabled, otherwise a missing fx:id shows up later as a NullPointerException in _initialize.
     */
    @FXML
        // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        assert relatedDataTabPane != null : "fx:id=\"relatedDataTabPane\" was not injected: check your FXML file 'RelatedDataControl.fxml'.";
        assert threatDetailsTab != null : "fx:id=\"threatDetailsTab\" was not injected: check your FXML file 'RelatedDataControl.fxml'.";
        assert fileTab != null : "fx:id=\"fileTab\" was not injected: check your FXML file 'RelatedDataControl.fxml'.";
        assert processTab != null : "fx:id=\"processTab\" was not injected: check your FXML file 'RelatedDataControl.fxml'.";
        assert userTab != null : "fx:id=\"userTab\" was not injected: check your FXML file 'RelatedDataControl.fxml'.";
        assert startupItemsTab != null : "fx:id=\"startupItemsTab\" was not injected: check your FXML file 'RelatedDataControl.fxml'.";
        assert userAccessedDataTab != null : "fx:id=\"userAccessedDataTab\" was not injected: check your FXML file 'RelatedDataControl.fxml'.";
        assert alsoSeenTab != null : "fx:id=\"alsoSeenTab\" was not injected: check your FXML file 'RelatedDataControl.fxml'.";
        assert analysisResultsTab != null : "fx:id=\"analysisResultsTab\" was not injected: check your FXML file 'RelatedDataControl.fxml'.";
        assert hostInfoTab != null : "fx:id=\"hostInfoTab\" was not injected: check your FXML file 'RelatedDataControl.fxml'.";
        assert loginSessionTab != null : "fx:id=\"loginSessionTab\" was not injected: check your FXML file 'RelatedDataControl.fxml'.";
        assert sourcesTab != null : "fx:id=\"sourcesTab\" was not injected: check your FXML file 'RelatedDataControl.fxml'.";

        _initialize();

    }

    /**
     * Gives each widget its data source and installs it as its tab's content. Each
     * relatedDataSupplier getter is called once here, and the value it returns is what the pane
     * keeps.
     */
    private void _initialize() {
        // Copies the item's detail values into a new list and appends one CTITEM entry carrying
        // the item itself; any exception is logged and turns into an empty Optional, the same
        // result as having no selection.
        threatDetailPane.setSupplier(() -> relatedThreatItemsSupplier.get()
                .flatMap(threatItem -> {
                    try {
                        List<DetailNameValuePair<?>> _values = new ArrayList<>(threatItem.getThreatItemDetails().values());
                        _values.add(new DetailNameValuePair.Bldr(DetailNameValuePair.ActionMetadata.CTITEM.name(), threatItem,true, 0).bld());
                        return Optional.of(_values);
                    } catch (Exception ex) {
                        LOGGER.error("Error looking up threat item details", ex);
                        return Optional.empty();
                    }
                }));
        threatDetailsTab.setContent(threatDetailPane);

        fileControlPane.setSupplier(relatedDataSupplier.getRelatedFilesSupplier().get());
        fileTab.setContent(fileControlPane);

        // Uses the correlation supplier above, which queries correlation details each time it is
        // called.
        correlatedHostsPane.setSupplier(correlatedThreatItemsSupplier);
        alsoSeenTab.setContent(correlatedHostsPane);

        processControl.setSupplier(relatedDataSupplier.getRelatedProcessInstancesSupplier().get());
        processTab.setContent(processControl);

        userControl.setSupplier(relatedDataSupplier.getRelatedUserDataSupplier().get());
        userTab.setContent(userControl);

        startupItemsPane.setSupplier(relatedDataSupplier.getConfigItemsSupplier().get());
        startupItemsTab.setContent(startupItemsPane);

        userAccessedDataPane.setSupplier(relatedDataSupplier.getRelatedUserAccessedDataSupplier().get());
        userAccessedDataTab.setContent(userAccessedDataPane);

        hostDetailsPane.setSupplier(relatedDataSupplier.getRelatedHostSupplier().get());
        hostInfoTab.setContent(hostDetailsPane);

        logonSessionPane.setSupplier(relatedDataSupplier.getRelatedLogonSessionSupplier().get());
        loginSessionTab.setContent(logonSessionPane);

        // Sources and analysis-results panes read the selected item directly through the same
        // supplier.
        sourcesPane.setSupplier(relatedThreatItemsSupplier);
        sourcesTab.setContent(sourcesPane);

        analysisResultsPane.setSupplier(relatedThreatItemsSupplier);
        analysisResultsTab.setContent(analysisResultsPane);

        // Any change of the selected tab, by the user or by code, goes through selectTab, which
        // may redirect to another tab and paints the chosen one.
        relatedDataTabPane.getSelectionModel().selectedItemProperty()
                .addListener((ChangeListener<Tab>) (observable, oldTab, newTab) -> {
                    selectTab(newTab);
                });

        // By default everything is disabled until an item is selected
        refreshTabVisibility(null);

    }

    /**
     * Decides which tab is actually shown and paints it. A null tab (selection cleared) does
     * nothing. With no item selected, the details tab is forced and painted. A disabled tab is
     * replaced by the first enabled tab. Otherwise the requested tab is painted.
     */
    private void selectTab(Tab tabToSelect) {

        // If tab to be seleceted is null no further action needed
        if (Objects.isNull(tabToSelect)) {
            return;
        }

        if (Objects.isNull(selectedThreatItem)) {
            // Selecting here fires the listener again with threatDetailsTab; the item is still
            // null, so this branch repeats once, and reselecting the same tab raises no further
            // change. The details tab is shown even though refreshTabVisibility(null) disabled it.
            relatedDataTabPane.getSelectionModel().select(threatDetailsTab);
            if (threatDetailsTab.getContent() instanceof WidgetLifecycle) {
                ((WidgetLifecycle) threatDetailsTab.getContent()).paint();
            }
            return;
        }

        if (tabToSelect.isDisable()) {
            // Takes the first enabled tab in list order; selecting it fires the listener, which
            // paints it. If every tab is disabled, nothing is selected and nothing is painted.
            for (final Tab tab : this.relatedDataTabPane.getTabs()) {
                if (!tab.isDisable()) {
                    this.relatedDataTabPane.getSelectionModel().select(tab);
                    break;
                }
            }
            return;
        }

        // Painting happens only here and in the forced details case, so a widget loads its data
        // only when its tab is shown.
        if (tabToSelect.getContent() instanceof WidgetLifecycle) {
            ((WidgetLifecycle) tabToSelect.getContent()).paint();
        } else {
            LOGGER.warn("PAINT : Non Widgetlifecycle component detected on tab {}", tabToSelect.getId());

        }
    }

    /**
     * Update the dataprovider instance that will be used to perform data
     * operations.
     *
     * @param dataprovider
     */
    public void updateDataprovider(DataProvider dataprovider) {
        // Of the child widgets, only userControl receives the provider.
        this.dataprovider = dataprovider;
        userControl.updateDataprovider(dataprovider);
    }

    /**
     * Exactly one selected item is shown; a null list, an empty list or several items clear the
     * selection, which disables every tab. Either way the details tab is requested.
     */
    @Subscribe
    public void handle(ItemSelected event) {
        List<ThreatItem> threatItems = event.get();
        if (Objects.nonNull(threatItems) && threatItems.size() == 1) {
            setThreatItemOnTab(threatItems.get(0), threatDetailsTab);
        } else {
            setThreatItemOnTab(null, threatDetailsTab);
        }
    }

    /**
     * synchronized so handlers arriving on different threads apply their updates one at a time.
     * Widgets are reset before the new item is stored, so none keeps data from the previous item,
     * and the item is stored before refreshTabVisibility and the paint, both of which read it.
     */
    private synchronized void setThreatItemOnTab(ThreatItem item, Tab tabToSelect) {
        relatedDataTabPane.getTabs().forEach(tab -> {
            if (tab.getContent() instanceof WidgetLifecycle) {
                ((WidgetLifecycle) tab.getContent()).reset();
            } else {
                LOGGER.warn("RESET : Non Widgetlifecycle component detected on tab {}", tab.getId());
            }
        });
        selectedThreatItem = item;
        // Keeps the suppliers handed out by relatedDataSupplier in step with this control's
        // selection.
        relatedDataSupplier.setSelectedThreatItem(selectedThreatItem);
        refreshTabVisibility(selectedThreatItem);
        // selectTab is also called directly because selecting a tab that is already selected fires
        // no change event and would skip the paint; when the tab does change, the listener calls
        // selectTab as well.
        FXUtils.executeOnFxThread(() -> {

            this.relatedDataTabPane.getSelectionModel().select(tabToSelect);
            this.selectTab(tabToSelect);
        });
    }

    /**
     * Applies only when the loaded item has the same record id as the current one; the loaded
     * instance then replaces the held one and the current tab stays selected and is repainted.
     */
    @Subscribe
    public void handle(ItemLoadedEvent event) {
        if (selectedThreatItem != null && selectedThreatItem.getRecordId().equals(event.get().getRecordId())) {
            LOGGER.debug("Item Loaded Event , updating ..", event);
            setThreatItemOnTab(event.get(), relatedDataTabPane.getSelectionModel().getSelectedItem());
        }
    }

    /**
     * When session processing completes, the same item is reapplied, so every widget is reset, tab
     * states are recomputed and the current tab is repainted; with no item selected this leaves
     * every tab disabled.
     */
    @Subscribe
    public void handle(WrappedRelayEvent event) {
        if (event.getEvent() instanceof SessionProcessingComplete) {
            setThreatItemOnTab(selectedThreatItem,
                    relatedDataTabPane.getSelectionModel().getSelectedItem());
        }
    }

    /**
     * Make the requested tab active.
     *
     * @param event
     */
    @Subscribe
    public void handle(ActivateTabEvent event) {
        // Finds the tab whose id equals the event's tab id and passes the sub-tab id and search
        // key to its widget before selecting it. If that tab is already selected, index 0 is
        // selected first so the final select raises a change and the listener paints it; for
        // example, an event for an already selected processTab moves to the first tab and then
        // back.
        SingleSelectionModel<Tab> selectionModel = relatedDataTabPane.getSelectionModel();

        relatedDataTabPane.getTabs().stream()
                .filter((tab) -> (tab.getId().equals(event.getTabId())))
                .findFirst().ifPresent((requestedTab) -> {
                    // Update the content of the meta data fields before the
                    // tab receives the focus.
                    Node node = requestedTab.getContent();
                    if (node instanceof WidgetLifecycle) {
                        ((WidgetLifecycle) node).setSelected(event.getSubTabId(), event.getSearchKey());
                    }

                    if (selectionModel.getSelectedItem() == requestedTab) {
                        selectionModel.select(0);
                    }

                    selectionModel.select(requestedTab);
                });

    }

    /**
     * Returns a stateful predicate that is true only the first time a key is seen; for keys a, b,
     * a it yields true, true, false. The seen set lives as long as the predicate, so a new one is
     * needed per stream, and the concurrent set allows parallel streams.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {

        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * Recomputes each tab's enabled state from the item. A null item disables every tab. Tabs are
     * matched by fx:id, and an id not listed below, such as threatDetailsTab, falls to default and
     * is enabled.
     */
    private void refreshTabVisibility(ThreatItem threatItem) {
        // Default everything to be disabled
        if (Objects.isNull(threatItem)) {
            relatedDataTabPane.getTabs().forEach(tab -> setTabDisable(tab, true));
        } else {
            relatedDataTabPane.getTabs().forEach(tab -> {
                switch (tab.getId()) {
                    case "fileTab":
                    case "startupItemsTab": {
                        // Host, ARP cache, DNS cache, routing-table and logon-session items
                        // disable both the file and startup-items tabs. For a CTUserAccessedData
                        // item the startup-items tab is disabled while the file tab stays enabled,
                        // and every other type enables both.
                        if ((threatItem.getObjectType() == DataTypeName.HOST)
                               || (threatItem.getObjectType() == DataTypeName.ARP_CACHE_ENTRY)
                               || (threatItem.getObjectType() == DataTypeName.DNS_CACHE_ENTRY)
                               || (threatItem.getObjectType() == DataTypeName.ROUTING_TABLE_ENTRY)
                               || (threatItem.getObjectType() == DataTypeName.LOGON_SESSION)) {
                                setTabDisable(tab, true);
                        } else {
                            if (threatItem instanceof CTUserAccessedData) {
                                if (tab.getId().equalsIgnoreCase("processTab")
                                        || tab.getId().equalsIgnoreCase("startupItemsTab")) {
                                    setTabDisable(tab, true);
                                } else {
                                    setTabDisable(tab, false);
                                }
                            } else {
                                setTabDisable(tab, false);
                            }
                        }
                        break;
                    }
                    // Disabled unless the item is one of the listed types. A logon session also
                    // needs a successful, incoming logon with a local user and a non-null end
                    // time.
                    case "processTab": {
                        setTabDisable(tab, true);
                        if (threatItem instanceof CTUser
                               || threatItem instanceof CTScheduledTasks
                               || threatItem instanceof CTStartupItems
                               || threatItem instanceof CTProcessInstance
                               || threatItem instanceof CTProcessGroup
                               || threatItem instanceof CTListeningPort
                               || threatItem instanceof CTActiveConnection
                               || threatItem instanceof CTFile) {
                            setTabDisable(tab, false);
                        } else if (threatItem instanceof CTLogonSession) {
                            CTLogonSession logonSession = (CTLogonSession) threatItem;
                            if (logonSession.getLogonStatus() == LogonStatus.SUCCESS
                                     && logonSession.getDirection() == RelativeDirection.INCOMING
                                     && logonSession.getLocalUser().isPresent()
                                     && Objects.nonNull(logonSession.getEndTime())) {
                                setTabDisable(tab, false);
                            }
                        }
                        break;
                    }
                    // Enabled when a user-based item has a user present, or when a logon session
                    // has a local user present.
                    case "userTab": {
                        setTabDisable(tab, true);
                        if (threatItem instanceof UserThreatItemBase) {
                            if (((UserThreatItemBase) threatItem).getUser().isPresent()) {
                                setTabDisable(tab, false);
                            }
                        } else if (threatItem instanceof CTLogonSession) {
                            CTLogonSession li = (CTLogonSession) threatItem;
                            if (li.getLocalUser().isPresent()) {
                                setTabDisable(tab, false);
                            }
                        }
                        break;
                    }
                    // Enabled for network connection items other than listening ports.
                    case "hostInfoTab": {
                        setTabDisable(tab, true);
                        if (threatItem instanceof NetworkConnectionDescriptor) {
                            // Not applicable when a listening port is selected
                            if (!(threatItem instanceof CTListeningPort)) {
                                setTabDisable(tab, false);
                            }
                        }
                        break;
                    }
                    // Enabled for the listed user, file and drive types, for a successful incoming
                    // logon with a local user (no end time is required, unlike the process tab),
                    // and for web artifacts of type DOWNLOAD.
                    case "userAccessedDataTab": {
                        setTabDisable(tab, true);
                        if ((threatItem instanceof CTUser)
                                || (threatItem instanceof CTUserAccessedData)
                                || (threatItem instanceof CTMountedDrive)
                                 || (threatItem instanceof CTFile)
                                 || (threatItem instanceof CTFileAdapter)) {
                            setTabDisable(tab, false);
                        } else if (threatItem instanceof CTLogonSession) {
                            CTLogonSession li = (CTLogonSession) threatItem;
                            if (li.getLogonStatus() == LogonStatus.SUCCESS
                                     && li.getDirection() == RelativeDirection.INCOMING
                                     && li.getLocalUser().isPresent()) {
                                setTabDisable(tab, false);
                            }
                        } else if (threatItem instanceof CTWebArtifact) {
                            CTWebArtifact webArtifact = (CTWebArtifact) threatItem;
                            if (webArtifact.getArtifactType() == CTWebArtifact.ArtifactType.DOWNLOAD) {
                                setTabDisable(tab, false);
                            }
                        }
                        break;
                    }
                    // Enabled for a logon session or for any item whose getTimelineEvents(1)
                    // result is non-empty.
                    case "loginSessionTab": {
                        if ((threatItem instanceof CTLogonSession)
                                || ((threatItem != null)
                                && (!threatItem.getTimelineEvents(1).isEmpty()))) {
                            setTabDisable(tab, false);
                        } else {
                            setTabDisable(tab, true);
                        }
                        break;
                    }
                    // Process configuration items always enable it; other items need at least one
                    // source whose type is not UNKNOWN, so sources [UNKNOWN, UNKNOWN], an empty
                    // list or a null list keep it disabled.
                    case "sourcesTab": {
                        setTabDisable(tab, true);
                        if (threatItem instanceof CTProcessConfig) {
                            setTabDisable(tab, false);
                        } else {
                            if (threatItem.getSources() != null) {
                                List<SourceInfo> sources = threatItem.getSources();
                                if (!sources.isEmpty()) {
                                    if (sources.stream().anyMatch(s -> s.getSourceType() != SourceInfo.SourceType.UNKNOWN)) {
                                        setTabDisable(tab, false);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // A tab with this id is always enabled.
                    case "visualTab":
                        setTabDisable(tab, false);
                        break;

                    // Needs a license that supports analytics, read on every refresh. Logon
                    // sessions are excluded, and a process group qualifies only when grouped by
                    // EXE_ARG; an absent group option keeps it disabled.
                    case "alsoSeenTab": {
                        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
                            setTabDisable(tab, true);
                        } else {
                        // no "also seen" for logon session
                            if (threatItem instanceof CTLogonSession) {
                                setTabDisable(tab,true);
                            } else {
                                if (threatItem instanceof CTProcessGroup) {
                                    boolean disable = true;
                                    CTProcessGroup processGroup = (CTProcessGroup) threatItem;
                                    Optional<ProcessTable.GroupByOption> groupByOption = processGroup.getGroupByOption();
                                    if (groupByOption.isPresent() && groupByOption.get() == ProcessTable.GroupByOption.EXE_ARG) {
                                        disable = false;
                                    }
                                    setTabDisable(tab, disable);
                                } 
                                else {
                                    setTabDisable(tab, false);
                                }
                            }
                        }
                        break;
                    }

                    // Enabled only with an analytics license and at least one analysis result on
                    // the item.
                    case "analysisResultsTab": {
                        setTabDisable(tab, true);

                        if (!LicenseManager.getInstance().getLicense().supportsAnalytics()) {
                            setTabDisable(tab, true);
                        } else {
                            if (threatItem.getAnalysisResults().size() > 0) {
                                setTabDisable(tab, false);
                            }
                        }
                        break;
                    }
                    default:
                        setTabDisable(tab, false);
                }
            });
        }
    }

    /**
     * A null tab is ignored. The change runs on the FX thread and writes the property only when
     * the value differs, so an unchanged tab raises no property change.
     */
    private void setTabDisable(Tab tab, boolean disable) {
        if (tab != null) {
            FXUtils.executeOnFxThread(() -> {
                if (disable != tab.isDisable()) {
                    tab.setDisable(disable);
                }
            });
        }
    }

    /**
     * The bus is stored before initEventBus runs because that method reads _eventBus. Only
     * threatDetailPane, processControl and fileControlPane are wired here.
     */
    @Override
    public void setEventBus(EventBus eventBus) {
        _eventBus = eventBus;
        initEventBus(threatDetailPane);
        initEventBus(processControl);
        initEventBus(fileControlPane);

    }

    @Override
    public EventBus getEventBus() {
        return _eventBus;
    }

    /**
     * Subscribes a UI region to our event bus and sets its _eventBus attribute
     *
     * @param region the UI region to be initiated with our event bus.
     */
    private void initEventBus(Object region) {
        // An object can be both publisher and subscriber, so both checks run: a publisher receives
        // the bus and a subscriber is registered on it.
        if (InterComponentEventPublisher.isPublisher(region)) {
            ((InterComponentEventPublisher) region).setEventBus(_eventBus);
        }
        if (InterComponentEventSubscriber.isSubscriber(region)) {
            _eventBus.register(region);
        }
    }

}
