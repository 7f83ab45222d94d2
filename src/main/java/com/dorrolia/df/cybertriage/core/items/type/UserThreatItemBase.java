package com.dorrolia.df.cybertriage.core.items.type;

import com.dorrolia.df.cybertriage.core.items.cache.CachedUserAccounts;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclass of threat items with a user component. Most of the threat items subclass
 * this. Certain items have hard coded associations with user account records.
 *
 */
public abstract class UserThreatItemBase extends ThreatItemBase {
    
    /**
     * These hold the values read from the map. The getters prefer the linked user record over
     * these values.
     */
    protected String userID;
    protected String userDomain;
    protected String userSID;
    protected String userFullName;
    protected Long osAccountId;

    /**
     * Constructor based on a JSON structure from the database.
     *
     * @param inputMap
     */
    public UserThreatItemBase(@Nonnull final Map<String, Object> inputMap) {
        // super runs first, so the collection ID is checked before any user fields are read. If
        // osAccountId is absent it stays null.
        super(inputMap);

        // Initialize the user information
        osAccountId = inputMap.containsKey("osAccountId") ? ((Number)inputMap.get("osAccountId")).longValue() : null;
        _updateUser(inputMap);
    }
    
    /**
     * Update the user data based on the contents of the input map.
     * 
     * @param inputMap  JSON data
     */
    final void _updateUser(@Nonnull final Map<String, Object> inputMap) {
        // An absent key gives "", but a key mapped to null gives null. That is why toMap checks
        // for null.
        userID = (String) inputMap.getOrDefault(FieldName.USER_ID.toString(), "");
        userDomain = (String) inputMap.getOrDefault(FieldName.USER_DOMAIN.toString(), "");
        userSID = (String) inputMap.getOrDefault(FieldName.USER_SID.toString(), "");
        userFullName = (String) inputMap.getOrDefault(FieldName.FULL_NAME.toString(), "");
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> objectMap = super.toMap();

        // Empty strings are still written out. Only null is skipped.
        if (userID != null) {
            objectMap.put(FieldName.USER_ID.toString(), userID);
        }

        if (userDomain != null) {
            objectMap.put(FieldName.USER_DOMAIN.toString(), userDomain);
        }

        if (userSID != null) {
            objectMap.put(FieldName.USER_SID.toString(), userSID);
        }
        
        // Unlike the other user fields, the full name is written only when it is not blank.
        if (StringUtils.isNotBlank(userFullName)) {
            objectMap.put(FieldName.FULL_NAME.toString(), userFullName);
        }
        
        if (osAccountId != null) {
            // This uses the same literal key that the constructor reads.
            objectMap.put("osAccountId".toString(), osAccountId);
        }

        return objectMap;
    }
    
    /**
     * Get the SID of the user associated with this record
     *
     * @return user SID
     */
    public String getUserSID() {
        // Prefer the value from the associated user record, if it exists.
        return getUser()
                .map(u -> u.getUserSID())
                .orElse(userSID);
    }
    
    /**
     * Get the username of the user associated with this record
     *
     * @return user id
     */
    public String getUserID() {
        // Prefer the value from the associated user record, if it exists.
        return getUser()
                .map(u -> u.getUserID())
                .orElse(userID);
    }

    /**
     * Get the full name of the user associated with this record
     *
     * @return user full name
     */
    public String getUserFullName() {
        // Prefer the value from the associated user record, if it exists.
        return getUser()
                .map(u -> u.getUserFullName())
                .orElse(userFullName);
    }    
    
    /**
     * Get the domain of the user associated with this record
     *
     * @return user domain
     */
    public String getUserDomain() {
        // Prefer the value from the associated user record, if it exists.
        return getUser()
                .map(u -> u.getUserDomain())
                .orElse(userDomain);
    }    
    
    /**
     * Get the relevant information on the user associated with the session.
     * Depends on whether an associated user record can be found.
     * 
     * @return  user information string
     */
    public String getUserInfo() {
        // Prefer the value from the associated user record, if it exists.
        return getUser()
                .map(u -> u.getItemName())
                .orElse(this.getDomainSlashUser());
    }    

