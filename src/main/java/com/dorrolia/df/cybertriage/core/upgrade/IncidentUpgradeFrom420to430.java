/*
 * Upgrades one incident's database from schema 4.2.0 to 4.3.0 by migrating user login data through
 * a single helper. The helper prefetches from the incident's collection data sources before the
 * transaction, migrates inside it, and then releases what it fetched, so prefetchData has to run
 * before migrateUserLogins.
 */
package com.dorrolia.df.cybertriage.core.upgrade;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.upgrade.helper.MigrateUserLogin;

import java.util.Map;

import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskDataException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Incident Schema Upgrade Facility to upgrade from 4.2.0 to 4.3.0
 */
public class IncidentUpgradeFrom420to430 extends IncidentUpgradeTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(IncidentUpgradeFrom420to430.class.getName());

    private final MigrateUserLogin migrateUserLogin;
    
    public IncidentUpgradeFrom420to430(Long incidentId, SleuthkitCase tskCase) {
        super(incidentId, tskCase);
        migrateUserLogin = new MigrateUserLogin(incidentId, tskCase);
    }

    @Override
    VersionString getCompatibleSchemaVersion() {
        return Constants.CT_APP_SCHEMA_VERSION_4_2_0;
    }

    @Override
    VersionString getTargetSchemaVersion() {
        return Constants.CT_APP_SCHEMA_VERSION_4_3_0;
    }


    @Override
    void preprocess(Long incidentId, SleuthkitCase tskCase) throws TskCoreException {
        // get the collection data source ids
        Map<Long, Long> collectionDataSourceIds = getCollectionDataSourceIds(incidentId);

        try {
            // Only TskCoreException may leave preprocess, so the helper's TskDataException is
            // logged and then wrapped, keeping the original as its cause.
            migrateUserLogin.prefetchData(collectionDataSourceIds);
        } catch (TskDataException ex) {
            LOGGER.error("Error during prefetchData", ex);
            throw new TskCoreException("Error during prefetchData", ex);
        }
    }

    @Override
    void upgradeSchema(SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        // No table layout changes in this step; the upgrade consists only of the login migration,
        // written through the caller's transaction.
        migrateUserLogin.migrateUserLogins(transaction);
    }

    @Override
    void postprocess(Long incidentId, SleuthkitCase tskCase) throws TskCoreException {
    }
    
    @Override
    void cleanup(Long incidentId, SleuthkitCase tskCase) throws TskCoreException {
        // Releases whatever the helper kept from prefetchData.
        migrateUserLogin.cleanup();
    }

}
