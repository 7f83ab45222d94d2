/*
 * Checks the entries that the WMI persistence collector builds from the JSON its parser is given,
 * as `getWmiOutputList` returns them. Each test first points the test databases at a fresh SQLite
 * store in the temporary directory. It then builds a command, hands the raw output lines to
 * `process` as its third argument and reads the resulting entry maps by `FieldName` keys.
 */
package com.dorrolia.df.cybertriage.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The WMI persistence collector's answer as the WMI job reads it.
 */
class CollectWMIPersistanceTest {

    @TempDir
    Path dir;

    @Test
    void aConsumerWithoutABindingIsADisabledEntry() {
        TestDatabases.use(DatabaseType.SQLITE, dir);
        CollectWMIPersistance command = new CollectWMIPersistance.Builder().windowsVersion("win7").filePath(dir.toString()).build();
        // The one JSON array is split over two list elements, yet a single entry is expected, so
        // the parser must read the lines as one document.
        command.getOutputParser().process(0, Optional.empty(), Optional.of(List.of(
                "[{\"namespace\": \"root\\\\subscription\", \"consumer\": {\"Name\": \"updater\", \"CommandLineTemplate\": \"c:\\\\tools\\\\run.exe -q\"},",
                " \"filter\": {\"Query\": \"SELECT * FROM __InstanceModificationEvent\"}}]")));
        List<Map<String, Object>> entries = command.getWmiOutputList();
        assertEquals(1, entries.size());
        assertEquals("updater", entries.get(0).get(FieldName.NAME.toString()));
        // The consumer comes with a filter but with no binding, and such an entry is reported with
        // the state "disabled".
        assertEquals("disabled", entries.get(0).get(FieldName.STATE.toString()));
    }

    @Test
    void anUnquotedCommandLineKeepsAllItsArguments() {
        TestDatabases.use(DatabaseType.SQLITE, dir);
        CollectWMIPersistance command = new CollectWMIPersistance.Builder().windowsVersion("win7").filePath(dir.toString()).build();
        command.getOutputParser().process(0, Optional.empty(), Optional.of(List.of(
                "[{\"consumer\": {\"Name\": \"updater\", \"CommandLineTemplate\": \"c:\\\\tools\\\\run.exe -q -o out.txt\"}}]")));
        // `ACTIONS` holds a list of maps, and the first map is the consumer's command line split
        // into its parts.
        Map<?, ?> action = (Map<?, ?>) ((List<?>) command.getWmiOutputList().get(0).get(FieldName.ACTIONS.toString())).get(0);
        // The path has no quotes, so it ends at the first space: `c:\tools\run.exe`, after the
        // JSON and Java escapes are undone.
        assertEquals("c:\\tools\\run.exe", action.get(FieldName.PATH.toString()));
        // Everything after that first space stays together as the arguments, so all three of `-q
        // -o out.txt` are kept.
        assertEquals("-q -o out.txt", action.get(FieldName.ARGUMENTS.toString()));
    }
}
