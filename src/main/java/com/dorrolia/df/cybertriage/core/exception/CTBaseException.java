/*
 * Checked base exception whose three constructors pass a message, a cause, or both straight to
 * Exception.
 */
package com.dorrolia.df.cybertriage.core.exception;

public class CTBaseException extends Exception {

    public CTBaseException(String message) {
        super(message);
    }

    public CTBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public CTBaseException(Throwable cause) {
        super(cause);
    }
}
