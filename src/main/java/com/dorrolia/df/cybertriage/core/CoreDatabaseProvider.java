/*
 * Opens the system, analytics and threat intel databases once and hands them out through one
 * static instance. The constructor opens the three databases and binds the watchlist, dynamic DNS
 * and correlation managers to them. It then refreshes the watchlist and dynamic DNS presets
 * against the running build version and records the app and schema versions in the system
 * database. Any failure during construction is rethrown as IllegalStateException, so no instance
 * is stored. shutdown closes the instance and clears it, after which initialize may run again.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.correlation.CorrelatedItemsPersistenceManager;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.threatintel.DynamicDNSManager;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntryManager;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens and holds the system, analytics and threat intel databases.
 */
public class CoreDatabaseProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(CoreDatabaseProvider.class);
    /**
     * The build and schema versions are read once, when the instance is created, and every stored
     * version field below is compared with or set to them.
     */
    private final VersionString currentAppBuildVersion = VersionInfo.getAppVersion();
    private final VersionString currentAppSchemaVersion = VersionInfo.getSchemaVersion();
    private final DBProvider systemDBProvider;
    private final DBProvider threatIntelDBProvider;
    private final DBProvider analyticsDBProvider;

    /**
     * Set only by initialize and cleared only by shutdown, both synchronized on the class; get
     * reads it without locking.
     */
    private static CoreDatabaseProvider INSTANCE;

    private CoreDatabaseProvider() {

        LOGGER.info("Initializing cyber triage.  Mode: {}. Db Type: {}", LocalRuntimeConfigMgr.getRuntimeConfig().getMode(), LocalRuntimeConfigMgr.getRuntimeConfig().getDatabaseType());

        // The databases open in a fixed order: system, analytics, threat intel. Each failure is
        // logged and rethrown so the constructor aborts before any later database is opened.
        try {
            systemDBProvider = DBProvider.openDb(DBProvider.DBTarget.SYSTEM);
        } catch (Throwable firewall) {
            LOGGER.error("Error opening System Database", firewall);
            throw new IllegalStateException("Error opening System Database", firewall);
        }

        try {
            analyticsDBProvider = DBProvider.openDb(DBProvider.DBTarget.ANALYTICS);
        } catch (Throwable firewall) {
            LOGGER.error("Error opening Analytics Database", firewall);
            throw new IllegalStateException("Error opening Analytics Database", firewall);
        }
        try {
            threatIntelDBProvider = DBProvider.openDb(DBProvider.DBTarget.THREAT_INTEL);
        } catch (Throwable firewall) {
            LOGGER.error("Error opening Threat intel Database", firewall);
            throw new IllegalStateException("Error opening Threat Intel Database", firewall);
        }

        try {

            // The managers must be initialized before the preset updates below, because those call
            // WatchlistEntryManager.get() and DynamicDNSManager.get(). The system version fields
            // are written last, only after both preset updates returned without error.
            WatchlistEntryManager.initialize(getThreatIntelDbProvider());
            DynamicDNSManager.initialize(getThreatIntelDbProvider());

            CorrelatedItemsPersistenceManager.initialize(getAnalyticsDdProvider());
            updateWatchlistPresets();
            updateDynamicDNSPresets();

            updateSystemDbVersionInfo();
        } catch (TskCoreException ex) {
            LOGGER.error("TSKCoreException raised. ", ex);
            throw new IllegalStateException("ConfigManager initialization failure", ex);
        } catch (Throwable firewall) {
            LOGGER.error("Unknown error during config initialization", firewall);
            throw new IllegalStateException("ConfigManager initialization failure", firewall);
        }
    }

    public static synchronized void initialize() {
        // A second call while an instance exists throws rather than reopening the databases.
        if (null != INSTANCE) {
            throw new IllegalStateException("Provider instance was initialized. use get() to get an instance.");
        }

        INSTANCE = new CoreDatabaseProvider();
        LOGGER.info("Configuration database is ready.");
    }

    /**
     * Shutdown Database Provider. Closes the system and analytics databases.
     *
     */
    public static synchronized void shutdown() {
        // Closes the system provider, then the analytics provider, then clears the instance; with
        // no instance the call does nothing.
        if (null != INSTANCE) {
            INSTANCE.systemDBProvider.close();
            LOGGER.info("Configuration Database closed.");

            INSTANCE.analyticsDBProvider.close();
            LOGGER.info("Analytics Database closed.");
            INSTANCE = null;
        }
    }

    private void updateDynamicDNSPresets() throws TskCoreException {
        VersionString dbDNSVersion = null;
        // A missing or blank stored value is passed to the manager as a null version.
        String dynamicDnsVersionStr = getThreatIntelDbProvider().getInfoValueString(FieldName.DYNAMIC_DNS_VERSION);
        if (StringUtils.isNotBlank(dynamicDnsVersionStr)) {
            dbDNSVersion = new VersionString(dynamicDnsVersionStr);
        }

        boolean status = DynamicDNSManager.get().updateDynamicDNSPresets(dbDNSVersion, currentAppBuildVersion);
        // The stored version moves to the current build only when the manager returns true; a
        // false result keeps the old value for the next startup to compare against.
        if (status) {
            getThreatIntelDbProvider().updateInfoValueString(FieldName.DYNAMIC_DNS_VERSION, currentAppBuildVersion.toString());
        }
    }

    /**
     * Check the current version of watch list items and add missing ones.
     *
     */
    private void updateWatchlistPresets() throws TskCoreException {
        VersionString dbWatchlistVersion = null;
        // Same pattern as the dynamic DNS update: a blank stored value becomes null, and the
        // version is written only when the manager reports true.
        String dbWatchlistVersionStr = getThreatIntelDbProvider().getInfoValueString(FieldName.WATCHLIST_VERSION);
        if (StringUtils.isNotBlank(dbWatchlistVersionStr)) {
            dbWatchlistVersion = new VersionString(dbWatchlistVersionStr);
        }

        WatchlistEntryManager em = WatchlistEntryManager.get();
        boolean status = em.setUpWatchlistItems(dbWatchlistVersion, currentAppBuildVersion);
        if (status) {
            getThreatIntelDbProvider().updateInfoValueString(FieldName.WATCHLIST_VERSION, currentAppBuildVersion.toString());
        }
    }

    private void updateSystemDbVersionInfo() throws TskCoreException {
        updateVersionField(FieldName.CYBER_TRIAGE_APP_CURRENT_VERSION, currentAppBuildVersion);
        updateVersionField(FieldName.CYBER_TRIAGE_APP_SCHEMA_VERSION, currentAppSchemaVersion);
    }

    /**
     * Common code to check for newer version and update according.
     *
     *
     * @throws TskCoreException
     */
    private void updateVersionField(FieldName verFieldName, VersionString tgtVersion) throws TskCoreException {
        VersionString systemVersion = null;

        String systemVersionStr = getSystemDdProvider().getInfoValueString(verFieldName);
        if (StringUtils.isNotBlank(systemVersionStr)) {
            systemVersion = new VersionString(systemVersionStr);
        }

        // The stored version is only ever raised. It is written when blank or missing, or when it
        // compares lower than the target; an equal or higher stored value is kept, so running an
        // older build does not lower it.
        if (systemVersion == null || (systemVersion.compareTo(tgtVersion) < 0)) {
            getSystemDdProvider().updateInfoValueString(verFieldName, tgtVersion.toString());
        }

    }

    public DBProvider getSystemDdProvider() {
        return this.systemDBProvider;
    }

    public DBProvider getAnalyticsDdProvider() {
        return this.analyticsDBProvider;
    }

    public DBProvider getThreatIntelDbProvider() {
        return this.threatIntelDBProvider;
    }

    /**
     * Returns null until initialize has completed and again after shutdown.
     */
    public static CoreDatabaseProvider get() {
        return INSTANCE;
    }
}
