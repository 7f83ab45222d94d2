/*
 * Builds a scroll pane whose layout comes from FXML, with this object as both root and controller.
 * The top area of contentSplitPane holds a SplitPaneControl for the filter, main and details
 * panes, and the bottom area holds a RelatedDataControl. A boolean property drives a divider
 * slider that collapses or expands the bottom area; the show toolbar is added back only after a
 * collapse finishes. A shared UI event bus wires up the related data control and receives events
 * passed to handleGlobalEvent.
 */
package com.dorrolia.df.cybertriage.ui.controls;

import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.ui.widgets.DetailsViewPane;
import com.dorrolia.df.cybertriage.ui.widgets.ThreatTable;
import com.dorrolia.fx.animation.SplitPaneDividerSlider;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control representing a content view of specific data items (artifact or file)
 * It can optionally maintain a filter view alongside the main view showing
 * related items.
 *
 */
public class FilteredItemViewControl extends ScrollPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilteredItemViewControl.class.getName());

    ////////////////  GUI fields
    private final SplitPaneControl contentViewSplitPane;
    private final SplitPaneDividerSlider bottomSplitPaneDividerSlider;
    private final RelatedDataControl relatedDataControl = new RelatedDataControl();
    /**
     * Starts as true, so the related-items area is shown at first and the show toolbar is removed
     * during initialization.
     */
    private final SimpleBooleanProperty relatedItemsVisibilityProperty = new SimpleBooleanProperty(true);
    private final DetailsViewPane detailPane = new DetailsViewPane(false);

    private final EventBus _eventBus;

    private final Stage stage;
    // Variables to store inputs
    private final String sesisonHostName;
    private final long sessionTimestamp;
    private final Optional<Incident> incident;
    private Region filterPane;
    private Region mainPaneRegion;

    /**
     * Runs when the divider slider finishes animating. When the area has just been collapsed, it
     * adds the show toolbar so the user can expand it again. After an expand the property is true
     * and nothing is added.
     */
    private EventHandler<ActionEvent> detailsAnimationEndHandler = event -> {
        if (!relatedItemsVisibilityProperty.get()) {
            this.relatedItemsVbox.getChildren().add(this.relatedItemsToolbar);
        }
    };


    public FilteredItemViewControl(ThreatTable threatTable, String hostName, long timestamp, Optional<Incident> incident, Stage stage) {
        this.sesisonHostName = hostName;
        this.sessionTimestamp = timestamp;
        this.incident = incident;
        this.threatTable = threatTable;
        this.stage = stage;
        // The bus and contentViewSplitPane must exist before the FXML load, because the load calls
        // initialize, which uses both.
        _eventBus = GlobalEventManager.getUIAsync().getEventBus();
        this.contentViewSplitPane = new SplitPaneControl(_eventBus);
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("FilteredItemViewControl.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // Loading injects the @FXML fields and calls initialize, so _initialize runs inside
            // this constructor before bottomSplitPaneDividerSlider is assigned. Its listeners read
            // that field only later, when they fire. A load error is logged and construction
            // carries on.
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error FilteredItemViewControl loading fxml. ", exception);
        }

        // Animates divider 0 of contentSplitPane downward in 15 ms steps. It calls
        // detailsAnimationEndHandler when an animation ends.
        this.bottomSplitPaneDividerSlider = new SplitPaneDividerSlider(contentSplitPane, 0, SplitPaneDividerSlider.Direction.DOWN,
                Duration.millis(15), -1, Optional.of(detailsAnimationEndHandler));
    }

    @FXML // ResourceBundle that was given to the FXMLLoader
    private ResourceBundle resources;
    @FXML // URL location of the FXML file that was given to the FXMLLoader
    private URL location;
    @FXML
    private VBox relatedItemsVbox;

    @FXML
    private SplitPane contentSplitPane;

    @FXML
    private AnchorPane threatTableArea;

    @FXML
    private AnchorPane relatedItemsArea;

    @FXML
    private Button relatedItemsHideButton;

    @FXML
    private ToolBar relatedItemsToolbar;

    @FXML
    private Button relatedItemsShowButton;    

    private final ThreatTable threatTable;

    @FXML
    void initialize() {
        // These checks run only when JVM assertions are enabled.
        assert relatedItemsVbox != null : "fx:id=\"relatedItemsVbox\" was not injected: check your FXML file 'FilteredItemViewControl.fxml'.";
        assert contentSplitPane != null : "fx:id=\"contentSplitPane\" was not injected: check your FXML file 'FilteredItemViewControl.fxml'.";
        assert threatTableArea != null : "fx:id=\"threatTableArea\" was not injected: check your FXML file 'FilteredItemViewControl.fxml'.";
        assert relatedItemsArea != null : "fx:id=\"relatedItemsArea\" was not injected: check your FXML file 'FilteredItemViewControl.fxml'.";
        assert relatedItemsHideButton != null : "fx:id=\"relatedItemsHideButton\" was not injected: check your FXML file 'FilteredItemViewControl.fxml'.";
        assert relatedItemsToolbar != null : "fx:id=\"relatedItemsToolbar\" was not injected: check your FXML file 'FilteredItemViewControl.fxml'.";
        assert relatedItemsShowButton != null : "fx:id=\"relatedItemsShowButton\" was not injected: check your FXML file 'FilteredItemViewControl.fxml'.";
        
        _initialize();
    }

    private void _initialize() {
        // put in split pane
        threatTableArea.getChildren().add(this.contentViewSplitPane);
        FXUtils.anchorPaneStretchToFit(this.contentViewSplitPane);

        // The toolbar is declared in the FXML but is removed here. It reappears only through
        // detailsAnimationEndHandler after the area is hidden.
        relatedItemsVbox.getChildren().remove(relatedItemsToolbar);
        // hide related items given hide button, show given show button
        relatedItemsVisibilityProperty.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            // Every visibility change goes through the slider, so the hide and show buttons only
            // need to set the property.
            bottomSplitPaneDividerSlider.setAimContentVisible(newValue);
        });
        relatedItemsHideButton.setOnAction(event -> {
            relatedItemsVisibilityProperty.set(false);
        });
        relatedItemsShowButton.setOnAction(event -> {
            // The toolbar is removed before the property turns true, so it is gone while the area
            // expands.
            relatedItemsVbox.getChildren().remove(relatedItemsToolbar);
            relatedItemsVisibilityProperty.set(true);
        });

        // add details view
        this.contentViewSplitPane.addDetailsPaneControl(this.detailPane, Optional.of(0.8));

        // put related data control in the related items area
        initEventBus(relatedDataControl);
        // relatedDataControl receives the shared bus before it is placed, so events it publishes
        // or subscribes to work as soon as it is shown.
        FXUtils.anchorPaneStretchToFit(relatedDataControl);
        // Index 0 puts it first among the area's children, ahead of any children declared in the
        // FXML.
        this.relatedItemsArea.getChildren().add(0, relatedDataControl);

        if (Objects.nonNull(stage)) {
            stage.maximizedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, isMaximized) -> {
                LOGGER.debug("Maximized window containing filtered item view {}", isMaximized);
                // Deferred to a later pulse so the stage width reflects the new maximized or
                // restored size rather than the old one.
                Platform.runLater(() -> {
                    double stageWidth = stage.getWidth();
                    // filterPane is set only by addFilterPaneControl. Until that is called, there
                    // is no pane to size from, so the dividers are left as they are.
                    if (filterPane == null) {
                        return;
                    }
                    double filterMaxWidth = filterPane.getMaxWidth();
                    // The first divider is set so the filter pane gets its maximum width. For
                    // example, a filter max width of 300 on a 1500-wide stage gives 300 / 1500 =
                    // 0.2. The second divider is set to 0.8, matching the details pane position
                    // used in _initialize.
                    this.contentViewSplitPane.updateDividerPositions(filterMaxWidth / stageWidth, 0.8);
                });
            });
        }

    }

    /**
     * A panel may be both a publisher and a subscriber, so both checks run. A publisher is given
     * the bus to post on, and a subscriber is registered so the Guava EventBus delivers events to
     * its subscriber methods.
     */
    private void initEventBus(Region panel) {
        if (InterComponentEventPublisher.isPublisher(panel)) {
            ((InterComponentEventPublisher) panel).setEventBus(_eventBus);
        }
        if (InterComponentEventSubscriber.isSubscriber(panel)) {
            _eventBus.register(panel);
        }
    }

    /**
     * Add filter panel
     *
     * @param filterPaneControlNode Filter control node
     * @param initialDividerPos Initial position of divider between filter and
     *                          main panes.
     */
    public void addFilterPaneControl(Region filterPaneControlNode, Optional<Double> initialDividerPos) {
        // Kept so the maximize listener can size the first divider from this pane's maximum width.
        // Until this is called, maximizing leaves the dividers unchanged.
        this.filterPane = filterPaneControlNode;
        this.contentViewSplitPane.addFilterPaneControl(filterPaneControlNode, initialDividerPos);
    }

    /**
     * Add main viewing panel
     *
     * @param mainPaneControlNode
     */
    public void addMainPaneControl(Region mainPaneControlNode) {
        this.mainPaneRegion = mainPaneControlNode;
        this.contentViewSplitPane.addMainPaneControl(mainPaneControlNode);
    }

    /**
     * Add Details pane
     *
     * @param detailsControlNode
     * @param initialDividerPos Initial position of divider between top and
     *                          bottom panes.
     */
    public void addDetailsPaneControl(Region detailsControlNode, Optional<Double> initialDividerPos) {
        // Delegates to the inner split pane. The constructor already adds detailPane there at
        // position 0.8, so callers add to that setup.
        this.contentViewSplitPane.addDetailsPaneControl(detailsControlNode, initialDividerPos);
    }

    /**
     * Register external Details toggle button, whose behavior is controlled by this set of panels.
     *
     * @param externalToggleButton A ToggleButton defined outside of this class.
     */
    public void registerExternalDetailsToggleButton(ToggleButton externalToggleButton) {
        // The toggle's behavior is managed entirely by the inner SplitPaneControl.
        this.contentViewSplitPane.registerExternalDetailsToggleButton(externalToggleButton);
    }

    @SuppressWarnings("unused")
    public void handleGlobalEvent(Object globalEventObject) {
        // Forwards any object to the shared UI bus, where panels registered through initEventBus,
        // such as relatedDataControl, receive it if they subscribe to its type.
        this._eventBus.post(globalEventObject);
    }

}
