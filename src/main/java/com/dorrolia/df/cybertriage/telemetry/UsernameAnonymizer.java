/*
 * Masks user names in strings bound for telemetry. The constructor loads the session's user
 * accounts and parses the host's Windows NT version, falling back to 10 when it is missing or
 * unparsable. The version decides which profile-folder pattern anonymousUsername uses. That method
 * lower-cases the input, replaces the folder name after "users/" or "documents and settings/" with
 * <user>, then replaces each "/userid/" segment of a known account.
 */
package com.dorrolia.df.cybertriage.telemetry;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.cache.CachedUserAccounts;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsernameAnonymizer {

    private final static Logger LOGGER = LoggerFactory.getLogger(UsernameAnonymizer.class);
    
    private final Optional<Collection> session;
    private final List<CTUser> users = new ArrayList<>();
    /**
     * Group 2 is the profile folder name; groups 1 and 3 are kept. It matches only forward slashes
     * and is not anchored. Example: "c:/users/name/x" becomes "c:/users/<user>/x".
     */
    private final String USER_PATH_REGEX = "([/]{0,1}\\Qusers\\E/)([^/]+)(/)";
    private final double WINDOWS_VERSION;
    private final double DEFAULT_WINDOWS_VERSION = 10;
    /**
     * Same shape for the "documents and settings" layout, and likewise unanchored.
     */
    private final String USER_PATH_REGEX_XP = "([/]{0,1}\\Qdocuments and settings\\E/)([^/]+)(/)";
    
    /**
     * Users are loaded only when the session is cached; otherwise only the path patterns apply.
     */
    public UsernameAnonymizer(Long sessionId) {
        this.session = CachedCollections.get().getCollection(sessionId);
        if (session.isPresent()) {
            users.addAll(CachedUserAccounts.get().getAll(sessionId));
        }
        
        // A blank or missing version string skips parsing; an unparsable one is logged and also
        // yields 10.
        if (CachedHostInfo.get().getHostInfo(sessionId).isPresent() && StringUtils.isNotBlank(CachedHostInfo.get().getHostInfo(sessionId).get().getWinNTVersion())) {
            double version;
            try {
                version = Double.parseDouble(CachedHostInfo.get().getHostInfo(sessionId).get().getWinNTVersion());

            } catch (NumberFormatException ex) {
                LOGGER.debug("Error casting version string '" + CachedHostInfo.get().getHostInfo(sessionId).get().getWinNTVersion() + "' to double", ex);
                version = DEFAULT_WINDOWS_VERSION;
            }
            WINDOWS_VERSION = version;

        } else {
            WINDOWS_VERSION = DEFAULT_WINDOWS_VERSION;
        }

    }
    
    
    
    /**
     * Replaces usernames in user profile paths and known user ids with a
     * placeholder. The returned string is lower case.
     *
     * @param stringWithUsername
     * @return the anonymized string, or an empty string for blank input
     */
    public String anonymousUsername(String stringWithUsername) {
        if (StringUtils.isBlank(stringWithUsername)) {
            return "";
        }
        
        Pattern pattern;
        // Versions below 6 use the older layout, e.g. "5.1" → 5.1. A value like "6.1" uses the
        // "users" pattern.
        if (WINDOWS_VERSION < 6) {
            pattern = Pattern.compile(USER_PATH_REGEX_XP);
        } else {
            pattern = Pattern.compile(USER_PATH_REGEX);
        }

        Matcher matcher = pattern.matcher(stringWithUsername.toLowerCase(Locale.ENGLISH));
        String replacement = "";
        // The replacement is set only if some match exists. With no match it stays "", and
        // replaceAll, which resets the matcher, finds nothing, so the input comes back only
        // lower-cased.
        while (matcher.find()) {
            replacement = String.format("$1%s$3", "<user>");
        }
        
        String anonymousString = matcher.replaceAll(replacement);
        // The slashes around the id are replaced along with it. Example: for user id "jdoe",
        // "d:/jdoe/f" becomes "d:<user>f".
        for (CTUser user: users) {
            anonymousString = StringUtils.replace(anonymousString, "/" + StringUtils.lowerCase(user.getUserID(), Locale.ENGLISH) + "/", "<user>");
        }
         
        return anonymousString;
    }
}
