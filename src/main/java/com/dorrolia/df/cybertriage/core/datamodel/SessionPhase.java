/*
 * Plain constants with no fields or methods beyond those every enum has.
 */
package com.dorrolia.df.cybertriage.core.datamodel;

/**
 * Processing pass of a collection: PHASE1 analyses the data as it arrives, PHASE2 runs once the
 * collection is complete, and RESCAN re-runs the analysis on request.
 */
public enum SessionPhase {
    PHASE1,
    PHASE2,
    RESCAN
}
