/*
 * Holds the paging and sorting options for a source-file query and converts them to and from
 * URL-safe Base64 JSON for REST parameters. The getters clamp offset and limit to allowed ranges,
 * so a stored out-of-range value is never returned. OrderBy checks its field name against an
 * identifier pattern and renders an ORDER BY fragment. JSONParamAdaptor wraps one instance and
 * uses Jackson, which fills the object through its setters and reads it through its getters.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceFileQueryConstraints {
    
    @JsonIgnore
    private static final Logger LOGGER = LoggerFactory.getLogger(SourceFileQueryConstraints.class);
            
    /**
     * One sort key. Its toString produces text meant to be placed directly into an ORDER BY
     * clause, which is why the field name is restricted.
     */
    public static record OrderBy(String fieldName, String direction) {
        private static final Pattern FIELD_NAME_PATTERN =
                Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

        public OrderBy {
            // A null field name passes unchecked. A valid name is stored trimmed, so " sf.path "
            // becomes "sf.path".
            if (fieldName != null && !FIELD_NAME_PATTERN.matcher(fieldName.trim()).matches()) {
                throw new IllegalArgumentException("Invalid order by field name: " + fieldName);
            }
            if (fieldName != null) {
                fieldName = fieldName.trim();
            }
        }

        @Override
        public String toString() {
            // Any direction other than ASC or DESC, ignoring case and spaces, renders as empty.
            // Example: ("sf.path", "up") gives " sf.path  ", which uses the database's default
            // order.
            String sortDirection = "";
            if (direction != null) {
                if (direction.trim().toUpperCase().equals("ASC")) {
                    sortDirection = "ASC";
                } else if (direction.trim().toUpperCase().equals("DESC") ) {
                    sortDirection = "DESC";
                }
            }
            return String.format(" %s %s ", fieldName, sortDirection);
        }
    }
    
    @JsonIgnore
    private static final long LIMIT_MAX = 5000;
    @JsonIgnore
    private static final long LIMIT_DEFAULT = 1000;
    @JsonIgnore
    private static final long OFFSET_DEFAULT = 0;
    
    /**
     * Converts constraints to and from URL-safe Base64 encoded JSON, as
     * passed in REST api parameters.
     */
    public static class JSONParamAdaptor {
        private SourceFileQueryConstraints con;
        
        public JSONParamAdaptor(String json) throws WebApplicationException{
            try {
                // The bytes are decoded with the platform default charset. Only JSON parse errors
                // are turned into a 400 response.
                byte[] actualByte = Base64.getUrlDecoder().decode(json);
                String decoded = new String(actualByte);
                ObjectMapper mapper = new ObjectMapper();
                con = mapper.readValue(decoded, SourceFileQueryConstraints.class);
            } catch (JsonProcessingException e) {
                throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity("Couldn't parse JSON string: " + e.getMessage()).build()
                );
            }
        }
        
        public JSONParamAdaptor(SourceFileQueryConstraints con) {
            this.con = con;
        }
        
        public SourceFileQueryConstraints getConstraints() {
            return con;
        }
        
        public String toJSON() {
            try {
               return new ObjectMapper().writeValueAsString(con);
            } catch (JsonProcessingException ex) {
                LOGGER.error("Error serializing object to json", ex);
                // On a serialization error, an empty string is returned, and toURLEncodedJSON then
                // encodes that empty string.
                return "";
            } 
        }
        public String toURLEncodedJSON() {
            return Base64.getUrlEncoder().encodeToString(this.toJSON().getBytes());
        }

    }
    
    // offset and limit support pagination.
    private Long offset = 0L;  
    private Long limit = 50L;  // start with a small non zero limit
    
    /**
     * By default rows sort by path, with obj_id as a tie-breaker so that rows with equal paths
     * keep a fixed order across pages.
     */
    private List<OrderBy> orderByOptions = List.of(new OrderBy("sf.path", "ASC"), new OrderBy("sf.obj_id", "ASC"));
    
    public Long getOffset() {
        // A null or negative offset reads as 0.
        return offset == null ? OFFSET_DEFAULT : (offset >= 0 ? offset : OFFSET_DEFAULT);
    }
    
    /**
     * A null value is logged and ignored, so the previous offset stays. A negative value is
     * stored, but getOffset reports it as 0.
     */
    public void setOffset(Long offset) {
        if (offset == null) {
            LOGGER.error("Ignoring attempt to set offset to null value");
            return;
        }
        this.offset = offset;
    }
    
    public Long getLimit() {
        // Example: 8000 gives 5000, -1 or null gives 1000, and 50 stays 50. Jackson serializes
        // these clamped values, not the stored ones.
        return limit == null ? LIMIT_DEFAULT : (limit >= 0 ? (limit > LIMIT_MAX ? LIMIT_MAX : limit) : LIMIT_DEFAULT);
    }
    
    public void setLimit(Long limit) {
        if (limit == null) {
            LOGGER.error("Ignoring attempt to set limit to null value");
            return;
        }
        this.limit = limit;
    }
    
    public List<OrderBy> getOrderByOptions() {
        return orderByOptions;
    }
    
    public void setOrderByOptions(List<OrderBy> orderByOptions) {
        this.orderByOptions = orderByOptions;
    }
    
    @Override
    public String toString() {
        return (new JSONParamAdaptor(this)).toJSON();
    }
}
