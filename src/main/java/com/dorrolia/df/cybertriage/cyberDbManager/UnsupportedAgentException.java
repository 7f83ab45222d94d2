package com.dorrolia.df.cybertriage.cyberDbManager;

/**
 * An exception thrown if we encounter an agent that is not supported
 */
public class UnsupportedAgentException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare or catch it.
     */
    public UnsupportedAgentException(String message) {
        super(message);
    }
}
