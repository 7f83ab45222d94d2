/*
 * Holds the filter, paging, grouping and ordering options of a logon session query, and carries
 * them across a JAX-RS URL as URL-safe base64 of their JSON form. JSONParamAdaptor turns such a
 * parameter back into an instance through Jackson, which fills the fields through the setters. It
 * also turns an instance into the same form for the return trip. The limit and offset getters
 * clamp their raw values, so reads and the JSON output both see normalized paging. OrderBy renders
 * one sort term as text, and toString on the outer class gives the plain JSON form.
 */
package com.dorrolia.df.cybertriage.core.db;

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

public class LogonSessionQueryConstraints {

    @JsonIgnore
    private static final Logger LOGGER = LoggerFactory.getLogger(LogonSessionQueryConstraints.class);

    /**
     * Upper cap that getLimit applies, even when a larger limit was set.
     */
    @JsonIgnore
    private static final long LIMIT_MAX = 5000;

    /**
     * Value getLimit returns for a null or negative limit; it is not the field's starting value.
     */
    @JsonIgnore
    private static final long LIMIT_DEFAULT = 1000;

    @JsonIgnore
    private static final long OFFSET_DEFAULT = 0;

    /**
     * Adaptor for the JAX-RS JSON (de)serialization of query parameters.
     *
     * The parameter is passed on the URL as a URL-safe base64 encoded JSON
     * string.
     */
    public static class JSONParamAdaptor {

        private LogonSessionQueryConstraints con;