    /**
     * Return the user information for display.
     * If one of the fields is not available(ex: user name),
     * only the available fields will be displayed, with the SID
     * appended after ". " when present.
     * ex: DOMAIN/user. (S-1-5-32) - user and SID are available
     *     S-1-5-32 - Only SID information is available
     */
    public String getUserDisplayInfo() {
        // Each getter does a fresh user lookup through the cache. For example, domain "CORP", user
        // "alice" and SID "S-1-5-32" give "CORP/alice. (S-1-5-32)". With only a full name, the
        // full name replaces the domain/user part.
        String userDisplayInfo = "";

        if (StringUtils.isNotEmpty(this.getDomainSlashUser())) {
            userDisplayInfo = this.getDomainSlashUser();
            if (StringUtils.isNotEmpty(this.getUserSID())) {
                userDisplayInfo += ". (" + this.getUserSID() + ")";
            }
        } else if (StringUtils.isNotEmpty(getUserFullName())) {
            userDisplayInfo = getUserFullName();

            if (StringUtils.isNotEmpty(getUserSID())) {
                userDisplayInfo += ". (" + getUserSID() + ")";
            }
        } else if (StringUtils.isNotEmpty(this.getUserSID())) {
            userDisplayInfo = this.getUserSID();
        }

        return userDisplayInfo;
    }
    
    /**
     * Get the OS account ID - the ID of the user associated with the artifact, but 
     * which may be null. Note that in the case where a hard coded user match is found,
     * this ID may not match the ID of the resolved user.
     * 
     * @return 
     */
    public Long getOsAccountId() {
        return osAccountId;
    }

    /**
     * Get the least specific identifier of the user related to this item.
     * 
     * @return 
     */
    String getDomainSlashUser() {
        // If a user exists, grab the domain slash user from that in order to get the
        // updated value. Otherwise, just use the hard coded value, which
        // may be blank.
        return getUser()
                .map(u -> u.getDomainSlashUser(u.getUserDomain(), u.getUserID()))
                .orElse(getDomainSlashUser(userDomain, userID));
    }
    
    /**
     * Combine the domain and user field together to obtain a user string.
     *
     * @param domain domain component of the user
     * @param user user component of the user
     * @return
     */
    public String getDomainSlashUser(String domain, String user) {
        // ("CORP", "alice") gives "CORP/alice" and (" ", "alice") gives "alice". ("CORP", "")
        // gives "", so a domain is never returned on its own.
        if (StringUtils.isNoneBlank(domain, user)) {
            return domain + "/" + user;
        } else if (StringUtils.isNotBlank(user)) {
            return user;
        } else {
            return "";
        }
    }

    /**
     * Get the user related to this item. Returns empty if no such user was extracted,
     * or no such user exists. Backed by a cache that is updated as-needed.
     *
     * @return user
     */
    public Optional<CTUser> getUser() {
        return CachedUserAccounts.get().getItemByRID(getCollectionId(), this.getOsAccountId());
    }

    /**
     * Determine if the given user is associated with this item.
     *
     * @param user user to compare with the CTUser associated with this instance
     * @return <em>true</em> if the given user is the same as the user associated with this instance
     */
    public boolean isItemRelatedToUser(CTUser user) {
        // This is false when either user is missing. Users match on record ID, not on object
        // identity.
        return this.getUser().isPresent() && Objects.nonNull(user) && this.getUser().get().getRecordId().equals(user.getRecordId());
    }

    @Override
    public void getThreatItemDetailsFooter(Map<String, DetailNameValuePair<?>> currentDetails) {
        Preconditions.checkNotNull(currentDetails, "Current Details cannot be Null");

        // The builder is used raw, so value() takes a String without a type check.
        DetailNameValuePair.Bldr usrBldr = new DetailNameValuePair.Bldr<>().labelName("User")
                .labelStyleClassName("userIcon");

        String userDisplayInfo = getUserDisplayInfo();
        if (StringUtils.isNotEmpty(userDisplayInfo)) {
            usrBldr.value(userDisplayInfo);
            if (getUser().isPresent()) {
                usrBldr.linkURL("userTab://userDetailsTab://" + this.getRecordId());
            }
        } else {
            usrBldr.value("Not found");
        }

        // This replaces any existing "User" entry. The super footer's entries are added after it.
        currentDetails.put("User", usrBldr.bld());

        super.getThreatItemDetailsFooter(currentDetails);
    }

}
