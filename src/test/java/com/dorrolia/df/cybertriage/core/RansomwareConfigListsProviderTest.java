package com.dorrolia.df.cybertriage.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.GlobalState;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Without the cloud service (air-gapped) the ransom note lists come from the bundled gzip files.
 */
class RansomwareConfigListsProviderTest {

    @Test
    void anAirGappedStartReadsTheBundledRansomNoteLists() {
        GlobalState.setAirGapped(true);
        RansomwareConfigListsProvider.initialize();
        RansomwareConfigListsProvider lists = RansomwareConfigListsProvider.get();

        // note names are filed under their first character, wildcards under '*'; "##" lines are headings
        assertTrue(lists.getRansomNoteNameDict().get('*').contains("*DECRYPT*.txt"));
        assertTrue(lists.getRansomNoteNameDict().get('h').contains("HOW_TO_DECRYPT*"));
        assertTrue(lists.getRansomNoteNamePatternsList().stream().noneMatch(p -> p.startsWith("##")));
        assertTrue(lists.getRansomNoteExemptPatternsList().contains("readme.txt"));
        // a path line may name the files it exempts, otherwise it exempts all
        List<RansomwareConfigListsProvider.ExcludedPathAndName> paths = lists.getRansomNoteExemptPathAndNamePatternsList();
        assertTrue(paths.contains(new RansomwareConfigListsProvider.ExcludedPathAndName("/programdata/microsoft/", "*.txt")), paths.toString());
        assertTrue(paths.contains(new RansomwareConfigListsProvider.ExcludedPathAndName("/windows/", "*.*")), paths.toString());
    }
}
