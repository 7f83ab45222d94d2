/*
 * Stores and reads dynamic DNS domain entries, each a domain name with a description, in the
 * ct_dynamic_dns table through a DBProvider, behind a single process-wide instance. initialize
 * must run before get returns a non-null manager, and get refuses access in CLIENT mode even after
 * initialization. Reads run one SELECT and turn each row into an entry through the nested factory.
 * Batch inserts share one transaction that is rolled back if any insert or the commit throws.
 * Preset domains are seeded by comparing the stored DNS version with the application build
 * version.
 */
package com.dorrolia.df.cybertriage.core.threatintel;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages operations for Dynamic DNS Entries
 *
 */
public class DynamicDNSManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicDNSManager.class);
    public static final String DYNAMIC_DNS_TABLE_NAME = "ct_dynamic_dns";
    /**
     * Selects only the two columns that DynamicDNSEntryFactory.apply reads by name, so adding a
     * column to the factory means adding it here too.
     */
    public static final String DYNAMIC_DNS_SELECT_ALL_QUERY = "SELECT " + FieldName.DNS_DOMAIN_NAME.toString()
            + ", " + FieldName.DESCRIPTION.toString() + " FROM " + DYNAMIC_DNS_TABLE_NAME;
    /**
     * The two placeholders are bound in order, domain name first and description second, by
     * addDynamicDNSEntry.
     */
    public static final String DYNAMIC_DNS_INSERT_TEMPLATE = "INSERT INTO " + DYNAMIC_DNS_TABLE_NAME + "( "
            + FieldName.DNS_DOMAIN_NAME.toString() + ", " + FieldName.DESCRIPTION.toString()
            + " ) VALUES ( ?, ? )";
    /**
     * Matches on the exact domain name, so every row with that name is deleted if duplicates were
     * inserted.
     */
    public static final String DYNAMIC_DNS_DELETE_TEMPLATE = "DELETE FROM " + DYNAMIC_DNS_TABLE_NAME
            + " WHERE " + FieldName.DNS_DOMAIN_NAME.toString() + " = ? ";

    private final DBProvider dbProvider;
    /**
     * DynamicDNSEntry::new implements the single abstract method create(String, String), and the
     * row-to-entry mapping comes from the inherited default apply.
     */
    private final DynamicDNSEntryFactory<DynamicDNSEntry> dnsEntryFactory = DynamicDNSEntry::new;

    /**
     * Stays null until initialize runs; it is written inside the synchronized initialize but read
     * by get without taking the lock.
     */
    private static DynamicDNSManager INSTANCE = null;

    /**
     * Constructs a dynamic dns manager.
     *
     * @param dbProvider The dbProvider.
     */
    private DynamicDNSManager(DBProvider dbProvider) {
        this.dbProvider = dbProvider;
    }

    /**
     * Initializes the DynamicDNSManager for the application.
     *
     * @param dbProvider The dbProvider.
     */
    public synchronized static void initialize(DBProvider dbProvider) throws TskCoreException {
        // Only the first call creates the manager; later calls with a different DBProvider are
        // ignored and the first provider stays in use.
        if (INSTANCE == null) {
            INSTANCE = new DynamicDNSManager(dbProvider);
        }
    }

    /**
     * @return The instance of the DynamicDNSManager for the application, or
     * null if not initialized. Throws IllegalAccessError when called in client
     * mode.
     */
    public static DynamicDNSManager get() {

        // The mode check comes before the instance is returned, so a CLIENT process gets
        // IllegalAccessError even if initialize was called.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            throw new IllegalAccessError("Direct Access to DynamicDNSManager is not permitted from Client.");
        }
        // Returns null until initialize has run.
        return INSTANCE;
    }

    /**
     * Gets all the dynamic dns entries from the database.
     *
     * @return List of DynamicDNSEntry objects.
     *
     * @throws TskCoreException
     */
    List<DynamicDNSEntry> lookupDynamicDNSEntries() throws TskCoreException {
        // The lambda receives the query's ResultSet and builds the list; whatever it returns
        // becomes this method's result.
        return dbProvider.executeQueryString(DYNAMIC_DNS_SELECT_ALL_QUERY,
                (resultSet) -> {
                    List<DynamicDNSEntry> entries = new ArrayList<>();
                    // An SQLException while stepping through rows is logged, not thrown, so
                    // callers can receive only the rows read before the failure, or an empty list.
                    try {
                        while (resultSet.next()) {
                            // apply returns null when a column cannot be read, so the list can
                            // hold null elements.
                            entries.add(dnsEntryFactory.apply(resultSet));
                        }
                    } catch (SQLException ex) {
                        LOGGER.error("Error looking up Dynamic DNS entries ", ex);
                    }
                    return entries;
                });

    }

    /**
     * Adds a list of dns entries in a single transaction, rolling back on
     * failure.
     *
     * @param dnsEntries
     * @throws TskCoreException
     */
    void addDynamicDNSEntries(List<DynamicDNSEntry> dnsEntries) throws TskCoreException {
        // One transaction covers the whole list, so the entries are stored all together or not at
        // all.
        DBProvider.CaseDbTransaction transaction = dbProvider.beginTransaction();

        try {
            for (DynamicDNSEntry dnsEntry : dnsEntries) {
                addDynamicDNSEntry(dnsEntry, transaction);
            }
            transaction.commit();
            // Clearing the reference after a successful commit is what tells the finally block to
            // skip the rollback; if an insert or the commit throws, the reference is still set and
            // the rollback runs.
            transaction = null;
        } finally {
            if (transaction != null) {
                try {
                    transaction.rollback();
                } catch (TskCoreException ex) {
                    // A rollback failure is only logged, so the caller still sees the original
                    // insert or commit exception rather than this one.
                    LOGGER.error("Failed to rollback transaction after exception", ex); //NON-NLS

                }
            }
        }

    }

    /**
     * Adds a dns entry within the given transaction.
     *
     * @param dnsEntry
     * @param transaction
     * @throws TskCoreException
     */
    private void addDynamicDNSEntry(DynamicDNSEntry dnsEntry, DBProvider.CaseDbTransaction transaction) throws TskCoreException {
        // Uses the overload that takes the transaction, so each insert joins the batch begun in
        // addDynamicDNSEntries instead of committing alone.
        dbProvider.executeUpdate(transaction, DYNAMIC_DNS_INSERT_TEMPLATE, (pss) -> {
            pss.setString(1, dnsEntry.getDomainName());
            pss.setString(2, dnsEntry.getComment());
        });
    }

    /**
     * Removes a dns entry based on the domain name
     *
     * @param domainName
     * @throws TskCoreException
     */
    void removeDynamicDNSEntry(String domainName) throws TskCoreException {
        // Runs outside any transaction, and the update count is not returned, so removing a domain
        // that is not stored still completes without error.
        dbProvider.executeUpdate(DYNAMIC_DNS_DELETE_TEMPLATE,
                (pss) -> pss.setString(1, domainName));
    }

    /**
     * Seeds the presets when no DNS version is stored or the build is newer, and returns false
     * only if storing them throws. For example, stored 1.5.0 with build 1.6.0 compares greater
     * than 0, and all sixteen presets are added. Stored 1.6.0 with build 1.7.0 gets an empty list
     * and commits an empty transaction. It returns true in both cases, and also when the build is
     * not newer.
     */
    public Boolean updateDynamicDNSPresets(VersionString dbDNSVersion, VersionString currentAppBuildVersion) throws TskCoreException {
        if (Objects.isNull(dbDNSVersion) || currentAppBuildVersion.compareTo(dbDNSVersion) > 0) {
            try {
                addDynamicDNSEntries(getPresetListForVersion(dbDNSVersion));
            } catch (TskCoreException ex) {
                LOGGER.error("Error adding DNS entry", ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns presets only when the stored version is null or below 1.6.0; any later version gets
     * an empty list, so the presets are added at most once across upgrades.
     */
    private List<DynamicDNSEntry> getPresetListForVersion(VersionString currentVersion) {
        List<DynamicDNSEntry> entries = new ArrayList<>();

        VersionString version_1_6_0 = new VersionString("1.6.0");
        if (currentVersion == null || currentVersion.compareTo(version_1_6_0) < 0) {
            entries.add(new DynamicDNSEntry("no-ip.com", "No-IP"));
            entries.add(new DynamicDNSEntry("changeip.com", "ChangeIP"));
            entries.add(new DynamicDNSEntry("afraid.org", "FreeDNS (afraid.org)"));
            entries.add(new DynamicDNSEntry("duckdns.org", "Duck DNS"));
            entries.add(new DynamicDNSEntry("dynu.com", "Dynu"));
            entries.add(new DynamicDNSEntry("dnsdynamic.org", "DNSdynamic"));
            entries.add(new DynamicDNSEntry("dnsexit.com", "dnsExit"));
            entries.add(new DynamicDNSEntry("ddns.wirepathdns.com", "Wirepath DNS"));
            entries.add(new DynamicDNSEntry("ddns.easterndns.com", "Eastern DNS"));
            entries.add(new DynamicDNSEntry("ddns.swanndvr.net", "Swann DNS"));
            entries.add(new DynamicDNSEntry("ydns.io", "YDNS"));
            entries.add(new DynamicDNSEntry("securepoint.de", "SecurePoint"));
            entries.add(new DynamicDNSEntry("dyns.cx", "DyNS"));
            entries.add(new DynamicDNSEntry("dnsmax.com", "DNS Max"));
            entries.add(new DynamicDNSEntry("easydns.com", "easyDNS"));
            entries.add(new DynamicDNSEntry("duiadns.net", "DUIA"));
        }

        return entries;
    }

    /**
     * Functional interface for producing a dns entry instance from a query
     * result set.
     *
     * @param <DynamicDNSEntry>
     */
    @FunctionalInterface
    interface DynamicDNSEntryFactory<DynamicDNSEntry> extends Function<ResultSet, DynamicDNSEntry> {

        /**
         * The only abstract method, which is why a constructor reference can implement the
         * interface. Inside this interface, the name DynamicDNSEntry refers to the type parameter,
         * not to the class.
         */
        DynamicDNSEntry create(String domainName, String description);

        /**
         * Creates the dns entry
         *
         * @param rs Result set of dns entry.
         *
         * @return The dns entry of the return or null in case of error.
         */
        @Override
        default DynamicDNSEntry apply(ResultSet rs) {
            try {
                // Reads the current row's columns by name, so the caller must already have moved
                // the ResultSet onto a row with next().
                return create(rs.getString(FieldName.DNS_DOMAIN_NAME.toString()),
                        rs.getString(FieldName.DESCRIPTION.toString()));
            } catch (SQLException ex) {
                LOGGER.error("Error loading dns entry ", ex);
                return null;
            }
        }
    }
}
