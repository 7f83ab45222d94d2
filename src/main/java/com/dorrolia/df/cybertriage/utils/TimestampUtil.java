/*
 * Converts timestamps between epoch numbers, ISO-8601 strings and ZonedDateTime values, and
 * formats them for display in the timezone set in the runtime configuration. Display methods go
 * through getUserPreferredTimezone, which reads that setting on every call, so a changed
 * preference applies at once. parseDateTimeValueAsLong turns loosely typed input (numbers, epoch
 * strings, ISO strings) into seconds or milliseconds. computeTimeDifferenceForDisplay reduces the
 * gap between two times to its largest unit. The nested Jackson classes read a date-time with no
 * zone as UTC and write a ZonedDateTime back without its zone.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimestampUtil.class);

    public static String formatForDisplay(Long epochMillis, boolean displayMilli) {
        // The starting zone only fixes the instant; the overload called here converts to the
        // user's zone, so any zone here gives the same output.
        ZonedDateTime kaedDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.of("Etc/GMT"));
        return formatForDisplay(kaedDate, displayMilli);
    }

    public static String formatForDisplay(ZonedDateTime tempAcc, boolean displayMilli) {
        //change to user timezone
        ZonedDateTime zone = tempAcc.withZoneSameInstant(getUserPreferredTimezone());

        // The pattern has second precision and ends with the zone's short name, which is the
        // user's zone, not the zone of the input.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

        if (displayMilli) {
            return zone.format(formatter);
        } else {
            return zone.format(formatter);
        }
    }

    public static String epochToIso8601(long epochSeconds) {
        // The argument is in seconds, not milliseconds, and the result has no offset: it is the
        // wall-clock time in the user's zone, so the same epoch gives different strings under
        // different preferences.
        LocalDateTime localDate = Instant.ofEpochSecond(epochSeconds).atZone(getUserPreferredTimezone()).toLocalDateTime();
        return localDate.format(DateTimeFormatter.ISO_DATE_TIME);
    }


    public static long timeISO8601ToEpoch(String time) {
        long epoch = 0;
        try {
            // The 'Z' is a quoted literal, so only strings ending in a Z parse, and the GMT zone
            // set below makes the fields read as UTC; one second past the epoch written this way
            // yields 1000.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            epoch = formatter.parse(time).getTime();
        } catch (Exception e) {
            LOGGER.warn("Failed to parse time string", e);
        }
        // A parse failure is logged and returns 0, so callers cannot tell a failure from the epoch
        // itself.
        return epoch;
    }

    public static ZoneId getUserPreferredTimezone() {
        String timezonePreference = LocalRuntimeConfigMgr.getRuntimeConfig().getTimezonePreference();
        try {
            return ZoneId.of(timezonePreference);
        } catch (DateTimeException dte) {
            LOGGER.error("Error retreiving preferred timezone {}", timezonePreference, dte);
            // An unrecognised zone ID falls back to the JVM default zone so that display does not
            // fail.
            return ZoneId.systemDefault();
        }
    }

    public static String formatForDisplay(Long epochMillis) {
        // Zero and negative values are shown as "Unknown" rather than as times at or before the
        // epoch.
        return epochMillis > 0 ? formatForDisplay(epochMillis, false) : "Unknown";
    }

    public static String formatForDisplay(ZonedDateTime tempAcc) {
        return Objects.nonNull(tempAcc) ? formatForDisplay(tempAcc, false) : "Unknown";
    }

    public static String formatForLocalDisplay(Long epochMillis) {
        // Unlike the other display methods, this one stays in UTC and ignores the user preference;
        // the LONG localized style follows the JVM default locale.
        ZonedDateTime kaedDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneOffset.UTC);
        return kaedDate.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG));
    }

    private TimestampUtil() {

    }

    /**
     * Times at least one full 24-hour day apart are measured as calendar periods, closer times as
     * an exact Duration. Only the largest non-zero unit is reported, truncated, with a plural word
     * for counts of 2 or more.
     */
    public static String computeTimeDifferenceForDisplay(ZonedDateTime t1, ZonedDateTime t2) {
        long diffInDays = ChronoUnit.DAYS.between(t1, t2);

        if (diffInDays > 0) {
            // Period compares the two local dates, each in its own zone, so 1 year 3 months is
            // shown as "1 year" and 1 month 20 days as "1 month".
            Period diff = Period.between(t1.toLocalDate(), t2.toLocalDate());
            StringBuilder diffStr = new StringBuilder();
            if (diff.getYears() > 0) {
                String yearString = diff.getYears() < 2 ? "year" : "years";
                return diffStr.append(String.format("%d %s", diff.getYears(), yearString)).toString();
            } else if (diff.getMonths() > 0) {
                String monthString = diff.getMonths() < 2 ? "month" : "months";
                return diffStr.append(String.format("%d %s", diff.getMonths(), monthString)).toString();
            } else if (diff.getDays() > 0) {
                String dayString = diff.getDays() < 2 ? "day" : "days";
                return diffStr.append(String.format("%d %s", diff.getDays(), dayString)).toString();
            }
            // Reached only when the date period has no positive year, month or day part; it then
            // returns an empty string.
            return diffStr.toString();
        } else {
            DateFormat fmt = new SimpleDateFormat(":mm:ss.SSS");
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Example: 90 seconds gives 0 hours and 1 minute, so "1 minute"; 23 hours 59 minutes
            // stays in this branch as "23 hours". When t2 is earlier than t1 the values are
            // negative, so every check fails and the result comes from the millisecond branch.
            Duration diff = Duration.between(t1, t2);
            if (diff.toHours() > 0) {
                String qualifier = diff.toHours() < 2 ? "hour" : "hours";
                return String.format("%d %s", diff.toHours(), qualifier);
            } else if (diff.toMinutes() > 0) {
                String qualifier = diff.toMinutes() < 2 ? "minute" : "minutes";
                return String.format("%d %s", diff.toMinutes(), qualifier);
            } else if (diff.toMillis() >= 1000) {
                // Whole seconds are truncated, so 1999 ms gives "1 second".
                String qualifier = (diff.toMillis() / 1000) < 2 ? "second" : "seconds";
                return String.format("%d %s", (diff.toMillis() / 1000), qualifier);
            } else {
                return String.format("%d %s", diff.toMillis(), "ms");
            }
        }
    }

    /**
     * Parse object to long value. Methods return a default value in case of any exceptions.
     * @param value Value which is to be converted. Depending on source, type will vary. Methods will try its best to parse value.
     * @param precision Whether value needs to be second precision or standard millisecond.
     * @param defaultValue Default value to return in case of any exceptions.
     * @return {@link Long}
     */
    public static Long parseDateTimeValueAsLong(Object value, String precision, Long defaultValue) {
        try {
            // Only IllegalArgumentException is mapped to the default. Anything else the
            // two-argument method returns passes through, including 0 when an ISO string fails to
            // parse.
            return parseDateTimeValueAsLong(value, precision);
        } catch (IllegalArgumentException ex) {
            return defaultValue;
        }
    }

    /**
     * Input is checked as null, then Number, then String. A value of any other type is neither
     * converted nor rejected and returns 0.
     */
    public static long parseDateTimeValueAsLong(Object value, String precision) {
        long _dtvalue = 0L;
        if (null == value) {
            throw new IllegalArgumentException("Date value is \"Null\"");
        } else if (value instanceof Number) {
            // Numbers are truncated by longValue and get no range check, so 0 or negative values
            // pass through.
            _dtvalue = ((Number) value).longValue();
        } else if (value instanceof String) {
            String _tmpValue = (String) value;

            if (StringUtils.isBlank(_tmpValue)) {
                throw new IllegalArgumentException("Date value is blank");
            }
            if (StringUtils.equalsIgnoreCase(_tmpValue, "unknown")) {
                throw new IllegalArgumentException("Date value is \"Unknown\"");
            }

            // A colon marks ISO input; ZonedDateTime.parse needs an offset or zone, so a string
            // with a time but no offset ends up in the catch.
            if (_tmpValue.contains(":")) { // iso8601 format
                try {
                    if ("SECOND".equals(precision)) {
                        // With SECOND precision an ISO string is already in seconds here, so the
                        // large-value check below leaves it alone.
                        _dtvalue = ZonedDateTime.parse(_tmpValue).toEpochSecond();
                    } else {
                        _dtvalue = ZonedDateTime.parse(_tmpValue).toInstant().toEpochMilli();
                    }
                } catch (DateTimeParseException ex) {
                    // A failed ISO parse is only logged; the method then returns 0 rather than
                    // throwing.
                    LoggerFactory.getLogger(TimestampUtil.class).warn("Date parsing failed {}. Not ISO format. ", _tmpValue);
                }

            } else {
                // Represents epoch in milliseconds
                LoggerFactory.getLogger(TimestampUtil.class).warn("Date Value {} is in String type. Long is preferred.", value);
                try {
                    _dtvalue = Long.parseLong(_tmpValue);
                    // Numeric strings below 1000, such as "42", are rejected; this check covers
                    // only strings, not Number input.
                    if (_dtvalue < 1000L) {
                        throw new IllegalArgumentException("Parsed date time epoch less than 1000");
                    }
                } catch (NumberFormatException ex) {
                    // Rethrown as IllegalArgumentException so that the three-argument overload
                    // maps it to its default.
                    throw new IllegalArgumentException("Number format exception. date (long) value expected. ");
                }
            }
        }

        // A value this large is in milliseconds; convert it to seconds
        if (_dtvalue > 9999999999L && "SECOND".equals(precision)) {
            _dtvalue = _dtvalue / 1000L;
        }
        return _dtvalue;
    }

    /**
     * Reads an ISO local date-time string as a UTC ZonedDateTime.
     */
    public static class LocalDateTimeJsonDeserializer
            extends JsonDeserializer<ZonedDateTime> {
        private static final Logger LOGGER = LoggerFactory.getLogger(LocalDateTimeJsonDeserializer.class);

        @Override
        public ZonedDateTime deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
            // The text must be an ISO local date-time with no offset, such as a date followed by
            // "T10:15:30"; the result is fixed to UTC, not to the user's zone.
            String date = jp.getText();
            try {
                LocalDateTime ldt =
                        LocalDateTime.parse(date, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                return ZonedDateTime.of(ldt, ZoneOffset.UTC);
            } catch (DateTimeParseException ex) {
                LOGGER.error("Error parsing date {}", date, ex);
                // Rethrowing as IOException lets Jackson report a deserialization error instead of
                // yielding null.
                throw new IOException("Error parsing date " + date, ex);
            }
        }
    };


    /**
     * Writes a ZonedDateTime as its local date-time string.
     */
    public static class LocalDateTimeSerializer
            extends JsonSerializer<ZonedDateTime> {
        @Override
        public void serialize(ZonedDateTime zdt, JsonGenerator jg, SerializerProvider sp) throws IOException {
            // Writes the wall-clock time in the value's own zone and drops the offset, so the
            // deserializer above gives back the same instant only for values that were in UTC.
            jg.writeString(zdt.toLocalDateTime().toString());
        }
    }

}  // class TimestampUtil
