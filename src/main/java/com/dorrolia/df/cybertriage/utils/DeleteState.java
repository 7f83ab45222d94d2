/*
 * Stages a delete can be in, from not started through completed or errored.
 */
package com.dorrolia.df.cybertriage.utils;

public enum DeleteState {
    NOT_STARTED,
    STARTED,
    COMPLETED,
    ERRORED
}
