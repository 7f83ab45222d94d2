/*
 * An exception that carries, besides its message, the raw scanner text; the message-only
 * constructor stores an empty string instead of null.
 */
package com.dorrolia.df.cybertriage.memory;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

/**
 * Failure to find the kernel debugger block (and so the profile) of a memory image, with the raw
 * output of the scan when there is any, so it can be shown to the user.
 */
public class KDBGScanException extends CTBaseException {

    private final String rawOutput;

    public KDBGScanException(String message) {
        this(message, "");
    }

    public KDBGScanException(String message, String rawOutput) {
        super(message);
        this.rawOutput = rawOutput;
    }

    /**
     * @return the scanner's output, empty when none was captured
     */
    public String getRawOutput() {
        return rawOutput;
    }
}
