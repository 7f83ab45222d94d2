/*
 * Signals that a graph layout finished; it carries only the sender.
 */
package com.dorrolia.fx.event;

public class GraphLayoutCompleted extends AbstractUIEvent {
    public GraphLayoutCompleted(Object eventSource) {
        super(eventSource);
    }
}
