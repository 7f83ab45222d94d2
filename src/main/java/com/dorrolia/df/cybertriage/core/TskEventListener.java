/*
 * Stores the incident id passed to its package-private constructor in a final field.
 */
package com.dorrolia.df.cybertriage.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listen TSK change events.
 */
public class TskEventListener {

    private final static Logger LOGGER = LoggerFactory.getLogger(TskEventListener.class);

    private final long incidentId;

    TskEventListener(long incidentId) {
        this.incidentId = incidentId;
    }
}
