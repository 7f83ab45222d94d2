/*
 * Imports a collection file whose target info holds only a security centre and an automatic
 * updates service startup value, then lists the collection's OS configuration setting items. Each
 * item is turned into "name=value" and the list is sorted, so the check does not depend on the
 * order the items are stored in. Each test gets its own temp directory, and the databases are
 * stopped after each test.
 */
package com.dorrolia.df.cybertriage.core.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The target info of an imported collection (TestIngest): its service startup entries come back as
 * the host's OS configuration settings.
 */
class BufferedItemIngestConsumerTest {

    @TempDir
    Path contentDir;

    @AfterEach
    void tearDown() {
        TestDatabases.stop();
    }

    @Test
    void theStartupOfTheAutomaticUpdatesServiceIsStoredAsItsOwnSetting() throws Exception {
        // Both values are plain strings under their service fields of a single target info item.
        long collectionId = TestIngest.imported(contentDir, TestIngest.collectionJson(List.of(
                Map.of(DataTypeName.TARGET_INFO.toString(), Map.of(FieldName.SECURITY_CENTRE_SVC.toString(), "auto start",
                        FieldName.AUTO_UPDATE_SVC.toString(), "disabled")))));

        List<String> settings = SessionItemsManager.getInstance().getItems(collectionId, DataTypeName.OS_CONFIG_SETTING).stream()
                .map(CTOsConfigSetting.class::cast).map(setting -> setting.getSetting().name() + "=" + setting.getStringValue()).sorted().toList();
        // SECURITY_CENTRE_SVC comes back as WIN_SECURITY_CENTER_SERVICE_STARTUP and
        // AUTO_UPDATE_SVC as WIN_AUTO_UPDATE_SERVICE_STARTUP, each with its text unchanged.
        assertEquals(List.of("WIN_AUTO_UPDATE_SERVICE_STARTUP=disabled", "WIN_SECURITY_CENTER_SERVICE_STARTUP=auto start"), settings);
    }
}
