/*
 * Builds a top-down layered ELK graph of process instances with a matching FXProcessNode for each,
 * then runs ELK layout in a background JavaFX Service and copies the computed positions back into
 * the FX nodes. Callers configure it through the chained setters (processes, roots, highlighted or
 * expanded process, event bus), call renderGraphView to rebuild the ELK graph and the pane's
 * children, and then call requestGraphLayout to position them. Parent and child are linked when a
 * process's PPID equals another's PID and its start time is no earlier than that process's start,
 * and the same test is used for children, roots and ancestor walks. The ELK graph is built on the
 * calling thread, while FX node creation and pane changes are handed to the FX thread, so fxNodes,
 * the ELK graph and numChildrenMap are shared between the two.
 */
package com.dorrolia.df.cybertriage.ui.graphview;

import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.fx.event.GraphLayoutCompleted;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;
import com.google.common.eventbus.EventBus;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.elk.alg.layered.options.LayeredMetaDataProvider;
import org.eclipse.elk.alg.layered.options.LayeredOptions;
import org.eclipse.elk.alg.layered.options.SplineRoutingMode;
import org.eclipse.elk.core.RecursiveGraphLayoutEngine;
import org.eclipse.elk.core.data.ILayoutMetaDataProvider;
import org.eclipse.elk.core.data.LayoutMetaDataService;
import org.eclipse.elk.core.options.CoreOptions;
import org.eclipse.elk.core.options.Direction;
import org.eclipse.elk.core.options.EdgeRouting;
import org.eclipse.elk.core.options.EdgeType;
import org.eclipse.elk.core.options.HierarchyHandling;
import org.eclipse.elk.core.util.BasicProgressMonitor;
import org.eclipse.elk.graph.ElkNode;
import org.eclipse.elk.graph.ElkPort;
import org.eclipse.elk.graph.properties.IProperty;
import org.eclipse.elk.graph.properties.Property;
import org.eclipse.elk.graph.util.ElkGraphUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rendering engine that uses ELK (Eclipse Layout Kernel) to position processes in a tree graph.
 */
public class ProcessTreeRenderingEngine {
    private final static Logger LOGGER = LoggerFactory.getLogger(ProcessTreeRenderingEngine.class.getName());
    /**
     * Key under which an ELK node stores its outgoing port; it is set lazily in renderNodesBF.
     */
    public final static IProperty<ElkPort> OUT_PORT;
    private EventBus eventBus;
    private ElkNode graph;
    /**
     * Processes drawn at the top level; when still null, setProcesses derives them from the
     * process list.
     */
    private List<CTProcessInstance> rootProcesses;
    /**
     * Matched by reference or by record id; the matching node gets isPrimary set and, after
     * rendering, becomes highlightedProcessNode.
     */
    private CTProcessInstance highlightedProcess;
    private FXProcessNode highlightedProcessNode;
    /**
     * Only a node holding this same reference is marked expanded; when it is null, the fake root,
     * whose process is null, is the one marked.
     */
    private CTProcessInstance expandedProcess;
    /**
     * Filled by the FX-thread blocks in renderGraphView and renderNodesBF, then added to the pane
     * in a single pass; resetGraph clears it.
     */
    private final List<FXProcessNode> fxNodes = new ArrayList<>();
    /**
     * Record ids that already have a node in the current render, so a process reached twice gets
     * only one node.
     */
    private final Set<Long> processedThreatItemsRIDs = new HashSet<>();
    private final List<CTProcessInstance> processes = new ArrayList<>();
    private boolean addFakeRoot = false;
    private boolean showExpandCollapse = false;
    private Set<Long> expandedProcessIds = new HashSet<>();
    //processes that should be included in the diagram, although we might not be showing them because their parents are not expanded.
    private Set<Long> processesIdsToDisplay = new HashSet<>();
    /**
     * Total child count per record id, including children hidden from display; the fake root is
     * stored under the null key, which HashMap allows. resetGraph does not clear it, so entries
     * from earlier renders remain.
     */
    private Map<Long, Integer> numChildrenMap = new HashMap<>();
    /**
     * Pane from the last renderGraphView call, resized once layout finishes.
     */
    private Pane fxRootPane;

