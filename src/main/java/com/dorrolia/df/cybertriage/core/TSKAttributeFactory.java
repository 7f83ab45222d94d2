/*
 * Converts loosely typed values (Number, String, Boolean) into typed Sleuth Kit attributes. Each
 * create path switches on the attribute type's value type, coerces the raw value through one of
 * the get*Value helpers, and builds an Attribute, BlackboardAttribute or
 * OsAccount.OsAccountAttribute from it. Coercion failures surface as IllegalArgumentException from
 * the helpers. Value types with no branch, and JSON values that are not non-blank strings, end in
 * TskCoreException. The class holds no state beyond its logger, so one instance can serve any
 * number of calls.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.Attribute;
import org.sleuthkit.datamodel.BlackboardAttribute;
import org.sleuthkit.datamodel.Content;
import org.sleuthkit.datamodel.Host;
import org.sleuthkit.datamodel.OsAccount;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to create TSK Attribute objects.
 */
class TSKAttributeFactory {

    /**
     * Used only to warn when a JSON attribute receives a value that is not a non-blank string.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TSKAttributeFactory.class);

    /**
     * Get appropriate int value. Expect value to be Number object. If not try
     * to convert to a int, else throw IllegalArgumentException.
     *
     * @param value
     */
    private int getIntValue(Object value) {
        // Starts at 0, so null and any type other than Number, String or Boolean return 0 without
        // an exception.
        int _ivalue = 0;
        if (value instanceof Number) {
            // Narrowing follows Number.intValue: 3.9 becomes 3, and a Long above Integer.MAX_VALUE
            // keeps only its low 32 bits.
            _ivalue = ((Number) value).intValue();
        } else if (value instanceof String) {
            // Checked before parsing so blank input gets its own message. A padded value such as "
            // 7 " is not blank, fails parseInt and then matches no boolean word, so it is
            // rejected.
            if (StringUtils.isBlank((String) value)) {
                throw new IllegalArgumentException("Integer value is blank");
            }
            try {
                _ivalue = Integer.parseInt((String) value);
            } catch (NumberFormatException ex) {
                // Case-insensitive word fallback: "Yes" fails parseInt, matches here and yields 1,
                // while "No" or "false" yields 0.
                if (StringUtils.equalsAnyIgnoreCase((String) value, "true", "yes")) {
                    _ivalue = 1;
                } else if (StringUtils.equalsAnyIgnoreCase((String) value, "false", "no")) {
                    _ivalue = 0;
                } else {
                    throw new IllegalArgumentException("Number format exception. Integer Expected");
                }
            }
        } else if (value instanceof Boolean) {
            // Boolean maps to 1 or 0, matching the "true"/"false" words accepted for strings.
            _ivalue = ((boolean) value) ? 1 : 0;
        }
        return _ivalue;
    }

    /**
     * Get appropriate long value. Expect value to be Number object. If not try
     * to convert to a long, else throw IllegalArgumentException.
     *
     * @param value
     */
    private long getLongValue(Object value) {
        // Unlike the int path there is no Boolean branch, so Boolean, null and other non-Number,
        // non-String inputs all return 0L.
        long _lvalue = 0L;
        if (value instanceof Number) {
            _lvalue = ((Number) value).longValue();
        } else if (value instanceof String) {
            if (StringUtils.isBlank((String) value)) {
                throw new IllegalArgumentException("Long value is blank");
            }
            try {
                _lvalue = Long.parseLong((String) value);
            } catch (NumberFormatException ex) {
                // for long value we could have received Date/Time stamp in which case check for valid timestamp. 
                _lvalue = getDateTimeValue(value, "MILLISECOND");
            }
        }
        return _lvalue;
    }

