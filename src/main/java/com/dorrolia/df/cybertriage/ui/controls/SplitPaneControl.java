/*
 * A reusable VBox, laid out by SplitPaneControl.fxml with itself as root and controller, that
 * hosts caller-supplied regions in a SplitPane: a filter region in a scroll pane, a main region
 * and a details region. Each added region is hooked to the shared EventBus as publisher,
 * subscriber or both. A divider slider slides the details pane open and shut. The hide button, an
 * external toggle, or the show button in a narrow placeholder pane drives it. The slider is
 * rebuilt when the filter pane is removed, because the details divider then moves from index 1 to
 * 0.
 */
package com.dorrolia.df.cybertriage.ui.controls;

import com.dorrolia.fx.animation.SplitPaneDividerSlider;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplitPaneControl extends VBox {

    private final static Logger LOGGER = LoggerFactory.getLogger(SplitPaneControl.class);
    private final String panelTitle;
    private final String panelDesc;
    private final String iconName;
    /**
     * True while the details pane should be shown. The hide and show buttons write it, and its
     * listener forwards each change to the current slider; it starts true to match the open
     * layout.
     */
    private final SimpleBooleanProperty detailsVisibilityProperty = new SimpleBooleanProperty(true);
    /**
     * Bus from the parent, assigned only after the FXML load, so it is not yet set while
     * initialize() runs.
     */
    private final EventBus splitPaneEventBus;
    /**
     * Not final because removeFilterPane() replaces it with a slider bound to divider 0. Listeners
     * read this field on each event, so they reach the current slider.
     */
    private SplitPaneDividerSlider rightSplitPaneDividerSlider;

    /**
     * Runs when a details slide animation finishes. The mini pane is added only after a hide, so
     * it never shows while the details pane is still visible, and only while the HBox does not
     * hold it yet; JavaFX rejects duplicate children. The show button removes it again.
     */
    private EventHandler<ActionEvent> detailsAnimationEndHandler = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            if (!detailsVisibilityProperty.get() && !contentHbox.getChildren().contains(miniDetailsPane)) {
                contentHbox.getChildren().add(miniDetailsPane);
            }
        }
    };
    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private VBox splitPaneControlContainer;

    @FXML
    private HBox titleBarContainer;

    @FXML
    private Label titleLabel;

    @FXML
    private ImageView titleLabelIcon;

    @FXML
    private Label titleDescriptionLabel;

    @FXML
    private HBox contentHbox;

    @FXML
    private SplitPane splitItemsContainer;

    @FXML
    private AnchorPane filterPane;

    @FXML
    private ScrollPane filterContentPane;

    @FXML
    private AnchorPane itemsContainer;

    @FXML
    private Button detailsHideButton;

    @FXML
    private AnchorPane detailsContainer;

    @FXML
    private Pane miniDetailsPane;

    @FXML
    private Button detailsShowButton;

    public SplitPaneControl(final String panelTitle, final String iconName, final String panelDesc, EventBus parentEventBus) {
        this.panelDesc = panelDesc;
        this.iconName = iconName;
        this.panelTitle = panelTitle;
        // SplitPaneControl.fxml
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("SplitPaneControl.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error SplitPaneControl loading fxml. ", exception);
        }

        //default positions
        rightSplitPaneDividerSlider = new SplitPaneDividerSlider(
                splitItemsContainer,
                1,
                SplitPaneDividerSlider.Direction.RIGHT,
                Duration.millis(15),
                0, Optional.of(detailsAnimationEndHandler)
        );
        splitPaneEventBus = parentEventBus;
    }

    /**
     * Untitled variant: passes empty title, icon and description, then drops the title bar so only
     * the split content shows.
     */
    public SplitPaneControl(EventBus parentEventBus) {
        this("", "", "", parentEventBus);
        splitPaneControlContainer.getChildren().remove(titleBarContainer);
    }

    /**
     * A publisher is given the bus to post on and a subscriber is registered to receive events. A
     * region may be both, so the two checks are separate.
     */
    private void initEventBus(Region region) {
        if (InterComponentEventPublisher.isPublisher(region)) {
            // assign event bus to publisher.
            ((InterComponentEventPublisher) region).setEventBus(splitPaneEventBus);
        }
        if (InterComponentEventSubscriber.isSubscriber(region)) {
            // register subscriber.
            splitPaneEventBus.register(region);
        }
    }


    /**
     * Must run while all three panes are present, since it reads the second divider. Example: with
     * dividers at 0.2 and 0.75, the filter pane is removed and the single remaining divider is set
     * to 0.75, so the details pane keeps its left edge at three quarters of the width.
     */
    public void removeFilterPane() {
        final double dividerPosition = splitItemsContainer.getDividerPositions()[1];
        splitItemsContainer.getItems().remove(filterPane);
        splitItemsContainer.setDividerPosition(0, dividerPosition);
        //without the filter pane, the details divider is the first one.
        rightSplitPaneDividerSlider = new SplitPaneDividerSlider(
                splitItemsContainer,
                0,
                SplitPaneDividerSlider.Direction.RIGHT,
                Optional.of(detailsAnimationEndHandler)
        );
    }

    public void removeMainPaneContent() {
        splitItemsContainer.getItems().remove(itemsContainer);
    }

    /**
     * The toggle drives the slider directly, bypassing detailsVisibilityProperty. That property
     * stays true, so the animation end handler does not add the mini pane when details are hidden
     * this way.
     */
    public void registerExternalDetailsToggleButton(ToggleButton externalToggleButton) {
        externalToggleButton.selectedProperty().addListener((javafx.beans.value.ChangeListener<Boolean>) (ov, oldValue, newValue) -> {
            rightSplitPaneDividerSlider.setAimContentVisible(newValue);
        });
    }

    public void removeTitleBarContainer() {
        splitPaneControlContainer.getChildren().remove(titleBarContainer);
    }

    /**
     * An empty Optional keeps the current position of divider 0.
     */
    public void addFilterPaneControl(final Region filterRegion, Optional<Double> dividerPosition) {
        dividerPosition.ifPresent((Double divPos) -> splitItemsContainer.setDividerPosition(0, divPos));
        filterContentPane.setContent(filterRegion);
        // keep the filter content from resizing with the parent.
        SplitPane.setResizableWithParent(filterRegion, Boolean.FALSE);
        initEventBus(filterRegion);
    }


    public void updateDividerPositions(double... positions) {
        splitItemsContainer.setDividerPositions(positions);
    }


    public void addMainPaneControl(final Region mainPaneRegion) {
        FXUtils.anchorPaneStretchToFit(mainPaneRegion);
        itemsContainer.getChildren().add(mainPaneRegion);
        initEventBus(mainPaneRegion);
    }


    /**
     * Divider 1 is the one left of the details pane only while the filter pane is present.
     */
    public void addDetailsPaneControl(final Region detailsRegion, Optional<Double> dividerPosition) {
        dividerPosition.ifPresent((Double divPos) -> splitItemsContainer.setDividerPosition(1, divPos));
        FXUtils.anchorPaneStretchToFit(detailsRegion);
        detailsContainer.getChildren().add(detailsRegion);
        initEventBus(detailsRegion);
    }


    @FXML
    void initialize() {
        assert splitPaneControlContainer != null : "fx:id=\"splitPaneControlContainer\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";
        assert titleBarContainer != null : "fx:id=\"titleBarContainer\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";
        assert titleLabel != null : "fx:id=\"titleLabel\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";
        assert titleLabelIcon != null : "fx:id=\"titleLabelIcon\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";
        assert titleDescriptionLabel != null : "fx:id=\"titleDescriptionLabel\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";
        assert contentHbox != null : "fx:id=\"contentHbox\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";
        assert splitItemsContainer != null : "fx:id=\"splitItemsContainer\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";
        assert filterPane != null : "fx:id=\"filterPane\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";
        assert filterContentPane != null : "fx:id=\"filterContentPane\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";
        assert itemsContainer != null : "fx:id=\"itemsContainer\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";
        assert detailsHideButton != null : "fx:id=\"detailsHideButton\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";
        assert detailsContainer != null : "fx:id=\"detailsContainer\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";
        assert miniDetailsPane != null : "fx:id=\"miniDetailsPane\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";
        assert detailsShowButton != null : "fx:id=\"detailsShowButton\" was not injected: check your FXML file 'SplitPaneControl.fxml'.";

        titleLabel.setText(panelTitle);
        titleDescriptionLabel.setText(panelDesc);
        /*
        The title icon is set through a style class named by the iconName passed to the constructor.
         */
        titleLabelIcon.getStyleClass().add(iconName);


        //Always remove mini pane div.
        contentHbox.getChildren().remove(miniDetailsPane);
        // When a slide finishes, detailsAnimationEndHandler runs; after a hide, it inserts the
        // mini pane holding the show button.
        detailsVisibilityProperty.addListener((ChangeListener<Boolean>) (ov, oldValue, newValue) -> {
            rightSplitPaneDividerSlider.setAimContentVisible(newValue);
        });
        //show/hide buttons of the details pane.
        detailsHideButton.setOnAction((event)-> detailsVisibilityProperty.set(false));
        // The mini pane is removed before the details pane slides back, so it never sits beside
        // the reopening details pane.
        detailsShowButton.setOnAction((event)->{
            contentHbox.getChildren().remove(miniDetailsPane);
            detailsVisibilityProperty.set(true);
        });
    }
}
