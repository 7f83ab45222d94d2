/*
 * Carries the ThreatItem whose marking check box was selected and the MarkAsOption chosen for it.
 */
package com.dorrolia.fx.event;

import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.controls.RecommendThreatControl;

/**
 * UI Event marking sent when a check box with action marking associated is selected.
 */
public class ItemChecked extends AbstractUIEvent {

    private final ThreatItem selectedItem;
    private final RecommendThreatControl.MarkAsOption markedScore;

    /**
     * The markedScore parameter comes before eventSource; neither the item nor the option is
     * checked, so either may be null.
     */
    public ItemChecked(ThreatItem selectedItem, RecommendThreatControl.MarkAsOption markedScore, Object eventSource) {
        super(eventSource);
        this.markedScore = markedScore;
        this.selectedItem = selectedItem;
    }

    public ThreatItem get() {
        return selectedItem;
    }

    public RecommendThreatControl.MarkAsOption getMarkedScore(){
        return this.markedScore;
    }
}