    /**
     * Get appropriate double value. Expect value to be Number object. If not
     * try to convert to a double, else throw IllegalArgumentException.
     *
     * @param value
     */
    private double getDoubleValue(Object value) {
        // Null and non-Number, non-String inputs return 0.0.
        double _dvalue = 0d;
        if (value instanceof Number) {
            _dvalue = ((Number) value).doubleValue();
        } else if (value instanceof String) {
            if (StringUtils.isBlank((String) value)) {
                throw new IllegalArgumentException("Double value is blank");
            }
            try {
                // Accepts every form Double.parseDouble does, so "1e3" gives 1000.0 and "NaN"
                // gives NaN rather than an error.
                _dvalue = Double.parseDouble((String) value);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Number format exception. Double expected");
            }
        }
        return _dvalue;
    }

    /**
     * Get appropriate date time value. parseDateTimeValueAsLong will parse the
     * passed in value as per the passed in precision to long value.
     *
     * @param value value to parse
     * @param precision - precision to use to parse to long
     * @return long value
     */
    private long getDateTimeValue(Object value, String precision) {
        // Both the DATETIME branches (precision "SECOND") and the LONG string fallback (precision
        // "MILLISECOND") end here.
        return TimestampUtil.parseDateTimeValueAsLong(value, precision);
    }

    /**
     * Create Attribute or BlackboardAttribute object depending on klazz
     * parameter.
     *
     * @param <T> Either Attribute or BlackboardAttribute
     * @param klazz Either Attribute or BlackboardAttribute
     * @param attributeType
     * @param attributeValue
     * @throws org.sleuthkit.datamodel.TskCoreException
     */
    <T> T create(Class<T> klazz, BlackboardAttribute.Type attributeType, Object attributeValue) throws TskCoreException {
        // Compares Class objects by identity, so a subclass of Attribute or BlackboardAttribute
        // falls to the exception. The unchecked cast to T matches the branch taken.
        if (klazz == Attribute.class) {
            return (T) createAttribute(attributeType, attributeValue);
        } else if (klazz == BlackboardAttribute.class) {
            return (T) createBlackboardAttribute(attributeType, attributeValue);
        } else {
            throw new TskCoreException("Create not defined for requested attribute type.");
        }
    }

    /**
     * Create an OS Account Attribute for the given OS account.
     *
     * @param attributeType
     * @param attributeValue
     * @param osAccount
     * @param host
     * @param sourceObj
     * @throws TskCoreException
     */
    OsAccount.OsAccountAttribute create(BlackboardAttribute.Type attributeType, Object attributeValue, OsAccount osAccount, Host host, Content sourceObj) throws TskCoreException {

        // The switch has no default branch, so any value type not listed here, and a rejected JSON
        // value, reaches the exception at the end.
        switch (attributeType.getValueType()) {

            case DATETIME:
                // Date/time values use second precision here, while the LONG branch falls back to
                // millisecond precision for non-numeric strings.
                long _dtvalue = getDateTimeValue(attributeValue, "SECOND");
                // Objects.requireNonNull throws NullPointerException before construction when
                // osAccount is null, while host and sourceObj are passed through unchecked.
                return new OsAccount.OsAccountAttribute(
                        Objects.requireNonNull(osAccount),
                        attributeType,
                        _dtvalue,
                        Objects.requireNonNull(osAccount), host, sourceObj);

            case DOUBLE:
                double _dvalue = getDoubleValue(attributeValue);
                return new OsAccount.OsAccountAttribute(
                        Objects.requireNonNull(osAccount),
                        attributeType,
                        _dvalue,
                        Objects.requireNonNull(osAccount), host, sourceObj);

            case LONG:
                long _lvalue = getLongValue(attributeValue);
                return new OsAccount.OsAccountAttribute(
                        Objects.requireNonNull(osAccount),
                        attributeType,
                        _lvalue,
                        Objects.requireNonNull(osAccount), host, sourceObj);

            // Objects.toString turns a null value into the string "null" and any other object into
            // its toString text, so this branch does no validation of its own.
            case STRING:
                return new OsAccount.OsAccountAttribute(
                        Objects.requireNonNull(osAccount),
                        attributeType,
                        Objects.toString(attributeValue),
                        Objects.requireNonNull(osAccount), host, sourceObj);

            case INTEGER:
                int _ivalue = getIntValue(attributeValue);
                return new OsAccount.OsAccountAttribute(
                        Objects.requireNonNull(osAccount),
                        attributeType,
                        _ivalue,
                        Objects.requireNonNull(osAccount), host, sourceObj);
            case JSON:
                // Only a non-blank String is accepted as JSON; a Map, a blank string or null is
                // logged and then rejected.
                if (attributeValue instanceof String && StringUtils.isNotBlank((String) attributeValue)) {
                    return new OsAccount.OsAccountAttribute(
                            Objects.requireNonNull(osAccount),
                            attributeType,
                            (String) attributeValue,
                            Objects.requireNonNull(osAccount),
                            host, sourceObj);
                }
                // No return or break follows, so control leaves the switch and reaches the
                // TskCoreException below.
                LOGGER.warn("JSON String value expected for {}. {}", attributeType.getDisplayName(), attributeValue);
        }

        // The message carries the display name and the raw value, for example "Unable to create
        // OsAccountAttribute <name> v:null" for a null JSON value.
        throw new TskCoreException("Unable to create OsAccountAttribute " + attributeType.getDisplayName() + " v:" + attributeValue);
    }

