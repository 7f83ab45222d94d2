/*
 * Starts test databases with a remote-agent collection once for the class. It builds
 * scheduled-task items the way ingest does, through task and ThreatFactory, and checks them
 * against the Good List presets of the threat intel database. A second test adds a user-entered
 * Bad List URL entry through WatchlistEntryManager and checks the list it returns.
 */
package com.dorrolia.df.cybertriage.core.threatintel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatFactory;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scheduled tasks of scheduledTaskWhitelistPresets.csv, which a new threat intel database takes
 * in as Good List presets, match the tasks of a collection.
 */
class ScheduledTaskPresetsTest {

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
    void aTaskListedInThePresetFileIsOnTheGoodList() {
        // The preset task matches only when its action also runs the program from its system path
        // with the same arguments; the second call differs only in the path and finds no match.
        List<WatchlistEntry> matches = task("Microsoft/Windows/Defrag/ScheduledDefrag", "/Windows/System32/defrag.exe", "-c -h -o -$")
                .getWhitelistMatches();
        // The list itself is the failure message, so a wrong count shows which entries matched.
        assertEquals(1, matches.size(), matches.toString());
        // The match must be an enabled preset entry, not one in a user state.
        assertEquals(WatchlistEntry.WatchlistState.PRESET_ENABLED, matches.get(0).getState());

        assertTrue(task("Microsoft/Windows/Defrag/ScheduledDefrag", "/Users/alice/defrag.exe", "-c -h -o -$")
                .getWhitelistMatches().isEmpty(), "a task running another program is on the Good List");
    }

    @Test
    void entriesNewToTheWatchlistAreReturnedWhenAdded() throws Exception {
        // The entry is built as a Bad List URL entry in the user-entered state and is new to the
        // watchlist.
        WatchlistEntry entry = new WatchlistEntry.Builder().buildSingleEntry(WatchlistEntry.WatchlistType.Badlist,
                WatchlistEntry.WatchlistEntryType.URL, Map.of(WatchlistEntry.WatchlistField.URL, "http://updates.example.com/agent.exe"),
                null, "Incident 1", "", WatchlistEntry.WatchlistState.USER_ENTERED);
        // The returned list must hold exactly the entry given, compared with equals, because that
        // entry was not in the watchlist before.
        assertEquals(List.of(entry), WatchlistEntryManager.get().addWatchlistEntry(List.of(entry), false));
    }

    /**
     * A scheduled task with one action, as the ingest reads it from a collection.
     */
    private static ThreatItem task(String name, String path, String arguments) {
        Map<String, Object> action = new HashMap<>();
        action.put(FieldName.PATH.toString(), path);
        action.put(FieldName.ARGUMENTS.toString(), arguments);
        Map<String, Object> properties = new HashMap<>();
        properties.put(FieldName.COLLECTION_ID.toString(), collectionId);
        properties.put(FieldName.TYPE.toString(), "Scheduled Task");
        properties.put(FieldName.NAME.toString(), name);
        // The description is the same as the name, so the two calls above differ only in their
        // action.
        properties.put(FieldName.DESCRIPTION.toString(), name);
        properties.put(FieldName.ACTIONS.toString(), List.of(action));
        return ThreatFactory.get(DataTypeName.CONFIG_ITEM).newThreatItem(properties);
    }
}
