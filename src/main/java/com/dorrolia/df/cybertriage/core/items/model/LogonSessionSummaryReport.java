/*
 * Collects up to thirteen kinds of logon-session summary lists in one map keyed by report type,
 * and converts that map to and from a plain string-keyed map for JSON. The setters store a
 * caller's list under an incoming or outgoing key chosen from a RelativeDirection, and ignore null
 * or empty lists. The Map constructor rebuilds typed lists from parsed data, and toMap writes them
 * back out under the enum names. LogOverview and LogonHistogramData are row types held in two of
 * those lists, and the Map constructor builds them through their fromMap methods. Readers get one
 * list or the whole map as unmodifiable views.
 */
package com.dorrolia.df.cybertriage.core.items.model;

import com.dorrolia.df.cybertriage.core.ItemToMapSerializer;
import com.dorrolia.df.cybertriage.core.MapSerializer;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.CTWindowsEvent;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Various reports for a logon session summary
 */
@JsonSerialize(using = ItemToMapSerializer.class)
public class LogonSessionSummaryReport implements MapSerializer {

    /**
     * Shared by the Map constructor and toMap to record entries they skip after a parsing or
     * conversion failure.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(LogonSessionSummaryReport.class);
    
    /**
     * The constant names double as the string keys of toMap output and of the Map constructor's
     * input, which resolves them with valueOf, so renaming a constant makes previously written
     * maps lose that report.
     */
    public static enum LogonSessionSummaryReportType {
        INCOMING_SUSPICIOUS_DESCRIPTIONS,
        INCOMING_RECENT_FAILED_LOGONS,
        INCOMING_NEW_INTERACTIVE_HOSTS,
        OUTGOING_NEW_INTERACTIVE_HOSTS,
        INCOMING_NEW_INTERACTIVE_USERS,
        OUTGOING_NEW_INTERACTIVE_USERS,
        OUTGOING_SUSPICIOUS_DESCRIPTIONS,
        INCOMING_OVERVIEW,
        OUTGOING_OVERVIEW,
        LOGS_OVERVIEW,
        INCOMING_NETWORK_LOGONS,
        INCOMING_HISTOGRAM,
        OUTGOING_HISTOGRAM,
    };
    
    /**
     * Each key holds a list of one element type. Suspicious descriptions are strings, and failed
     * logons, new hosts and network logons are LogonSessionGroup. New users are CTUser, overviews
     * are Pair, and the remaining two use LogOverview and LogonHistogramData. The setters never
     * store an empty list, though the Map constructor can.
     */
    private final Map<LogonSessionSummaryReportType, List<? extends Object>> reports = new HashMap<>();
    
    public LogonSessionSummaryReport() {

    }
    
    
    /**
     * Set the list of suspicious descriptions
     * @param descriptions
     * @param direction 
     */
    public void setSuspiciousDescriptions(List<String> descriptions, RelativeDirection direction) {
        // A null or empty list returns before touching the map, so it never clears a report set
        // earlier. A direction other than INCOMING or OUTGOING, including null, also stores
        // nothing; calling equals on the constant keeps a null direction from throwing.
        if (Objects.isNull(descriptions) || descriptions.isEmpty()) {
            return;
        }
        if (RelativeDirection.INCOMING.equals(direction)) {
            // The caller's list is stored by reference, not copied, so later changes to it show up
            // in this report.
            reports.put(LogonSessionSummaryReportType.INCOMING_SUSPICIOUS_DESCRIPTIONS, descriptions);
        }
        else if (RelativeDirection.OUTGOING.equals(direction)) {
            reports.put(LogonSessionSummaryReportType.OUTGOING_SUSPICIOUS_DESCRIPTIONS, descriptions);
        }
    }
 
    /**
     * Set the list of hosts the user used to interact with this user first time
     *
     * @param groups
     * @param direction
     */
    public void setNewInteractiveHosts(List<LogonSessionGroup> groups, RelativeDirection direction) {
        // Same guard and direction routing as setSuspiciousDescriptions: null or empty lists and
        // unmatched directions leave the map unchanged.
        if (Objects.isNull(groups) || groups.isEmpty()) {
            return;
        }
        if (RelativeDirection.INCOMING.equals(direction)) {
            reports.put(LogonSessionSummaryReportType.INCOMING_NEW_INTERACTIVE_HOSTS, groups);
        }
        else if (RelativeDirection.OUTGOING.equals(direction)) {
            reports.put(LogonSessionSummaryReportType.OUTGOING_NEW_INTERACTIVE_HOSTS, groups);
        }
    }
  
