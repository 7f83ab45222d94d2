/*
 * Owns the single handle to the local settings database. initialize opens it once, get returns the
 * current instance, and shutdown closes the database and clears the instance so that initialize
 * may run again. get returns null before initialize and after shutdown. deleteOnExit works on the
 * database file path alone, whether or not an instance exists.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.db.DBProvider;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This initializes the database to store Local Settings.
 *
 */
public class LocalSettingsDatabaseProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalSettingsDatabaseProvider.class);

    private final DBProvider localSettingsDBProvider;

    private static LocalSettingsDatabaseProvider INSTANCE = null;

    /**
     * Any failure while opening, errors included, is logged and rethrown as IllegalStateException,
     * so initialize leaves INSTANCE null when opening fails.
     */
    private LocalSettingsDatabaseProvider() {

        try {

            localSettingsDBProvider = DBProvider.openDb(DBProvider.DBTarget.LOCAL_SETTINGS);

        } catch (Throwable firewall) {
            LOGGER.error("Error opening local settings Database", firewall);
            throw new IllegalStateException("Error opening local settings Database", firewall);
        }
    }

    /**
     * A second call without an intervening shutdown throws instead of reopening the database.
     */
    public static synchronized void initialize() {
        if (null == INSTANCE) {
            INSTANCE = new LocalSettingsDatabaseProvider();
            LOGGER.info("Configuration database is ready.");
        } else {
            throw new IllegalStateException("Provider instance was initialized. use get() to get an instance.");
        }
    }

    public static synchronized void shutdown() {
        if (null != INSTANCE) {
            INSTANCE.localSettingsDBProvider.close();
            LOGGER.info("Local settings database closed.");
            INSTANCE = null;
        }
    }

    /**
     * Builds the path from the database directory plus the target's db name with a .cdb suffix.
     * The file is deleted only when the JVM terminates normally.
     */
    public static void deleteOnExit() {

        // Get path to database
        String dbPathStr
                = LocalRuntimeConfigMgr.getRuntimeConfig().getDatabaseDirectory().resolve(DBProvider.DBTarget.LOCAL_SETTINGS.getDbName() + ".cdb").toString();

        LOGGER.debug("Setting local settings database to delete on exit: " + dbPathStr);

        // delete database file on system exit.
        File file = new File(dbPathStr);
        file.deleteOnExit();
    }

    /**
     *
     * @return get the handle to the local settings database.
     */
    public DBProvider getLocalSettingsDbProvider() {
        return localSettingsDBProvider;
    }

    public static LocalSettingsDatabaseProvider get() {

        return INSTANCE;
    }

}
