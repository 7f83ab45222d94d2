/*
 * Holds the filters, paging, grouping and sort order for a process search, and carries them
 * between pages as one URL-safe request parameter. JSONParamAdaptor serializes the bean to JSON
 * with Jackson and Base64url-encodes it, and its String constructor reverses both steps. Jackson
 * fills the fields through the public setters, so setter side effects such as the null-argument
 * flag apply to parsed input too. The constructor uses -1 as "don't care" for ids and time
 * filters, and getOffset and getLimit normalize out-of-range paging values on every read.
 */
package com.dorrolia.df.cybertriage.core.items.model;

import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pass in search constraints to the search page
 *
 */
public class ProcessQueryConstraints implements Cloneable {

    public record OrderBy(String fieldName, String direction) {
        /**
         * Renders one sort term padded with a space on each side. Direction is kept only when it
         * is ASC or DESC, ignoring case and surrounding blanks; anything else is dropped. For
         * example, ("start_time", " desc") gives " start_time DESC " and ("start_time", "up")
         * gives " start_time  ". The field name is inserted verbatim.
         */
        @Override
        public String toString() {
            String sortDirection = "";
            if (direction != null) {
                if (direction.trim().toUpperCase().equals("ASC")) {
                    sortDirection = "ASC";
                } else if (direction.trim().toUpperCase().equals("DESC")) {
                    sortDirection = "DESC";
                }
            }
            return String.format(" %s %s ", fieldName, sortDirection);
        }
    }

    /**
     * Wraps a ProcessQueryConstraints so it can be turned into, or parsed from, the Base64url JSON
     * form. getConstraints returns the wrapped instance itself.
     */
    public static class JSONParamAdaptor {

        private ProcessQueryConstraints con;

        public JSONParamAdaptor(String json) throws WebApplicationException {
            try {
                // Uses the URL-safe alphabet ('-' and '_') to match toURLEncodedJSON. The bytes
                // become a string with the platform default charset, the same charset getBytes
                // uses when encoding.
                byte[] actualByte = Base64.getUrlDecoder().decode(json);
                String decoded = new String(actualByte);
                con = new ObjectMapper().readValue(decoded, ProcessQueryConstraints.class);
            } catch (JsonProcessingException e) {
                // A JSON parse error surfaces as an HTTP 400 response carrying the parser message.
                throw new WebApplicationException(Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity("Couldn't parse JSON string: " + e.getMessage())
                        .build()
                );
            }
        }

        public JSONParamAdaptor(ProcessQueryConstraints con) {
            this.con = con;
        }

        public ProcessQueryConstraints getConstraints() {
            return con;
        }

        /**
         * Logs a serialization failure and returns an empty string, which toURLEncodedJSON then
         * encodes to an empty string as well.
         */
        public String toJSON() {
            String json;
            try {
                json = new ObjectMapper().writeValueAsString(con);
            } catch (JsonProcessingException ex) {
                LOGGER.error("Error serializing object to json", ex);
                json = "";
            }
            return json;
        }

