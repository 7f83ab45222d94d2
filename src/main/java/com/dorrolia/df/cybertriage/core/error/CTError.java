/*
 * Carries one error report: a category, how the UI should show it, the incident and collection it
 * belongs to, title, message and details text, a timestamp and the causing Throwable. Callers
 * build it with the short constructors, which stamp the current time. Jackson rebuilds it through
 * the annotated constructor, which keeps the stored timestamp. It is Serializable so that lists of
 * errors can be written with Java object streams, and the Throwable field is written along with
 * the rest.
 */
package com.dorrolia.df.cybertriage.core.error;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class CTError implements Serializable {

    /**
     * Display names returned by toString do not always match the constant names: ERR_CAT_UNKOWN
     * shows as "Unknown" and ERR_CAT_DB_DOWN as "DB_DOWN", while the parser categories and later
     * ones repeat their full constant name.
     */
    public enum CTErrorCategory {

        ERR_CAT_UNKOWN("Unknown"),
        ERR_CAT_DB_DOWN("DB_DOWN"),
        ERR_CAT_REST_FILE_SERVICE_DOWN("REST_FILE_SERVICE_DOWN"),
        ERR_CAT_REST_LIVEAGENT_SERVICE_DOWN("REST_LIVEAGENT_SERVICE_DOWN"),
        ERR_CAT_REMOTE_AGENT("REMOTE_AGENT"),
        ERR_CAT_MALWARE_SCAN("MALWARE_SCAN"),
        ERR_CAT_BACKGROUND_TASK_FAILURE("BACKGROUND_TASK_FAILURE"),
        ERR_CAT_DB_CONCURRENT_MODIFICATION_ERROR("DB_CONCURRENT_MODIFICATION_ERROR"),
        ERR_CAT_DB_COMMAND_EXEC_ERROR("DB_COMMAND_EXEC_ERROR"),
        ERR_CAT_WEB_ARTIFACT_PARSER("ERR_CAT_WEB_ARTIFACT_PARSER"),
        ERR_CAT_WMI_TASK_PARSER("ERR_CAT_WMI_TASK_PARSER"),
        ERR_CAT_HOST_FILE_PARSER("ERR_CAT_HOST_FILE_PARSER"),
        ERR_CAT_OFFICE_MACROS_FILE_PARSER("ERR_CAT_OFFICE_MACROS_FILE_PARSER"),
        ERR_CAT_REST_SERVER_DOWN("ERR_CAT_REST_SERVER_DOWN"),
        ERR_UNSUPPORTED_AGENT("ERR_UNSUPPORTED_AGENT"),
        ERR_CAT_BITS_PARSER("ERR_CAT_BITS_PARSER");

        private final String errCatName;       

        private CTErrorCategory(String categoryName) {
            errCatName = categoryName;
        }
        
        /**
         * Overrides the enum default, so string conversion and logging show errCatName; name()
         * still returns the constant name, and valueOf needs that name, not this one.
         */
        @Override
        public String toString() {
           return errCatName;
        }
    }

    public enum CTErrorNotificationType {
        ERR_NOTIFICATION_DIALOG,
        ERR_NOTIFICATION_BUBBLE
    }

    /**
     * Error category
     */
    private final CTErrorCategory errCategory;

    /**
     * Error notification type - Displayed as a bubble or dialog
     */
    private final CTErrorNotificationType errNotificationType;

    /**
     * Timestamp for the generated error
     */
    private long timestamp;
    
    /**
     * Id of the collection the error belongs to
     */
    private Long collectionId;

    /**
     * Id of the incident the error belongs to
     */
    private Long incidentId;
    
        /**
     * Error title
     */
    private String errTitle;


    /**
     * Error message for user to see
     */
    private String errMsg;

    /**
     * Details about the error
     */
    private String errDetails;    

    /**
     * Exception that led to the error
     */
    private Throwable ex;    

    /**
     * Creates CTError
     *
     * @param errCategory
     * @param errNotificationType
     * @param collectionId
     * @param errTitle
     * @param errMsg
     * @param errDetails
     * @param ex Exception that lead to this error
     */
    @JsonCreator
    public CTError(
            @JsonProperty("category")CTErrorCategory errCategory,
            @JsonProperty("notificationType")CTErrorNotificationType errNotificationType,
            @JsonProperty("incidentId")Long incidentId,
            @JsonProperty("collectionId")Long collectionId,
            @JsonProperty("title")String errTitle,
            @JsonProperty("msg")String errMsg,
            @JsonProperty("details")String errDetails,
            @JsonProperty("timestamp")Long timestamp,
            @JsonProperty("ex")Throwable ex) {
        // Unlike the other constructors, this one keeps the timestamp passed in from JSON instead
        // of taking the current time, so a deserialized error keeps the moment it was first
        // created.
        this.errCategory = errCategory;
        this.errNotificationType = errNotificationType;
        this.incidentId = incidentId;
        this.collectionId = collectionId;
        this.errTitle = errTitle;
        this.errMsg = errMsg;
        this.errDetails = errDetails;
        this.timestamp = timestamp;
        this.ex = ex;
    }
    
    /**
     * Delegates with incidentId -1L and no exception; for example new CTError(cat, type, 5L, t, m,
     * d) gives incidentId -1, collectionId 5 and a timestamp of now.
     */
    public CTError(CTErrorCategory errCategory, CTErrorNotificationType errNotificationType, Long collectionId,String errTitle, String errMsg, String errDetails) {
        this(errCategory, errNotificationType, -1L, collectionId, errTitle, errMsg, errDetails, null);
    }

    /**
     * Same as the constructor above but keeps the Throwable, so handleErr can log its stack trace.
     */
    public CTError(CTErrorCategory errCategory, CTErrorNotificationType errNotificationType, Long collectionId,String errTitle, String errMsg, String errDetails, Throwable ex) {
        this(errCategory,  errNotificationType, -1L, collectionId, errTitle, errMsg, errDetails, ex);
    }

    /**
     * Main constructor for new errors; incidentId comes before collectionId, which the two shorter
     * constructors rely on when they pass -1L in the incidentId slot.
     */
    public CTError(CTErrorCategory errCategory, CTErrorNotificationType errNotificationType, Long incidentId, Long collectionId, String errTitle, String errMsg, String errDetails, Throwable ex) {
        this.errCategory = errCategory;
        this.errNotificationType = errNotificationType;
        this.incidentId = incidentId;
        this.collectionId = collectionId;
        this.errTitle = errTitle;
        this.errMsg = errMsg;
        this.errDetails = errDetails;
        this.ex = ex;
        // Set from the wall clock in milliseconds since the epoch, so two errors made in the same
        // millisecond share a timestamp.
        this.timestamp = System.currentTimeMillis();
        
    }

    public long getTimestamp() {
        return timestamp;
    }

    public CTErrorCategory getCategory() {
        return this.errCategory;
    }
    
    public CTErrorNotificationType getNotificationType() {
        return this.errNotificationType;
    }

    public Long getIncidentId() {
        return incidentId;
    }
    
    
    public Long getCollectionId() {
        return collectionId;
    }
    
        
    public String getTitle() {
        return this.errTitle;
    }
    
    public String getMsg() {
        return this.errMsg;
    }
    
    public String getDetails() {
        return this.errDetails;
    }

    public Throwable getEX() {
        return this.ex;
    }
    
}
