// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

/**
 * Base of the checked exceptions thrown by the case database.
 */
public class TskException extends Exception {

    private static final long serialVersionUID = 1L;

    public TskException(String message) {
        super(message);
    }

    public TskException(String message, Throwable cause) {
        super(message, cause);
    }
}
