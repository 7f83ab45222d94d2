/*
 * Signals that a pipeline module failed to start, carrying a message and, through the second
 * constructor, an underlying cause.
 */
package com.dorrolia.df.cybertriage.pipeline.exception;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

public class ModuleInitializeException extends CTBaseException {

    public ModuleInitializeException(String str) {
        super(str);
    }

    public ModuleInitializeException(String str, Throwable thr) {
        super(str, thr);
    }
}
