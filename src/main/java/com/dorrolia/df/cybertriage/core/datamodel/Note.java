package com.dorrolia.df.cybertriage.core.datamodel;

/**
 * A timestamped text note with a severity.
 */
public interface Note {
    /**
     * Read-only view. isError is reported separately from the severity string.
     */
    String getText();
    long getTimestamp();
    String getSeverityString();
    boolean isError();
}