    /**
     * Same dispatch and coercion as the OS account path, but builds a plain Attribute with no
     * owner, host or source.
     */
    private Attribute createAttribute(BlackboardAttribute.Type attributeType, Object attributeValue) throws TskCoreException {
        switch (attributeType.getValueType()) {
            case DATETIME:
                long _dtvalue = getDateTimeValue(attributeValue, "SECOND");
                return new Attribute(
                        attributeType,
                        _dtvalue);

            case DOUBLE:
                double _dvalue = getDoubleValue(attributeValue);
                return new Attribute(
                        attributeType,
                        _dvalue);

            case LONG:
                long _lvalue = getLongValue(attributeValue);
                return new Attribute(
                        attributeType,
                        _lvalue);

            case STRING:
                return new Attribute(
                        attributeType,
                        Objects.toString(attributeValue));

            case INTEGER:
                int _ivalue = getIntValue(attributeValue);
                return new Attribute(
                        attributeType,
                        _ivalue);

            case JSON:
                if (attributeValue instanceof String && StringUtils.isNotBlank((String) attributeValue)) {
                    return new Attribute(
                            attributeType,
                            (String) attributeValue);
                }

                LOGGER.warn("JSON String value expected for {}. {}", attributeType.getDisplayName(), attributeValue);
        }

        throw new TskCoreException("Unable to create Attribute");
    }

    /**
     * Mirrors createAttribute, but every BlackboardAttribute is tagged with the fixed source name
     * "CyberTriage".
     */
    private BlackboardAttribute createBlackboardAttribute(BlackboardAttribute.Type attributeType, Object attributeValue) throws TskCoreException {
        switch (attributeType.getValueType()) {
            case DATETIME:
                long _dtvalue = getDateTimeValue(attributeValue, "SECOND");
                return new BlackboardAttribute(
                        attributeType,
                        "CyberTriage",
                        _dtvalue);

            case DOUBLE:
                double _dvalue = getDoubleValue(attributeValue);
                return new BlackboardAttribute(
                        attributeType,
                        "CyberTriage",
                        _dvalue);

            case LONG:
                long _lvalue = getLongValue(attributeValue);
                return new BlackboardAttribute(
                        attributeType,
                        "CyberTriage",
                        _lvalue);

            case STRING:
                return new BlackboardAttribute(
                        attributeType,
                        "CyberTriage",
                        Objects.toString(attributeValue));

            case INTEGER:
                int _ivalue = getIntValue(attributeValue);
                return new BlackboardAttribute(
                        attributeType,
                        "CyberTriage",
                        _ivalue);

            case JSON:
                if (attributeValue instanceof String && StringUtils.isNotBlank((String) attributeValue)) {
                    return new BlackboardAttribute(
                            attributeType,
                            "CyberTriage",
                            (String) attributeValue);
                }
                LOGGER.warn("JSON String value expected for {}. {}", attributeType.getDisplayName(), attributeValue);
        }

        throw new TskCoreException("Unable to create Blackboard Attribute");

    }
}
