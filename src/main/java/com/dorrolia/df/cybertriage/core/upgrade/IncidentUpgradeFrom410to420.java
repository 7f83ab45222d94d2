/*
 * Upgrades one incident's database from schema 4.1.0 to 4.2.0 using two helpers, one for process
 * aggregates and one for process migration. Both are built with the same incident id and case.
 * Each one prefetches its input from the incident's collection data sources in preprocess, writes
 * its changes inside the upgrade transaction, and releases what it staged in cleanup, so each
 * helper's prefetch has to come before its update or migration call.
 */
package com.dorrolia.df.cybertriage.core.upgrade;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.Constants;
import com.dorrolia.df.cybertriage.core.db.CTProcessConfigExtTable;
import com.dorrolia.df.cybertriage.core.db.CTProcessInstanceExtTable;
import com.dorrolia.df.cybertriage.core.upgrade.helper.MigrateProcess;
import com.dorrolia.df.cybertriage.core.upgrade.helper.UpdateProcessAggregate;

import java.util.Map;

import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;

/**
 * Upgrade tasks to upgrade schema from  4.1.0 to 4.2.0
 */
public class IncidentUpgradeFrom410to420 extends IncidentUpgradeTask{

    private final UpdateProcessAggregate updateProcessAggregate;
    private final MigrateProcess migrateProcess;

    public IncidentUpgradeFrom410to420(Long incidentId, SleuthkitCase tskCase) {
        super(incidentId, tskCase);
        migrateProcess = new MigrateProcess(incidentId, tskCase);
        updateProcessAggregate = new UpdateProcessAggregate(incidentId, tskCase);
    }

    @Override
    VersionString getCompatibleSchemaVersion() {
        // The task applies only to a case whose schema is at this version; getTargetSchemaVersion
        // gives the version it leaves behind.
        return Constants.CT_APP_SCHEMA_VERSION_4_1_0;
    }

    @Override
    VersionString getTargetSchemaVersion() {
        return Constants.CT_APP_SCHEMA_VERSION_4_2_0;
    }

    @Override
    void preprocess(Long incidentId, SleuthkitCase tskCase) throws TskCoreException {
        // Note: data tables have not been upgraded to schema 4.2.0 at this time
        
        // get the collection data source ids
        Map<Long, Long> collectionDataSourceIds = getCollectionDataSourceIds(incidentId);

        // prefetch the data for later processing
        updateProcessAggregate.prefetchData(collectionDataSourceIds);
        migrateProcess.prefetchData(collectionDataSourceIds);
    }

    @Override
    void upgradeSchema(SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException {
        // upgrade the schema of the process_inst_ex table from 4.1 to 4.2
        CTProcessInstanceExtTable.updateFromSchema410toSchema420(tskCase, transaction);
        CTProcessConfigExtTable.updateFromSchema410toSchema420(tskCase, transaction);

        // Both helpers work from the data fetched in preprocess and write through the same
        // transaction as the table changes above.
        updateProcessAggregate.update(transaction);
        migrateProcess.migrateProcesses(transaction);
    }

    @Override
    void postprocess(Long incidentId, SleuthkitCase tskCase) throws TskCoreException {
    }

    @Override
    void cleanup(Long incidentId, SleuthkitCase tskCase) throws TskCoreException {
        // Releases what the two prefetch calls staged, in the same helper order as preprocess.
        updateProcessAggregate.cleanup();
        migrateProcess.cleanup();
    } 
}
