/*
 * Records two incident databases for deletion through IncidentConfiguration, then checks that
 * getIncidentDeleteHistory returns both paths on the first call and nothing on the second.
 */
package com.dorrolia.df.cybertriage.core.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Incident databases whose deletion failed are kept in the module settings and handed out once,
 * at the next start.
 */
class IncidentConfigurationTest {

    @Test
    void pendingDeletionsAreHandedOutOnce() {
        // clears what an earlier run may have left
        IncidentConfiguration.getIncidentDeleteHistory();

        IncidentConfiguration.addIncidentDBForDeletion(41L, "/cases/41/incident.db");
        IncidentConfiguration.addIncidentDBForDeletion(42L, "/cases/42/incident.db");

        // The result is compared as a set, so neither the order nor the collection type it comes
        // back as matters.
        assertEquals(Set.of("/cases/41/incident.db", "/cases/42/incident.db"),
                new HashSet<>(IncidentConfiguration.getIncidentDeleteHistory()));
        assertTrue(IncidentConfiguration.getIncidentDeleteHistory().isEmpty());
    }
}
