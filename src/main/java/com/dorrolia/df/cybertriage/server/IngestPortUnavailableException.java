/*
 * Thrown by JSONIngestService when its listening port cannot be opened or secured, with or without
 * an underlying cause.
 */
package com.dorrolia.df.cybertriage.server;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

public class IngestPortUnavailableException extends CTBaseException{

    public IngestPortUnavailableException(String message) {
        super(message);
    }

    public IngestPortUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
