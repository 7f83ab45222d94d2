/*
 * Exception subtype of CTBaseException for pipeline modules, carrying a message and, through the
 * second constructor, an underlying cause.
 */
package com.dorrolia.df.cybertriage.pipeline.exception;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

public class ModuleProcessException extends CTBaseException {

    public ModuleProcessException(String str) {
        super(str);
    }

    public ModuleProcessException(String str, Throwable thr) {
        super(str, thr);
    }
}
