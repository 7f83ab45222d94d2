/*
 * A single action announces one fixed score change: each time it fires, it posts a
 * ScoreChangeEvent carrying the label, the target CTScore and the triggering event onto the
 * asynchronous UI event bus, leaving the change itself to subscribers of that bus.
 */
package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.fx.event.ScoreChangeEvent;

import org.controlsfx.control.action.Action;

public class ScoreChangeAction extends Action {

    private String tableId;

    public ScoreChangeAction(String actionText, String iconStyleClass, CTScore changeToScore) {
        super(actionText);
        setGraphic(CSSImageView.withStyleClass(iconStyleClass));

        setEventHandler(evt -> {
            ScoreChangeEvent actEvt = new ScoreChangeEvent(actionText, changeToScore, evt);
            GlobalEventManager.getUIAsync().getEventBus().post(actEvt);
            // Consuming the event stops it from propagating once the request has been posted.
            evt.consume();
        });
    }

    public String getTableId() {
        return tableId;
    }
}
