/*
 * Checks that the ransom note lists start from the bundled files while the program is air-gapped,
 * and that the refresh service replaces them with the cloud's lists once online. The provider is a
 * singleton, so the lists object read before the refresh is the one checked after it. The cloud
 * lists are written into a temporary directory served by a local cloud service, and both cloud
 * clients are pointed at it through system properties. The properties and the licence are restored
 * at the end.
 */
package com.dorrolia.df.cybertriage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudApiClient;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudAuthManager;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.TestLicenses;
import com.dorrolia.df.cybertriage.services.RansomwareConfigRefreshService;
import com.dorrolia.df.cybertriage.stubs.cloud.CloudServiceStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Without the cloud service (air-gapped) the ransom note lists come from the bundled gzip files;
 * online, the daily refresh takes the lists of the cloud service.
 */
class RansomwareConfigListsProviderTest {

    @TempDir
    Path cloudData;

    @Test
    void anAirGappedStartReadsTheBundledListsAndTheDailyRefreshTakesTheCloudLists() throws Exception {
        // Air-gapped first, so initialize can read only the bundled lists.
        GlobalState.setAirGapped(true);
        RansomwareConfigListsProvider.initialize();
        RansomwareConfigListsProvider lists = RansomwareConfigListsProvider.get();

        // note names are filed under their first character, wildcards under '*'; "##" lines are headings
        assertTrue(lists.getRansomNoteNameDict().get('*').contains("*DECRYPT*.txt"));
        // Keys are the lower-cased first character, so "HOW_TO_DECRYPT*" is filed under 'h'.
        assertTrue(lists.getRansomNoteNameDict().get('h').contains("HOW_TO_DECRYPT*"));
        assertTrue(lists.getRansomNoteNamePatternsList().stream().noneMatch(p -> p.startsWith("##")));
        assertTrue(lists.getRansomNoteExemptPatternsList().contains("readme.txt"));
        // a path line may name the files it exempts, otherwise it exempts all
        List<RansomwareConfigListsProvider.ExcludedPathAndName> paths = lists.getRansomNoteExemptPathAndNamePatternsList();
        // This path line names its files, so they appear as the second field.
        assertTrue(paths.contains(new RansomwareConfigListsProvider.ExcludedPathAndName("/programdata/microsoft/", "*.txt")), paths.toString());
        // A path line with no names gets "*.*" as its name pattern.
        assertTrue(paths.contains(new RansomwareConfigListsProvider.ExcludedPathAndName("/windows/", "*.*")), paths.toString());

        // Each file holds one list, under the name the cloud service serves it by.
        Files.write(cloudData.resolve("rware-notes"), List.of("*RESTORE_MY_FILES*.txt", "Files_Back.hta"));
        Files.write(cloudData.resolve("rware-excluded-names-list"), List.of("license.txt"));
        // The path and the name pattern are split at the comma, and the expected value below shows
        // the space after the comma dropped.
        Files.write(cloudData.resolve("rware-excluded-pathnames-list"), List.of("/program files/, *.htm"));
        // the runtime configuration (no proxy) that the program's HTTP client reads
        TestDatabases.use(DatabaseType.SQLITE, cloudData);
        // A licence with no settings, and the one in force before is kept so the finally block can
        // restore it.
        License previous = TestLicenses.use(TestLicenses.of(Map.of(), Map.of()));
        try (CloudServiceStandIn cloud = new CloudServiceStandIn(cloudData, cloudData.resolve("telemetry"), 0)) {
            System.setProperty(CTCloudApiClient.URL_PROPERTY, cloud.getBaseUrl());
            System.setProperty(CTCloudAuthManager.URL_PROPERTY, cloud.getBaseUrl());
            // Switched online only after both URLs point at the local service.
            GlobalState.setAirGapped(false);
            // the periodic task runs every 90 s and refreshes once a day
            RansomwareConfigRefreshService refresh = new RansomwareConfigRefreshService();
            // 960 runs at 90 s each add up to 86 400 s, one full day, so the daily refresh falls
            // due within the loop.
            for (int run = 0; run < 960; run++) {
                refresh.execute();
            }
            // The cloud lists replace the bundled ones outright, so no bundled entry such as
            // "readme.txt" is left.
            assertEquals(List.of("*RESTORE_MY_FILES*.txt", "Files_Back.hta"), lists.getRansomNoteNamePatternsList());
            // The dictionary is rebuilt from the new names, and "Files_Back.hta" goes under 'f'.
            assertEquals(Map.of('*', List.of("*RESTORE_MY_FILES*.txt"), 'f', List.of("Files_Back.hta")), lists.getRansomNoteNameDict());
            assertEquals(List.of("license.txt"), lists.getRansomNoteExemptPatternsList());
            assertEquals(List.of(new RansomwareConfigListsProvider.ExcludedPathAndName("/program files/", "*.htm")),
                    lists.getRansomNoteExemptPathAndNamePatternsList());
        } finally {
            // Cleared so that later tests don't reach the closed service.
            System.clearProperty(CTCloudApiClient.URL_PROPERTY);
            System.clearProperty(CTCloudAuthManager.URL_PROPERTY);
            TestLicenses.use(previous);
        }
    }
}