    static {
        // ELK resolves the algorithm id set in resetGraph through this registry, so the layered
        // provider is registered once when the class loads.
        LayoutMetaDataService service = LayoutMetaDataService.getInstance();
        service.registerLayoutMetaDataProviders(new ILayoutMetaDataProvider[] {new LayeredMetaDataProvider()});
        OUT_PORT = new Property<>("com.dorrolia.df.cybertriage.fx.port");
    }

    public ProcessTreeRenderingEngine() {
        // Builds an empty, configured graph so the engine is usable before the first render.
        resetGraph();
    }

    private void resetGraph() {
        // Each reset creates a fresh graph, so nodes from an earlier render are dropped rather
        // than reused.
        graph = ElkGraphUtil.createGraph();
        //set root graph options
        graph.setProperty(CoreOptions.ALGORITHM, "org.eclipse.elk.layered");
        graph.setProperty(CoreOptions.DIRECTION, Direction.DOWN);
        graph.setProperty(CoreOptions.EDGE_TYPE, EdgeType.DIRECTED);
        graph.setProperty(CoreOptions.SPACING_NODE_NODE, 10.0);
        graph.setProperty(CoreOptions.EDGE_ROUTING, EdgeRouting.SPLINES);
        // INCLUDE_CHILDREN lays out the whole hierarchy in one pass; here every node is created
        // directly under the graph.
        graph.setProperty(LayeredOptions.HIERARCHY_HANDLING, HierarchyHandling.INCLUDE_CHILDREN);
        graph.setProperty(LayeredOptions.EDGE_ROUTING, EdgeRouting.SPLINES);
        graph.setProperty(LayeredOptions.EDGE_ROUTING_SPLINES_MODE, SplineRoutingMode.SLOPPY);

        // Only per-render state is cleared; processesIdsToDisplay, numChildrenMap and
        // expandedProcess carry over between renders.
        fxNodes.clear();
        processedThreatItemsRIDs.clear();
    }

    /**
     * Set the top level processes to display in the graph.
     *
     * @param processes
     * @return
     */
    public ProcessTreeRenderingEngine setRootProcesses(final List<CTProcessInstance> processes) {
        // Setting roots before setProcesses stops setProcesses from computing them.
        rootProcesses = processes;
        return this;
    }

    /**
     * If set, this process will be highlighted in the graph.
     *
     * @param process
     * @return
     */
    public ProcessTreeRenderingEngine setHighlightedProcess(final CTProcessInstance process) {
        highlightedProcess = process;
        return this;
    }

    /**
     * Set the processes to include in the tree graph.
     *
     * @param processes
     * @return
     */
    public ProcessTreeRenderingEngine setProcesses(final Collection<CTProcessInstance> processes) {
        this.processes.clear();
        this.processes.addAll(processes);

        // Roots are derived only when none are set, so a second setProcesses call keeps the roots
        // derived from the first.
        if (rootProcesses == null) {
            rootProcesses = getRootProcesses(this.processes);
        }
        return this;
    }

    /**
     * With a fake root, a single node with a null process sits above all top-level processes,
     * which hang from it.
     */
    public ProcessTreeRenderingEngine addFakeRoot() {
        addFakeRoot = true;
        return this;
    }

    public ProcessTreeRenderingEngine showExpandCollapse(boolean showExpandCollapse) {
        this.showExpandCollapse = showExpandCollapse;
        return this;
    }

    public ProcessTreeRenderingEngine setEventBus(final EventBus eventBus) {
        this.eventBus = eventBus;
        return this;
    }

    /**
     * Guava's EventBus throws IllegalArgumentException when asked to unregister an object that was
     * never registered; that case is logged and the caller's loop goes on.
     */
    private void unsbscribeFromEventBus(final Object region) {
        if (InterComponentEventSubscriber.isSubscriber(region) && null != eventBus) {
            try {
                eventBus.unregister(region);
            } catch (IllegalArgumentException ex) {
                LOGGER.error("Cannot unregister an object that is not already registered ", ex);
            }
        }
    }