    /**
     * Set the list of users that interacted for the first time
     *
     * @param user
     * @param direction
     */
    public void setNewInteractiveUsers(List<CTUser> user, RelativeDirection direction) {
        if (Objects.isNull(user) || user.isEmpty()) {
            return;
        }
        if (RelativeDirection.INCOMING.equals(direction)) {
            reports.put(LogonSessionSummaryReportType.INCOMING_NEW_INTERACTIVE_USERS, user);
        }
        else if (RelativeDirection.OUTGOING.equals(direction)) {
            reports.put(LogonSessionSummaryReportType.OUTGOING_NEW_INTERACTIVE_USERS, user);
        }
    }

    /**
     * Set the recent recently failed logons
     * @param group
     */
    public void setIncomingRecentFailedLogons(List<LogonSessionGroup> group) {
        // With no direction parameter, failed logons are only ever stored under the incoming key.
        if (Objects.isNull(group) || group.isEmpty()) {
            return;
        }
        reports.put(LogonSessionSummaryReportType.INCOMING_RECENT_FAILED_LOGONS, group);
        
    }

    /**
     * Provide various sundries
     *
     * @param properties
     * @param direction indicates if the information is about incoming and/or
     *                  outgoing logon session summary
     */
    public void setOverview(List<Pair<String, Object>> properties, RelativeDirection direction) {
        if (Objects.isNull(properties) || properties.isEmpty()) {
            return;
        }

        if (RelativeDirection.INCOMING.equals(direction)) {
            reports.put(LogonSessionSummaryReportType.INCOMING_OVERVIEW, properties);
        }
        else if (RelativeDirection.OUTGOING.equals(direction)) {
            reports.put(LogonSessionSummaryReportType.OUTGOING_OVERVIEW, properties);
        }
    }

    /**
     * Set the log information for logons/logoffs available for the underlying logs.
     *
     * @param logs
     */
    public void setLogsOverview(List<LogOverview> logs) {
        if (Objects.isNull(logs) || logs.isEmpty()) {
            return;
        }
        reports.put(LogonSessionSummaryReportType.LOGS_OVERVIEW, logs);
    }

    /**
     * Set incoming network logons
     * @param group 
     */
    public void setIncomingNetworkLogons(List<LogonSessionGroup> group) {
        // Network logons are incoming only and share the LogonSessionGroup element type with the
        // new-host and failed-logon reports.
        if (Objects.isNull(group) || group.isEmpty()) {
            return;
        }
        reports.put(LogonSessionSummaryReportType.INCOMING_NETWORK_LOGONS, group);    
    }

    /**
     * Set histogram data. 
     *
     * @param histogramData
     * @param direction indicates if the information is about incoming or outgoing logon session
     */
    public void setHistogramData(List<LogonHistogramData> histogramData, RelativeDirection direction) {
        if (Objects.isNull(histogramData) || histogramData.isEmpty()) {
            return;
        }
        
        if (RelativeDirection.INCOMING.equals(direction)) {
            reports.put(LogonSessionSummaryReportType.INCOMING_HISTOGRAM, histogramData);
        }
        else if (RelativeDirection.OUTGOING.equals(direction)) {
            reports.put(LogonSessionSummaryReportType.OUTGOING_HISTOGRAM, histogramData);
        }
    }

    /**
     * Access a particular type of report
     * 
     * @return 
     */
    public List<? extends Object> getReport(LogonSessionSummaryReportType type) {
        // Read-only view of the report
        return Collections.unmodifiableList(reports.getOrDefault(type, List.of()));
    }
    
    /**
     * Get the entire reports map
     * @return 
     */
    public Map<LogonSessionSummaryReportType, List> getReportsMap() {
        // Read-only view of the reports
        return Collections.unmodifiableMap(reports);
    }

