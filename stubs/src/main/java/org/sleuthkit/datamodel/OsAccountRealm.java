// Replacement of the outside case-database library, written for this project from its callers.
package org.sleuthkit.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The realm (Windows domain, or the local accounts of one host) OS accounts belong to (row of
 * tsk_os_account_realms); identified by its domain SID and/or its name.
 */
public class OsAccountRealm {

    /**
     * Whether a realm is a domain shared by hosts or the local realm of one host.
     */
    public enum RealmScope {
        LOCAL,
        DOMAIN
    }

    private final String realmName;
    private final String realmAddr;

    OsAccountRealm(String realmName, String realmAddr) {
        this.realmName = realmName;
        this.realmAddr = realmAddr;
    }

    /**
     * The realm's names; empty when only its SID is known.
     */
    public List<String> getRealmNames() {
        List<String> names = new ArrayList<>();
        if (realmName != null && !realmName.isEmpty()) {
            names.add(realmName);
        }
        return names;
    }

    @Override
    public String toString() {
        return realmName != null ? realmName : String.valueOf(realmAddr);
    }
}
