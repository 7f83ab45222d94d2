/*
 * Starts test databases with a remote-agent collection once, so the threat factory can build
 * process items. It then checks three decisions driven by data tables: near matches of standard
 * process names, suspicious instance counts, and account names for well-known SIDs. Every process
 * built by process has the same pid, config id and a temp-folder path ending in its name, so only
 * the display name varies between checks.
 */
package com.dorrolia.df.cybertriage.heuristics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatFactory;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.WellKnownSID;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The decisions the heuristics draw from their bundled data files (StandardProcesses.csv,
 * WellKnownSIDs.csv), on processes built by the threat factory the way
 * the ingest builds them. The licence-gated entry points are not called: the tests go to the
 * CSV-driven steps those entry points use.
 */
class HeuristicsDataFilesTest {

    @TempDir
    static Path contentDir;

    private static long collectionId;

    @BeforeAll
    static void start() throws Exception {
        collectionId = TestDatabases.startWithCollection(contentDir, SessionIngestType.REMOTE_AGENT_AUTO);
    }

    @AfterAll
    static void stop() {
        TestDatabases.stop();
    }

    @Test
    void aLookAlikeOfAStandardProcessNameIsTracedToThatProcess() {
        // A name one letter away from a standard process name, such as svchosts.exe or lsasss.exe,
        // is traced to that process; notepad.exe is near no listed process and gives null.
        assertEquals("svchost.exe", ProcessHeuristics.getNearMatch(process("svchosts.exe")));
        assertEquals("lsass.exe", ProcessHeuristics.getNearMatch(process("lsasss.exe")));
        assertNull(ProcessHeuristics.getNearMatch(process("notepad.exe")));
        // a memory image holds names cut to 14 characters, and an equal cut name is no look-alike
        assertEquals("SearchIndexer.exe", ProcessHeuristics.getNearMatchForMemoryImage(process("SearchIndexar.exe")));
        assertNull(ProcessHeuristics.getNearMatchForMemoryImage(process("SearchIndexer.exe")));
    }

    @Test
    void repeatedInstancesAreSuspiciousOnlyForStandardProcessesThatAllowOne() {
        // The counts below are passed in directly, so no process items are needed for this check.
        ProcessHeuristics heuristics = new ProcessHeuristics(collectionId);
        // lsass.exe and System allow one instance, so two or three are suspicious, while
        // svchost.exe may run many times and 40 is not flagged.
        assertTrue(heuristics.isSuspiciousCount("lsass.exe", 2));
        assertTrue(heuristics.isSuspiciousCount("System", 3));
        assertFalse(heuristics.isSuspiciousCount("svchost.exe", 40));
        // A single lsass.exe is normal, and notepad.exe, which is not on the list, is not flagged
        // at a count of 3.
        assertFalse(heuristics.isSuspiciousCount("lsass.exe", 1));
        assertFalse(heuristics.isSuspiciousCount("notepad.exe", 3));
    }

    @Test
    void wellKnownSidsNameTheirAccounts() {
        WellKnownSID sids = WellKnownSID.getInstance();
        assertEquals("Local System", sids.getUserNameForSid("S-1-5-18"));
        assertEquals("Administrators", sids.getUserNameForSid("S-1-5-32-544"));
        assertEquals("NT SERVICES/ALL SERVICES", sids.getUserNameForSid("S-1-5-80-956008885-3418522649"));
        // A SID that is not in the file gives an empty string rather than null.
        assertEquals("", sids.getUserNameForSid("S-1-5-21-1004336348-1177238915-682003330-1001"));
    }

    /**
     * Builds a process the way ingest would, from a property map; the path puts the named file in
     * a user's temp folder.
     */
    private static CTProcessInstance process(String name) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(FieldName.COLLECTION_ID.toString(), collectionId);
        properties.put(FieldName.PROCESS_CONFIG_ID.toString(), 1L);
        properties.put(FieldName.DISPLAY_NAME.toString(), name);
        properties.put(FieldName.PATH.toString(), "/Users/alice/AppData/Local/Temp/" + name);
        properties.put(FieldName.PID.toString(), 4242);
        return (CTProcessInstance) ThreatFactory.get(DataTypeName.PROCESS).newThreatItem(properties);
    }
}
