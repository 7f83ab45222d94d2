/*
 * Feeds a one-row CSV with a header through WatchlistImporter as a bad list of hash entries in the
 * user-entered state. It checks that the value becomes the entry's MD5 and that the entry's IP
 * address stays null.
 */
package com.dorrolia.df.cybertriage.ui.widgets.watchlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistState;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The import of a Bad or Good List from a CSV file of values and comments.
 */
class WatchlistImporterTest {

    @Test
    void anImportedHashIsStoredAsAHashOnly() {
        // The first line is a header, so only the second line is expected to become an entry.
        String csv = "value,comment\n44d88612fea8a8f36de82e1278abb02f,dropper\n";

        // The entry type is passed as the enum's string, and the argument before the state is
        // null.
        List<WatchlistEntry> entries = new WatchlistImporter().convertCSVfileToWatchlistEntries(
                new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), WatchlistType.Badlist,
                WatchlistEntry.WatchlistEntryType.HASH.toString(), null, WatchlistState.USER_ENTERED);

        assertEquals(1, entries.size());
        assertEquals("44d88612fea8a8f36de82e1278abb02f", entries.get(0).getMd5());
        // The null IP address shows that a hash value fills no field but the MD5.
        assertNull(entries.get(0).getIpAddress());
    }
}
