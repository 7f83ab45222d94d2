package com.dorrolia.df.cybertriage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.Constants;

import org.junit.jupiter.api.Test;

/**
 * Version rules as the version gates, the schema upgraders and the collection tool check apply
 * them.
 */
class VersionStringTest {

    @Test
    void partsCompareAsNumbers() {
        // the gates of the report and timeline code, e.g. scans before 2.12.0
        assertTrue(new VersionString("2.11.3").compareTo(new VersionString("2.12.0")) < 0);
        assertTrue(new VersionString("4.10.0").compareTo(new VersionString("4.9.1")) > 0);
        // the client/server check wants an exact match, whatever the spelling
        assertEquals(0, new VersionString("4.5").compareTo(new VersionString("4.5.0")));
    }

    @Test
    void onlyANewerMajorIsIncompatible() {
        VersionString expected = new VersionString("4.5.0");
        assertTrue(new VersionString("5.0.0").compareMajorTo(expected) > 0);
        // a newer minor only warns: same major, but still higher
        assertEquals(0, new VersionString("4.6.0").compareMajorTo(expected));
        assertTrue(new VersionString("4.6.0").compareTo(expected) > 0);
    }

    @Test
    void collectionToolsOlderThanTheMinimumAreRefused() {
        assertFalse(VersionString.compatibleVersions(new VersionString("1.9.9"), Constants.MIN_AGENT_VERSION));
        assertTrue(VersionString.compatibleVersions(Constants.MIN_AGENT_VERSION, Constants.MIN_AGENT_VERSION));
        assertTrue(VersionString.compatibleVersions(VersionInfo.getAppVersion(), Constants.MIN_AGENT_VERSION));
    }
}
