/*
 * Lists phase progress states, each with a display label that toString returns and stringToEnum
 * parses back.
 */
package com.dorrolia.df.cybertriage.core.datamodel;

import java.util.Arrays;

public enum PhaseState {
    NOT_REQUESTED("Not Requested"),
    NOT_STARTED("Not Started"),
    WAITING("Waiting"),
    STARTED("Started"),
    COMPLETED("Complete"),
    CANCELED("Cancelled"),
    ERROR("Error"),
    INCOMPLETE("Incomplete"),
    UNKNOWN("Unknown");
    
    private final String label;
    private PhaseState(String text) {
        this.label = text;
    }
    
    @Override
    public String toString(){
        return this.label;
    }
    
    /**
     * Matches labels, not constant names, ignoring case: "complete" gives COMPLETED and
     * "cancelled" gives CANCELED, but "COMPLETED" and null both give UNKNOWN.
     */
    public static PhaseState stringToEnum(String label) {
        return Arrays.stream(values()).filter(state -> state.label.equalsIgnoreCase(label)).findFirst().orElse(UNKNOWN);
    }
}