    /**
     * Render the process tree graph.
     * @param fxRootPane
     */
    public void renderGraphView(final Pane fxRootPane) {
        resetGraph();
        this.fxRootPane = fxRootPane;
        // The pane's children belong to the FX scene, so unsubscribing and clearing them is handed
        // to the FX thread.
        FXUtils.executeOnFxThread(() -> {
            for (Node node : fxRootPane.getChildren()) {
                unsbscribeFromEventBus(node);
            }

            fxRootPane.getChildren().clear();
        });

        // An empty display set means nothing was chosen through setProcessToExpand, so every
        // process is shown. Example: after setProcessToExpand(null) with two roots, the set holds
        // those two ids and only those two are drawn.
        if (processesIdsToDisplay.isEmpty()) {
            processes.forEach(process -> processesIdsToDisplay.add(process.getRecordId()));
        }

        // The fake root carries no process; renderNodesBF given a null process then queues every
        // displayed root beneath it.
        if (addFakeRoot) {
            final ElkNode elkRoot = ElkGraphUtil.createNode(graph);
            FXUtils.executeOnFxThread(() -> {
                final FXProcessNode fxRootThreatNode = new FXProcessNode()
                        .setProcess(null)
                        .setRenderingEngine(this)
                        .setElkNode(elkRoot)
                        .setIsExpandable(showExpandCollapse);

                fxNodes.add(fxRootThreatNode);
                fxRootThreatNode.setId("rootProcessNode");
            });
            renderNodesBF(null, elkRoot);
        } else {
            for (CTProcessInstance rootProcess : rootProcesses) {
                // A root outside the display set is skipped together with its whole subtree, since
                // descendants are reached only through it.
                if (processesIdsToDisplay.contains(rootProcess.getRecordId())) {
                    final ElkNode elkRoot = ElkGraphUtil.createNode(graph);
                    FXUtils.executeOnFxThread(() -> {
                        final FXProcessNode fxRootThreatNode = new FXProcessNode()
                                .setProcess(rootProcess)
                                .setRenderingEngine(this)
                                .setElkNode(elkRoot)
                                .setIsExpandable(showExpandCollapse);

                        if (rootProcess == highlightedProcess || (highlightedProcess != null && Objects.equals(rootProcess.getRecordId(), highlightedProcess.getRecordId()))) {
                            fxRootThreatNode.isPrimaryProperty().set(true);
                        }

                        fxNodes.add(fxRootThreatNode);
                    });
                    // Marked before the walk, so the root is not drawn again if it also turns up
                    // as another process's child.
                    processedThreatItemsRIDs.add(rootProcess.getRecordId());
                    renderNodesBF(rootProcess, elkRoot);
                }
            }
        }

        // Attaches every created node to the pane, registers it with the event bus and copies in
        // its child count and expansion state.
        FXUtils.executeOnFxThread(() -> {
            FXProcessNode primaryThreatNode = null;
            for (FXProcessNode fxNode : fxNodes) {
                if (Objects.nonNull(eventBus)) {
                    eventBus.register(fxNode);
                    fxNode.setEventBus(eventBus);
                }

                fxRootPane.getChildren().add(fxNode);
                fxNode.drawPorts();

                if (fxNode.isPrimaryProperty().get()) {
                    primaryThreatNode = fxNode;
                }

                CTProcessInstance processInstance = fxNode.getProcessInstance();
                // The fake root's process is null, so its lookup uses the null key that holds the
                // root count.
                Integer numChildren = numChildrenMap.get(processInstance != null ? processInstance.getRecordId() : null);
                fxNode.numChildrenProperty().setValue(numChildren);

                // Reference comparison: an equal but distinct instance of the expanded process is
                // not marked.
                boolean isExpanded = processInstance == expandedProcess;
                fxNode.isExpandedProperty().setValue(isExpanded);
            }

            // If several nodes are primary, the last one in fxNodes is selected and remembered.
            if (primaryThreatNode != null) {
                primaryThreatNode.threatItemSelected(null);
                highlightedProcessNode = primaryThreatNode;
            }
        });
   }

