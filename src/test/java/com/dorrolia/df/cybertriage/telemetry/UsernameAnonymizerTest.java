/*
 * Ingests one collection before the test and keeps it for the class: a notepad process and the
 * user Bob of domain WS01. The test checks that a UsernameAnonymizer built for that collection id
 * masks the account name in a path. The databases stay up until the class finishes.
 */
package com.dorrolia.df.cybertriage.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A collection file with the user account "Bob", ingested as the Collection File source of the
 * wizard ingests it; the paths that the threat telemetry sends, with the user names masked.
 */
class UsernameAnonymizerTest {

    @TempDir
    static Path contentDir;

    private static long collectionId;

    @BeforeAll
    static void ingestCollectionFile() throws Exception {
        collectionId = TestIngest.imported(contentDir, TestIngest.collectionJson(List.of(
                TestIngest.process(4, 612, "notepad.exe", "/windows/system32/notepad.exe"),
                Map.of(DataTypeName.USER.toString(), Map.of(FieldName.USER_ID.toString(), "Bob", FieldName.USER_DOMAIN.toString(), "WS01",
                        FieldName.USER_SID.toString(), "S-1-5-21-100-200-300-1001")))));
    }

    @AfterAll
    static void stop() throws Exception {
        TestDatabases.stop();
    }

    @Test
    void anAccountWithCapitalsIsMaskedInAPath() {
        // The output is lower-cased, and "/Bob/" becomes "<user>" although the path is not
        // lower-cased on input, so the name is matched without regard to case.
        assertEquals("c:/temp<user>evil.exe", new UsernameAnonymizer(collectionId).anonymousUsername("C:/Temp/Bob/evil.exe"));
    }
}
