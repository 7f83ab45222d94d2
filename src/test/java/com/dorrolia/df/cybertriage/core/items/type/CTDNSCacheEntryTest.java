package com.dorrolia.df.cybertriage.core.items.type;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DNS cache entries as the review shows and relates them, where an entry has a host name or remote
 * IPs or both.
 */
class CTDNSCacheEntryTest {

    @TempDir
    static Path contentDir;

    private static long collectionId;

    @BeforeAll
    static void start() throws Exception {
        collectionId = TestDatabases.startWithCollection(contentDir, SessionIngestType.COLLECTION_FILE);
    }

    @AfterAll
    static void stop() {
        TestDatabases.stop();
    }

    @Test
    void theDetailsOfAnEntryWithOnlyAHostNameShowNoRemoteIP() {
        Map<String, DetailNameValuePair<?>> details = entry(FieldName.REMOTE_HOST_NAME, "www.example.com").getThreatItemDetails();

        assertEquals("www.example.com", details.get("Remote Host Name").getResolvedStringValue());
        assertEquals("", details.get("Remote IP").getResolvedStringValue());
    }

    @Test
    void anEntryWithOnlyAHostNameIsNamedByIt() {
        assertEquals("Host: www.example.com, IP: ", entry(FieldName.REMOTE_HOST_NAME, "www.example.com").getItemName());
    }

    @Test
    void anEntryWithOnlyRemoteIPsIsIdentifiedByTheFirstOne() {
        assertEquals("10.1.2.3", entry(FieldName.REMOTE_IP, "10.1.2.3, 10.1.2.4").getRemoteHostIdentifier());
    }

    private static CTDNSCacheEntry entry(FieldName field, String value) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(FieldName.COLLECTION_ID.toString(), collectionId);
        properties.put(field.toString(), value);
        return (CTDNSCacheEntry) ThreatFactory.get(DataTypeName.DNS_CACHE_ENTRY).newThreatItem(properties);
    }
}