    /**
     * Rebuilds the reports from a map of the shape toMap produces after a JSON round trip, where
     * each value is a list of plain maps or strings. Each entry is handled on its own inside a
     * try, so an unknown key or a malformed value is logged and dropped while the rest still load.
     * A report absent from the input stays absent here.
     */
    public LogonSessionSummaryReport(@Nonnull Map<String, Object> inputMap) {
        for (Map.Entry<String, Object> entry: inputMap.entrySet()) {
            try {
                // valueOf throws IllegalArgumentException for a key that names no constant, which
                // the first catch below logs.
                LogonSessionSummaryReportType type = LogonSessionSummaryReportType.valueOf(entry.getKey());
                
                // Perform simple and complex parsing
                switch (type) {
                    case INCOMING_RECENT_FAILED_LOGONS:
                    case INCOMING_NEW_INTERACTIVE_HOSTS:
                    case OUTGOING_NEW_INTERACTIVE_HOSTS: {
                        // The value must be a List whose elements are maps. A wrong type throws
                        // ClassCastException, handled by the Throwable catch, and the whole entry
                        // is dropped. Stream.toList yields an unmodifiable list.
                        List<LogonSessionGroup> groups = ((List<?>) entry.getValue()).stream()
                                .map(inp -> LogonSessionGroup.fromMap((Map<String, Object>) inp)).toList();
                        reports.put(type, groups);
                        break;
                    }

                    case INCOMING_HISTOGRAM, OUTGOING_HISTOGRAM: {
                        List<LogonHistogramData> histogramData = ((List<?>) entry.getValue()).stream()
                                .map(inp -> LogonHistogramData.fromMap((Map<String, Object>) inp)).toList();
                        reports.put(type, histogramData);
                        break;
                    }

                    // Parsed exactly like the three group reports above.
                    case INCOMING_NETWORK_LOGONS: {
                        List<LogonSessionGroup> groupsIncNw = ((List<?>) entry.getValue()).stream()
                                .map(inp -> LogonSessionGroup.fromMap((Map<String, Object>) inp)).toList();
                        reports.put(type,groupsIncNw);
                        break;
                    }

                    case LOGS_OVERVIEW: {
                        List<LogOverview> logOverviews = ((List<?>) entry.getValue()).stream()
                                .map(inp -> LogOverview.fromMap((Map<String, Object>) inp)).toList();
                        reports.put(type,logOverviews);
                        break;
                    }

                    // Overview input is a list of maps, not a list of pairs. Each map's entries
                    // become pairs, and the per-map lists are then concatenated. For example,
                    // [{"a":1},{"b":2,"c":3}] yields (a,1),(b,2),(c,3), with the order inside a
                    // map following that map's iteration order.
                    case INCOMING_OVERVIEW, OUTGOING_OVERVIEW: {
                        List<List<Pair<String, Object>>> overviewPropertiesList = ((List<?>) entry.getValue()).stream()
                                .map(inp -> ((Map<String, Object>) inp).entrySet().stream()
                                        .map(e -> Pair.of(e.getKey(), e.getValue())).toList()
                                ).toList();
                        List<Pair<String, Object>> overviewProperties = overviewPropertiesList.stream().flatMap(List::stream).toList();
                        reports.put(type, overviewProperties);
                        break;
                    }

                    case INCOMING_NEW_INTERACTIVE_USERS, OUTGOING_NEW_INTERACTIVE_USERS: {
                        // Each element is handed to CTUser's Map constructor, the counterpart of
                        // the CTUser.toMap calls made in toMap.
                        List<CTUser> users = ((List<?>) entry.getValue()).stream()
                                .map(usr -> new CTUser((Map<String, Object>) usr)).toList();
                        reports.put(type, users);
                        break;
                    }

                    case INCOMING_SUSPICIOUS_DESCRIPTIONS, OUTGOING_SUSPICIOUS_DESCRIPTIONS: {
                        // Elements are cast to String. A non-string element throws while toList
                        // runs, so the whole entry is logged and dropped.
                        List<String> descriptions = ((List<?>) entry.getValue()).stream()
                                .map(d -> (String) d).toList();
                        reports.put(type, descriptions);
                    }
                    default: {
                        // Ignore
                    }
                }
                
            }
            catch (IllegalArgumentException ex) {
                LOGGER.error("Unknown report type detected {}", entry.getKey());
                
            }
            catch (Throwable ex) {
                // Catches everything else, including ClassCastException, and NullPointerException
                // from a null value, and logs key, value and stack trace. The loop then continues
                // with the next entry.
                LOGGER.error("Unknown error occured while attempting to initialize {} - {}", entry.getKey(), entry.getValue(), ex);
            }
        }
    }
    
    
    @Override
    public Map<String, Object> toMap() {
        // Output keys are the enum names, so the result can feed straight back into the Map
        // constructor's valueOf. Only reports present in the map produce keys; with nothing set,
        // the result is empty.
        Map<String, Object> resp = new HashMap<>();
        
        for(var report: reports.entrySet()) {
            try {
                LogonSessionSummaryReportType type = report.getKey();
                
                // Perform simple and complex serialization
                switch (type) {
                    case INCOMING_RECENT_FAILED_LOGONS:
                    case INCOMING_NEW_INTERACTIVE_HOSTS:
                    case OUTGOING_NEW_INTERACTIVE_HOSTS:
                        // Group, histogram, network, log overview and overview lists are put in
                        // the output as the stored objects, not converted to maps. Turning their
                        // elements into JSON is left to whatever serializes this map.
                        resp.put(type.name(), report.getValue());
                        break;

                    case INCOMING_HISTOGRAM:
                    case OUTGOING_HISTOGRAM:
                        resp.put(type.name(), report.getValue());
                        break;

                    case INCOMING_NETWORK_LOGONS:
                        resp.put(type.name(), report.getValue());
                        break;

                    case LOGS_OVERVIEW:
                    {
                        resp.put(type.name(), report.getValue());
                        break;
                    }


                    case INCOMING_OVERVIEW:
                    case OUTGOING_OVERVIEW:
                    {
                        resp.put(type.name(), report.getValue());
                        break;
                    }

                    case INCOMING_NEW_INTERACTIVE_USERS:
                    case OUTGOING_NEW_INTERACTIVE_USERS:
                        // User reports are the only ones converted element by element, via
                        // CTUser.toMap. An element that is not a CTUser throws ClassCastException,
                        // and the catch below leaves that key out of the result.
                        resp.put(type.name(), report.getValue().stream().map(ls -> ((CTUser) ls).toMap()).toList());
                        break;

                    case INCOMING_SUSPICIOUS_DESCRIPTIONS:
                    case OUTGOING_SUSPICIOUS_DESCRIPTIONS:
                        resp.put(type.name(), report.getValue());
                    default: {
                        // Ignore
                    }
                }
            }
            catch (IllegalArgumentException ex) {
                LOGGER.error("Unknown report type detected {}", report.getKey());

            }
            catch (Throwable ex) {
                // A failure on one report is logged with its key and value and the loop goes on,
                // so the returned map lacks that one report but holds the rest.
                LOGGER.error("Unknown error occured while attempting to initialize {} - {}", report.getKey(), report.getValue(), ex);
            }
            
        }
        
        return resp;
    }
    
    
    /**
     * Log information for an available log
     */
    public record LogOverview(CTWindowsEvent.LogType logType, long earliestTimestamp,
                              long latestTimestamp, LogStatus status) {

        /**
         * Convert a map to a LogOverview object
         *
         * @return
         */
        public static LogOverview fromMap(Map<String, Object> map) {
            // Expects logType and status as enum constant names, and the two timestamps as any
            // Number, such as the Integer or Long a JSON parser produces, widened with longValue.
            // A missing key makes valueOf or longValue throw NullPointerException, and an unknown
            // name makes valueOf throw IllegalArgumentException.
            String logTypeValue = (String) map.get("logType");
            CTWindowsEvent.LogType logType = CTWindowsEvent.LogType.valueOf(logTypeValue);
            Long earliestTimestamp = ((Number) map.get("earliestTimestamp")).longValue();
            Long latestTimestamp = ((Number) map.get("latestTimestamp")).longValue();
            String logStatusValue = (String) map.get("status");
            LogStatus logStatus = LogStatus.valueOf(logStatusValue);

            return new LogOverview(logType, earliestTimestamp, latestTimestamp, logStatus);
        }

        /**
         * Generate a summary of a log's time range. If the status of a log is
         * not COLLECTED, return a message.
         *
         * @return
         */
        public String getDisplayString() {
            // Only COLLECTED shows a range. Both timestamps are read as epoch milliseconds,
            // shifted to the zone from TimestampUtil.getUserPreferredTimezone, and printed as
            // dates joined by " to ". COLLECTED_UNKNOWN and a null status both fall through to
            // "Unknown".
            if (status == LogStatus.COLLECTED) {
                ZonedDateTime earliestDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(earliestTimestamp), TimestampUtil.getUserPreferredTimezone());
                ZonedDateTime latestDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(latestTimestamp), TimestampUtil.getUserPreferredTimezone());
                // The pattern drops the time of day, so a range lying within one day in that zone
                // prints the same date on both sides.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                return String.format("%s to %s", earliestDateTime.format(formatter), latestDateTime.format(formatter));
            }
            else if (status == LogStatus.NOT_COLLECTED) {
                return "Log not collected";
            }
            else {
                return "Unknown";
            }
        }

        /**
         * Availability status of a log
         */
        public enum LogStatus {
            /**
             * Log is collected and available for the ranges specified
             */
            COLLECTED,
            /**
             * Log is collected, but not sure if the range of the data available
             * in that log
             */
            COLLECTED_UNKNOWN,
            /**
             * Log is not collected
             */
            NOT_COLLECTED
        }
    }

    /**
     * Data used to render the histogram
     * 
     */
    public record LogonHistogramData(long osAccountObjId, String userName,
                                     String hostName, int month,
                                     int year, int endMonth,
                                     int endYear, long count 
                                     ) {
        
        /**
         * Convert a map to a LogonHistogramData object
         *
         * @param map
         * @return
         */
        public static LogonHistogramData fromMap(Map<String, Object> map) {
            // Numeric fields accept any Number and are converted with intValue or longValue, and a
            // missing numeric key throws NullPointerException. userName and hostName are cast from
            // the map, so a missing one yields null.
            Long osAccountObjId = ((Number) map.get("osAccountObjId")).longValue();
            String userName = (String) map.get("userName");
            String hostName = (String) map.get("hostName");
            int month = ((Number) map.get("month")).intValue();
            int year = ((Number) map.get("year")).intValue();
            int endMonth = ((Number) map.get("endMonth")).intValue();
            int endYear = ((Number) map.get("endYear")).intValue();

            Long count = ((Number) map.get("count")).longValue();

            return new LogonHistogramData(osAccountObjId,
                    userName,
                    hostName,
                    month,
                    year,
                    endMonth,
                    endYear,
                    count
            );
        }
        
        /**
         * Create a copy of the object, but with hostname set to Various
         * @return 
         */
        public static LogonHistogramData consolidatedCopy(LogonHistogramData src) {
            // Keeps every field except the host, which becomes the literal "Various". The source
            // record is immutable and stays as it was. src must not be null.
            LogonHistogramData copy = new LogonHistogramData(
                        src.osAccountObjId,
                        src.userName,
                        "Various",
                        src.month,
                        src.year,
                        src.endMonth,
                        src.endYear,
                        src.count);
            return copy;
        }
        
        public YearMonth getYearMonth() {
            // Builds the start bucket from year and month. YearMonth.of throws DateTimeException
            // when month is outside 1 to 12, for example 0 or 13.
            return YearMonth.of(year, month);
        }
        
        public YearMonth getEndYearMonth() {
            // Same rule for the end bucket, built from endYear and endMonth.
            return YearMonth.of(endYear, endMonth);
        }
        
        /**
         * Retrieve the username
         * @return 
         */
        public String getUserName() {
            // JavaBean-style alias of the record accessor userName(), returning the same value.
            return userName;
        }
        
        /**
         * Retrieve the hostname
         * @return 
         */
        public String getHostName() {
            return hostName;
        }
    }
    
}
