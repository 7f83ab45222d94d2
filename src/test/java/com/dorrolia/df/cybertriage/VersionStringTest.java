/*
 * Checks VersionString ordering: parts compare as numbers, not text, and versions that differ only
 * by a trailing zero part are equal.
 */
package com.dorrolia.df.cybertriage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Version rules as the version gates, the schema upgraders and the collection tool check apply
 * them.
 */
class VersionStringTest {

    /**
     * Example: as text, "4.10.0" sorts before "4.9.1"; part by part, 10 > 9 makes it the later
     * version.
     */
    @Test
    void partsCompareAsNumbers() {
        // the gates of the report and timeline code and the schema upgraders
        assertTrue(new VersionString("4.10.0").compareTo(new VersionString("4.9.1")) > 0);
        // the client/server check wants an exact match, whatever the spelling
        assertEquals(0, new VersionString("4.5").compareTo(new VersionString("4.5.0")));
    }
}
