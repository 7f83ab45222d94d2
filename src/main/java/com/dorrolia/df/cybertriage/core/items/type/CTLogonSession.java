/*
 * Models a logon between a source and a destination account and host, read from a string-keyed
 * field map and serialized back by toMap. Accounts are stored only as object IDs and resolved on
 * demand through CachedUserAccounts for the item's collection, so every user-related method
 * depends on that cache. The direction decides which end counts as local and which is remote, and
 * it drives the details layout, item name, threat type and style class. The details view also
 * looks up the remote host's country through CachedHosts. The item contributes up to two timeline
 * events, one for the start and one for the end.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.cache.CachedUserAccounts;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.LogonStatus;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.df.cybertriage.utils.DataTransferHelper;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class CTLogonSession extends ThreatItemBase  {

    // map from data model
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;
    /**
     * Null when the input has no LOGIN_TYPE key; the details view then shows the LT_UNKNOWN
     * display name, and toMap omits the key.
     */
    private LogonType logonType;
    /**
     * Final and set once in the constructor, falling back to UNKNOWN when the input has no
     * DIRECTION key.
     */
    private final RelativeDirection direction; // inbound, outbound
    private LogonStatus logonStatus;
    private String destinationHostName;
    /**
     * Account object IDs, null when their keys are absent; they are passed to
     * CachedUserAccounts.getItemByRID to resolve the CTUser on each call.
     */
    private Long  destinationOsAccObjId;
    private String sourceHostName;
    private Long  sourceOsAccObjId;
    
    public CTLogonSession(@Nonnull Map<String, Object> inputMap) {
        super(inputMap);

        // Both time callbacks turn epoch milliseconds into UTC ZonedDateTime values; a null value
        // leaves the field null.
        DataTransferHelper.mapValue(FieldName.START_TIME,
                (epoch) -> {
                    if (Objects.nonNull(epoch)) {
                        this.startTime = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
                    }
                },
                null, //error handler
                inputMap
        );

        DataTransferHelper.mapValue(FieldName.END_TIME,
                (epoch) -> {
                    if (Objects.nonNull(epoch)) {
                        this.endTime = Instant.ofEpochMilli(((Number) epoch).longValue()).atZone(ZoneId.of("UTC"));
                    }
                },
                null, //error handler
                inputMap
        );
        
        if (inputMap.containsKey(FieldName.LOGIN_TYPE.toString())) {
            // fromString accepts either the constant name or the display name, so "LT_NETWORK" and
            // "Network" both give LT_NETWORK, and anything else gives LT_UNKNOWN.
            this.logonType = LogonType.fromString((String)inputMap.getOrDefault(FieldName.LOGIN_TYPE.toString(), ""));
        }
        if (inputMap.containsKey(FieldName.DIRECTION.toString())) {
            // The value is upper-cased with the English locale and matched by valueOf, e.g.
            // "incoming" becomes INCOMING; the fixed locale avoids locale-specific case rules such
            // as the Turkish dotless i, and a value matching no constant throws
            // IllegalArgumentException.
            this.direction = RelativeDirection.valueOf(inputMap.get(FieldName.DIRECTION.toString()).toString().toUpperCase(Locale.ENGLISH));
        } else {
            direction = RelativeDirection.UNKNOWN;
        }
        
        // A missing status key defaults to UNKNOWN's own string, which LogonStatus.fromString then
        // parses.
        this.logonStatus = LogonStatus.fromString((String)inputMap.getOrDefault(FieldName.LOGIN_STATUS.toString(), LogonStatus.UNKNOWN.toString()));
        this.destinationHostName = (String)inputMap.get(FieldName.DESTINATION_HOST_NAME.toString());
        // When the key is present it must hold a Number, which is widened to long; if the key is
        // absent the ID stays null.
        this.destinationOsAccObjId = inputMap.containsKey(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString())
                ? ((Number) inputMap.get(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString())).longValue() 
                : null;
        this.sourceHostName = (String)inputMap.get(FieldName.SOURCE_HOST_NAME.toString());
        this.sourceOsAccObjId = inputMap.containsKey(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString()) 
                ? ((Number) inputMap.get(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString())).longValue()
                : null;
    }
    
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = super.toMap();
        if (getStartTime() != null) {
            objectMap.put(FieldName.START_TIME.toString(), getStartTime().toInstant().toEpochMilli());
        }    

        if (getEndTime() != null) {
            objectMap.put(FieldName.END_TIME.toString(), getEndTime().toInstant().toEpochMilli());
        }    

        if (getLogonType() != null) {
            // Type and direction are written with name(), e.g. "LT_NETWORK" and "INCOMING", which
            // the constructor's fromString and upper-cased valueOf read back unchanged.
            objectMap.put(FieldName.LOGIN_TYPE.toString(), getLogonType().name());
        }    

        if (getDirection()!= null) {
            objectMap.put(FieldName.DIRECTION.toString(), getDirection().name());
        }    

        if (getLogonStatus() != null) {
            objectMap.put(FieldName.LOGIN_STATUS.toString(), getLogonStatus().toString());
        }
        
        // The getter substitutes "Unknown" for a null or empty name, so this key is written with
        // "Unknown" when the input had no host; the source host below behaves the same way.
        if (getDestinationHostName()!= null) {
            objectMap.put(FieldName.DESTINATION_HOST_NAME.toString(), getDestinationHostName());
        } 
        
        if (getDestinationOsAccObjId()!= null) {
            objectMap.put(FieldName.DESTINATION_OS_ACCOUNT_OBJ_ID.toString(), getDestinationOsAccObjId());
        } 
        
        if (getSourceHostName()!= null) {
            objectMap.put(FieldName.SOURCE_HOST_NAME.toString(), getSourceHostName());
        } 
        
        if (getSourceOsAccObjId()!= null) {
            objectMap.put(FieldName.SOURCE_OS_ACCOUNT_OBJ_ID.toString(), getSourceOsAccObjId());
        } 
        return objectMap;
    }

    @Override
    public Map<String, DetailNameValuePair<?>> getThreatItemDetails() {

        Map<String, DetailNameValuePair<?>> detailsMap = new LinkedHashMap<>();

        getThreatItemDetailsHeader(detailsMap);

        // Only OUTGOING shows a local user, a remote user and a remote host; INCOMING and UNKNOWN
        // both take the inbound layout, which shows the destination user and the source host.
        if (getDirection().equals(RelativeDirection.OUTGOING)) {
            if (getSourceUser().isPresent()) {
                // The local user gets a link to the user details tab; the remote user does not,
                // because showLink is false.
                addUserToDetailsMap(detailsMap, getSourceUser().get(), "Local User", true);
            }
            if (getDestinationUser().isPresent()) {
                addUserToDetailsMap(detailsMap, getDestinationUser().get(), "Remote User", false);
            }
            // The getter returns "Unknown" for a missing name, so this row appears even when no
            // host name was stored.
            if (StringUtils.isNotBlank(getDestinationHostName())) {
                detailsMap.put("Remote Host", new DetailNameValuePair.Bldr<>()
                        .labelName("Remote Host")
                        .value(getDestinationHostName())
                        .bld());
            }
        } else {
            if (getDestinationUser().isPresent()) {
                // this is a inbound connection from remote computer
                addUserToDetailsMap(detailsMap, getDestinationUser().get(), "User", true);
            }
            if (StringUtils.isNotBlank(getSourceHostName())) {
                detailsMap.put("Host", new DetailNameValuePair.Bldr<>()
                                .labelName("Host")
                                .value(getSourceHostName())
                                .bld());
            }
        }

        // get country of the remote hostname 
        String hostName = (getDirection() == RelativeDirection.INCOMING) ? getSourceHostName() : getDestinationHostName();
        // The remote host is the source for INCOMING and the destination for any other direction;
        // its country comes from the CachedHosts entry in this item's collection.
        String country = "";
        if( StringUtils.isNotBlank( hostName) ) {
           country = CachedHosts.get().getHostByName(getCollection().getCollectionId(), hostName)
                   .map(hst -> hst.lookupGeoLocation()).orElse("");
        }
        // The Country row is left out when the host is not cached or its geolocation lookup
        // returns an empty string.
        if (!StringUtils.isEmpty(country)) {
            detailsMap.put("Country", new DetailNameValuePair.Bldr<>()
                .labelName("Country")
                .value(country)
                .bld());
        }

        // The timeline link is added only when the time is known; otherwise the row shows
        // "Unknown" without a link, and End Time follows the same pattern.
        if (Objects.nonNull(getStartTime())) {
            detailsMap.put("Start Time", new DetailNameValuePair.Bldr<>()
                    .labelName("Start Time")
                    .value(TimestampUtil.formatForDisplay(getStartTime()))
                    .viewInTimeline(getStartTime(), this)
                    .bld());
        }
        else {
            detailsMap.put("Start Time", new DetailNameValuePair.Bldr<>()
                    .labelName("Start Time")
                    .value("Unknown")
                    .bld());
        } 

        if (Objects.nonNull(getEndTime())) {
            detailsMap.put("End Time", new DetailNameValuePair.Bldr<>()
                    .labelName("End Time")
                    .value(TimestampUtil.formatForDisplay(getEndTime()))
                    .viewInTimeline(getEndTime(), this)
                    .bld());
        }
        else {
            detailsMap.put("End Time", new DetailNameValuePair.Bldr<>()
                    .labelName("End Time")
                    .value("Unknown")
                    .bld());
        }   

        // the logon type is only set when the input had one
        detailsMap.put("Logon Type", new DetailNameValuePair.Bldr<>()
                .labelName("Logon Type")
                .value(getLogonType() != null ? getLogonType().getDisplayName() : LogonType.LT_UNKNOWN.getDisplayName())
                .bld());

        getThreatItemDetailsFooter(detailsMap);

        return detailsMap;
    }

    private void addUserToDetailsMap(Map<String, DetailNameValuePair<?>> detailsMap, CTUser user, String fieldName, boolean showLink) {
        DetailNameValuePair.Bldr usrBldr = new DetailNameValuePair.Bldr<>()
            .labelName(fieldName)
            .labelStyleClassName("userIcon");

        String userDisplayInfo = user.getUserDisplayInfo();
        if (StringUtils.isNotEmpty(userDisplayInfo)) {
            usrBldr.value(userDisplayInfo);
            if (user.getUser().isPresent() && showLink) {
                usrBldr.linkURL("userTab://userDetailsTab://"+ user.getRecordId());
            }
        } else {
            usrBldr.value("Unknown");
        }

        detailsMap.put(fieldName, usrBldr.bld());
    }

    @Override
    public String getItemName() {
        return getItemName(true);
    }
    
    /**
     * Get item name
     * 
     * @param withTimestamp Append timestamp if true
     * @return Item name
     */
    public String getItemName(boolean withTimestamp) {
        // For a failed logon, a known start gives ", Start: <time>" and an unknown one gives
        // "Unknown" with no separator; for any other status the result is always ", Start: "
        // followed by the time or "Unknown".
        String timestampStr = isLoginFailure() ? 
            (Objects.nonNull(getStartTime()) ? ", Start: " + TimestampUtil.formatForDisplay(getStartTime()) : "Unknown") : 
            ", Start: %s".formatted((Objects.nonNull(getStartTime()) ? TimestampUtil.formatForDisplay(getStartTime()) : "Unknown"));
        // This is device centric view, for incoming connections, local user is destination user
        String user = (direction == RelativeDirection.INCOMING) 
                ? "User: " + getDestinationUser().map(u -> u.getUserInfo()).orElse("Unknown") : 
                "User: " + getSourceUser().map(u -> u.getUserInfo()).orElse("Unknown");
        // The host part is empty for LT_LOCAL_INTERACTIVE logons; otherwise it is ", From:
        // <source>" for INCOMING or ", To: <destination>" for other directions, e.g. "User:
        // Unknown, Start: Unknown, To: Unknown" when nothing resolves.
        String host = isLocalLogin() ? "" :
                ", " +   ((direction == RelativeDirection.INCOMING ? "From: " + getSourceHostName() 
                        : "To: " + getDestinationHostName()));
        // withTimestamp only controls whether the start text is included; the user and host parts
        // are always present.
        return "%s%s%s".formatted(user, withTimestamp ? timestampStr : "", host);
    }

    @Override
    public ThreatTypeName getThreatItemType() 
    {
        // Only INCOMING counts as inbound, so a session with UNKNOWN direction is typed and styled
        // as outbound.
        return (this.direction.equals(RelativeDirection.INCOMING)) ? 
                ThreatTypeName.INBOUND_LOGON_SESSION : ThreatTypeName.OUTBOUND_LOGON_SESSION;
    }

    @Override
    public String getStyleClass() {
        return (this.direction.equals(RelativeDirection.INCOMING)) ? 
                "inboundLogon" : "outboundLogon";
    }

    @Override
    public DataTypeName getObjectType() {
        return DataTypeName.LOGON_SESSION;
    }

    @Override
    public ThreatFactory<CTLogonSession> getFactory() {
        // The factory is the map constructor, so items rebuilt through it follow the same parsing
        // rules and the same required keys.
        return CTLogonSession::new;
    }

    /**
     * For INCOMING the destination account is local; for OUTGOING and UNKNOWN the source account
     * is local.
     */
    public Optional<CTUser> getLocalUser() {
        return (getDirection() == RelativeDirection.INCOMING)
                ? getDestinationUser() : getSourceUser();
    }

    /**
     * @return the startTime
     */
    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(ZonedDateTime startTime) {
        this.startTime = startTime;
    }
    
    /**
     * @return the endTime
     */
    public ZonedDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(ZonedDateTime endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the loginType
     */
    public LogonType getLogonType() {
        return logonType;
    }

    public void setLoginType(LogonType loginType) {
        this.logonType = loginType;
    }

    /**
     * @return the direction
     */
    public RelativeDirection getDirection() {
        return direction;
    }
    
    /**
     * @return loginStatus
     */
    public LogonStatus getLogonStatus() {
        return logonStatus;
    }

    /**
     * @return the destinationHost
     */
    public String getDestinationHostName() {
        // A null or empty name is reported as "Unknown", so callers never get null from this
        // getter or from getSourceHostName.
        if (StringUtils.isEmpty(destinationHostName)) {
            return "Unknown";
        }
        return destinationHostName;
    }

    public void setDestinationHostName(String destinationHostName) {
        this.destinationHostName = destinationHostName;
    }

    /**
     * @return the destOsAccObjId
     */
    public Long getDestinationOsAccObjId() {
        return destinationOsAccObjId;
    }

    public Optional<CTUser> getDestinationUser() {
        // Resolved through the cache on every call using this item's collection ID, so the result
        // can change as the cache changes; getSourceUser works the same way.
        return CachedUserAccounts.get().getItemByRID(getCollectionId(), getDestinationOsAccObjId());
    }

    /**
     * @return the sourceHost
     */
    public String getSourceHostName() {
        if (StringUtils.isEmpty(sourceHostName)) {
            return "Unknown";
        }
        return sourceHostName;
    }

    public void setSourceHostName(String sourceHostName) {
        this.sourceHostName = sourceHostName;
    }

    /**
     * @return the sourceOsAccObjId
     */
    public Long getSourceOsAccObjId() {
        return sourceOsAccObjId;
    }

    public Optional<CTUser> getSourceUser() {
        return CachedUserAccounts.get().getItemByRID(getCollectionId(), getSourceOsAccObjId());
    }

    /**
     * @return true if login failed
     */
    public boolean isLoginFailure() {
        // Only a FAILED status counts; UNKNOWN and any other status are treated as not failed.
        return logonStatus == LogonStatus.FAILED;
    }

    /**
     * @return true if logon type is remote interctive login
     */
    public boolean isRDP() {
        return logonType == LogonType.LT_REMOTE_INTERACTIVE;
    }

    private boolean isNetworkLogin() {
        return logonType == LogonType.LT_NETWORK;
    }

    /**
     * getItemName uses this to leave out the host part for local interactive logons.
     */
    private boolean isLocalLogin() {
        return logonType == LogonType.LT_LOCAL_INTERACTIVE;
    }

    /**
     * @return true if the user account is different on each end of the logon session. 
     * False if either end is unknown.
     */
    public boolean hasLRUserMismatch() {

        // if either one is null, then there is no mismatch
        if (!getSourceUser().isPresent() || !getDestinationUser().isPresent()) {
            return false;
        }

        CTUser sourceUser = getSourceUser().get();
        CTUser destinationUser = getDestinationUser().get();

        String sourceUserID = sourceUser.getUserID();
        String destinationUserID = destinationUser.getUserID();

        // When both user IDs are empty, the record IDs are compared; otherwise the user IDs are
        // compared ignoring case, so "Admin" against "admin" is not a mismatch, but an empty ID
        // against "admin" is.
        if (!StringUtils.isNotEmpty(sourceUserID) && !StringUtils.isNotEmpty(destinationUserID)) {
            return !Objects.equals(sourceUser.getRecordId(), destinationUser.getRecordId());
        } else {
            return !StringUtils.equalsIgnoreCase(sourceUserID, destinationUserID);
        }
    }

    @Override
    public List<TimelineEvent> getTimelineEvents(int type) {
        // Produces zero, one or two events depending on which times are known; the start event is
        // labelled "Failed Logon" when the status is FAILED.
        List<TimelineEvent> evt = new ArrayList<>();

        String startDescription = "Logon Session Start";
        if (isLoginFailure()) {
            startDescription = "Failed Logon";
        }
        
        if (getStartTime() != null) {
            evt.add(new TimelineEvent(getStartTime(), this, 
                    startDescription, "Logon Session"));
        }

        if (getEndTime() != null) {
            evt.add(new TimelineEvent(getEndTime(), this, 
                    "Logon Session End", "Logon Session"));
        }
        return evt;
    }

    /**
     * Each constant carries the display label used in the details view; fromString also accepts
     * that label as input.
     */
    public enum LogonType {
        LT_UNKNOWN("Unknown"),
        LT_NEW_CREDENTIALS("New Credentials"),
        LT_LOCAL_INTERACTIVE("Local Interactive"),
        LT_REMOTE_INTERACTIVE("Remote Interactive"),
        LT_NETWORK("Network"),
        LT_SYSTEM_LOGIN("System");

        private final String displayName;

        /**
         * valueOf throws for an unknown name or for null; the catch then matches against display
         * names, so "Remote Interactive" gives LT_REMOTE_INTERACTIVE, while "foo" and null both
         * give LT_UNKNOWN.
         */
        public static LogonType fromString(String s) {
            try {
                return LogonType.valueOf(s);
            } catch (Exception e) {
                return Arrays.asList(values()).stream()
                        .filter(v -> v.displayName.equals(s))
                        .findFirst()
                        .orElse(LT_UNKNOWN);
            }
        }

        LogonType(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
}
