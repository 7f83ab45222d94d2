/*
 * Checks that a connection row groups an IPv4-mapped IPv6 remote address under that address's IPv4
 * subnet. The class setup starts the JavaFX toolkit and test databases with one collection. The
 * test builds an active-connection item from a property map stamped with that collection's id,
 * wraps it in a ConnectionTableEntry and reads the entry's remote domain.
 */
package com.dorrolia.df.cybertriage.ui.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.ThreatFactory;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rows of the network tables: the remote domain that a connection's row groups under.
 */
class ConnectionTableEntryTest {

    @TempDir
    static Path contentDir;

    private static long collectionId;

    @BeforeAll
    static void start() throws Exception {
        TestFx.start();
        // Kept so that every item the test builds belongs to the collection created here.
        collectionId = TestDatabases.startWithCollection(contentDir, SessionIngestType.COLLECTION_FILE);
    }

    @AfterAll
    static void stop() {
        TestDatabases.stop();
    }

    @Test
    void aConnectionToAnIPv4MappedAddressGroupsUnderItsIPv4Subnet() {
        Map<String, Object> properties = new HashMap<>();
        properties.put(FieldName.COLLECTION_ID.toString(), collectionId);
        properties.put(FieldName.TYPE.toString(), "activeNetworkConnection");
        properties.put(FieldName.CONNECTION_TYPE.toString(), "tcp");
        properties.put(FieldName.LOCAL_IP.toString(), "::ffff:192.168.1.20");
        properties.put(FieldName.LOCAL_PORT.toString(), 50123);
        properties.put(FieldName.REMOTE_IP.toString(), "::ffff:10.1.2.3");
        properties.put(FieldName.REMOTE_PORT.toString(), 443);
        properties.put(FieldName.PID.toString(), 4012);
        // The cast throws ClassCastException if the factory does not return a CTActiveConnection
        // for these properties.
        CTActiveConnection connection = (CTActiveConnection) ThreatFactory.get(DataTypeName.NW_CONNECTION_DESCRIPTOR).newThreatItem(properties);

        assertEquals("10.1.2.*", ConnectionTableEntry.newInstance(connection, Map.of()).getRemoteDomain());
    }
}
