/*
 * Builds the data for the "networkgraph" template: a JSON graph that links threat items to the
 * sessions they came from, plus the path of the installed d3 script. getContext takes one
 * ThreatItem from each group and adds a link from its node to a "Session" node whose size is that
 * session's threat count. Nodes are equal when name and type match, so threats from the same
 * session share one session node. Links refer to nodes by their position in the node list, and
 * Jackson serializes the private fields of Graph, Node and Link directly.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.openide.modules.InstalledFileLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template report whose only output is the context map from getContext; its directory name is ".",
 * which getReportDirectory resolves under the base directory.
 */
public class NetworkGraphGenerator extends TemplatebasedReportGenerator {

    private static final Logger LOGGER
            = LoggerFactory.getLogger(NetworkGraphGenerator.class);

    /**
     * Groups of threat items; only the values are read, and only the first item of each group.
     */
    private final Map<Integer, List<ThreatItem>> groupedThreats;
    /**
     * Threat counts keyed by the session id written as decimal text.
     */
    private final Map<String, Long> sessionThreatCountMap;

    public NetworkGraphGenerator(Map<Integer, List<ThreatItem>> groupedThreats, Map<String, Long> sessionHThreatCountMap) {
        super(".");

        this.groupedThreats = groupedThreats;
        this.sessionThreatCountMap = sessionHThreatCountMap;
    }

    protected String getTemplateName() {
        return "networkgraph";
    }

    protected Map<String, Object> getContext() {
        Graph graph = new Graph();

        groupedThreats.entrySet().stream()
                .map((Map.Entry<Integer, List<ThreatItem>> entry) -> {
                    // The first item stands for its whole group; an empty group list makes get(0)
                    // throw IndexOutOfBoundsException and ends the stream.
                    return entry.getValue().get(0);
                }).forEach((ThreatItem threatItem) -> {
            // The threat node takes the record id as its name and size 0; its type is the object
            // type's display name, with "Host" renamed by Node.
            Node src = new Node(threatItem.getRecordId(), threatItem.getObjectType().
                    getDisplayName(), 0);
            // The list always holds exactly one session id, so the inner loop runs once per
            // threat.
            List<Long> sessionIds = new ArrayList<>();
            sessionIds.add(threatItem.getCollectionId());
            sessionIds.forEach((sessionId) -> {

                // The map is keyed by the session id's text. A missing session gets -1. A missing
                // or zero count adds no link, and the threat node is then never added to the graph.
                long count = sessionThreatCountMap.getOrDefault(String.valueOf(sessionId), -1L);

                if (count > 0) {
                    // Node equality ignores size, so a later threat in the same session reuses
                    // this node. Two threats in session 5 give nodes [T1, S5, T2] and links 0→1
                    // and 2→1.
                    Node tgt = new Node(sessionId, "Session", count);
                    graph.addLink(src, tgt);
                }

            });
        });

        ObjectMapper mapper = new ObjectMapper();
        StringBuilder jsonInString = new StringBuilder();
        // Field visibility ANY lets Jackson write the private fields, which have no getters. The
        // output looks like
        // {"nodes":[{"name":..,"size":..,"type":..}],"links":[{"source":0,"target":1,"value":1}]}.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        try {
            jsonInString.append(mapper.writeValueAsString(graph));
            LOGGER.trace(jsonInString.toString());
        } catch (JsonProcessingException ex) {
            // On failure the builder stays empty, so the template receives an empty string for
            // "graph".
            LOGGER.error("Couldnt generate JSON", ex);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("graph", jsonInString.toString());
        // Looks up the installed d3.min.js in the module whose code name is given and passes its
        // file path to the template as text.
        data.put("d3MinJs", InstalledFileLocator.getDefault().locate(
                "modules/js/d3.min.js", "com.dorrolia.df.cybertriage", false).toString());

        return data;
    }

    @Override
    public String getDisplayName() {
        return "Network Graph Generated.";
    }

    @Override
    public boolean write() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @SuppressWarnings("unused")
    private static class Graph {

        private final List<Node> nodes = new ArrayList<>();
        private final List<Link> links = new ArrayList<>();;

        /**
         * Adds each node once, then records a link by index. contains and indexOf scan the list,
         * so each call is linear in the node count.
         */
        public void addLink(Node srcNode, Node targetNode) {
            if (!nodes.contains(srcNode)) {
                nodes.add(srcNode);
            }

            if (!nodes.contains(targetNode)) {
                nodes.add(targetNode);
            }

            int srcIndex = nodes.indexOf(srcNode);
            int tgtIndex = nodes.indexOf(targetNode);
            Link link = new Link(srcIndex, tgtIndex, 1);
            links.add(link);
        }
    }

    @SuppressWarnings({"FieldMayBeFinal", "unused"})
    private static class Node {

        // Display-type renames: "Host" becomes "Remote Host", and any other type passes through
        // unchanged.
        private final static Map<String, String> typeNameMapping
                = new HashMap<String, String>() {
            {
                put("Host", "Remote Host");
            }
        };

        private final Long name;
        private final long size;
        private final String type;

        public Node(Long name, String type, long size) {
            this.name = name;
            this.size = size;
            this.type = typeNameMapping.getOrDefault(type, type);
        }

        // Uses the same two fields as equals (name and type) and leaves out size, which keeps the
        // two methods consistent for the contains and indexOf lookups in Graph.
        @Override
        public int hashCode() {
            return Objects.hashCode(this.name, this.type);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Node other = (Node) obj;
            if (!java.util.Objects.equals(this.name, other.name)) {
                return false;
            }
            if (!java.util.Objects.equals(this.type, other.type)) {
                return false;
            }
            return true;
        }
    }

    /**
     * A directed edge between two positions in Graph.nodes; addLink always sets value to 1.
     */
    @SuppressWarnings({"FieldMayBeFinal", "unused"})
    @AllArgsConstructor
    private static class Link {

        private final int source;
        private final int target;
        private final int value;

    }
}