        public String toURLEncodedJSON() {
            return Base64.getUrlEncoder().encodeToString(this.toJSON().getBytes());
        }
    }
    @JsonIgnore
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessQueryConstraints.class);
    /**
     * Upper cap applied by getLimit; a stored limit of 7000 reads as 5000.
     */
    @JsonIgnore
    private static final long LIMIT_MAX = 5000L; //Maximum allowed results for a single query
    /**
     * getLimit uses this only when the stored limit is null or negative; the constructor starts
     * limit at 50, not at this value.
     */
    @JsonIgnore
    private static final long LIMIT_DEFAULT = 1000L; //Default max number of results for a single query
    @JsonIgnore
    private static final long OFFSET_DEFAULT = 0L;

    /**
     * Starts as a mutable ArrayList, unlike the List.of defaults of the other lists.
     */
    private List<String> significance;

    private boolean suspiciousItemsOnly;
    private boolean hideItemsSignedTrustedVendor;

    private boolean hideItemsGoodScore;
    private boolean hideItemsStandardLocation;
    private String pathNormalized;
    
    
    // Argument
    private String arguments;
    /**
     * Set to true by setArguments(null); nothing else shown changes it.
     */
    private boolean nullArgument;
    // Check if the executable matches the dll name
    private boolean matchDLLPath;
    
    // OSAccount object id (running user). -1 for don't care
    private Long osAccountObjectId;

    // Observation Type filtering
    private CTProcessConfig.ObservationType observationType;
    /**
     * Decides whether the observation type condition is joined with " OR " (INCLUDE) or " AND "
     * (FILTER). It defaults to FILTER.
     */
    private FilterSetting observationTypeFilterSetting;

    /**
     * Each constant carries the connective returned by getFltrStr, padded with spaces on both
     * sides.
     */
    public enum FilterSetting {
        INCLUDE(" OR "),
        FILTER(" AND ");

        private final String fltrStr;

        private FilterSetting(String fltrStr) {
            this.fltrStr = fltrStr;
        }

        public String getFltrStr() {
            return fltrStr;
        }
    }
    
    // Days filter: any process that ran in the last N days (-1 for don't care)
    private Long daysFilter;
    // Timestamp filters: any process ran between the following timestamps (-1 for don't care)
    private Long timeLowerBound;
    private Long timeUpperBound;
    
    // If empty, we don't do this filter. Else, only include the CTProcessConfig entry with the specified ids.
    private List<Long> processConfigObjIds;

     /**
      * Stored as given; getOffset replaces null or negative values with 0.
      */
     private Long offset; //corresponds to OFFSET, applied after applying filters and order bys
    private Long limit; //corresponds to LIMIT, applied after applying filters and order bys

    private List<String> groupByOptions;
    private List<OrderBy> orderByOptions;

    /**
     * Paging starts at offset 0 and limit 50, sorted by start_time descending. groupByOptions,
     * orderByOptions and processConfigObjIds default to immutable List.of lists. Adding to the
     * list a getter returns throws UnsupportedOperationException until a setter replaces it.
     */
    public ProcessQueryConstraints() {
        suspiciousItemsOnly = false;
        hideItemsSignedTrustedVendor = false;

        hideItemsGoodScore = false;
        hideItemsStandardLocation = false;
        offset = 0L;
        limit = 50L;
        groupByOptions = List.of();
        orderByOptions = List.of(new OrderBy("start_time", "DESC"));
        daysFilter = -1L;
        timeLowerBound = -1L;
        timeUpperBound = -1L;
        processConfigObjIds = List.of();
        significance = new ArrayList<>();
        pathNormalized = "";
        arguments = "";
        nullArgument = false;
        matchDLLPath = false;
        osAccountObjectId = -1L;
        observationType = null;
        observationTypeFilterSetting = FilterSetting.FILTER;
    }

    public boolean isSuspiciousItemsOnly() {
        return suspiciousItemsOnly;
    }

    public void setSuspiciousItemsOnly(boolean suspiciousItemsOnly) {
        this.suspiciousItemsOnly = suspiciousItemsOnly;
    }

    public Long getOffset() {
        // A stored -5 reads as 0; a zero or positive offset passes through unchanged.
        return offset == null || offset < 0 ? OFFSET_DEFAULT : offset; //use default if null or negative
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public Long getLimit() {
        // Null or negative reads as 1000, and anything above 5000 is capped. For example, -1 gives
        // 1000, 50 gives 50 and 7000 gives 5000; zero passes through as 0.
        return limit == null || limit < 0 ? LIMIT_DEFAULT : (limit > LIMIT_MAX ? LIMIT_MAX : limit);
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    public List<String> getGroupByOptions() {
        return groupByOptions;
    }

    public void setGroupByOptions(List<String> groupByOptions) {
        this.groupByOptions = groupByOptions;
    }

    public List<OrderBy> getOrderByOptions() {
        return orderByOptions;
    }

    public void setOrderByOptions(List<OrderBy> orderByOptions) {
        this.orderByOptions = orderByOptions;
    }

    public List<String> getSignificance() {
        return significance;
    }

    public void setSignificance(List<String> significance) {
        this.significance = significance;
    }

    public boolean isHideItemsSignedTrustedVendor() {
        return hideItemsSignedTrustedVendor;
    }

    public void setHideItemsSignedTrustedVendor(boolean hideItemsSignedTrustedVendor) {
        this.hideItemsSignedTrustedVendor = hideItemsSignedTrustedVendor;
    }

    public boolean isHideItemsGoodScore() {
        return hideItemsGoodScore;
    }

    public void setHideItemsGoodScore(boolean hideItemsGoodScore) {
        this.hideItemsGoodScore = hideItemsGoodScore;
    }

    public boolean isHideItemsStandardLocation() {
        return hideItemsStandardLocation;
    }

    public void setHideItemsStandardLocation(boolean hideItemsStandardLocation) {
        this.hideItemsStandardLocation = hideItemsStandardLocation;
    }

    public List<Long> getProcessConfigObjIds() {
        return processConfigObjIds;
    }

    public void setProcessConfigObjIds(List<Long> processConfigObjIds) {
        this.processConfigObjIds = processConfigObjIds;
    }

    public Long getDaysFilter() {
        return daysFilter;
    }

    public void setDaysFilter(Long daysFilter) {
        this.daysFilter = daysFilter;
    }

    public Long getTimeLowerBound() {
        return timeLowerBound;
    }

    public void setTimeLowerBound(Long timeLowerBound) {
        this.timeLowerBound = timeLowerBound;
    }

    public Long getTimeUpperBound() {
        return timeUpperBound;
    }

    public void setTimeUpperBound(Long timeUpperBound) {
        this.timeUpperBound = timeUpperBound;
    }

    public String getPathNormalized() {
        return pathNormalized;
    }

    public void setPathNormalized(String pathNormalized) {
        this.pathNormalized = pathNormalized;
    }

    public boolean isMatchDLLPath() {
        return matchDLLPath;
    }

    public void setMatchDLLPath(boolean matchDLLPath) {
        this.matchDLLPath = matchDLLPath;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        // A null argument sets the flag and keeps the previous arguments string instead of storing
        // null. The flag is never cleared here, so a later non-null call leaves it true.
        if (null == arguments) {
            nullArgument = true;
        } else {
            this.arguments = arguments;
        }
    }

    public boolean isNullArgument() {
        return nullArgument;
    }

    public Long getOsAccountObjectId() {
        return osAccountObjectId;
    }

    public void setOsAccountObjectId(Long osAccountObjectId) {
        this.osAccountObjectId = osAccountObjectId;
    }
    
    
    public CTProcessConfig.ObservationType getObservationType() {
        return observationType;
    }

    public void setObservationType(CTProcessConfig.ObservationType observationType) {
        this.observationType = observationType;
    }

    public FilterSetting getObservationTypeFilterSetting() {
        return observationTypeFilterSetting;
    }

    public void setObservationTypeFilterSetting(FilterSetting observationTypeFilterSetting) {
        this.observationTypeFilterSetting = observationTypeFilterSetting;
    }

    @Override
    public String toString() {
        // Delegates to the adaptor's JSON form, so toString yields an empty string if
        // serialization fails.
        return new JSONParamAdaptor(this).toJSON();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares the same list objects.
        // Mutating significance through one instance changes it in the other.
        return super.clone();
    }

}
