package com.dorrolia.df.cybertriage.core.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.Constants;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The incident upgrade steps, in the order IncidentDatabaseUpgrader runs them, take a database
 * from 4.0.0 (the version a database without one is given) to the schema version of this build.
 */
class IncidentUpgradeStepsTest {

    @Test
    void theStepsLeadFromTheOldestSchemaToThisBuildsSchema() {
        List<IncidentUpgradeTask> steps = List.of(
                new IncidentUpgradeFrom400to410(1L, null),
                new IncidentUpgradeFrom410to420(1L, null),
                new IncidentUpgradeFrom420to430(1L, null),
                new IncidentUpgradeFrom440to450(1L, null));
        VersionString stored = Constants.CT_APP_SCHEMA_VERSION_4_0_0;
        for (IncidentUpgradeTask step : steps) {
            // a step refuses a database above its compatible version and skips one at its target
            assertTrue(stored.compareTo(step.getCompatibleSchemaVersion()) <= 0, step.getUpgradingMessage());
            assertTrue(stored.compareTo(step.getTargetSchemaVersion()) < 0, step.getUpgradingMessage());
            stored = step.getTargetSchemaVersion();
        }
        assertEquals(VersionInfo.getSchemaVersion().toString(), stored.toString());
    }
}
