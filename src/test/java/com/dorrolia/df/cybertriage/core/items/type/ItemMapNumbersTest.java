/*
 * Builds items for several data types from hand-made ingest maps and checks the numeric fields,
 * given as Integer or as Long, come back with the right values. Each map starts from item, which
 * puts the shared collection id and one field in a mutable map; the test adds further fields
 * before passing it to the factory of its data type. One collection-file collection is started for
 * all tests. Three DNS cache tests check an entry with only a host name or only remote IPs.
 */
package com.dorrolia.df.cybertriage.core.items.type;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;

import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sleuthkit.datamodel.OsAccountInstance;

/**
 * Items built by the threat factories from ingest maps, whose numbers arrive as Integer when they
 * are small and as Long otherwise: times (epoch milliseconds, UTC) and ids read through
 * DataTransferHelper.mapValue. A DNS cache entry's map may hold a host name or remote IPs or both.
 */
class ItemMapNumbersTest {

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day after the epoch, so it lands at midnight of
     * the second day in UTC.
     */
    private static final ZonedDateTime DAY_TWO = ZonedDateTime.of(1970, 1, 2, 0, 0, 0, 0, ZoneId.of("UTC"));
    /**
     * Above Integer.MAX_VALUE (2,147,483,647), so this value is always a Long in the maps.
     */
    private static final long NOV_2023 = 1_700_000_000_000L;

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
    void integerAndLongTimesAndIdsOfIngestMapsAreRead() {
        // PROCESS_CONFIG_ID is given as the Integer 7.
        Map<String, Object> process = item(FieldName.PROCESS_CONFIG_ID, 7);
        process.put(FieldName.DISPLAY_NAME.toString(), "cmd.exe");
        // An Integer PID must be read back as the long 4012.
        process.put(FieldName.PID.toString(), 4012);
        // 4,000,000,000 does not fit an int, so the PPID arrives as a Long.
        process.put(FieldName.PPID.toString(), 4_000_000_000L);
        // 86,400,000 fits an int, so the start time arrives as an Integer while the end time
        // arrives as a Long.
        process.put(FieldName.START_TIME.toString(), 86_400_000);
        process.put(FieldName.END_TIME.toString(), NOV_2023);
        CTProcessInstance instance = (CTProcessInstance) ThreatFactory.get(DataTypeName.PROCESS).newThreatItem(process);
        assertEquals(4012L, instance.getPID());
        assertEquals(4_000_000_000L, instance.getPPID());
        assertEquals(DAY_TWO, instance.getStartTime());
        assertEquals(NOV_2023, instance.getEndTime().toInstant().toEpochMilli());

        Map<String, Object> port = item(FieldName.TYPE, "listeningPort");
        port.put(FieldName.CONNECTION_TYPE.toString(), "TCP");
        port.put(FieldName.PID.toString(), 4012);
        port.put(FieldName.LOCAL_PORT.toString(), 3389);
        // The time of the listening port is also an Integer and must give the same instant.
        port.put(FieldName.TIME.toString(), 86_400_000);
        CTListeningPort listeningPort = (CTListeningPort) ThreatFactory.get(DataTypeName.NW_CONNECTION_DESCRIPTOR).newThreatItem(port);
        assertEquals(DAY_TWO, listeningPort.getTime());

        Map<String, Object> task = item(FieldName.TYPE, "Scheduled Task");
        task.put(FieldName.NAME.toString(), "Updater");
        task.put(FieldName.DESCRIPTION.toString(), "Updater");
        task.put(FieldName.ACTIONS.toString(), List.of(Map.of(FieldName.PATH.toString(), "/windows/updater.exe")));
        // The creation date is an Integer and the modify date a Long, so both forms are read for
        // one item.
        task.put(FieldName.CREATE_DATE.toString(), 86_400_000);
        task.put(FieldName.MODIFY_DATE.toString(), NOV_2023);
        CTConfig scheduledTask = (CTConfig) ThreatFactory.get(DataTypeName.CONFIG_ITEM).newThreatItem(task);
        assertEquals(DAY_TWO, scheduledTask.getCreationTime());
        assertEquals(NOV_2023, scheduledTask.getModifytime().toInstant().toEpochMilli());

        Map<String, Object> user = item(FieldName.USER_ID, "alice");
        user.put(FieldName.LAST_LOGIN.toString(), 86_400_000);
        // The instance type is stored by its name and read back as the enum value wrapped in an
        // Optional.
        user.put(FieldName.OS_ACCOUNT_INSTANCE_TYPE.toString(), OsAccountInstance.OsAccountInstanceType.LAUNCHED.getName());
        CTUser account = (CTUser) ThreatFactory.get(DataTypeName.USER).newThreatItem(user);
        assertEquals(DAY_TWO, account.getLastLoginDate());
        assertEquals(Optional.of(OsAccountInstance.OsAccountInstanceType.LAUNCHED), account.getAccountInstanceType());
    }

    @Test
    void theDetailsOfAnEntryWithOnlyAHostNameShowNoRemoteIP() {
        Map<String, DetailNameValuePair<?>> details = dnsEntry(FieldName.REMOTE_HOST_NAME, "www.example.com").getThreatItemDetails();

        assertEquals("www.example.com", details.get("Remote Host Name").getResolvedStringValue());
        // With no remote IP in the map, the detail is still present and resolves to an empty
        // string.
        assertEquals("", details.get("Remote IP").getResolvedStringValue());
    }

    @Test
    void anEntryWithOnlyAHostNameIsNamedByIt() {
        // The name keeps the "IP: " label even when no IP follows it.
        assertEquals("Host: www.example.com, IP: ", dnsEntry(FieldName.REMOTE_HOST_NAME, "www.example.com").getItemName());
    }

    @Test
    void anEntryWithOnlyRemoteIPsIsIdentifiedByTheFirstOne() {
        // REMOTE_IP holds a comma-separated list; the identifier is the first address only.
        assertEquals("10.1.2.3", dnsEntry(FieldName.REMOTE_IP, "10.1.2.3, 10.1.2.4").getRemoteHostIdentifier());
    }

    private static CTDNSCacheEntry dnsEntry(FieldName field, String value) {
        return (CTDNSCacheEntry) ThreatFactory.get(DataTypeName.DNS_CACHE_ENTRY).newThreatItem(item(field, value));
    }

    /**
     * A HashMap so the tests can add fields; the collection id goes in as a long.
     */
    private static Map<String, Object> item(FieldName field, Object value) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(FieldName.COLLECTION_ID.toString(), collectionId);
        properties.put(field.toString(), value);
        return properties;
    }
}
