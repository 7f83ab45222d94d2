// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

/**
 * Thrown when requested data, such as a data source, does not exist in the case database.
 */
public class TskDataException extends TskException {

    private static final long serialVersionUID = 1L;

    public TskDataException(String message) {
        super(message);
    }
}