    private List<CTProcessInstance> getChildProcesses(final CTProcessInstance processInstance) {
        // Returns every process, displayed or not, whose PPID equals this PID and that started at
        // or after it, with start times compared in epoch milliseconds. Example: parent PID 4
        // started 10:00; a PPID-4 process started 10:05 is a child, and one started 09:59 is not.
        // A process without a start time is never a child.
        List<CTProcessInstance> children = processes.stream().filter(p ->  {
            if (!Objects.equals(p.getPPID(), processInstance.getPID())) {
                return false;
            }

            if (Objects.isNull(p.getStartTime()) || Objects.isNull(processInstance.getStartTime())) {
                return false;
            }
            long childTimestamp = p.getStartTime().toInstant().toEpochMilli();
            long parentTimestamp = processInstance.getStartTime().toInstant().toEpochMilli();

            if (Objects.equals(p.getPPID(), processInstance.getPID()) && childTimestamp >= parentTimestamp) {
                return true;
            }

            return false;
        }).collect(Collectors.toList());

        return children;
    }

    /**
     * Render all the nodes to the tree process graph.
     * 
     * @param rootProcess
     * @param rootELK
     */
    private void renderNodesBF(final CTProcessInstance rootProcess, ElkNode rootELK) {
        // Item queue part of the BF algo to find all the child nodes
        Queue<Pair<CTProcessInstance, ElkNode>> itemQueue = new LinkedList<>();
        // With a process, its displayed children are queued under rootELK; with null (the fake
        // root), the displayed roots are queued instead.
        if (Objects.nonNull(rootProcess)) {
            List<CTProcessInstance> children = getChildProcesses(rootProcess);
            children.forEach(child -> {
                if (processesIdsToDisplay.contains(child.getRecordId())) {
                    itemQueue.offer(Pair.of(child, rootELK));
                }
            });
            // The stored count covers all children, hidden ones included, so a collapsed node can
            // still report how many it has.
            numChildrenMap.put(rootProcess.getRecordId(), children.size());
        } else {
            rootProcesses.forEach(root -> {
                if (processesIdsToDisplay.contains(root.getRecordId())) {
                    itemQueue.offer(Pair.of(root, rootELK));
                }
            });
            numChildrenMap.put(null, rootProcesses.size());
        }

        // Breadth-first: each dequeued process gets one ELK node, one edge from its parent's port
        // and one FX node, and then its displayed children are queued under it.
        while (itemQueue.peek() != null) {
            final Pair<CTProcessInstance, ElkNode> entry = itemQueue.poll();
            final CTProcessInstance cProcess = entry.getKey();
            final ElkNode cElkRoot = entry.getValue();
            // A record id can be queued more than once before it is drawn, for example under two
            // parents; only the first copy dequeued is drawn.
            if (processedThreatItemsRIDs.contains(cProcess.getRecordId())) {
                continue;
            }

            // Get the port of the parent from where the edge would start
            ElkPort elkOutPort = cElkRoot.getProperty(OUT_PORT);
            // The parent's out port is created on first use and cached under OUT_PORT, so all of a
            // parent's edges start at the same port.
            if (null == elkOutPort) {
                elkOutPort = ElkGraphUtil.createPort(cElkRoot);
                updatePortProperties(elkOutPort);
                cElkRoot.setProperty(OUT_PORT, elkOutPort);
            }

            // create the elk child nodes that are shown in the graph view
            final ElkNode elkChild = ElkGraphUtil.createNode(graph);

            // Create the child port which would be the target of the edge
            final ElkPort inpPort = ElkGraphUtil.createPort(elkChild);
            // Each child gets its own in port, which is the target of its single incoming edge.
            updatePortProperties(inpPort);
            ElkGraphUtil.createSimpleEdge(elkOutPort, inpPort);

            // Creating FX Node elements from threat items
            FXUtils.executeOnFxThread(() -> {
                FXProcessNode cNode = null;
                // The ELK node is captured in the lambda, so the FX node built later on the FX
                // thread is bound to the right ELK node.
                cNode = new FXProcessNode()
                        .setProcess(cProcess)
                        .setRenderingEngine(this)
                        .setElkNode(elkChild)
                        .setIsExpandable(showExpandCollapse);

                if (cProcess == highlightedProcess || (highlightedProcess != null && Objects.equals(cProcess.getRecordId(), highlightedProcess.getRecordId()))) {
                    cNode.isPrimaryProperty().set(true);
                }

                fxNodes.add(cNode);
            });
            
            // Marked at once, so copies of this process dequeued later in the loop are skipped.
            processedThreatItemsRIDs.add(cProcess.getRecordId());

            // Search for the related threat items and add them to the queue
            List<CTProcessInstance> children = getChildProcesses(cProcess);
            for (CTProcessInstance i : children) {
                // Already-drawn and hidden children are not queued; a child can still be queued
                // twice and is then filtered when dequeued.
                if (!processedThreatItemsRIDs.contains(i.getRecordId()) && processesIdsToDisplay.contains(i.getRecordId())) {
                    itemQueue.offer(Pair.of(i, elkChild));
                }
            }

            numChildrenMap.put(cProcess.getRecordId(), children.size());
        }

    }

