// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * An attribute of a blackboard artifact (row of blackboard_attributes), with the module that
 * produced it as its source.
 */
public class BlackboardAttribute extends AbstractAttribute {

    /**
     * How an attribute value is stored; the type code goes to the value_type columns.
     */
    public enum TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE {
        STRING(0),
        INTEGER(1),
        LONG(2),
        DOUBLE(3),
        BYTE(4),
        DATETIME(5),
        JSON(6);

        private final int type;

        TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        static TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE fromType(int type) {
            for (TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE valueType : values()) {
                if (valueType.type == type) {
                    return valueType;
                }
            }
            throw new IllegalArgumentException("Unknown attribute value type " + type);
        }
    }

    /**
     * Attribute types every case database has from its creation, with fixed ids; types added
     * later get ids above them.
     */
    public enum ATTRIBUTE_TYPE {
        /**
         * This stub gives TSK_IS_ADMIN the id 1, whereas in the library id 1 belongs to TSK_URL
         * and TSK_IS_ADMIN has a higher id.
         */
        TSK_IS_ADMIN(1, "TSK_IS_ADMIN", "Is Administrator", TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER);

        private final int typeID;
        private final String label;
        private final String displayName;
        private final TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE valueType;

        ATTRIBUTE_TYPE(int typeID, String label, String displayName, TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE valueType) {
            this.typeID = typeID;
            this.label = label;
            this.displayName = displayName;
            this.valueType = valueType;
        }

        public int getTypeID() {
            return typeID;
        }

        public String getLabel() {
            return label;
        }

        public String getDisplayName() {
            return displayName;
        }

        public TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE getValueType() {
            return valueType;
        }
    }

    /**
     * An attribute type (row of blackboard_attribute_types); equal when id and name are.
     */
    public static final class Type {

        private final int typeID;
        private final String typeName;
        private final String displayName;
        private final TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE valueType;

        public Type(ATTRIBUTE_TYPE type) {
            this(type.getTypeID(), type.getLabel(), type.getDisplayName(), type.getValueType());
        }

        Type(int typeID, String typeName, String displayName, TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE valueType) {
            this.typeID = typeID;
            this.typeName = typeName;
            this.displayName = displayName;
            this.valueType = valueType;
        }

        public int getTypeID() {
            return typeID;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE getValueType() {
            return valueType;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Type other && other.typeID == typeID && other.typeName.equals(typeName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(typeID, typeName);
        }

        @Override
        public String toString() {
            return typeName;
        }
    }

    /**
     * The module that produced the attribute (blackboard_attributes.source).
     */
    final String source;

    public BlackboardAttribute(Type attributeType, String source, String value) {
        super(attributeType, value);
        this.source = source;
    }

    public BlackboardAttribute(Type attributeType, String source, int value) {
        super(attributeType, value);
        this.source = source;
    }

    public BlackboardAttribute(Type attributeType, String source, long value) {
        super(attributeType, value);
        this.source = source;
    }

    public BlackboardAttribute(Type attributeType, String source, double value) {
        super(attributeType, value);
        this.source = source;
    }

    BlackboardAttribute(Type attributeType, ResultSet rs) throws SQLException {
        super(attributeType, rs);
        this.source = rs.getString("source");
    }
}
