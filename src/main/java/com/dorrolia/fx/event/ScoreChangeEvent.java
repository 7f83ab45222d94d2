package com.dorrolia.fx.event;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;

/**
 * Reports a CTScore change for something named by a string; both values are stored as given, so
 * either may be null.
 */
public class ScoreChangeEvent extends AbstractUIEvent {

    private final String name;
    private final CTScore score;

    public ScoreChangeEvent(String name, CTScore score, Object eventSource) {
        super(eventSource);
        this.name = name;
        this.score = score;
    }

    public String getName() {
        return name;
    }

    public CTScore getScore() {
        return score;
    }
}
