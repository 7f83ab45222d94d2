package com.dorrolia.df.cybertriage.pipeline;

/**
 * Defines the status of processing for each module: success or error.
 */
public enum Result {
    /**
     * Pipeline.process returns ERROR if any module returned ERROR, and otherwise SUCCESS.
     */
    SUCCESS,
    ERROR
}
