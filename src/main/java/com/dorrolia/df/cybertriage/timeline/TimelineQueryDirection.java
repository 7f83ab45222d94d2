/*
 * Four named directions in which a timeline query can run.
 */
package com.dorrolia.df.cybertriage.timeline;

public enum TimelineQueryDirection {
    FORWARD, BACKWARD, AROUND, LATEST;
}
