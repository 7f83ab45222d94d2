/*
 * Both constructors hand their message, and the cause where given, straight to CTBaseException;
 * the class adds no state of its own.
 */
package com.dorrolia.df.cybertriage.exception;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

/**
 * Failure to apply an update to the items of an existing collection.
 */
public class UpdateException extends CTBaseException {

    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
