/*
 * Maps a database target to the factory that will create that database. There are two overloads:
 * one takes a case-database connection together with the target's own database name, and the other
 * takes a file path.
 */
package com.dorrolia.df.cybertriage.core.db;

import org.sleuthkit.datamodel.CaseDbConnectionInfo;

/**
 * Provider class to provide access to database create for creating databases.
 *
 */
public class DBFactoryProvider {

    /**
     * Only ANALYTICS, SYSTEM and THREAT_INTEL are handled here. Every other target leaves inst
     * null, so the caller gets null back. A null target throws NullPointerException from the
     * switch.
     */
    public static AbstractDBFactory getDBFactory(DBProvider.DBTarget targetDB, CaseDbConnectionInfo cinfo) {
        AbstractDBFactory inst = null;
        switch (targetDB) {
            case ANALYTICS:
                inst = new AnalyticsDBFactory(targetDB.getDbName(), cinfo);
                break;
            case SYSTEM:
                inst = new SystemDBFactory(targetDB.getDbName(), cinfo);
                break;
            case THREAT_INTEL:
                inst = new ThreatIntelDBFactory(targetDB.getDbName(), cinfo);
                break;
        }
        return inst;
    }

    /**
     * Handles the five targets listed below. Any target not listed returns null.
     */
    public static AbstractDBFactory getDBFactory(DBProvider.DBTarget targetDB, String dbPath) {
        AbstractDBFactory inst = null;
        switch (targetDB) {
            case ANALYTICS:
                inst = new AnalyticsDBFactory(dbPath);
                break;
            case SYSTEM:
                inst = new SystemDBFactory(dbPath);
                break;
            case THREAT_INTEL:
                inst = new ThreatIntelDBFactory(dbPath);
                break;
            case LOCAL_SETTINGS:
                inst = new LocalSettingsDBFactory(dbPath);
                break;
            case SCRATCH_DATABASE:
                inst = new ScratchDatabaseFactory(dbPath);
                break;
        }
        return inst;
    }

}
