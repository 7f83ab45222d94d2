/*
 * Starts test databases with one collection and turns its incident database back into the shape of
 * schema 4.4.0, by dropping a column and rewriting the stored version. It then closes the database
 * and reopens it through IncidentDatabaseProvider. The reopened database must report this build's
 * schema version and have the dropped column again, which shows the upgrade ran when it was
 * opened. TestDatabases.stop runs in finally, so a failed assertion does not leave databases open
 * for other tests.
 */
package com.dorrolia.df.cybertriage.core.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.CTAppInfoTable;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sleuthkit.datamodel.SleuthkitCase;

/**
 * An incident database of an older schema, opened again through IncidentDatabaseProvider, is
 * brought to this build's schema by IncidentDatabaseUpgrader.
 */
class IncidentDatabaseUpgraderTest {

    @TempDir
    Path contentDir;

    @Test
    void anIncidentDatabaseOfSchema440IsUpgradedWhenItIsOpened() throws Exception {
        // the upgrade steps are JavaFX tasks
        TestFx.start();
        long collectionId = TestDatabases.startWithCollection(contentDir, SessionIngestType.COLLECTION_FILE);
        try {
            IncidentDatabaseProvider incidents = IncidentDatabaseProvider.getInstance();
            // The provider hands out cases by incident, so the incident id is looked up from the
            // collection first.
            Long incidentId = incidents.getIncidentId(collectionId);
            SleuthkitCase tskCase = incidents.getTskCaseForIncident(incidentId);
            // as a database of schema 4.4.0 was, before processes had their elevated-admin column
            tskCase.getCaseDbAccessManager().alterTable("ct_process_instances", "DROP COLUMN elevated_admin_priv");
            // The version row is changed in a transaction that is committed before shutdown, so
            // 4.4.0 is the stored version when the database is reopened.
            SleuthkitCase.CaseDbTransaction transaction = tskCase.beginTransaction();
            CTAppInfoTable.update(FieldName.SCHEMA_CURRENT_VERSION.name(), "4.4.0", tskCase, transaction);
            transaction.commit();
            // closes the incident databases, as the end of the program does
            IncidentDatabaseProvider.shutdown();

            // tskCase is reassigned because the earlier case was closed by shutdown; this call
            // returns the reopened one.
            tskCase = incidents.getTskCaseForIncident(incidentId);
            assertEquals(VersionInfo.getSchemaVersion().toString(),
                    CTAppInfoTable.getAppInfoByName(FieldName.SCHEMA_CURRENT_VERSION.name(), tskCase).get());
            // The column check proves that an upgrade step ran, and not merely that the version
            // string was rewritten.
            assertTrue(tskCase.getCaseDbAccessManager().columnExists("ct_process_instances", "elevated_admin_priv"));
        } finally {
            TestDatabases.stop();
        }
    }
}