    /**
     * Guards running and runAgain, which both the requesting thread and the layout callback
     * update.
     */
    private final Object requestGraphLayoutLock = new Object();
    private boolean running = false;
    private boolean runAgain = false;

    /**
     * Call this function to execute the graph layout. This is run in a separate thread and only
     * one can be run at a time. If a layout is already running, a flag is set to show that a new
     * layout has been requested, and it is run once the current one is done.
     *
     */
    public void requestGraphLayout() {
        // Only one layout runs at a time; a request made during a run only records that another
        // run is needed.
        synchronized (requestGraphLayoutLock) {
            if (running) {
                runAgain = true;
                return;
            }

            running = true;
            runAgain = false;
        }

        // A new Service is made for each request; JavaFX requires Service.start to be called on
        // the FX thread, which is why reruns are posted there.
        final Service<Void> graphLayoutService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        Instant start = Instant.now();
                        // The engine finds the layered algorithm through the registered metadata
                        // and writes positions and sizes into the ELK graph.
                        final RecursiveGraphLayoutEngine engine = new RecursiveGraphLayoutEngine();                        
                        final BasicProgressMonitor progressMonitor = new BasicProgressMonitor() {
                            @Override
                            protected void doDone(boolean topInstance, int maxHierarchyLevels) {
                                // Layout runs on the service's worker thread, so the computed
                                // positions are copied into the FX nodes on the FX thread.
                                FXUtils.executeOnFxThread(() -> {                                   
                                    for (ElkNode elkNode : graph.getChildren()) {
                                        FXProcessNode fxNode = elkNode.getProperty(FXProcessNode.THREAT_ITEM_FXNODE);
                                        fxNode.updateLayout();
                                    }

                                    if (fxRootPane != null) {
                                        // Minimum and preferred sizes both take the laid-out graph
                                        // size, so the pane is never smaller than the graph.
                                        fxRootPane.setMinWidth(graph.getWidth());
                                        fxRootPane.setMinHeight(graph.getHeight());
                                        fxRootPane.setPrefWidth(graph.getWidth());
                                        fxRootPane.setPrefHeight(graph.getHeight());
                                    }

                                    if (eventBus != null) {
                                        // Listeners receive this event only after every node has
                                        // been told to update its layout.
                                        eventBus.post(new GraphLayoutCompleted(fxRootPane));
                                    }
                                });

                                // The reset happens in the monitor's completion callback, not
                                // after the layout call. A request made while a layout runs is
                                // coalesced into a single rerun, even if several such requests
                                // arrive. The rerun is started on the FX thread.
                                synchronized (requestGraphLayoutLock) {
                                    running = false;
                                    if (runAgain) {
                                        FXUtils.executeOnFxThread(() -> requestGraphLayout());
                                    }
                                }
                            }
                        };
                        engine.layout(graph, progressMonitor);
                        LOGGER.debug(String.format("Process Tree Layout done - %d ms", Duration.between(start, Instant.now()).toMillis()));
                        
                        return null;
                    }

                };
            }            
        };

        // start creates the task and runs call on a background thread.
        graphLayoutService.start();
    }

    /**
     * Update the rendering settings of a graph port.
     *
     * @param port
     */
    private void updatePortProperties (final ElkPort port) {
        // Every port in the graph is 5 by 5, and ELK reserves that space on the node's border.
        port.setDimensions(5.0, 5.0);
    }

    public FXProcessNode getHighlightedProcessNode() {
        return highlightedProcessNode;
    }

    public ProcessTreeRenderingEngine setProcessToExpand(final CTProcessInstance processInstance) {
        // Rebuilds the display set as the expanded process's ancestor chain plus its direct
        // children; null resets it to the root processes.
        expandedProcess = processInstance;
        processesIdsToDisplay.clear();

        if (processInstance != null) {
            CTProcessInstance parent = processInstance;
            // Climbs one parent at a time, adding each id; the loop ends when the current id is
            // already in the set, which happens when no parent is found or the chain returns to a
            // visited id. Example: expanding C, with parent B and root A, gives {C, B, A}, then
            // C's children are added, while B's other children stay hidden.
            while(!processesIdsToDisplay.contains(parent.getRecordId())) {
                processesIdsToDisplay.add(parent.getRecordId());
                final Long ppid = parent.getPPID();
                final ZonedDateTime startTime = parent.getStartTime();
                // Same parent test as getChildProcesses, applied upward; when several processes
                // match, the first in the list wins.
                final Optional<CTProcessInstance> oParent = processes.stream().filter(p -> {
                    if (!Objects.equals(p.getPID(), ppid)) return false;
                    if (Objects.isNull(startTime) || Objects.isNull(p.getStartTime())) return false;

                    long childTimestamp = startTime.toInstant().toEpochMilli();
                    long parentTimestamp = p.getStartTime().toInstant().toEpochMilli();
                    if (childTimestamp >= parentTimestamp) {
                        return true;
                    }

                    return false;
                }).findFirst();

                if (oParent.isPresent()) {
                    parent = oParent.get();
                }
            }

            final CTProcessInstance root = parent;
            // Only direct children of the expanded process are added, not deeper descendants.
            List<CTProcessInstance> children = getChildProcesses(processInstance);
            children.forEach(p -> processesIdsToDisplay.add(p.getRecordId()));
        } else {
            // If rootProcesses is empty the set stays empty, and renderGraphView then shows every
            // process.
            rootProcesses.forEach(p -> processesIdsToDisplay.add(p.getRecordId()));
        }

        return this;
    }

    /**
     * Get the list of top level CTProcessInstances, i.e. the ones without a
     * parent in the given list.
     *
     * @param allProcesses
     * @return
     */
    private List<CTProcessInstance> getRootProcesses(final List<CTProcessInstance> allProcesses) {
        // Each process is checked against every other, so the work grows with the square of the
        // list size.
        List<CTProcessInstance> rootProcesses = new ArrayList<>();

        // The root nodes are the ones who do not have any parent
        for (CTProcessInstance process : allProcesses) {
            // A process is a root when no process in the list passes the parent test for it, so a
            // process without a start time is always a root. A process whose PPID equals its own
            // PID matches itself and is not a root.
            Optional<CTProcessInstance> oParent = allProcesses.stream().filter(p -> {
                if (!Objects.equals(p.getPID(), process.getPPID())) return false;

                if (Objects.isNull(process.getStartTime()) || Objects.isNull(p.getStartTime())) return false;

                long childTimestamp = process.getStartTime().toInstant().toEpochMilli();
                long parentTimestamp = p.getStartTime().toInstant().toEpochMilli();

                if (Objects.equals(p.getPID(), process.getPPID()) && childTimestamp >= parentTimestamp) {
                    return true;
                }

                return false;
            }).findFirst();

            if (oParent.isEmpty()) {
                rootProcesses.add(process);
            }
        }

        return rootProcesses;
    }
}
