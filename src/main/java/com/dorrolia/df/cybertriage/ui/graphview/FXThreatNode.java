/*
 * Renders one threat item, or a group of them, as a node in a graph whose positions are computed
 * by the ELK layout engine. Items added through addThreatItem go into an observable list.
 * Listeners on that list recompute the highest score and the group flag, and a SortedList view of
 * it rebuilds the title, the description and, for groups, one Row per item in an expandable
 * section. The ElkNode and this view point at each other through THREAT_ITEM_FXNODE, so a size
 * change reruns layout on the parent graph and pushes new coordinates, port rectangles and FXEdge
 * lines to every sibling view. Selection and mark-as choices travel over a Guava EventBus: combo
 * box changes post ItemChecked, clicks post GraphItemSelected, and the subscriber methods reflect
 * events from other components without posting them again. setElkNode must be called before
 * layout, drawPorts before updateEdges can place ports, and setEventBus after items are added.
 */
package com.dorrolia.df.cybertriage.ui.graphview;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTStartupItems;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.controls.RecommendThreatControl;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.dorrolia.fx.event.GraphItemSelected;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.event.ItemChecked;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.eclipse.elk.core.RecursiveGraphLayoutEngine;
import org.eclipse.elk.core.math.KVector;
import org.eclipse.elk.core.options.CoreOptions;
import org.eclipse.elk.core.options.PortSide;
import org.eclipse.elk.core.util.BasicProgressMonitor;
import org.eclipse.elk.graph.ElkEdge;
import org.eclipse.elk.graph.ElkNode;
import org.eclipse.elk.graph.ElkPort;
import org.eclipse.elk.graph.properties.IProperty;
import org.eclipse.elk.graph.properties.Property;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single or a group of threat item. Layout is done on ElkNode and ElkEdge container and an additional
 * property THREAT_ITEM_FXNODE is added to the ElkNode so a update to layout can be forwarded to the respective
 * FXThreatNode.
 */
