/*
 * Brings one incident's case database up to the application's schema version. upgrade reads the
 * stored schema version and returns or throws when no upgrade applies. Otherwise it runs
 * upgradeSchema, which executes a fixed list of version-step tasks in order and stops at the first
 * failure. Progress is reported only through global events: an IN_PROGRESS event before the work,
 * then a COMPLETED or ERROR event after it. A concurrent set holds the ids of incidents being
 * upgraded, so other threads can call isIncidentUpgrading while upgrade runs.
 */
package com.dorrolia.df.cybertriage.core.upgrade;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.db.CTAppInfoTable;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.CTGeneralErrorEvent;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentUpgradeEvent;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"PMD.CyclomaticComplexity", "PMD.UnnecessaryFullyQualifiedName", "PMD.NullAssignment"})
public class IncidentDatabaseUpgrader {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncidentDatabaseUpgrader.class);
    // Shared by all callers and threads; an id is present from just before upgradeSchema starts
    // until the finally block of upgrade removes it, whether the upgrade succeeded or failed.
    private static final Set<Long> upgradingIncidentIds = ConcurrentHashMap.newKeySet();

    public static void upgrade(SleuthkitCase tskCase, Long incidentId) throws TskCoreException {
        // A missing schema version entry is treated as a hard failure, not as an old database, so
        // upgrade throws before changing anything.
        final Optional<String> dbSchemaCurrentVerStr = CTAppInfoTable.getAppInfoByName(FieldName.SCHEMA_CURRENT_VERSION.name(), tskCase);
        if (!dbSchemaCurrentVerStr.isPresent()) {
            throw new TskCoreException("Failed to get CyberTriage App Schema version.");
        }
        final VersionString dbSchemaCurrentVer = new VersionString(dbSchemaCurrentVerStr.get());
        final VersionString targetSchemaVersion = VersionInfo.getSchemaVersion();

        // The checks run in this order: equal versions return silently, a database ahead by major
        // version throws, and a database ahead within the same major version logs a warning and
        // returns. Only a database older than the target reaches the upgrade below.
        if (dbSchemaCurrentVer.compareTo(targetSchemaVersion) == 0) {
            // db version is same as the target version. No need of the upgrade.
            return;
        }

        if (dbSchemaCurrentVer.compareMajorTo(targetSchemaVersion) > 0) {
            // Major versions are not compatible.
            throw new TskCoreException(String.format("Schema version %s in the database is incompatible with the expected current version %s", dbSchemaCurrentVerStr.get(), targetSchemaVersion.toString()));
        }

        if (dbSchemaCurrentVer.compareTo(targetSchemaVersion) > 0) {
            // db version is higher than the current version. No need to do any change to the schema.
            LOGGER.warn(String.format("Schema version %s in the database is higher than the expected current version %s", dbSchemaCurrentVerStr.get(), targetSchemaVersion.toString()));
            return;
        }
        // Set only after upgradeSchema returns normally; the finally block reads it to choose
        // between COMPLETED and ERROR.
        boolean upgradeSuccessful = false;
        try {
            LOGGER.info(String.format("Database schema version %s is not the latest, initiating database upgrade sequence", dbSchemaCurrentVer.toString()));
            GlobalEventManager.get().postEvent(new IncidentUpgradeEvent(incidentId, String.format("Database schema version %s is not the latest, initiating database upgrade sequence", dbSchemaCurrentVer.toString()), IncidentUpgradeEvent.UpgradeStatus.IN_PROGRESS));
            upgradingIncidentIds.add(incidentId);
            upgradeSchema(tskCase, incidentId);
            upgradeSuccessful = true;
        } catch (Throwable ex) {
            LOGGER.error("Error updating incident schema", ex);
            GlobalEventManager.get().postEvent(new CTGeneralErrorEvent(new CTError(CTError.CTErrorCategory.ERR_CAT_UNKOWN,
                                                                                   CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG,
                                                                                   incidentId,
                                                                                   (long)-1,
                                                                                   "Cyber Triage",
                                                                                   "Error updating incident schema",
                                                                                   "There was an error upgrading the incident database to latest version.",
                                                                                   ex)));
        } finally {
            final String statusDescription;
            if(upgradeSuccessful) {
                statusDescription = "";
            } else {
                statusDescription = "There was an error upgrading the incident database to latest version.";
            }
            GlobalEventManager.get().postEvent(new IncidentUpgradeEvent(incidentId,
                                                                        statusDescription,
                                                                        upgradeSuccessful ? IncidentUpgradeEvent.UpgradeStatus.COMPLETED : IncidentUpgradeEvent.UpgradeStatus.ERROR));
            // Removal happens in finally, so a failed upgrade does not leave the incident reported
            // as upgrading.
            upgradingIncidentIds.remove(incidentId);
        }
    }

    private static void upgradeSchema(SleuthkitCase tskCase, Long incidentId) throws TskCoreException {
        List<IncidentUpgradeTask> upgradeTasks = new ArrayList<>();
        // Tasks are added in ascending version order and run in that order, so each step works on
        // the schema left by the step before it.
        upgradeTasks.add(new IncidentUpgradeFrom400to410(incidentId, tskCase));
        upgradeTasks.add(new IncidentUpgradeFrom410to420(incidentId, tskCase));
        upgradeTasks.add(new IncidentUpgradeFrom420to430(incidentId, tskCase));
        upgradeTasks.add(new IncidentUpgradeFrom440to450(incidentId, tskCase));

        for (IncidentUpgradeTask upgradeTask : upgradeTasks) {
            upgradeTask.run();
            // A failure surfaced by get is wrapped in a TskCoreException, which leaves the loop so
            // later tasks never run; upgrade then catches it and posts the error events.
            try {
                upgradeTask.get();
            } catch (InterruptedException | ExecutionException ex) {
                throw new TskCoreException("Error updating incident database", ex);
            }
        }
    }

    // Reads the concurrent set without locking, so the answer holds only for the moment of the
    // call.
    public static boolean isIncidentUpgrading(Long incidentId) {
        return upgradingIncidentIds.contains(incidentId);
    }
}
