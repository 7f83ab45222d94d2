/*
 * Helpers that compare the active collection count with the licensed limit of concurrent
 * collections, and that build a display username from host, domain and user ID.
 */
package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.core.SessionManager;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.license.LicenseManager;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(CoreUtil.class);

    /**
     * Checks if max concurrent collections exceeded
     *
     * @return the session ID to be removed to make space for new collections -1
     * if all slots are available
     */
    public static Long isMaxConcurretCollectionExceeded() {
        try {
            Set<Long> activeSessionIds = SessionManager.getInstance().getActiveCollectionIds();
            int activeSessionCount = activeSessionIds.size();
            // One is added for the collection about to start. With a limit of 2 and 2 active IDs,
            // 3 > 2, so the first ID in the set's array is returned; with 1 active ID the result
            // is -1.
            return activeSessionCount + 1
                    > LicenseManager.getInstance().getLicense().getMaxConcurrentCollections()
                            ? (long) activeSessionIds.toArray()[0] : -1L;
        } catch (AppException ex) {
            LOGGER.error("Unable to get the activeSessionlist", ex);
            return -1L;
        }
    }
    
    public static String getFullUsername(String hostName, String domainName, String userId) {
        // An ID containing @ is returned whole. Otherwise the domain is used as the prefix, and
        // the host only when the domain is blank: host "ws1", user "bob" gives ws1\bob.
        if (userId.contains("@")) {
            return userId.trim();
        }
        if (StringUtils.isBlank(domainName)) {
            return hostName.trim() + "\\" + userId.trim();
        } else {
            return domainName + "\\" + userId.trim();
        }
    }
}
