/*
 * Runs a one-way schema upgrade of one incident's case database as a background JavaFX task.
 * call() reads the stored schema version and returns early if it is already at or past the target.
 * It rejects a stored version above the compatible version. Otherwise it posts an in-progress
 * event and runs the subclass hooks in order: preprocess, then upgradeSchema plus the version
 * stamp inside one write-locked transaction, then postprocess. Once preprocess has been reached,
 * cleanup runs in a finally block. Subclasses supply the two version bounds and the four hooks.
 */
package com.dorrolia.df.cybertriage.core.upgrade;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.CoreDatabaseProvider;
import com.dorrolia.df.cybertriage.core.db.CTAppInfoTable;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentUpgradeEvent;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.concurrent.Task;

import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IncidentUpgradeTask extends Task<Void> {
    
    private final static Logger LOGGER = LoggerFactory.getLogger(IncidentUpgradeTask.class);
    
    private final Long incidentId;
    private final SleuthkitCase tskCase;
    
    public IncidentUpgradeTask(Long incidentId, SleuthkitCase tskCase) {
        this.incidentId = incidentId;
        this.tskCase = tskCase;
    }
    
    @Override
    protected Void call() throws Exception {
        // A missing schema version row means the database cannot be placed on any upgrade path, so
        // the task fails before changing anything.
        Optional<String> dbSchemaCurrentVerStr = CTAppInfoTable.getAppInfoByName(FieldName.SCHEMA_CURRENT_VERSION.name(), tskCase);
        if (!dbSchemaCurrentVerStr.isPresent()) {
            throw new TskCoreException("Failed to get CyberTriage App Schema version.");
        }
        VersionString dbSchemaCurrentVer = new VersionString(dbSchemaCurrentVerStr.get());
        VersionString targetSchemaVersion = getTargetSchemaVersion();
        // For example, a stored 1.2 against a target of 1.3 compares below zero and goes on to the
        // upgrade; a stored 1.3 or 1.4 returns here.
        if (dbSchemaCurrentVer.compareTo(targetSchemaVersion) >= 0) {
            // if current database is using the same or newer version, nothing to do
            return null;  
        }
       
        VersionString compatibleSchemaVersion = getCompatibleSchemaVersion();
        // Only versions above the compatible bound are rejected here; versions below it pass. For
        // example, with compatible 1.1 and target 1.3, a stored 1.2 throws.
        if (dbSchemaCurrentVer.compareTo(compatibleSchemaVersion) > 0) {
            throw new TskCoreException(String.format("Schema version %s in the database is higher than the expected version %s",
                    dbSchemaCurrentVerStr.get(), compatibleSchemaVersion.toString()));
        }
        
        // The logged "from" value is the compatible version, not the string read from the
        // database.
        LOGGER.info(String.format("Upgrading database from schema version %s to %s "
                , getCompatibleSchemaVersion().toString()
                , getTargetSchemaVersion().toString()));
        
        GlobalEventManager.get().postEvent(
                new IncidentUpgradeEvent(incidentId, getUpgradingMessage(), IncidentUpgradeEvent.UpgradeStatus.IN_PROGRESS));

        try {
            // Preprocess runs before the write lock is taken and outside the transaction, so its
            // changes are not rolled back with the schema change.
            preprocess(incidentId, tskCase);
            SleuthkitCase.CaseDbTransaction transaction = null;
            // The lock is taken before the transaction begins and is released in the finally
            // block, whether or not the upgrade succeeds.
            tskCase.acquireSingleUserCaseWriteLock();
            try{
                transaction =  tskCase.beginTransaction();
                upgradeSchema(tskCase, transaction);
                // The version stamp is written in the same transaction as the schema change, so
                // both commit or both roll back.
                CTAppInfoTable.update(FieldName.SCHEMA_CURRENT_VERSION.name(), 
                        getTargetSchemaVersion().toString(), tskCase, transaction);
                transaction.commit();
                // Clearing the reference after commit is the success marker; without it, the
                // finally block would try to roll back a committed transaction.
                transaction = null;
            } finally {
                tskCase.releaseSingleUserCaseWriteLock();
                if (null != transaction) {
                    try {
                        // A rollback failure is only logged, so the exception that caused the
                        // rollback is the one that propagates.
                        transaction.rollback();
                    } catch (TskCoreException ex2) {
                        LOGGER.error("Failed to rollback transaction after exception", ex2);
                    }
                }
            }
            // Postprocess runs only after a successful commit.
            postprocess(incidentId, tskCase);
        } finally {
            // Cleanup also runs when preprocess, the upgrade or postprocess throws; an exception
            // from cleanup itself would replace the original one.
            cleanup(incidentId, tskCase);
        }
        return null;
    }
    
    abstract VersionString getCompatibleSchemaVersion();
    
    abstract VersionString getTargetSchemaVersion();
    
    abstract void preprocess(Long incidentId, SleuthkitCase tskCase) throws TskCoreException;
    
    abstract void upgradeSchema(SleuthkitCase tskCase, SleuthkitCase.CaseDbTransaction transaction) throws TskCoreException;
    
    abstract void postprocess(Long incidentId, SleuthkitCase tskCase) throws TskCoreException;
    
    abstract void cleanup(Long incidentId, SleuthkitCase tskCase) throws TskCoreException;
    
    String getUpgradingMessage() {
          return String.format("Upgrading database from schema version %s to %s "
                , getCompatibleSchemaVersion().toString()
                , getTargetSchemaVersion().toString());
    }
    
        /**
         * Reads from the system database, not the case database, and maps each collection id of
         * the incident to its data source id. It returns an empty map when the incident has no
         * collections, and the last row wins for a repeated collection id.
         */
        Map<Long, Long> getCollectionDataSourceIds(Long incidentId) throws TskCoreException {
        DBProvider systemDbProvider = CoreDatabaseProvider.get().getSystemDdProvider();
        Map<Long, Long> collectionDataSourceIds = systemDbProvider.executeQueryString(
                "SELECT collection_id, data_src_id FROM ct_collection WHERE incident_id = " + incidentId,
                rs -> {
                    Map<Long, Long> cdsids = new HashMap<>();
                    while (rs.next()) {
                        cdsids.put(rs.getLong(1), rs.getLong(2));
                    }
                    return cdsids;
                });
        return collectionDataSourceIds; 
    }
    
    public Long getIncidentId() {
        return incidentId;
    }
    
}