public class FXThreatNode extends AnchorPane implements InterComponentEventPublisher, InterComponentEventSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger(FXThreatNode.class);

    @FXML
    private AnchorPane controlAnchorPane;

    @FXML
    private Rectangle groupIndicatorRectangle;

    @FXML
    private VBox contentBox;

    @FXML
    private HBox hbox;

    @FXML
    private Label title;

    @FXML
    private ToggleButton toggleControl;

    @FXML
    private HBox descHbox;

    @FXML
    private Label scoreLabel;

    @FXML
    private ImageView scoreIcon;

    @FXML
    private VBox descVbox;

    @FXML
    private Label labelRow1;

    @FXML
    private Label labelRow2;

    @FXML
    private Label labelRow3;

    @FXML
    private HBox expandedDescHbox;

    @FXML
    private Label expandedDescLabel;

    @FXML
    private ScrollPane contentScrollPane;

    @FXML
    private VBox expandedVbox;

    @FXML
    private ComboBox<String> scoreComboBox;

    /**
     * Shadow on contentBox whose colour shows state: gray by default, the primary colour while
     * isPrimary holds, and the selected colour while isSelected holds.
     */
    private DropShadow dropShadow;

    /**
     * Set just before the header combo box is changed in response to another component's
     * ItemChecked, so that the selection listener skips posting a new event and only clears the
     * flag; this keeps events from echoing back onto the bus.
     */
    private final AtomicBoolean externalICEvtInProgress = new AtomicBoolean(false);
    /**
     * Key stored on each ElkNode that points back to its view; the layout monitor uses it to reach
     * every sibling view after a layout pass.
     */
    public static final IProperty<FXThreatNode> THREAT_ITEM_FXNODE = new Property<>("com.dorrolia.df.cybertriage.fx.threatitem");

    private EventBus eventBus;

    private final BooleanProperty isPrimary = new SimpleBooleanProperty(false);

    /**
     * True only when the node is not primary, not a group, has a score and is not read-only; it
     * decides whether the header combo box is shown.
     */
    private final BooleanBinding isCheckboxAvailable;

    private final BooleanProperty isSelected = new SimpleBooleanProperty(false);

    /**
     * Score for the single item or the item with highest score among the group items
     */
    private final ObjectProperty<CTScore> aggregateScore = new SimpleObjectProperty<>(null);

    /**
     * There will be only 1 item in items list if this is a single item node. Otherwise, there would be more than 1 item.
     */
    private final ObservableList<ThreatItem> threatItems = FXCollections.observableArrayList();

    /**
     * Its comparator returns 0 for every pair, so it ranks no item above another; the title,
     * description and rows are built from this view rather than from threatItems.
     */
    private final SortedList<ThreatItem> sortedThreatItems = new SortedList<>(threatItems, (t1, t2) -> 0);

    /**
     * Kept in step with threatItems by the constructor's listener: true as soon as more than one
     * item is held.
     */
    private final BooleanProperty isGroup = new SimpleBooleanProperty(false);

    private final BooleanProperty readOnly = new SimpleBooleanProperty(false);

    /**
     * Layout counterpart of this view. It stays null until setElkNode is called, and
     * updateComponentLayout and updateLayout do nothing while it is null.
     */
    private ElkNode elkNode;

    /**
     * Spacing between port squares and the node border; only half of it (5) is applied when
     * placing ports.
     */
    private static final double ANCHOR_DISTANCE = 10;

    /**
     * Side length of the square drawn for each port; it is also used to derive the port anchors.
     */
    private static final double PORT_DIMENSION = 10;

    /**
     * Key for the Rectangle drawn for an ElkPort, so drawPorts creates at most one per port and
     * updateEdges can find it to move it.
     */
    public static final IProperty<Rectangle> RECT = new Property<>("com.dorrolia.df.cybertriage.fx.rectangle");

    /**
     * Key for the FXEdge drawn for an ElkEdge, so each edge's line is created once and re-rendered
     * on later layouts.
     */
    public static final IProperty<FXEdge> EDGE = new Property<>("com.dorrolia.df.cybertriage.fx.edgeline");


    /**
     * Handler wired from FXML; it publishes the selection of this node's first item.
     */
    @FXML
    void selectNode(MouseEvent event) {
        threatItemSelected(event);
    }

    /**
     * Called by FXMLLoader after the fx:id fields are injected, which happens inside the
     * constructor's loadFxml call. The asserts only run when assertions are enabled.
     */
    @FXML
    void initialize() {
        assert controlAnchorPane != null : "fx:id=\"controlAnchorPane\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert groupIndicatorRectangle != null : "fx:id=\"groupIndicatorRectangle\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert contentBox != null : "fx:id=\"contentBox\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert hbox != null : "fx:id=\"hbox\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert title != null : "fx:id=\"title\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert toggleControl != null : "fx:id=\"toggleControl\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert descHbox != null : "fx:id=\"descHbox\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert scoreLabel != null : "fx:id=\"scoreLabel\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert scoreIcon != null : "fx:id=\"scoreIcon\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert descVbox != null : "fx:id=\"descVbox\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert labelRow1 != null : "fx:id=\"labelRow1\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert labelRow2 != null : "fx:id=\"labelRow2\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert labelRow3 != null : "fx:id=\"labelRow3\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert expandedDescHbox != null : "fx:id=\"expandedDescHbox\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert expandedDescLabel != null : "fx:id=\"expandedDescLabel\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert contentScrollPane != null : "fx:id=\"contentScrollPane\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert expandedVbox != null : "fx:id=\"expandedVbox\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        assert scoreComboBox != null : "fx:id=\"scoreComboBox\" was not injected: check your FXML file 'FXThreatNode.fxml'.";
        // Listener setup waits until here because the controls it touches exist only after
        // injection.
        initExtended();
    }

    /**
     * This object is both root and controller, so FXML children are added to this AnchorPane and
     * fx:id fields are injected into it. An IOException is logged and not rethrown.
     */
    private void loadFxml() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("FXThreatNode.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("ActiveConnectionsPane fxml load failed.", exception);
        }

    }

    /**
     * Order matters: isCheckboxAvailable must be assigned before loadFxml, because initialize runs
     * during the load and attaches a listener to it. The combo selection listener is added only
     * after the FXML defaults are set, so the initial selection posts nothing.
     */
    public FXThreatNode() {
        threatItems.addListener((ListChangeListener<ThreatItem>) change -> {
            // On every change, takes the highest score by CTScore's comparator across all items.
            // For example, adding a second item with a higher score raises aggregateScore, which
            // swaps the score icon. An empty list leaves the previous value in place.
            change.getList().stream().map(ThreatItem::getScore).max(CTScore.getScoreComparator()).ifPresent(scr -> aggregateScore.set(scr));
            isGroup.set(change.getList().size() > 1);
        });

        // The binding recomputes whenever one of the four listed properties changes; this
        // dependency list has to cover everything the lambda reads.
        isCheckboxAvailable = Bindings.createBooleanBinding(
                () -> isPrimary.not().get()
                        && isGroup.not().get()
                        && (null != aggregateScore.get())
                        && readOnly.not().get(),
                // change listeners for dependency components
                aggregateScore, isPrimary, isGroup, readOnly
        );

        loadFxml();
        // Starts collapsed: the combo box and toggle stay hidden until their conditions are met,
        // and the expanded section is hidden.
        initDefaultState();

        // When the user picks a value, posts an ItemChecked for the first item with the chosen
        // option. If the change came from handle(ItemChecked), the flag is set and this branch
        // only clears it.
        scoreComboBox.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if (!externalICEvtInProgress.get()) {
                if (Objects.nonNull(threatItems.get(0))) {
                    getEventBus().post(new ItemChecked(threatItems.get(0), RecommendThreatControl.MarkAsOption.fromDisplayName(newValue), this));
                }
            } else {
                externalICEvtInProgress.set(false);
            }
        });
    }

    private void initDefaultState() {
        hbox.getChildren().remove(scoreComboBox);
        hbox.getChildren().remove(toggleControl);
        contentBox.getChildren().remove(expandedDescHbox);
        contentBox.getChildren().remove(contentScrollPane);
    }

    /**
     * Builds a fresh 10 by 10 rounded gray square. Each port needs its own instance because a
     * JavaFX node can have only one parent.
     */
    private Rectangle getPortInstance() {
        Rectangle rectangle = new Rectangle();
        rectangle.setArcHeight(3);
        rectangle.setArcWidth(3);
        rectangle.setStrokeType(StrokeType.INSIDE);
        rectangle.setHeight(PORT_DIMENSION);
        rectangle.setWidth(PORT_DIMENSION);
        rectangle.setFill(CTColor.GRAY_BORDER);
        rectangle.setStroke(CTColor.GRAY_BORDER);
        return rectangle;
    }

    private void initExtended() {

        // Expanding swaps the compact description for the full-name label and the scrollable
        // per-item rows; collapsing restores it. The contains checks stop a child from being added
        // twice, which JavaFX rejects with an exception.
        toggleControl.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                toggleControl.setText("Collapse");
                if (!contentBox.getChildren().contains(expandedDescHbox)) {
                    contentBox.getChildren().add(expandedDescHbox);
                }
                if (!contentBox.getChildren().contains(contentScrollPane)) {
                    contentBox.getChildren().add(contentScrollPane);
                }
                contentBox.getChildren().remove(descHbox);
            } else {
                toggleControl.setText("Expand");
                contentBox.getChildren().remove(expandedDescHbox);
                contentBox.getChildren().remove(contentScrollPane);
                if (!contentBox.getChildren().contains(descHbox)) {
                    contentBox.getChildren().add(descHbox);
                }
            }
        });

        // Display names are turned into MarkAsOption values with fromDisplayName when an event is
        // posted. This initial selection happens before the constructor attaches its listener, so
        // it posts no event.
        scoreComboBox.setItems(FXCollections.observableArrayList("Bad", "Suspicious", "No Change"));
        scoreComboBox.getSelectionModel().select("No Change");

        // Both the button cell and the drop-down cells show the option as an icon instead of text.
        scoreComboBox.setButtonCell(new ScoreListCell());
        scoreComboBox.setCellFactory(listView -> new ScoreListCell());

        updateGraphEntryBindings();

        // A change in either dimension reruns the ELK layout with the new value and the current
        // value of the other.
        heightProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            updateComponentLayout(widthProperty().doubleValue(), newValue.doubleValue());
        });

        widthProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            updateComponentLayout(newValue.doubleValue(), heightProperty().doubleValue());
        });

        dropShadow = new DropShadow();
        dropShadow.setColor(CTColor.GRAY_BORDER);
        contentBox.setEffect(dropShadow);

        isGroup.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
            }
        });
    }

    /**
     * Copies the node's rendered size into its ElkNode and lays out the whole parent graph, so
     * sibling positions can move as well. Nothing happens until both dimensions are positive and
     * an ElkNode is attached.
     */
    private void updateComponentLayout(double width, double height) {

        if (height > 0 && width > 0 && null != elkNode) {
            elkNode.setDimensions(width, height);
            LOGGER.debug("Dimension Changed. ({},{})", width, height);

            RecursiveGraphLayoutEngine layoutEngine = new RecursiveGraphLayoutEngine();
            // doDone runs when the engine finishes. It pushes the new coordinates to every sibling
            // view, then sizes the containing Pane to the parent graph's computed width and
            // height.
            BasicProgressMonitor progressMonitor = new BasicProgressMonitor() {
                @Override
                protected void doDone(boolean topInstance, int maxHierarchyLevels) {
                    Parent parentPane = null;
                    // Relies on every sibling ElkNode having been linked to its view through
                    // setElkNode.
                    for (ElkNode elkNode : FXThreatNode.this.elkNode.getParent().getChildren()) {
                        FXThreatNode fxNode = elkNode.getProperty(FXThreatNode.THREAT_ITEM_FXNODE);
                        fxNode.updateLayout();
                        // If several siblings have parents, the last one in the loop decides which
                        // Pane is resized; siblings are expected to share one Pane.
                        if (fxNode.getParent() != null) {
                            parentPane = fxNode.getParent();
                        }
                    }
                    if (parentPane != null && parentPane instanceof Pane) {
                        ((Pane) parentPane).setMinWidth(FXThreatNode.this.elkNode.getParent().getWidth());
                        ((Pane) parentPane).setMinHeight(FXThreatNode.this.elkNode.getParent().getHeight());
                        ((Pane) parentPane).setPrefWidth(FXThreatNode.this.elkNode.getParent().getWidth());
                        ((Pane) parentPane).setPrefHeight(FXThreatNode.this.elkNode.getParent().getHeight());
                    }
                }
            };
            // The parent is laid out rather than this node alone, since ports and edges connect
            // siblings.
            layoutEngine.layout(elkNode.getParent(), progressMonitor);
        }
    }

    /**
     * Returns this for chaining. Each add fires the list listeners, so the score, title and rows
     * are rebuilt once per added item.
     */
    public FXThreatNode addThreatItem(ThreatItem item) {
        threatItems.add(item);
        return this;
    }

    public FXThreatNode setReadOnly(boolean readOnly) {
        this.readOnly.set(readOnly);
        return this;
    }

    /**
     * Links in both directions: this view keeps the ElkNode, and the ElkNode stores this view
     * under THREAT_ITEM_FXNODE.
     */
    public FXThreatNode setElkNode(ElkNode elkNode) {
        this.elkNode = elkNode;
        elkNode.setProperty(THREAT_ITEM_FXNODE, this);
        return this;
    }

    public ElkNode getElkNode() {
        return elkNode;
    }

    /**
     * Moves this node to the coordinates ELK computed and refreshes its ports and edges. A node
     * that has not been sized yet is not placed.
     */
    public void updateLayout() {
        if (elkNode != null && getWidth() > 0 && getHeight() > 0) {
            layoutXProperty().set(elkNode.getX());
            layoutYProperty().set(elkNode.getY());

            updateEdges();
        }
    }

    /**
     * Creates a rectangle for each ElkPort that has none yet, so repeated calls add no duplicates;
     * updateEdges sets the positions later.
     */
    public void drawPorts() {
        for (ElkPort port : elkNode.getPorts()) {
            if (port.getProperty(RECT) == null) {
                Rectangle portRect = getPortInstance();
                port.setProperty(RECT, portRect);
                getChildren().add(portRect);
            }
        }
    }

    /**
     * Places each port's rectangle inside this node according to its side and sets the ELK port
     * anchor, then creates or re-renders an FXEdge for each incoming edge. Ports without a
     * rectangle, such as before drawPorts has run, are skipped.
     */
    public void updateEdges() {
        for (ElkPort port : elkNode.getPorts()) {

            Rectangle portRect = port.getProperty(RECT);
            if (null == portRect) {
                continue;
            }

            // Every port needs PORT_SIDE set, since switching on a null enum throws a
            // NullPointerException.
            PortSide portSide = port.getProperty(CoreOptions.PORT_SIDE);

            switch (portSide) {
                // Top side: y is fixed at 5 and x comes from ELK.
                case NORTH:
                    portRect.setX(port.getX());
                    portRect.setY(5);
                    port.setProperty(CoreOptions.PORT_ANCHOR, new KVector(PORT_DIMENSION / 2, PORT_DIMENSION / 2 + 2));
                    break;
                // Bottom side: the square is raised by PORT_DIMENSION + ANCHOR_DISTANCE / 2 = 15
                // from the ELK y, so it is drawn inside the node.
                case SOUTH:
                    portRect.setX(port.getX());
                    portRect.setY(port.getY() - (PORT_DIMENSION + ANCHOR_DISTANCE / 2));
                    port.setProperty(CoreOptions.PORT_ANCHOR, new KVector(PORT_DIMENSION / 2, 0));
                    break;
                // Right side: shifted left by 15, so a port at x = 200 is drawn at x = 185.
                case EAST:
                    portRect.setX(port.getX() - (PORT_DIMENSION + ANCHOR_DISTANCE / 2));
                    portRect.setY(port.getY());
                    port.setProperty(CoreOptions.PORT_ANCHOR, new KVector(-3, PORT_DIMENSION / 2));
                    break;
                // Left side: x is fixed at 5 and y comes from ELK.
                case WEST:
                    portRect.setX(ANCHOR_DISTANCE / 2);
                    portRect.setY(port.getY());
                    port.setProperty(CoreOptions.PORT_ANCHOR, new KVector(ANCHOR_DISTANCE / 2, PORT_DIMENSION / 2 - 3));
                    break;
            }

            // Edges are drawn from the node that owns their target port. The FXEdge goes into the
            // parent Pane rather than this node, so it can span between nodes; this requires the
            // node to be inside a Pane already.
            for (ElkEdge e : port.getIncomingEdges()) {
                if (e.getProperty(EDGE) == null) {

                    FXEdge fxEdge = new FXEdge();
                    ((Pane) this.getParent()).getChildren().add(fxEdge);
                    e.setProperty(EDGE, fxEdge);
                    fxEdge.renderEdge(e);
                } else {
                    FXEdge fxEdge = e.getProperty(EDGE);
                    fxEdge.renderEdge(e);
                }
            }
        }
    }

    public BooleanProperty isPrimaryProperty() {
        return isPrimary;
    }

    /**
     * Attaches the listeners that keep the node's appearance in step with its state; it is called
     * once, from initExtended.
     */
    private void updateGraphEntryBindings() {
        // The selection colour takes precedence. On deselection the shadow falls back to the
        // primary or gray colour depending on isPrimary.
        isSelected.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                dropShadow.setColor(CTColor.SELECTED_BORDER);
            } else if (isPrimary.get()) {
                dropShadow.setColor(CTColor.PRIMARY_BORDER);
            } else {
                dropShadow.setColor(CTColor.GRAY_BORDER);
            }
        });

        // A change to isPrimary sets the colour directly, even while the node is selected.
        isPrimary.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                dropShadow.setColor(CTColor.PRIMARY_BORDER);
            } else {
                dropShadow.setColor(CTColor.GRAY_BORDER);
            }
        });

        // Adds or removes the header combo box as isCheckboxAvailable flips; the contains check
        // avoids a duplicate child.
        isCheckboxAvailable.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                if (!hbox.getChildren().contains(scoreComboBox)) {
                    hbox.getChildren().add(scoreComboBox);
                }
            } else {
                hbox.getChildren().remove(scoreComboBox);
            }
        });

        aggregateScore.addListener((ChangeListener<CTScore>) (observable, oldValue, newValue) -> updateGlobalScoreIcon(newValue));

        // With one item, the title is its type's display name. With several, the title adds the
        // count, so three items give " (3)" after the first item's type name; the toggle appears
        // and the expanded box is rebuilt with one new Row per item. setEventBus hands the bus
        // only to Rows that exist at that moment.
        sortedThreatItems.addListener((ListChangeListener<ThreatItem>) change -> {
            // Single item handling
            if (change.getList().size() == 1) {
                ThreatItem item = change.getList().get(0);
                title.setText(item.getThreatItemType().getDisplayName());
                updateThreatDescription(item);
            }
            // Group handling
            if (change.getList().size() > 1) {
                ThreatItem firstItem = change.getList().get(0);
                title.setText(firstItem.getThreatItemType().getDisplayName() + " (" + change.getList().size() + ")");
                if (!hbox.getChildren().contains(toggleControl)) {
                    hbox.getChildren().add(toggleControl);
                }
                updateThreatDescription(firstItem);

                expandedVbox.getChildren().clear();
                for (ThreatItem threatItem : change.getList()) {
                    expandedVbox.getChildren().add(new Row(threatItem, readOnly.get()));
                }
            }
        });
    }

    /**
     * The score's style class picks the icon. For "transparentIcon" the score label is removed;
     * otherwise it is put back at the front of descHbox.
     */
    private void updateGlobalScoreIcon(CTScore score) {
        scoreIcon.getStyleClass().clear();
        scoreIcon.getStyleClass().add(score.getStyleClass());

        if ("transparentIcon".equals(score.getStyleClass())) {
            descHbox.getChildren().remove(scoreLabel);
        } else {
            if (!descHbox.getChildren().contains(scoreLabel)) {
                descHbox.getChildren().add(0, scoreLabel);
            }
        }
    }

    /**
     * Row 1 defaults to the item name. Rows 2 and 3 are removed first and re-added only for types
     * that fill them, so text from an earlier item does not linger.
     */
    private void updateThreatDescription(ThreatItem threatItem) {

        labelRow1.setText(threatItem.getItemName());
        expandedDescLabel.setText(threatItem.getItemName());

        descVbox.getChildren().remove(labelRow2);
        descVbox.getChildren().remove(labelRow3);
        switch (threatItem.getThreatItemType()) {
            case ACTIVE_CONNECTION:
                // Uses the remote host identifier and falls back to the remote IP when it is
                // blank; for example, a blank identifier with port 443 shows the IP followed by
                // ":443".
                String remoteHost = StringUtils.isNotBlank(((CTActiveConnection) threatItem).getRemoteHostIdentifier()) ? ((CTActiveConnection) threatItem).getRemoteHostIdentifier() : ((CTActiveConnection) threatItem).getRemoteIP();
                labelRow1.setText(remoteHost + ":" + ((CTActiveConnection) threatItem).getRemotePort());
                labelRow2.setText("Direction: " + WordUtils.capitalize(((CTActiveConnection) threatItem).getRelativeDirection().getDisplayString()));
                descVbox.getChildren().add(labelRow2);
                break;
            case STARTUP_ITEMS:
                labelRow2.setText("Source: " + ((CTStartupItems) threatItem).getSourceInfo().getDisplayName());
                descVbox.getChildren().add(labelRow2);
                break;
            case PROCESSES_CONFIG:
                labelRow2.setText("Source: " + ((CTProcessConfig) threatItem).getSourceInfo().getDisplayName());
                labelRow3.setText("Ran at: " + TimestampUtil.formatForDisplay(((CTProcessConfig) threatItem).getLatestTime()));
                descVbox.getChildren().add(labelRow2);
                descVbox.getChildren().add(labelRow3);
                break;
        }
    }

    /**
     * Returns false for the five listed scores and true for every other score.
     */
    private boolean isScoreUpdateable(CTScore score) {
        switch (score) {
            case LIKELY_NOTABLE_MANUAL:
            case LIKELY_NOTABLE:
            case NOTABLE_MANUAL:
            case NOTABLE:
            case NONE_MANUAL:
                return false;
            default:
                return true;

        }
    }

    /**
     * A group node is selected through the first item of its sorted view.
     */
    void threatItemSelected(MouseEvent event) {
        if (Objects.nonNull(sortedThreatItems.get(0))) {
            getEventBus().post(new GraphItemSelected(sortedThreatItems.get(0), this));
        }
    }

    /**
     * Also hands the bus to the Rows already present in expandedVbox.
     */
    @Override
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
        for (Node node : expandedVbox.getChildren()) {
            if (node instanceof InterComponentEventPublisher) {
                ((InterComponentEventPublisher) node).setEventBus(eventBus);
            }
        }
    }

    @Override
    public EventBus getEventBus() {
        return this.eventBus;
    }

    /**
     * Runs on the FX thread and ignores events published by any FXThreatNode. A group forwards the
     * event to each Row, which matches it by record id; a single node updates its combo box only
     * when the record id is its item's.
     */
    @Subscribe
    public void handle(ItemChecked ic) {
        FXUtils.executeOnFxThread(() -> {
            if (!ic.isPublishedBy(FXThreatNode.class)) {
                if (isGroup.get()) {
                    for (Node node : expandedVbox.getChildren()) {
                        if (node instanceof Row) {
                            ((Row) node).handle(ic);
                        }
                    }
                } else {
                    if (ic.get().getRecordId().equals(threatItems.get(0).getRecordId())) {
                        // updates combo-box without triggering new 'checked' event
                        externalICEvtInProgress.set(true);
                        scoreComboBox.getSelectionModel().select(ic.getMarkedScore().getDisplayName());
                        externalICEvtInProgress.set(false);
                    }
                }
            }
        });
    }

    /**
     * This node is selected when it published the event itself or when one of its Rows holds the
     * selected record id. For example, a Row click posts with the Row as publisher, and the group
     * still highlights because the ids match. Each Row then updates its own highlight.
     */
    @Subscribe
    public void handle(GraphItemSelected gs) {
        if (gs.isPublishedBy(this)) {
            isSelected.set(true);
        } else {
            boolean anyMatch = expandedVbox.getChildren().stream()
                    .filter(node -> node instanceof Row)
                    .map(r -> (Row) r)
                    .map(Row::getRecordId)
                    .anyMatch(rid -> rid.equals(gs.get().getRecordId()));
            isSelected.set(anyMatch);
        }

        for (Node node : expandedVbox.getChildren()) {
            if (node instanceof Row) {
                ((Row) node).handle(gs);
            }
        }
    }


    /**
     * Shows the option's icon through its style class with empty text; for an empty cell (null
     * item) both graphic and text stay cleared.
     */
    public static class ScoreListCell extends ListCell<String> {
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setGraphic(null);
            setText(null);
            if (item != null) {
                ImageView image = new ImageView();

                RecommendThreatControl.MarkAsOption option = RecommendThreatControl.MarkAsOption.fromDisplayName(item);

                image.getStyleClass().add(option.getStyleClass());
                setAlignment(Pos.CENTER);
                setGraphic(image);
                setText("");
            }
        }
    }

    /**
     * One line in a group's expanded list: a score icon with text and, unless read-only, its own
     * combo box that posts ItemChecked for this row's item.
     */
    public static class Row extends HBox implements InterComponentEventPublisher {
        protected final Label rowScoreLabel;
        protected final ImageView rowScoreIcon;
        private BooleanProperty isRowSelected = new SimpleBooleanProperty();
        private final ComboBox<String> scoreComboBox;
        private final boolean readOnly;
        private final ThreatItem _item;
        /**
         * Same role as externalICEvtInProgress, for this row's combo box.
         */
        private final AtomicBoolean extEventInProg = new AtomicBoolean(false);

        private EventBus rowEventBus;

        Row(ThreatItem item, boolean readOnly) {
            _item = item;
            rowScoreLabel = new Label();
            rowScoreIcon = new ImageView();

            this.readOnly = readOnly;

            scoreComboBox = new ComboBox<>();
            scoreComboBox.getStyleClass().add("scoreComboBox");
            scoreComboBox.setItems(FXCollections.observableArrayList("Bad", "Suspicious", "No Change"));
            scoreComboBox.getSelectionModel().select("No Change");

            scoreComboBox.setButtonCell(new ScoreListCell());
            scoreComboBox.setCellFactory(listView -> new ScoreListCell());

            setAlignment(Pos.CENTER_LEFT);
            // Posts the selection of this row's item and consumes the click so that ancestor
            // handlers do not also receive it. rowEventBus must be set before the first click.
            setOnMouseClicked(mouseEvent -> {
                rowEventBus.post(new GraphItemSelected(item, this));
                mouseEvent.consume();
            });

            setSpacing(5);
            HBox.setHgrow(rowScoreLabel, Priority.ALWAYS);
            rowScoreLabel.setLineSpacing(2.0);
            rowScoreLabel.setMaxHeight(Double.MAX_VALUE);
            rowScoreLabel.setMaxWidth(Double.MAX_VALUE);
            rowScoreLabel.setMouseTransparent(true);
            rowScoreLabel.setTextOverrun(OverrunStyle.CENTER_WORD_ELLIPSIS);
            rowScoreLabel.setWrapText(true);
            rowScoreIcon.setPickOnBounds(true);
            rowScoreIcon.setPreserveRatio(true);
            rowScoreLabel.setGraphic(rowScoreIcon);
            setPadding(new Insets(5.0, 0.0, 5.0, 5.0));
            getChildren().add(rowScoreLabel);

            if (!readOnly) {
                getChildren().add(scoreComboBox);
            }

            // Only listening ports and processes get text; for other types the label shows just
            // the icon.
            switch (item.getThreatItemType()) {
                case LISTENING_PORT:
                    CTListeningPort prt = (CTListeningPort) item;
                    // The connection type is upper-cased, with " (v6)" added for IPv6, so "tcp"
                    // over IPv6 becomes "TCP (v6)".
                    rowScoreLabel.setText(prt.getConnectionType().toUpperCase(Locale.ENGLISH) + (prt.isIPV6() ? " (v6)" : ""));
                    break;
                case PROCESSES:
                    rowScoreLabel.setText("Ran at: " + TimestampUtil.formatForDisplay(((CTProcessInstance) item).getStartTime()));
                    break;
            }
            rowScoreIcon.getStyleClass().clear();
            // The icon shows this item's own score, not the group's aggregate.
            rowScoreIcon.getStyleClass().add(item.getScore().getStyleClass());

            scoreComboBox.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                if (!extEventInProg.get()) {
                    if (Objects.nonNull(item)) {
                        // Outgoing Threat Item Checked Event
                        getEventBus().post(new ItemChecked(item, RecommendThreatControl.MarkAsOption.fromDisplayName(newValue), this));
                    }
                } else {
                    extEventInProg.set(false);
                }
            });

            // A purple border marks the row holding the selected record.
            isRowSelected.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                if (newValue) {
                    setStyle("-fx-border-color:#a094ff");
                } else {
                    setStyle("");
                }

            });
        }

        // Incoming Threat Item Checked Event
        public void handle(ItemChecked ic) {
            // Skips events published by any Row, including this one, and updates the combo box
            // only for a matching record id.
            FXUtils.executeOnFxThread(() -> {
                if (!ic.isPublishedBy(Row.class)) {
                    if (ic.get().getRecordId().equals(_item.getRecordId())) {
                        // updates combo-box without triggering new 'checked' event
                        extEventInProg.set(true);
                        scoreComboBox.getSelectionModel().select(ic.getMarkedScore().getDisplayName());
                        extEventInProg.set(false);
                    }
                }
            });
        }

        // Incoming Graph Item Selected Event
        public void handle(GraphItemSelected ic) {
            // Every Row re-evaluates, so selecting a different record clears this row's highlight.
            FXUtils.executeOnFxThread(() -> {
                if (ic.get().getRecordId().equals(_item.getRecordId())) {
                    isRowSelected.set(true);
                } else {
                    isRowSelected.set(false);
                }
            });
        }

        @Override
        public void setEventBus(EventBus eventBus) {
            rowEventBus = eventBus;
        }

        @Override
        public EventBus getEventBus() {
            return rowEventBus;
        }

        /**
         * Used by the enclosing node to match selection events against its group members.
         */
        public Long getRecordId() {
            return _item.getRecordId();
        }
    }
}
