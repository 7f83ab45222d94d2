/*
 * Exception type of the ingest server, a subclass of CTBaseException. It adds no state of its own,
 * only a message constructor and a message-plus-cause constructor.
 */
package com.dorrolia.df.cybertriage.server;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

/**
 * Refusal of an ingest connection, for example an unknown collection id or a protocol error. The
 * connection is closed after it.
 */
public class ServiceException extends CTBaseException {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
