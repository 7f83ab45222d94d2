/*
 * Builds a tabbed content area from its FXML layout and shows one registered content view at a
 * time in a stack, beside a collapsible related-items pane, with a score adjustment control added
 * on top. Callers register each content id with suppliers for a data loader, an optional filter,
 * optional controls and an optional summary view. The box for an id is built lazily on first use,
 * or at registration when preloaded, wired to the shared event bus, and cached. load stores the
 * session, incident and data provider. Each selectContent then loads the chosen loader and its
 * summary with them, rebuilds the summary tab and brings that box to the front. Tab selections are
 * written back to the selected content's loader, so a later selection of that content can reselect
 * the same tab.
 */
package com.dorrolia.df.cybertriage.ui.views;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.controls.RecommendThreatControl;
import com.dorrolia.df.cybertriage.ui.controls.RelatedDataControl;
import com.dorrolia.df.cybertriage.ui.controls.UserScoreAdjustmentControl;
import com.dorrolia.fx.animation.SplitPaneDividerSlider;
import com.dorrolia.fx.event.ActivateTableViewEvent;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.NotificationPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentView extends TabPane {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML // fx:id="contentContainerAnchorPane"
    private AnchorPane contentContainerAnchorPane; // Value injected by FXMLLoader

    @FXML // fx:id="contentSplitPane"
    private SplitPane contentSplitPane; // Value injected by FXMLLoader

    @FXML // fx:id="contentStack"
    private StackPane contentStack; // Value injected by FXMLLoader

    @FXML // fx:id="detailslistingTab"
    private Tab detailslistingTab; // Value injected by FXMLLoader

    @FXML // fx:id="relatedItemsArea"
    private AnchorPane relatedItemsArea; // Value injected by FXMLLoader

    @FXML // fx:id="relatedItemsHideButton"
    private Button relatedItemsHideButton; // Value injected by FXMLLoader

    @FXML // fx:id="relatedItemsShowButton"
    private Button relatedItemsShowButton; // Value injected by FXMLLoader

    @FXML // fx:id="relatedItemsToolbar"
    private ToolBar relatedItemsToolbar; // Value injected by FXMLLoader

    @FXML // fx:id="relatedItemsVbox"
    private VBox relatedItemsVbox; // Value injected by FXMLLoader

    @FXML // fx:id="tabContainerPane"
    private TabPane tabContainerPane; // Value injected by FXMLLoader

    private static final Logger LOGGER = LoggerFactory.getLogger(ContentView.class.getName());

    /**
     * the wizard stage.
     */
    private final Stage stage;

    /**
     * the data for the wizard
     */
    private DataProvider wizardData;

    /**
     * the incident to display
     */
    private Incident incident;

    /**
     * the currently loading session
     */
    private Collection session;

    /**
     * ui components event bus
     */
    private final EventBus eventBus;

    /**
     * Animates contentSplitPane to show or hide the related-items pane. It is built in the
     * constructor only after the FXML load has injected contentSplitPane.
     */
    private final SplitPaneDividerSlider verticalSplitPaneSliderHelper;

    /**
     * Related data panel placed in relatedItemsArea; it receives the data provider passed to load.
     */
    private final RelatedDataControl relatedDataControl;

    /**
     * loaded content boxes by content id
     */
    private final Map<String, ContentBox> dataStackItemsMap = new HashMap<>();

    /**
     * Style class kept on tabContainerPane while no summary tab is shown. adjustSummaryTabView
     * adds it on every selection and removes it only when the selected content has a summary
     * supplier.
     */
    private static final String TAB_NAME_HIDDEN_STYLE = "hidden-tab-header"; //NON-NLS

    /**
     * registered data views supplier
     */
    private final Map<String, ContentSupplierConfig> dataStackRegistry = new HashMap<>();

    /**
     * the scoring control
     */
    private final UserScoreAdjustmentControl scoreAdjustmentControl;

    /**
     * the recommend threat control
     */
    private final RecommendThreatControl recommendThreatControl;

    /**
     * the related items toolbar visible
     */
    private final SimpleBooleanProperty relatedItemsVisibilityProperty = new SimpleBooleanProperty(true);

    /**
     * Called by FXMLLoader during the load in the constructor, after the fx:id fields are
     * injected. The asserts only run when assertions are enabled.
     */
    @FXML
    void initialize() {
        assert contentContainerAnchorPane != null : "fx:id=\"contentContainerAnchorPane\" was not injected: check your FXML file 'ContentView.fxml'."; //NON-NLS
        assert contentSplitPane != null : "fx:id=\"contentSplitPane\" was not injected: check your FXML file 'ContentView.fxml'."; //NON-NLS
        assert contentStack != null : "fx:id=\"contentStack\" was not injected: check your FXML file 'ContentView.fxml'."; //NON-NLS
        assert detailslistingTab != null : "fx:id=\"detailslistingTab\" was not injected: check your FXML file 'ContentView.fxml'."; //NON-NLS
        assert relatedItemsArea != null : "fx:id=\"relatedItemsArea\" was not injected: check your FXML file 'ContentView.fxml'."; //NON-NLS
        assert relatedItemsHideButton != null : "fx:id=\"relatedItemsHideButton\" was not injected: check your FXML file 'ContentView.fxml'."; //NON-NLS
        assert relatedItemsShowButton != null : "fx:id=\"relatedItemsShowButton\" was not injected: check your FXML file 'ContentView.fxml'."; //NON-NLS
        assert relatedItemsToolbar != null : "fx:id=\"relatedItemsToolbar\" was not injected: check your FXML file 'ContentView.fxml'."; //NON-NLS
        assert relatedItemsVbox != null : "fx:id=\"relatedItemsVbox\" was not injected: check your FXML file 'ContentView.fxml'."; //NON-NLS
        assert tabContainerPane != null : "fx:id=\"tabContainerPane\" was not injected: check your FXML file 'ContentView.fxml'."; //NON-NLS

        initializeView();
    }

    /**
     * Order matters here. The three controls are created and wired to the event bus before
     * fxmlLoader.load, because load calls initialize, which adds scoreAdjustmentControl and
     * relatedDataControl to the injected panes. The slider helper comes last because it needs
     * contentSplitPane from the load.
     */
    public ContentView(Stage stage, EventBus eventBus) {
        this.stage = stage;
        this.eventBus = eventBus;

        // Related Data UI control.
        relatedDataControl = new RelatedDataControl();
        initEventBus(relatedDataControl);

        // Score user adjust ui control.
        scoreAdjustmentControl = new UserScoreAdjustmentControl();
        initEventBus(scoreAdjustmentControl);

        // Recommend threat ui control.
        recommendThreatControl = new RecommendThreatControl();
        initEventBus(recommendThreatControl);

        // Hands the threat control to the score control. Within this class, only the score control
        // is added to the view, in initializeView.
        scoreAdjustmentControl.setRecommendThreatControl(recommendThreatControl);

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ContentView.fxml")); //NON-NLS
        // The view is both the FXML root and its controller, so the fx:id fields are injected into
        // this object and initialize runs on it.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A load failure is only logged, and construction continues with the fx:id fields left
            // uninjected.
            LOGGER.error("Error ContentView loading fxml. ", exception); //NON-NLS
        }

        // verticalSplitPaneAnimationEndHandler is a field initializer, so it is already set when
        // the constructor body runs and can be passed here.
        verticalSplitPaneSliderHelper = new SplitPaneDividerSlider(contentSplitPane, 0, SplitPaneDividerSlider.Direction.DOWN, Duration.millis(15), -1, Optional.of(verticalSplitPaneAnimationEndHandler));

    }

    /**
     * Runs from initialize during the FXML load. It puts the score control into the container
     * pane, sets up the related-items pane and starts tracking tab selection.
     */
    private void initializeView() {
        // score adjustment control pane
        contentContainerAnchorPane.getChildren().add(scoreAdjustmentControl);

        initializeRelatedItemsRegion();

        // select tab id when user clicks on tab.
        tabContainerPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> ov, Tab oldTab, Tab newTab) {
                // A cleared selection is stored as a null tab id.
                String tabId = (newTab != null) ? newTab.getId() : null;
                // Nothing is recorded before the first selectContent. Because selectContent sets
                // selectedContentId before adjusting tabs, selection changes caused by that
                // adjustment are recorded on the newly selected content's loader.
                if (selectedContentId != null && getContentBox(selectedContentId) != null) {
                    ContentDataLoader cdl = getContentBox(selectedContentId).getDataLoader();
                    cdl.setLastSelectedTabId(tabId);
                }
            }
        });
    }

    /**
     * The toolbar is only in the layout while the pane is hidden. It starts removed because
     * visibility starts true, verticalSplitPaneAnimationEndHandler adds it back after a hide, and
     * the show button removes it before the pane returns.
     */
    private void initializeRelatedItemsRegion() {
        // hide toolbar right away
        relatedItemsVbox.getChildren().remove(relatedItemsToolbar);

        // handle related items show/hide
        relatedItemsVisibilityProperty.addListener((ChangeListener) (ov, t, t1) -> {
            // The raw listener forces a cast of the new value. true makes the helper show the
            // related pane and false hides it.
            verticalSplitPaneSliderHelper.setAimContentVisible((Boolean) t1);
        });

        // hide related items pane
        relatedItemsHideButton.setOnAction((event) -> relatedItemsVisibilityProperty.set(false));

        // show related items pane
        relatedItemsShowButton.setOnAction((event) -> {
            // remove from view while visible
            relatedItemsVbox.getChildren().remove(relatedItemsToolbar);
            relatedItemsVisibilityProperty.set(true);
        });

        // place related data control in the related items anchor pane
        FXUtils.anchorPaneStretchToFit(relatedDataControl);
        // Index 0 puts the related data control behind any other children the FXML gave the anchor
        // pane.
        relatedItemsArea.getChildren().add(0, relatedDataControl);
    }

    /**
     * Sets up given object for event bus
     *
     * @param region the object
     */
    private void initEventBus(Object region) {
        if (InterComponentEventPublisher.isPublisher(region)) {
            ((InterComponentEventPublisher) region).setEventBus(eventBus);
        }
        if (InterComponentEventSubscriber.isSubscriber(region)) {
            eventBus.register(region);
        }
    }

    /**
     * Reverses only the subscriber half of initEventBus, and publishers keep their bus reference.
     * Guava's EventBus throws IllegalArgumentException for an object it never registered; that
     * exception is logged here rather than propagated.
     */
    private void unsbscribeFromEventBus(Object region) {
        if (InterComponentEventSubscriber.isSubscriber(region)) {
            try {
                eventBus.unregister(region);
            } catch (IllegalArgumentException ex) {
                LOGGER.error("Cannot unregister an object that is not already registered ", ex);
            }
        }
    }

    /**
     * Same as the full overload, with no summary view supplier.
     */
    public void registerContent(String contentId, Supplier<ContentDataLoader> dataRegionSupplier, Optional<Supplier<Region>> filterRegionSupplier, Optional<Supplier<Region>> controlSupplier, boolean preload) {
        registerContent(contentId, dataRegionSupplier, filterRegionSupplier, controlSupplier, preload, Optional.empty());
    }

    /**
     * Registering an id again replaces its suppliers in the registry. With preload false, the
     * suppliers are first called when the id is first selected or looked up.
     */
    public void registerContent(String contentId, Supplier<ContentDataLoader> dataRegionSupplier, Optional<Supplier<Region>> filterRegionSupplier, Optional<Supplier<Region>> controlSupplier, boolean preload, Optional<Supplier<AbstractSummaryView>> summaryViewSupplier) {
        dataStackRegistry.put(contentId, new ContentSupplierConfig(dataRegionSupplier, filterRegionSupplier, controlSupplier, summaryViewSupplier));

        if (preload) {
            loadAndRegisterContentBox(contentId);
        }
    }

    /**
     * Lazy lookup: returns the cached box or builds one. It throws IllegalArgumentException for an
     * id that was never registered.
     */
    private ContentBox getContentBox(String contentId) {
        if (dataStackItemsMap.containsKey(contentId)) {
            return dataStackItemsMap.get(contentId);
        } else {
            return loadAndRegisterContentBox(contentId);
        }
    }


    /**
     * Calls each present supplier once and wires the loader and any filter or controls region to
     * the event bus. It then adds the box root to contentStack and caches the box. Empty filter or
     * control suppliers become null regions.
     */
    private ContentBox loadAndRegisterContentBox(String contentId) {
        if (dataStackRegistry.containsKey(contentId)) {
            ContentSupplierConfig config = dataStackRegistry.get(contentId);
            ContentDataLoader data = config.dataRegionSupplier().get();
            initEventBus(data);
            Region filter = null;
            Region controls = null;
            if (config.filterRegionSupplier().isPresent()) {
                filter = config.filterRegionSupplier().get().get();
                initEventBus(filter);
            }
            if (config.controlSupplier().isPresent()) {
                controls = config.controlSupplier().get().get();
                initEventBus(controls);
            }

            // The top filter/controls bar is built only when both regions exist; see ContentBox.
            ContentBox contentBox = new ContentBox(data, filter, controls);
            // A newly added StackPane child is drawn on top until another box is brought to front.
            contentStack.getChildren().add(contentBox.getRoot());
            dataStackItemsMap.put(contentId, contentBox);
            return contentBox;
        } else {
            throw new IllegalArgumentException(contentId + " not found in registry. Register first before use." + //NON-NLS
                    "- see " + ContentView.class.getSimpleName() + "#registerContent"); //NON-NLS
        }
    }

    /**
     * Only stores the context; the displayed content is not reloaded. The next selectContent
     * passes these three values to the loader and summary view, and before the first call they are
     * null.
     */
    public void load(Collection session, Incident incident, DataProvider wizardData) {
        this.wizardData = wizardData;
        this.incident = incident;
        this.session = session;
        // update related items with wizard data provider
        relatedDataControl.updateDataprovider(wizardData);
    }

    /**
     * With isRefreshView true, the loader is flagged as having new data before load is called.
     */
    private void loadContent(String contentId, boolean isRefreshView) {
        ContentDataLoader cdl = getContentBox(contentId).getDataLoader();
        if (isRefreshView) {
            cdl.setNewDataAvailable();
        }
        cdl.load(session, incident, wizardData);
    }

    /**
     * Does nothing when the content has no summary supplier. It relies on the id being registered,
     * which selectContent has already checked through getContentBox.
     */
    private void loadSummaryContent(String contentId, boolean isRefreshView) {
        ContentSupplierConfig config = dataStackRegistry.get(contentId);

        if (config.summaryTabSupplier().isPresent()) {
            AbstractSummaryView summaryView = config.summaryTabSupplier().get().get();

            if (isRefreshView) {
                summaryView.setNewDataAvailable();
            }

            summaryView.load(session, incident, wizardData);
        }
    }

    /**
     * Only boxes already built are torn down, and registrations never loaded are skipped. The
     * registry, the cache and the stack children are left as they are.
     */
    public void teardown() {
        for (String contentId : dataStackRegistry.keySet()) {
            if (dataStackItemsMap.containsKey(contentId)) {
                dataStackItemsMap.get(contentId).getDataLoader().tearDown();
            }
        }
    }

    /**
     * Written by selectContent and read by the tab selection listener; null until the first
     * selection.
     */
    volatile private String selectedContentId;

    /**
     * selectedContentId is set first so that tab changes during adjustSummaryTabView are recorded
     * for the new content. loadContent runs before the registry lookups so that an unregistered id
     * fails with IllegalArgumentException rather than a null config.
     */
    public void selectContent(String contentId, boolean isRefreshView) {
        selectedContentId = contentId;
        loadContent(contentId, isRefreshView);
        adjustSummaryTabView(contentId);
        loadSummaryContent(contentId, isRefreshView);
        getContentBox(contentId).toFront();
    }

    /**
     * Rebuilds the summary tab for the given content and picks the tab to select. If the content
     * has no summary supplier, the headers stay hidden and the selection is left to the tab pane.
     */
    private void adjustSummaryTabView(String contentId) {
        ContentDataLoader cdl = getContentBox(contentId).getDataLoader();

        // Read before the tabs change, because removing or adding tabs can change the selection,
        // and the listener would then overwrite the loader's last tab id.
        String selectTabId = cdl.getLastSelectedTabId();

        // remove the tab if it is there
        if (tabContainerPane.getTabs().size() > 1) {
            tabContainerPane.getTabs().remove(0);
        }

        // add back the tab class
        if (tabContainerPane.getStyleClass().contains(TAB_NAME_HIDDEN_STYLE) == false) {
            tabContainerPane.getStyleClass().add(TAB_NAME_HIDDEN_STYLE);
        }

        ContentSupplierConfig config = dataStackRegistry.get(contentId);

        // If we have a supplier of a summary panel, add it add the full registered
        // tabs.
        if (config.summaryTabSupplier().isPresent()) {
            // remove hidden name class
            if (tabContainerPane.getStyleClass().contains(TAB_NAME_HIDDEN_STYLE)) {
                tabContainerPane.getStyleClass().remove(TAB_NAME_HIDDEN_STYLE);
            }

            AbstractSummaryView summaryView = config.summaryTabSupplier().get().get();
            Tab summaryTab = new Tab(summaryView.getTabName(), summaryView);
            summaryTab.setClosable(false);
            tabContainerPane.getTabs().add(0, summaryTab);

            // only select this tab if there is not another tab active
            Tab selectTab = summaryTab;

            // Check latest activate event, it could supply the tab id
            ActivateTableViewEvent evt = cdl.getDataprovider().getLatestActivateTableViewEvent();
            if (evt != null && StringUtils.isBlank(evt.getTabId()) == false) {
                selectTabId = evt.getTabId();
            }

            // Example: the remembered id is "a", the event id is "b", and a tab with id "b"
            // exists, so tab b is selected. If no tab has the chosen id, the summary tab stays
            // selected.
            if (selectTabId != null) {
                final String tabId = selectTabId;
                Optional<Tab> oTab = tabContainerPane.getTabs().stream().filter(tab -> tabId.equals(tab.getId())).findFirst();
                if (oTab.isPresent()) {
                    selectTab = oTab.get();
                }
            }
            tabContainerPane.getSelectionModel().select(selectTab);
        }
    }

    /**
     * configuration of content data/filters/controls
     */
    private record ContentSupplierConfig(Supplier<ContentDataLoader> dataRegionSupplier,
                                         Optional<Supplier<Region>> filterRegionSupplier,
                                         Optional<Supplier<Region>> controlSupplier,
                                         Optional<Supplier<AbstractSummaryView>> summaryTabSupplier){};

    /**
     * aggregates region data/filters/controls in an easy to use manage
     */
    private class ContentBox {

        /**
         * Holds the optional filter/controls bar and then the data region, top to bottom.
         */
        private final VBox contentVbox = new VBox();
        /**
         * Wraps contentVbox so the loader can show notifications over its content. This pane is
         * the box's root in contentStack.
         */
        private final NotificationPane notificationPaneWrapper = new NotificationPane(contentVbox);
        private final Region filterRegion;
        private final ContentDataLoader dataRegion;
        private final Region controlsRegion;

        /**
         * filterRegion and controlsRegion may be null. The loader is given them and the top bar is
         * built only when both are non-null; otherwise the box holds only the data region.
         */
        public ContentBox(ContentDataLoader dataRegion, Region filterRegion, Region controlsRegion) {
            this.filterRegion = filterRegion;
            this.dataRegion = dataRegion;
            this.controlsRegion = controlsRegion;

            notificationPaneWrapper.getStyleClass().add("dark");

            // set up region to show notifications
            dataRegion.setNotificationPane(notificationPaneWrapper);

            VBox dataVbox = new VBox(dataRegion.getRoot());

            dataVbox.getStyleClass().add("data-region");

            // Both the loader root and its wrapper get ALWAYS, so the data region takes all
            // vertical space left under the top bar.
            VBox.setVgrow(dataRegion.getRoot(), Priority.ALWAYS);
            VBox.setVgrow(dataVbox, Priority.ALWAYS);

            if (Objects.nonNull(filterRegion) && Objects.nonNull(controlsRegion)) {
                dataRegion.setFilterSource(filterRegion);
                dataRegion.setControlsSource(controlsRegion);
                VBox filterVbox = new VBox(filterRegion);
                HBox topRegionHBox = new HBox();

                // Gray spacer between filter and controls; the filter box takes any extra width
                // through the Hgrow below.
                Region pane = new Region();
                pane.getStyleClass().add("paint-gray");

                topRegionHBox.getChildren().addAll(filterVbox, pane, controlsRegion);

                HBox.setHgrow(filterVbox, Priority.ALWAYS);

                contentVbox.getChildren().add(topRegionHBox);
            }

            contentVbox.getChildren().add(dataVbox);
        }

        public ContentDataLoader getDataLoader() {
            return dataRegion;
        }

        /**
         * Raises this box above its siblings in contentStack, so the selected content is the one
         * drawn on top.
         */
        public void toFront() {
            notificationPaneWrapper.toFront();
        }

        public Region getRoot() {
            return notificationPaneWrapper;
        }
    };

    /**
     * This handler assures the RelatedItems Toolbar remains "inside" after animating a hide.
     **/
    private EventHandler<ActionEvent> verticalSplitPaneAnimationEndHandler = (ActionEvent event) -> {
        // The toolbar is added only when the pane ended hidden; before a show, the show button has
        // already removed it.
        if (!relatedItemsVisibilityProperty.get()) {
            relatedItemsVbox.getChildren().add(relatedItemsToolbar);
        }
    };

    /**
     * Routes key combinations to appropriate components to handle
     * @param combination the key combination
     */
    void handleKeyCombination(KeyCodeCombination combination) {
        // route to score adjustment
        scoreAdjustmentControl.handleKeyCombination(combination);
    }

}
