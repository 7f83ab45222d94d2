// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

/**
 * Thrown when the case database cannot be read or written.
 */
public class TskCoreException extends TskException {

    private static final long serialVersionUID = 1L;

    public TskCoreException(String message) {
        super(message);
    }

    public TskCoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
