// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A typed value of a blackboard artifact, file or OS account. It is stored in the value column
 * that fits its value type: value_text (string, JSON), value_int32, value_int64 (long, date-time)
 * or value_double.
 */
public abstract class AbstractAttribute {

    /**
     * The value columns of the attribute tables, in the order of {@link #rowValues}.
     */
    static final String VALUE_COLUMNS = "value_type, value_text, value_int32, value_int64, value_double";

    private final BlackboardAttribute.Type attributeType;
    private final String valueString;
    private final int valueInt;
    private final long valueLong;
    private final double valueDouble;

    AbstractAttribute(BlackboardAttribute.Type attributeType, String value) {
        this(attributeType, value, 0, 0L, 0d);
    }

    AbstractAttribute(BlackboardAttribute.Type attributeType, int value) {
        this(attributeType, null, value, 0L, 0d);
    }

    AbstractAttribute(BlackboardAttribute.Type attributeType, long value) {
        this(attributeType, null, 0, value, 0d);
    }

    AbstractAttribute(BlackboardAttribute.Type attributeType, double value) {
        this(attributeType, null, 0, 0L, value);
    }

    /**
     * Reads the value columns of a stored attribute.
     */
    AbstractAttribute(BlackboardAttribute.Type attributeType, ResultSet rs) throws SQLException {
        this(attributeType, rs.getString("value_text"), rs.getInt("value_int32"), rs.getLong("value_int64"), rs.getDouble("value_double"));
    }

    private AbstractAttribute(BlackboardAttribute.Type attributeType, String valueString, int valueInt, long valueLong, double valueDouble) {
        this.attributeType = attributeType;
        this.valueString = valueString;
        this.valueInt = valueInt;
        this.valueLong = valueLong;
        this.valueDouble = valueDouble;
    }

    public BlackboardAttribute.Type getAttributeType() {
        return attributeType;
    }

    /**
     * The text of a string or JSON value; numeric values as text.
     */
    public String getValueString() {
        switch (attributeType.getValueType()) {
            case INTEGER:
                return String.valueOf(valueInt);
            case LONG:
            case DATETIME:
                return String.valueOf(valueLong);
            case DOUBLE:
                return String.valueOf(valueDouble);
            default:
                return valueString == null ? "" : valueString;
        }
    }

    public int getValueInt() {
        return valueInt;
    }

    public long getValueLong() {
        return valueLong;
    }

    public double getValueDouble() {
        return valueDouble;
    }

    /**
     * Parameters for an insert: the given leading values, the type id, then the value columns.
     */
    Object[] rowValues(Object... leading) {
        Object[] row = new Object[leading.length + 6];
        System.arraycopy(leading, 0, row, 0, leading.length);
        BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE valueType = attributeType.getValueType();
        boolean text = valueType == BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.STRING
                || valueType == BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.JSON
                || valueType == BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.BYTE;
        row[leading.length] = attributeType.getTypeID();
        row[leading.length + 1] = valueType.getType();
        row[leading.length + 2] = text ? valueString : null;
        row[leading.length + 3] = valueType == BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.INTEGER ? valueInt : null;
        row[leading.length + 4] = valueType == BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.LONG
                || valueType == BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.DATETIME ? valueLong : null;
        row[leading.length + 5] = valueType == BlackboardAttribute.TSK_BLACKBOARD_ATTRIBUTE_VALUE_TYPE.DOUBLE ? valueDouble : null;
        return row;
    }
}
