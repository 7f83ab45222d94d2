/*
 * Renders one process instance as a box in a laid-out process tree, pairing an ELK layout node
 * with a JavaFX pane loaded from FXProcessNode.fxml, which uses this object as both root and
 * controller. Size changes are written back to the ElkNode and trigger a new layout through the
 * rendering engine; after layout, updateLayout copies the computed position onto the pane and
 * places port rectangles and incoming edges. Clicks and the children link publish selection and
 * expand events on the shared EventBus, and the subscribed handlers update the selection highlight
 * and the score icon. setElkNode must be called before drawPorts or updateEdges.
 */
package com.dorrolia.df.cybertriage.ui.graphview;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.event.session.ThreatItemScoreChangeEvent;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.fx.event.GraphItemExpandEvent;
import com.dorrolia.fx.event.GraphItemSelected;
import com.dorrolia.fx.event.InterComponentEventPublisher;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.event.WrappedRelayEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

import org.eclipse.elk.core.math.KVector;
import org.eclipse.elk.core.options.CoreOptions;
import org.eclipse.elk.core.options.PortSide;
import org.eclipse.elk.graph.ElkEdge;
import org.eclipse.elk.graph.ElkNode;
import org.eclipse.elk.graph.ElkPort;
import org.eclipse.elk.graph.properties.IProperty;
import org.eclipse.elk.graph.properties.Property;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FXProcessNode extends AnchorPane implements InterComponentEventPublisher, InterComponentEventSubscriber {

	private static final Logger LOGGER = LoggerFactory.getLogger(FXProcessNode.class);
	
    @FXML
    private AnchorPane controlAnchorPane;	
	
    @FXML
    private VBox contentBox;

    @FXML
    private HBox hbox;

    @FXML
    private Label title;

    @FXML
    private Label scoreLabel;

    @FXML
    private ImageView scoreIcon;

    @FXML
    private HBox childrenHBox;

    @FXML
    private Hyperlink numChildrenHyperlink;

    /**
     * Shadow around contentBox; its color shows the node state: selected, primary or plain gray.
     */
    private DropShadow dropShadow;
    
    // Property on the ElkNode pointing back to this node
    public static final IProperty<FXProcessNode> THREAT_ITEM_FXNODE = new Property<>(
            "com.dorrolia.df.cybertriage.fx.threatitem");
    
    private EventBus eventBus;
    
	private final BooleanProperty isPrimary = new SimpleBooleanProperty(false);
	private final BooleanProperty isSelected = new SimpleBooleanProperty(false);
	private final BooleanProperty isExpanded = new SimpleBooleanProperty(false);
	private final BooleanProperty isExpandable = new SimpleBooleanProperty(false);
	
	/**
	 * Child count shown in the children link; each change adds or removes the link row through the
	 * listener in updateGraphEntryBindings.
	 */
	private final LongProperty numChildren = new SimpleLongProperty(0L);
	private CTProcessInstance processInstance;
	
	/**
	 * Layout-side twin of this pane; while it is null, size changes and updateLayout do nothing.
	 */
	private ElkNode elkNode;
	
	/**
	 * Offset, in pixels, between a port rectangle and the node edge it sits on; also used to build
	 * the port anchor vectors.
	 */
	private static final double ANCHOR_DISTANCE = 10.0;
	private static final double PORT_DIMENSION = 10.0;
	
	private ProcessTreeRenderingEngine engine;

	// Rectangle node JavaFX object
	public static final IProperty<Rectangle> RECT = new Property<>("com.dorrolia.df.cybertriage.fx.rectangle");

	// Edges on the layout canvas
	public static final IProperty<FXEdge> EDGE = new Property<>("com.dorrolia.df.cybertriage.fx.edgeline");

    @FXML
    void selectNode(MouseEvent event) {
    	threatItemSelected(event);
    }	
	
    @FXML
    void expandCollapseAction(ActionEvent event) {
		// Always posts an EXPAND event, with the parent container as publisher so only components
		// sharing that parent react; processInstance is null for the Root node.
		getEventBus().post(new GraphItemExpandEvent(processInstance, GraphItemExpandEvent.ExpandEventType.EXPAND, getParent()));
    }

    /**
     * Called by FXMLLoader after field injection, which happens inside the constructor's load
     * call, so the listeners exist before any setter runs.
     */
    @FXML
    void initialize() {
        assert controlAnchorPane != null : "fx:id=\"controlAnchorPane\" was not injected: check your FXML file 'FXProcessNode.fxml'.";
        assert contentBox != null : "fx:id=\"contentBox\" was not injected: check your FXML file 'FXProcessNode.fxml'.";
        assert hbox != null : "fx:id=\"hbox\" was not injected: check your FXML file 'FXProcessNode.fxml'.";
        assert title != null : "fx:id=\"title\" was not injected: check your FXML file 'FXProcessNode.fxml'.";
        assert scoreLabel != null : "fx:id=\"scoreLabel\" was not injected: check your FXML file 'FXProcessNode.fxml'.";
        assert scoreIcon != null : "fx:id=\"scoreIcon\" was not injected: check your FXML file 'FXProcessNode.fxml'.";
        assert childrenHBox != null : "fx:id=\"childrenHBox\" was not injected: check your FXML file 'FXProcessNode.fxml'.";
        assert numChildrenHyperlink != null : "fx:id=\"numChildrenHyperlink\" was not injected: check your FXML file 'FXProcessNode.fxml'.";

        initExtended();
    }

	/**
	 * The pane itself is both fx:root and controller; if loading fails the error is only logged
	 * and the injected fields stay null.
	 */
	private void loadFxml() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("FXProcessNode.fxml"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		} catch (IOException exception) {
			LOGGER.error("FXProcessNode fxml load failed.", exception);
		}
	}
	
	//Constructor
	public FXProcessNode() {
		super();
		loadFxml();
	}

	/**
	 * Builds a 10 x 10 gray rounded square used as the visible marker of one ELK port.
	 */
	private Rectangle getPortInstance() {
		Rectangle rectangle = new Rectangle();
		rectangle.setArcHeight(3.0);
		rectangle.setArcWidth(3.0);
		rectangle.setStrokeType(StrokeType.INSIDE);
		rectangle.setHeight(PORT_DIMENSION);
		rectangle.setWidth(PORT_DIMENSION);
		rectangle.setFill(CTColor.GRAY_BORDER);
		rectangle.setStroke(CTColor.GRAY_BORDER);
		return rectangle;
	}
	
	/**
	 * The listeners pass the latest pair of dimensions on whenever either one changes;
	 * childrenHBox starts detached and is attached only by the numChildren listener.
	 */
	private void initExtended() {
    	updateGraphEntryBindings();

		heightProperty().addListener((obs, old, newval) -> {
			updateComponentLayout(widthProperty().doubleValue(), newval.doubleValue());
		});
		widthProperty().addListener((obs, old, newval) -> {
			updateComponentLayout(newval.doubleValue(), heightProperty().doubleValue());
		});
		
		dropShadow = new DropShadow();
		dropShadow.setColor(CTColor.GRAY_BORDER);
		contentBox.setEffect(dropShadow);
		contentBox.getChildren().remove(childrenHBox);
	}

	// Rendering Lifecycle methods

	// Stores the new dimensions on the ElkNode and requests a new graph layout
	private void updateComponentLayout(double width, double height) {
		// Skips zero sizes, as before the first JavaFX layout pass, and does nothing while no
		// ElkNode is set; with no engine set, only the size is stored.
		if (height > 0 && width > 0 && null != elkNode) {
			elkNode.setDimensions(width, height);
			LOGGER.debug("Dimension Changed. ({},{})", width, height);
			if (engine != null) {
				engine.requestGraphLayout();
			}
		}
	}

	//Public methods
	public FXProcessNode setProcess(CTProcessInstance processInstance) {
    	// A null instance shows the label Root with no score icon; otherwise the id becomes
    	// processInstance_ plus the record id, e.g. processInstance_42.
    	this.processInstance = processInstance;
		if (Objects.nonNull(processInstance)) {
			title.setText(processInstance.getDisplayName());
			updateGlobalScoreIcon(processInstance.getScore());
			setId("processInstance_" + processInstance.getRecordId());
		} else {
			title.setText("Root");
			scoreIcon.getStyleClass().clear();
		}
		return this;
	}
	
	public FXProcessNode setIsExpandable(boolean isExpandable) {
		this.isExpandable.setValue(isExpandable);
		return this;
	}
	
	public FXProcessNode setRenderingEngine(ProcessTreeRenderingEngine renderingEngine) {
		this.engine = renderingEngine;
		return this;
	}
	
	/**
	 * Stores this pane on the ElkNode under THREAT_ITEM_FXNODE so layout code can reach the pane
	 * from the node; the argument must not be null.
	 */
	public FXProcessNode setElkNode(ElkNode elkNode) {
		this.elkNode = elkNode;
		this.elkNode.setProperty(THREAT_ITEM_FXNODE, this);
		return this;
	}
	
	public ElkNode getElkNode() {
		return this.elkNode;
	}

	public void updateLayout() {

		// Positions only after JavaFX has given the pane a size, so a pane not yet laid out keeps
		// its old place until the next call.
		if (elkNode != null && getWidth() > 0 && getHeight() > 0) {
			layoutXProperty().set(elkNode.getX());
			layoutYProperty().set(elkNode.getY());
			updateEdges();
		}
	}

	/**
	 * Creates one rectangle per port and records it on the port under RECT; ports that already
	 * have one are skipped, so repeated calls add no duplicates.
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

	// Positions the port rectangles, sets the port anchors and renders the incoming edges
	public void updateEdges() {
		// Ports without a rectangle, i.e. not yet passed through drawPorts, are skipped.
		for (ElkPort port : elkNode.getPorts()) {
			Rectangle portRect = port.getProperty(RECT);
			if (null == portRect) {
				continue;
			}
			PortSide portSide = port.getProperty(CoreOptions.PORT_SIDE);
			// Update Port Positions
			// -5 because fixed port dimensions are 10 x 10
			switch (portSide) {
			case EAST:
				// EAST: a port at x 100 puts the rectangle at x 85, and the anchor (-3, 5) is set
				// on the port.
				portRect.setX(port.getX() - (ANCHOR_DISTANCE + (PORT_DIMENSION / 2.0f)));
				portRect.setY(port.getY());
				port.setProperty(CoreOptions.PORT_ANCHOR, new KVector(-ANCHOR_DISTANCE + 7.0, PORT_DIMENSION / 2.0f));
				break;
			case WEST:
				// WEST: fixed x of 5 inside the pane, anchor (5, 2).
				portRect.setX(ANCHOR_DISTANCE / 2.0);
				portRect.setY(port.getY());
				port.setProperty(CoreOptions.PORT_ANCHOR, new KVector(ANCHOR_DISTANCE / 2.0, ANCHOR_DISTANCE / 5.0));
				break;

			case SOUTH:
				portRect.setX(port.getX());
				// SOUTH mirrors EAST on the vertical axis: y is port y minus 15, anchor (5, 0).
				portRect.setY(port.getY() - (ANCHOR_DISTANCE + (PORT_DIMENSION / 2.0f)));
				port.setProperty(CoreOptions.PORT_ANCHOR, new KVector(ANCHOR_DISTANCE / 2.0, 0));
				break;

			case NORTH:
				portRect.setX(port.getX());
				// NORTH: fixed y of 5, anchor (5, 7).
				portRect.setY(ANCHOR_DISTANCE / 2.0);
				port.setProperty(CoreOptions.PORT_ANCHOR, new KVector(ANCHOR_DISTANCE / 2.0, ANCHOR_DISTANCE / 2 + 2));
				break;

			default:
				break;
			}
			// Only incoming edges are drawn, so each edge is rendered by the node at its target;
			// its FXEdge is created once, added to the parent, which must be a Pane, and kept on
			// the edge under EDGE for later re-renders.
			for (ElkEdge e : port.getIncomingEdges()) {
				if (e.getProperty(EDGE) == null) {
					FXEdge fxEdge = new FXEdge();
					((Pane)getParent()).getChildren().add(fxEdge);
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

	public BooleanProperty isExpandedProperty() {
		return isExpanded;
	}

	public LongProperty numChildrenProperty() {
		return numChildren;
	}

	public CTProcessInstance getProcessInstance() {
		return processInstance;
	}

	//Private methods and classes
	private void updateGraphEntryBindings() {
		// Shadow color priority: selected first, then primary, then gray.
		isSelected.addListener((obs, old, newval) -> {
			if (newval == true) {
				dropShadow.setColor(CTColor.SELECTED_BORDER);
			} else if (isPrimary.get() == true) {
				dropShadow.setColor(CTColor.PRIMARY_BORDER);
			} else {
				dropShadow.setColor(CTColor.GRAY_BORDER);
			}
		});

		// A change of primary sets the color directly, even while the node is selected.
		isPrimary.addListener((obs, old, newval) -> {
			if (newval == true) {
				dropShadow.setColor(CTColor.PRIMARY_BORDER);
			} else {
				dropShadow.setColor(CTColor.GRAY_BORDER);
			}
		});

		// One child shows "1 child", three show "3 children"; zero clears the text and detaches
		// the row.
		numChildren.addListener((obs, old, newval) -> {
			long num = newval.longValue();
			if (num > 0) {
				if (num == 1) {
					numChildrenHyperlink.setText("1 child");
				} else if (num > 1) {
					numChildrenHyperlink.setText(String.format("%d children", num));
				}
				// The row is attached only if the node is expandable when the count changes;
				// setting isExpandable later does not attach it.
				if (!contentBox.getChildren().contains(childrenHBox) && isExpandable.get() == true) {
					contentBox.getChildren().add(childrenHBox);
				}
			} else {
				numChildrenHyperlink.setText("");
				if (contentBox.getChildren().contains(childrenHBox)) {
					contentBox.getChildren().remove(childrenHBox);
				}
			}
		});

		isExpanded.addListener((obs, old, newval) -> {
			// An expanded node disables its children link, so it cannot be clicked again while
			// expanded.
			numChildrenHyperlink.setDisable(newval);
		});
	}
	
	/**
	 * Replaces all style classes so only the current score's class applies.
	 */
	private void updateGlobalScoreIcon(CTScore score) {
		scoreIcon.getStyleClass().clear();
		scoreIcon.getStyleClass().add( score.getStyleClass());
	}

	void threatItemSelected(MouseEvent event) {
		// The Root node has no process instance and publishes no selection.
		if (Objects.nonNull(processInstance)) {
			getEventBus().post(new GraphItemSelected(processInstance, getParent()));
		}
	}

	@Override
	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public EventBus getEventBus() {
		return eventBus;
	}

	@Subscribe
	public void handle(GraphItemSelected gs) {
		// only handle events published by our parent
		if (gs.isPublishedBy(getParent())) {
			// only handle events directed at our threat item
			if (gs.get() == processInstance) {
				isSelected.set(true);
			} else {
				isSelected.set(false);
			}
		}
	}
	
	@Subscribe 
	public void handle(WrappedRelayEvent event) {
		// Only score changes for this node's record id are acted on; the instance is replaced by
		// the cached item, cast to CTProcessInstance, and the icon is redrawn, while a cache miss
		// keeps the old instance and icon.
		if(event.getEvent() instanceof ThreatItemScoreChangeEvent) {
			Long threatItemUUID =  ((ThreatItemScoreChangeEvent)event.getEvent()).getThreatItemUUID();
			Long collectionId = ((ThreatItemScoreChangeEvent)event.getEvent()).getCollectionId();
			if (processInstance != null && Objects.equals(processInstance.getRecordId(), threatItemUUID)) {
				//threat icon has changed
				Optional<ThreatItem> threatItemOpt = CachedSessionItems.get().getItemsFromCache(collectionId, threatItemUUID);				
				if(threatItemOpt.isPresent()) {					
					this.processInstance = (CTProcessInstance) threatItemOpt.get();
					updateGlobalScoreIcon(processInstance.getScore());					
				}
			}
		}
	}
}
