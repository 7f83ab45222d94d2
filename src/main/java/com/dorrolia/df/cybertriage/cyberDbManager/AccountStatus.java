/*
 * Links the program's own account status values to the OsAccountStatus of the sleuthkit datamodel.
 * Each constant holds a display name, a description with the same text, and exactly one
 * OsAccountStatus. The two factory methods convert from either side, and both fall back to
 * UNKNOWN.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

import java.util.Arrays;

import org.sleuthkit.datamodel.OsAccount;

/**
 * Status of the account.
 */
public enum AccountStatus {

    ENABLED("Enabled", "Enabled", OsAccount.OsAccountStatus.ACTIVE),
    DISABLED("Disabled", "Disabled", OsAccount.OsAccountStatus.DISABLED),
    UNKNOWN("Unknown", "Unknown", OsAccount.OsAccountStatus.UNKNOWN),
    NON_EXISTENT("Nonexistent", "Nonexistent", OsAccount.OsAccountStatus.NON_EXISTENT);

    private final String name;
    private final String description;
    /**
     * Each OsAccountStatus named here appears in only one constant, so converting with
     * getOsAccountStatus and back with fromOsAccountStatus gives the same constant again.
     */
    private final OsAccount.OsAccountStatus osAccountStatus;

    /**
     * Exact, case-sensitive match on the display name, so "Nonexistent" gives NON_EXISTENT while
     * "NON_EXISTENT" or null give UNKNOWN.
     */
    public static AccountStatus fromString(String name) {
        return Arrays.stream(values())
                .filter(crit -> crit.name.equals(name))
                .findFirst()
                .orElse(UNKNOWN);
    }

    /**
     * A null argument matches no constant, because equals returns false, so it yields UNKNOWN
     * instead of throwing.
     */
    public static AccountStatus fromOsAccountStatus(OsAccount.OsAccountStatus osAccountStatus) {
        return Arrays.stream(values())
                .filter(status -> status.osAccountStatus.equals(osAccountStatus))
                .findFirst()
                .orElse(UNKNOWN);
    }

    public String getDescription() {
        return description;
    }

    public OsAccount.OsAccountStatus getOsAccountStatus() {
        return osAccountStatus;
    }

    AccountStatus(String name, String description, OsAccount.OsAccountStatus osAccountStatus) {
        this.name = name;
        this.description = description;
        this.osAccountStatus = osAccountStatus;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