        /**
         * Decodes the parameter in two steps: base64 with the URL-safe alphabet to bytes, then
         * those bytes read as JSON and mapped onto this class. A JSON error becomes a 400 Bad
         * Request response carrying the parser message, so a malformed parameter fails the request
         * instead of yielding default constraints.
         */
        public JSONParamAdaptor(String json) throws WebApplicationException {

            try {
                byte[] actualByte = Base64.getUrlDecoder().decode(json);
                // Both this and getBytes in toURLEncodedJSON use the platform default charset.
                String decoded = new String(actualByte);

                ObjectMapper mapper = new ObjectMapper();
                this.con = mapper.readValue(decoded, LogonSessionQueryConstraints.class);
            } catch (JsonProcessingException e) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                        .entity("Couldn't parse JSON string: " + e.getMessage())
                        .build());
            }
        }

        /**
         * Wraps an existing instance so it can be serialized into a URL parameter.
         */
        public JSONParamAdaptor(LogonSessionQueryConstraints con) {
            this.con = con;
        }

        public LogonSessionQueryConstraints getConstraints() {
            return con;
        }

        /**
         * Serializes through the getters, so limit and offset come out already clamped; on failure
         * the error is logged and an empty string is returned rather than an exception thrown.
         */
        public String toJSON() {
            try {
                ObjectMapper mapper = new ObjectMapper();
                return mapper.writeValueAsString(this.con);
            } catch (JsonProcessingException ex) {
                LOGGER.error("Error serializing object to json", ex);
                return "";
            }
        }

        /**
         * Produces the form the string constructor accepts: the bytes of the JSON text encoded
         * with the URL-safe base64 alphabet.
         */
        public String toURLEncodedJSON() {
            return Base64.getUrlEncoder().encodeToString(this.toJSON().getBytes());
        }
    }

    /**
     * One sort term, made of a field name and a direction that toString normalizes.
     */
    public record OrderBy(String fieldName, String direction) {

    
        /**
         * Renders the field name padded with spaces and followed by ASC or DESC; the direction is
         * trimmed and compared case-insensitively, and a null or any other value yields no
         * keyword. For example ("start_time", " desc ") gives " start_time DESC ", while
         * ("start_time", "up") gives the name followed by an empty keyword.
         */
        @Override
        public String toString() {
            String sortDirection = "";
            if (this.direction != null) {
                if (this.direction.trim().toUpperCase().equals("ASC")) {
                    sortDirection = "ASC";
                } else if (this.direction.trim().toUpperCase().equals("DESC")) {
                    sortDirection = "DESC";
                } 
            }
            return String.format(" %s %s ", this.fieldName, sortDirection);
        }
    }

    /**
     * The numeric filters start at -1 and the string filters start empty. Every list except
     * significance starts as an immutable List.of value, so a caller replaces these lists through
     * the setters rather than adding to them.
     */
    private String direction = "";
    private List<String> significance = new ArrayList<>();
    private boolean suspiciousItemsOnly = false;
    private boolean showExternalHostsOnly = false;
    private Long daysFilter = -1L;
    private Long timeLowerBound = -1L;
    private Long timeUpperBound = -1L;
    private List<String> loginStatus = List.of();
    private List<String> logonType = List.of();
    private List<Long> srcOsAccountObjectIds = List.of();
    private List<Long> dstOsAccountObjectIds = List.of();
    private String sourceHostName = "";
    private String destinationHostName = "";
    private Long offset = OFFSET_DEFAULT;
    /**
     * Raw page size; an unset limit reads as 50 through getLimit, because 50 lies inside the
     * 0..5000 range that getLimit leaves untouched.
     */
    private Long limit = 50L;
    private List<String> groupByOptions = List.of();
    /**
     * Unless a request supplies its own list, results sort by start_time descending.
     */
    private List<OrderBy> orderByOptions = List.of(new OrderBy("start_time", "DESC"));

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isSuspiciousItemsOnly() {
        return suspiciousItemsOnly;
    }

    public void setSuspiciousItemsOnly(boolean suspiciousItemsOnly) {
        this.suspiciousItemsOnly = suspiciousItemsOnly;
    }

    public boolean isShowExternalHostsOnly() {
        return showExternalHostsOnly;
    }

    public void setShowExternalHostsOnly(boolean showExternalHostsOnly) {
        this.showExternalHostsOnly = showExternalHostsOnly;
    }

    public Long getDaysFilter() {
        return this.daysFilter;
    }

    public void setDaysFilter(Long daysFilter) {
        this.daysFilter = daysFilter;
    }

   
    public List<String> getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(List<String> loginStatus) {
        this.loginStatus = loginStatus;
    }

    public List<String> getLogonType() {
        return logonType;
    }

    public void setLogonType(List<String> logonType) {
        this.logonType = logonType;
    }

    public List<Long> getSrcOsAccountObjectIds() {
        return this.srcOsAccountObjectIds;
    }

    public void setSrcOsAccountObjectIds(List<Long> srcOsAccountObjectIds) {
        this.srcOsAccountObjectIds = srcOsAccountObjectIds;
    }

     public List<Long> getDstOsAccountObjectIds() {
        return this.dstOsAccountObjectIds;
    }

    public void setDstOsAccountObjectIds(List<Long> dstOsAccountObjectIds) {
        this.dstOsAccountObjectIds = dstOsAccountObjectIds;
    }

    /**
     * offset to use when paging through results. Defaults to OFFSET_DEFAULT
     * when no user value is specified.
     *
     * @return offset value. returns OFFSET_DEFAULT when no value is specified.
     */
    public Long getOffset() {
        // A null or negative offset reads as 0, and any other value passes through; for example -5
        // gives 0 and 200 gives 200.
        return this.offset != null && this.offset >= 0 ? this.offset : OFFSET_DEFAULT;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    /**
     * Limit to use when paging through results. Defaults to LIMIT_DEFAULT when
     * no user value is specified and is capped at LIMIT_MAX.
     *
     * @return limit value. returns LIMIT_DEFAULT when no value is specified.
     */
    public Long getLimit() {
        // Null or negative falls back to 1000, values above 5000 are cut to 5000, and 0..5000 pass
        // through: -1 gives 1000, 9000 gives 5000 and 50 gives 50.
        return this.limit == null || this.limit < 0 ? LIMIT_DEFAULT : this.limit > LIMIT_MAX ? LIMIT_MAX : this.limit;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    /**
     * list of groupby options.
     *
     * @return list of strings representing groupby options, empty if none.
     */
    public List<String> getGroupByOptions() {
        return groupByOptions;
    }

    public void setGroupByOptions(List<String> groupByOptions) {
        this.groupByOptions = groupByOptions;
    }

    /**
     * list of orderby options.
     *
     * @return list of orderby options, empty if none.
     */
    public List<OrderBy> getOrderByOptions() {
        return this.orderByOptions;
    }

    public void setOrderByOptions(List<OrderBy> orderByOptions) {
        this.orderByOptions = orderByOptions;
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

     public List<String> getSignificance() {
        return significance;
    }

    public void setSignificance(List<String> significance) {
        this.significance = significance;
    }

     public String getSourceHostName() {
        return this.sourceHostName;
    }

     public void setSourceHostName(String sourceHostName) {
        this.sourceHostName = sourceHostName;
    }

     public String getDestinationHostName() {
        return this.destinationHostName;
    }

     public void setDestinationHostName(String destinationHostName) {
        this.destinationHostName = destinationHostName;
    }
    
    @Override
    public String toString() {
        // Gives the JSON text, not the base64 form, or an empty string if serialization fails.
        return new LogonSessionQueryConstraints.JSONParamAdaptor(this).toJSON();
    }
}
