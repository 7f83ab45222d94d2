package com.dorrolia.df.cybertriage.ui.graphview;

import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.ThreatTypeName;
import com.dorrolia.df.cybertriage.ui.controls.suppliers.RelatedDataSupplier;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.elk.alg.layered.options.LayeredMetaDataProvider;
import org.eclipse.elk.alg.layered.options.LayeredOptions;
import org.eclipse.elk.alg.layered.options.SplineRoutingMode;
import org.eclipse.elk.core.data.ILayoutMetaDataProvider;
import org.eclipse.elk.core.data.LayoutMetaDataService;
import org.eclipse.elk.core.options.CoreOptions;
import org.eclipse.elk.core.options.Direction;
import org.eclipse.elk.core.options.EdgeRouting;
import org.eclipse.elk.core.options.EdgeType;
import org.eclipse.elk.core.options.HierarchyHandling;
import org.eclipse.elk.graph.ElkNode;
import org.eclipse.elk.graph.ElkPort;
import org.eclipse.elk.graph.properties.IProperty;
import org.eclipse.elk.graph.properties.Property;
import org.eclipse.elk.graph.util.ElkGraphUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderingEngine {

    static {
        // Add ELK Layered algorithm as known layout algorithm
        LayoutMetaDataService service = LayoutMetaDataService.getInstance();
        // Registers the layered algorithm once per class load so the id "org.eclipse.elk.layered"
        // set in the constructor resolves when ELK lays out the graph.
        service.registerLayoutMetaDataProviders(new ILayoutMetaDataProvider[]{new LayeredMetaDataProvider()});
    }
    private static final Logger LOGGER = LoggerFactory.getLogger(RenderingEngine.class.getName());
    /**
     * Stored on an ELK node to hold its single output port, so every edge leaving that node starts
     * from the same port.
     */
    public static final IProperty<ElkPort> OUT_PORT = new Property<>("com.dorrolia.df.cybertriage.fx.port");
    private EventBus eventBus;
    private final ElkNode graph;
    private ThreatItem rootThreatItem;
    private List<ThreatItem> relatedItems;
    private List<FXThreatNode> fxNodes = new ArrayList<>();
    private Set<Long> processedThreatItemsRIDs = new HashSet<>();
    /**
     * Only items whose record ids are in this set are placed in the graph; anything else the
     * traversal reaches is skipped.
     */
    private Set<Long> relatedThreatItemsRIDs = new HashSet<>();
    private boolean readOnly = false;

    public RenderingEngine() {
        graph = ElkGraphUtil.createGraph();
        // Top-down layered layout with directed spline edges; INCLUDE_CHILDREN lays out nested ELK
        // nodes together with the top level.
        graph.setProperty(CoreOptions.ALGORITHM, "org.eclipse.elk.layered");
        graph.setProperty(CoreOptions.DIRECTION, Direction.DOWN);
        graph.setProperty(CoreOptions.EDGE_TYPE, EdgeType.DIRECTED);
        graph.setProperty(CoreOptions.SPACING_NODE_NODE, 10.0);
        graph.setProperty(CoreOptions.EDGE_ROUTING, EdgeRouting.SPLINES);
        graph.setProperty(LayeredOptions.HIERARCHY_HANDLING, HierarchyHandling.INCLUDE_CHILDREN);
        graph.setProperty(LayeredOptions.EDGE_ROUTING, EdgeRouting.SPLINES);
        graph.setProperty(LayeredOptions.EDGE_ROUTING_SPLINES_MODE, SplineRoutingMode.SLOPPY);
    }

    public RenderingEngine setRootThreatItem(ThreatItem i) {
        rootThreatItem = i;
        return this;
    }

    public RenderingEngine setFirstlevelRelations(List<ThreatItem> relatedItems) {
        this.relatedItems = List.copyOf(relatedItems);
        // Ids are added to what is already there, so a second call extends the allowed set rather
        // than replacing it.
        relatedThreatItemsRIDs.addAll(relatedItems.stream().map(i -> i.getRecordId()).collect(Collectors.toSet()));
        return this;
    }

    public RenderingEngine setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
        return this;
    }

    public RenderingEngine setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    /**
     * Unsubscribes a subscriber from the event bus (to avoid memory leaks)
     *
     * @param region the node that may be subscribed to the event bus
     */
    private void unsbscribeFromEventBus(Object region) {
        //If it's an event subscriber unsubscribe it.
        if (InterComponentEventSubscriber.isSubscriber(region) && null != eventBus) {
            try {
                eventBus.unregister(region);
            } catch (IllegalArgumentException ex) {
                LOGGER.error("Cannot unregister an object that is not already registered ", ex);
            }
        }
    }

    /**
     * Display the visual layout of threat items as a graph with each node representing a collection of threat items that are
     * related.
     *
     * @param fxRootPane the target pane to display the output
     */
    public void renderGraphView(Pane fxRootPane) {
        /*
         * Unsubscribe the nodes that are subscribed to event-bus as refreshing them creates new nodes
         */
        for (Node node : fxRootPane.getChildren()) {
            // Must run before the clear below, because after it the old nodes are gone from the
            // pane but the bus still holds them.
            unsbscribeFromEventBus(node);
        }

        fxRootPane.getChildren().clear();

        // Skip graphing when there are more than 40 related items
        if (relatedItems.size() > 40) {
            fxRootPane.getChildren().add(new Label("Too many items to graph."));
            return;
        }

        ElkNode elkRoot = ElkGraphUtil.createNode(graph);
        FXThreatNode fxRootThreatNode = new FXThreatNode()
                .addThreatItem(rootThreatItem)
                .setElkNode(elkRoot)
                .setReadOnly(readOnly);
        fxRootThreatNode.isPrimaryProperty().set(true);
        fxNodes.add(fxRootThreatNode);
        // Marking the root as processed keeps the traversal from adding it again when a related
        // item links back to it.
        processedThreatItemsRIDs.add(rootThreatItem.getRecordId());

        renderNodesBF(rootThreatItem, elkRoot);

        // Nodes are registered and added only after the traversal, once grouping has settled which
        // FXThreatNodes exist.
        for (FXThreatNode fxNode : fxNodes) {
            if (Objects.nonNull(eventBus)) {
                eventBus.register(fxNode);
                fxNode.setEventBus(eventBus);
            }
            fxRootPane.getChildren().add(fxNode);
            fxNode.drawPorts();
        }
        fxRootThreatNode.threatItemSelected(null); //Resets the root node.
    }

    /**
     * Return the items that are directly related to the given node, sorted by type display name
     *
     * @param rootThreatItem the node to compute children for
     * @return the list of related items
     */
    private List<ThreatItem> getRelatedThreatItems(ThreatItem rootThreatItem) {
        RelatedDataSupplier rds = new RelatedDataSupplier();
        rds.setSelectedThreatItem(rootThreatItem);
        // Sorting by type display name puts items of the same type next to each other, which the
        // grouping step in renderNodesBF relies on.
        return rds.getFirstLevelRelatedThreatItems().stream()
                .sorted((i1, i2) -> i1.getThreatItemType().getDisplayName().compareTo(
                        i2.getThreatItemType().getDisplayName()))
                .collect(Collectors.toList());
    }

    /**
     * Uses breadth-first traversal to add nodes to the graph
     *
     * @param rootThreatItem the node to start with
     * @param rootELK the input top node
     */
    private void renderNodesBF(ThreatItem rootThreatItem, ElkNode rootELK) {
        Queue<Pair<ThreatItem, ElkNode>> itemQueue = new LinkedList<>();
        // Each entry pairs an item with the ELK node it should be drawn under.
        getRelatedThreatItems(rootThreatItem).forEach(i -> itemQueue.offer(Pair.of(i, rootELK)));

        Pair<ThreatItem, FXThreatNode> previousNode = null;
        ElkNode previousParent = null;
        while (itemQueue.peek() != null) {
            Pair<ThreatItem, ElkNode> entry = itemQueue.poll();
            ThreatItem cItem = entry.getKey();
            ElkNode cElkRoot = entry.getValue();

            // An item can be queued by several parents before it is placed, so duplicates are
            // dropped here as well as when queuing.
            if (processedThreatItemsRIDs.contains(cItem.getRecordId())
                    || !relatedThreatItemsRIDs.contains(cItem.getRecordId())) {
                continue;
            }

            // The output port is created lazily the first time a node gets a child, then reused
            // for all its edges.
            ElkPort elkOutPort = cElkRoot.getProperty(OUT_PORT);
            if (null == elkOutPort) {
                elkOutPort = ElkGraphUtil.createPort(cElkRoot);
                updatePortProperties(elkOutPort);

                cElkRoot.setProperty(OUT_PORT, elkOutPort);
            }

            /* Consecutive items of the same type may be merged into one node instead of adding a new node.
             Items are sorted by type, so items of the same type are next to each other.
             Items that are merged:
                1. Process configs.
                2. Listening ports with the same local port.
             */
            boolean addToGroup = false;
            ElkNode elkChild = null;
            FXThreatNode cNode = null;
            // Only the item processed just before is compared, so same-type items separated by
            // another type end up in separate nodes.
            if (Objects.nonNull(previousNode) && previousParent == cElkRoot
                    && previousNode.getLeft().getThreatItemType() == cItem.getThreatItemType()) {
                if (previousNode.getLeft().getThreatItemType() == ThreatTypeName.PROCESSES_CONFIG) {
                    addToGroup = true;
                }
                // Both items have type LISTENING_PORT here, so the casts assume that type is
                // always a CTListeningPort.
                if (previousNode.getLeft().getThreatItemType() == ThreatTypeName.LISTENING_PORT
                        && ((CTListeningPort) previousNode.getLeft()).getLocalPort() == (((CTListeningPort) cItem).getLocalPort())) {
                    addToGroup = true;
                }
            }
            if (addToGroup) {
                // A grouped item gets no new ELK node or edge; it shares the existing node and
                // that node's incoming edge.
                previousNode.getRight().addThreatItem(cItem);
                cNode = previousNode.getRight();
                elkChild = previousNode.getRight().getElkNode();
            } else {
                elkChild = ElkGraphUtil.createNode(graph);
                cNode = new FXThreatNode().addThreatItem(cItem)
                        .setElkNode(elkChild).setReadOnly(readOnly);
                ElkPort inpPort = ElkGraphUtil.createPort(elkChild);
                updatePortProperties(inpPort);

                ElkGraphUtil.createSimpleEdge(elkOutPort, inpPort);
                fxNodes.add(cNode);
            }
            processedThreatItemsRIDs.add(cItem.getRecordId());
            previousNode = Pair.of(cItem, cNode);
            previousParent = cElkRoot;

            for (ThreatItem i1 : getRelatedThreatItems(cItem)) {
                if (!processedThreatItemsRIDs.contains(i1.getRecordId())) {
                    // Children are queued under elkChild, so items reached through a grouped item
                    // hang from the group's node.
                    itemQueue.offer(Pair.of(i1, elkChild));
                }
            }

        }
    }

    /**
     * Sets the port size.
     *
     * @param port the port to update
     */
    private void updatePortProperties(ElkPort port) {
        // Ports are 5 by 5 layout units.
        port.setDimensions(5.0, 5.0);
    }
}
