/*
 * Failure that the startup stages report when the server cannot be brought up; the two-argument
 * form keeps the underlying cause.
 */
package com.dorrolia.df.cybertriage.services;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

public class ServiceLaunchException extends CTBaseException {

    public ServiceLaunchException(String message) {
        super(message);

    }

    public ServiceLaunchException(String message, Throwable cause) {
        super(message, cause);
    }

}
