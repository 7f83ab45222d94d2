// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An extra attribute of a file (row of tsk_file_attributes).
 */
public class Attribute extends AbstractAttribute {

    public Attribute(BlackboardAttribute.Type attributeType, String value) {
        super(attributeType, value);
    }

    public Attribute(BlackboardAttribute.Type attributeType, int value) {
        super(attributeType, value);
    }

    public Attribute(BlackboardAttribute.Type attributeType, long value) {
        super(attributeType, value);
    }

    public Attribute(BlackboardAttribute.Type attributeType, double value) {
        super(attributeType, value);
    }

    Attribute(BlackboardAttribute.Type attributeType, ResultSet rs) throws SQLException {
        super(attributeType, rs);
    }
}
