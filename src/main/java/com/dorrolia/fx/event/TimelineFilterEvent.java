/*
 * Describes a timeline query filter: a pivot date-time, a query direction, event type names, score
 * names and three Boolean flags. Events can only be made through the nested Builder, which is
 * created with the sender, set up by chained setters in any order and finished with build. The
 * private constructor turns null type and score sets into empty sets, so the set getters always
 * return a set, while unset Boolean flags and the pivot stay null.
 */
package com.dorrolia.fx.event;

import com.dorrolia.df.cybertriage.timeline.TimelineQueryDirection;
import com.google.common.base.MoreObjects;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Set;

public class TimelineFilterEvent extends AbstractUIEvent {

    /**
     * Parameter order differs from field order, and build passes filterTypes as type, so keep both
     * lists in step when adding a field.
     */
    private TimelineFilterEvent(ZonedDateTime dateTime, Set<String> type, TimelineQueryDirection direction, Boolean disable, Boolean applyButtonPressed, Boolean disableFilter, Set<String> badScores, Object eventSource) {
        super(eventSource);
        this.dateTimePivot = dateTime;
        this.direction = direction;
        this.disable = disable;
        this.filterTypes = type != null ? Set.copyOf(type): Collections.emptySet();
        this.disableFilter = disableFilter;
        this.applyButtonPressed = applyButtonPressed;
        this.badScores = badScores != null ? Set.copyOf(badScores): Collections.emptySet();
    }

    /**
     * Each setter returns the builder for chaining; a setter not called leaves its field null.
     */
    public static class Builder {
        private ZonedDateTime dateTimePivot;
        private TimelineQueryDirection direction;
        private Boolean disable;
        private Set<String> filterTypes;
        private Boolean applyButtonPressed;
        private Boolean disableFilter;
        private Set<String> badScores;
        private final Object eventSource;

        public Builder(Object eventSource){
            this.eventSource = eventSource;
        }

        public Builder dateTimePivot(ZonedDateTime val) {
            dateTimePivot = val;
            return this;
        }

        public Builder direction(TimelineQueryDirection val) {
            direction = val;
            return this;
        }

        public Builder disable(Boolean val) {
            disable = val;
            return this;
        }

        /**
         * Set.copyOf throws NullPointerException for a null set or a null element; to mean no
         * types, skip this call and the event will hold an empty set.
         */
        public Builder filterTypes(Set<String> val) {
            filterTypes = Set.copyOf(val);
            return this;
        }

        public Builder applyButtonPressed(Boolean val) {
            applyButtonPressed = val;
            return this;
        }

        public Builder disableFilter(Boolean val) {
            disableFilter = val;
            return this;
        }

        /**
         * If you want to provide only the bad or suspicious items to the Timeline.
         * @param val set of score names to include
         * @return this builder
         */
        public Builder badScores(Set<String> val) {
            // Follows the same null rule as filterTypes; an omitted call gives an empty set, read
            // back through getOnlyBadItems.
            badScores = Set.copyOf(val);
            return this;
        }

        /**
         * May be called more than once; each call makes a new event from the builder's current
         * values.
         */
        public TimelineFilterEvent build() {
            return new TimelineFilterEvent(dateTimePivot, filterTypes, direction, disable, applyButtonPressed, disableFilter, badScores, eventSource);
        }
    }

    private final ZonedDateTime dateTimePivot;
    private final TimelineQueryDirection direction;
    private final Boolean disable;
    private final Set<String> filterTypes;
    private final Boolean applyButtonPressed;
    private final Boolean disableFilter;
    private final Set<String> badScores;

    public ZonedDateTime getDateTimePivot() {
        return dateTimePivot;
    }

    @Override
    public String toString() {
        // Shows only the direction and the pivot's date with its offset, not the time of day, and
        // an empty string for either when null.
        return MoreObjects.toStringHelper(this)
                .add("direction", null != direction ? direction : "")
                .add("Time", null != dateTimePivot ? dateTimePivot.format(DateTimeFormatter.ISO_DATE) : "")
                .toString();
    }

    /**
     * Returns the same field as getDirection.
     */
    public TimelineQueryDirection getTimelineQueryDirection() {
        return this.direction;
    }

    public Boolean getDisable(){
        return this.disable;
    }

    public Set<String> getFilterTypes(){
        return Set.copyOf(this.filterTypes);
    }

    public Boolean getApplyButtonPressed(){
        return this.applyButtonPressed;
    }

    public Boolean getDisableFilter() {
        return disableFilter;
    }

    public TimelineQueryDirection getDirection() {
        return direction;
    }

    public Set<String> getOnlyBadItems() {
        return Set.copyOf(badScores);
    }
}
