/*
 * Holds a list of timeline items and two Boolean flags, forwardEnabled and backwardEnabled, which
 * Jackson fills from the JSON properties named in the constructor. The items are copied into a
 * private list when the object is built and copied out again on each read.
 */
package com.dorrolia.df.cybertriage.timeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TimelineResults {
    private final List<TimelineItem> timelineItems = new ArrayList<>();
    private final Boolean forwardEnabled;
    /**
     * The Boolean wrappers stay null when the JSON leaves the property out, and the getters return
     * them unchanged.
     */
    private final Boolean backwardEnabled;

    @JsonCreator
    public TimelineResults(@JsonProperty("timelineItems") List<TimelineItem> timelineItem,
                           @JsonProperty("forwardEnabled") Boolean forwardEnabled,
                           @JsonProperty("backwardEnabled") Boolean backwardEnabled) {
        // A null timelineItems argument makes addAll throw NullPointerException.
        this.timelineItems.addAll(timelineItem);
        this.forwardEnabled = forwardEnabled;
        this.backwardEnabled = backwardEnabled;
    }

    public List<TimelineItem> getTimelineItems() {
        // List.copyOf returns an unmodifiable snapshot, so callers cannot change the stored items.
        // It throws NullPointerException if any element is null.
        return List.copyOf(timelineItems);
    }

    public Boolean getForwardEnabled() {
        return forwardEnabled;
    }

    public Boolean getBackwardEnabled() {
        return backwardEnabled;
    }
}
