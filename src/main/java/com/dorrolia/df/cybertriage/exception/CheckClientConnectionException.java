/*
 * Subtype of ServiceLaunchException that only forwards a message, so handlers of the parent type
 * also catch it.
 */
package com.dorrolia.df.cybertriage.exception;

import com.dorrolia.df.cybertriage.services.ServiceLaunchException;

/**
 * Customized exception while checking client connectivity
 */
public class CheckClientConnectionException extends ServiceLaunchException {
    public CheckClientConnectionException(String msg) {
        super(msg);
    }
}
