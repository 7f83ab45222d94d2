/*
 * Starts one SQLite system database for the whole class, adds an incident, and checks that three
 * lookups give it back with every field equal. The static @TempDir and @BeforeAll setup make all
 * tests of the class share one database, so the incident name carries the current time to stay
 * distinct.
 */
package com.dorrolia.df.cybertriage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Incident rows of the SQLite system database read back through the IncidentManager, whose factory
 * turns each ct_incident row into an Incident.
 */
class IncidentRowsTest {

    @TempDir
    static Path contentDir;

    @BeforeAll
    static void start() {
        TestDatabases.use(DatabaseType.SQLITE, contentDir);
        CoreDatabaseProvider.initialize();
    }

    @AfterAll
    static void stop() {
        // Closed here because shutdown() leaves the threat intel database open.
        CoreDatabaseProvider.get().getThreatIntelDbProvider().close();
        CoreDatabaseProvider.shutdown();
    }

    @Test
    void everyColumnOfANewIncidentComesBackByNameByIdAndInTheList() throws Exception {
        IncidentManager incidents = IncidentManager.getInstance();
        // Name and description are chosen here; id, created time and database names come from
        // addIncident and are compared below.
        Incident created = incidents.addIncident("Rows-" + System.currentTimeMillis(), "Ransomware on the file server");

        // Upper-casing the name checks that lookup by name ignores case; the other two lookups go
        // by id and through the full list.
        List<Incident> readBack = List.of(
                incidents.getIncident(created.getName().toUpperCase(Locale.ENGLISH)).orElseThrow(),
                incidents.getIncident(created.getIncidentId()).orElseThrow(),
                incidents.listIncidents().stream().filter(i -> i.getIncidentId() == created.getIncidentId()).findFirst().orElseThrow());
        // The same checks on all three results show that each read path builds the Incident from
        // every column in the same way.
        for (Incident incident : readBack) {
            assertEquals(created.getName(), incident.getName());
            assertEquals(created.getIncidentId(), incident.getIncidentId());
            assertEquals(created.getCreatedTime(), incident.getCreatedTime());
            assertEquals("Ransomware on the file server", incident.getDescription());
            assertEquals(created.getDatabaseFolderName(), incident.getDatabaseFolderName());
            assertEquals(created.getDatabaseName(), incident.getDatabaseName());
        }
    }
}
