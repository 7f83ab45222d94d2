/*
 * Reports a ThreatItem whose score changed within a group, carrying only the item and no separate
 * score value.
 */
package com.dorrolia.fx.event;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

public class GroupItemScoreChangeEvent extends AbstractUIEvent {

    private final ThreatItem scoreChangedItem;

    public GroupItemScoreChangeEvent(ThreatItem scoreChangedItem, Object eventSource) {
        super(eventSource);
        this.scoreChangedItem = scoreChangedItem;
    }

    public ThreatItem getScoreChangedItem() {
        return scoreChangedItem;
    }
}
