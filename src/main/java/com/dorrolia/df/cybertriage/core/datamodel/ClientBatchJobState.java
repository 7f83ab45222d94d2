/*
 * Enumerates five states a client batch job can be in: scheduled, started, completed, cancelled
 * and error.
 */
package com.dorrolia.df.cybertriage.core.datamodel;

public enum ClientBatchJobState { 
    SCHEDULED, STARTED, COMPLETED, CANCELLED, ERROR;
}
