/*
 * Pairs an error message with the HTTP status to answer with; the one-argument constructor
 * delegates with 500, and no constructor checks that the status is a valid code.
 */
package com.dorrolia.df.cybertriage.exception;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

/**
 * Failure of an application service call, carrying the HTTP status that the REST API answers with
 * (AppExceptionMapper turns it into an OperationStatus body). Without a status it is a 500.
 */
public class AppException extends CTBaseException {

    /**
     * Fixed at construction and read through getStatus when the answer is built.
     */
    private final int status;

    public AppException(String message) {
        this(500, message);
    }

    public AppException(int status, String message) {
        super(message);
        this.status = status;
    }

    public AppException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    /**
     * @return the HTTP status code, for example 404 when the requested item does not exist
     */
    public int getStatus() {
        return status;
    }
}
