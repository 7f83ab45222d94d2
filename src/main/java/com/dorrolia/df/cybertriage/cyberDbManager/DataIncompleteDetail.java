/*
 * Holds one piece of text about data that was not fully gathered in a session, together with its
 * timestamp, as a Note. Every instance reports CRITICAL as its severity string but returns false
 * from isError.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import com.dorrolia.df.cybertriage.core.datamodel.Note;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;

/**
 * DataIncompleteDetail stores the details of the data which is insufficient in
 * the session
 */
public class DataIncompleteDetail implements Note {

    private final String detail;
    private final long timestamp;

    public DataIncompleteDetail(String details, long timeStamp) {
        detail = details;
        timestamp = timeStamp;
    }

    public String getDetails() {
        return detail;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the same string as getDetails.
     */
    @Override
    public String getText() {
        return detail;
    }

    @Override
    public String getSeverityString() {
        return ErrorSeverity.CRITICAL.toString();
    }

    /**
     * Always false, regardless of the CRITICAL severity string above.
     */
    @Override
    public boolean isError() {
        return false;
    }
}
