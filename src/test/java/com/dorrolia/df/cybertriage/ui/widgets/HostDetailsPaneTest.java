/*
 * Checks that a WHOIS lookup which ends after the user has moved to another host leaves that
 * host's details alone. The collection holds one DNS cache entry, which gives one host by name and
 * one by address. The pane is painted for the name while its WHOIS lookup hangs on a loopback
 * server that never answers. It is then reset and repainted for the address, and the test waits
 * past the lookup's timeout before checking that nothing from the stale lookup was written.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.DNSUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host details pane of the host review, shown for the remote host the user selects.
 */
class HostDetailsPaneTest {

    @TempDir
    Path contentDir;

    @Test
    void aWhoisLookupThatEndsAfterAnotherHostIsSelectedLeavesThatHostsDetails() throws Exception {
        // One DNS cache entry ties the name to the address, so both lookups below find a host.
        long collectionId = TestIngest.imported(contentDir, TestIngest.collectionJson(List.of(
                Map.of(DataTypeName.DNS_CACHE_ENTRY.toString(), Map.of(FieldName.REMOTE_HOST_NAME.toString(), "www.example.org",
                        FieldName.REMOTE_IP.toString(), "203.0.113.10")))));
        // The test disables the air-gapped setting so that a WHOIS lookup is attempted at all.
        GlobalState.setAirGapped(false);
        // a WHOIS server that takes the query and never answers, so the lookup waits until it times out
        try (ServerSocket silentWhois = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // These two properties send the lookup to this loopback server instead of a real WHOIS
            // service.
            System.setProperty(DNSUtils.WHOIS_HOST_PROPERTY, silentWhois.getInetAddress().getHostAddress());
            System.setProperty(DNSUtils.WHOIS_PORT_PROPERTY, String.valueOf(silentWhois.getLocalPort()));
            // An `AtomicReference` lets the supplier return whichever host is selected at the time
            // the pane asks.
            AtomicReference<CTHostAddress> selected = new AtomicReference<>(CachedHosts.get().getHostByName(collectionId, "www.example.org").get());
            HostDetailsPane pane = TestFx.onFx(() -> {
                HostDetailsPane details = new HostDetailsPane();
                details.setSupplier(() -> Optional.of(selected.get()));
                details.paint();
                return details;
            });
            Label title = (Label) pane.lookup("#titleText");
            awaitText(title, "Host information details for www.example.org");

            // the user selects the host's address while the name's WHOIS lookup still waits
            selected.set(CachedHosts.get().getHostByName(collectionId, "203.0.113.10").get());
            TestFx.onFx(() -> {
                // Reset comes before paint, as when the selection changes.
                pane.reset();
                pane.paint();
                return null;
            });
            awaitText(title, "Host information details for 203.0.113.10");
            // past the lookup's read timeout of 2 seconds
            Thread.sleep(3_000);
            // The late result for the name must not appear in the details of the address.
            assertEquals("", TestFx.onFx(((TextArea) pane.lookup("#hostDetailsTextArea"))::getText));
            assertEquals("Host information details for 203.0.113.10", TestFx.onFx(title::getText));
        } finally {
            // The properties are cleared so that later tests reach the real WHOIS settings.
            System.clearProperty(DNSUtils.WHOIS_HOST_PROPERTY);
            System.clearProperty(DNSUtils.WHOIS_PORT_PROPERTY);
            TestDatabases.stop();
        }
    }

    /**
     * Polls the label on the FX thread every 50 ms for up to 30 seconds, then asserts so that a
     * timeout fails showing the actual text.
     */
    private static void awaitText(Label label, String text) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!TestFx.onFx(label::getText).equals(text) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(text, TestFx.onFx(label::getText));
    }
}
