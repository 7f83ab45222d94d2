/*
 * Runs one online ingest end to end against local DNS-over-HTTPS, WHOIS and cloud servers, then
 * checks what each lookup left on the cached hosts, in the host details pane and in the telemetry
 * folder. The test starts JavaFX and a database with one collection, clears the air-gapped flag
 * and installs a licence with analytics turned on. It writes a zone, WHOIS records and an
 * exclusion list into the temp folder, and points the program's system properties at the servers
 * before it streams the collection. The finally block undoes the shared JVM state (properties,
 * licence and databases) so that later tests in the same JVM see none of it. The second test only
 * checks that a local domain gets a fixed answer and no WHOIS query.
 */
package com.dorrolia.df.cybertriage.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.GlobalState;
import com.dorrolia.df.cybertriage.core.datamodel.SessionState;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.db.TestFx;
import com.dorrolia.df.cybertriage.core.db.TestIngest;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudApiClient;
import com.dorrolia.df.cybertriage.ctcloud.client.CTCloudAuthManager;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.TestLicenses;
import com.dorrolia.df.cybertriage.stubs.cloud.CloudServiceStandIn;
import com.dorrolia.df.cybertriage.stubs.dns.DnsResolverStandIn;
import com.dorrolia.df.cybertriage.stubs.dns.WhoisServerStandIn;
import com.dorrolia.df.cybertriage.ui.widgets.HostDetailsPane;
import com.dorrolia.df.cybertriage.utils.DNSUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Online, an ingest looks up its remote hosts: the SOA record of each from the DNS-over-HTTPS
 * resolver and the country of an address from the install tree's country database; the host
 * details pane shows the host's country and the WHOIS record of its domain; and the finished
 * collection's threat telemetry reaches the cloud service. Each service is a local stand-in that
 * the program's settings point at.
 */
class OnlineIngestTest {

    /**
     * These are all the system properties the test sets, and the finally block clears exactly
     * these, so a property added to the setup must be added here too.
     */
    private static final List<String> SETTINGS = List.of(DNSUtils.DNS_RESOLVER_URL_PROPERTY, DNSUtils.WHOIS_HOST_PROPERTY,
            DNSUtils.WHOIS_PORT_PROPERTY, CTCloudApiClient.URL_PROPERTY, CTCloudAuthManager.URL_PROPERTY);

    /**
     * A fresh folder for each test, holding the database content and every file the servers read
     * or write.
     */
    @TempDir
    Path contentDir;

    @Test
    void aRemoteHostGetsItsSoaRecordCountryAndWhoisAndTheThreatTelemetryArrives() throws Exception {
        // Starts the JavaFX runtime that TestFx.onFx later uses to build and read the pane.
        TestFx.start();
        // The returned id keys the stream call and every CachedHosts lookup below.
        long collectionId = TestIngest.startWithCollection(contentDir);
        // The air-gapped flag is global state shared with other tests, so it is set explicitly
        // before the lookups run.
        GlobalState.setAirGapped(false);
        // Keeps the licence that was active so the finally block can restore it; the new licence
        // turns on supportsAnalytics and sets nothing else.
        License previous = TestLicenses.use(TestLicenses.of(Map.of("supportsAnalytics", true), Map.of()));
        // SOA data in zone-file order: primary name server, responsible mailbox, serial, refresh,
        // retry, expire and minimum TTL; getNslookupSOAResponse must return this text exactly.
        String domainSoa = "ns1.example.com. hostmaster.example.com. 2026120101 7200 3600 1209600 3600";
        String addressSoa = "ns.provider.example.net. noc.provider.example.net. 7 7200 3600 1209600 3600";
        // The zone has an SOA for the domain, an A record for www and an SOA for the reverse zone
        // of 203.0.113.x, so the name and the address each get a different SOA answer.
        Path zone = Files.write(contentDir.resolve("zone"), List.of("example.com. 3600 IN SOA " + domainSoa,
                "www.example.com. 300 IN A 203.0.113.10", "113.0.203.in-addr.arpa. IN SOA " + addressSoa));
        // the registry refers to the registrar's server, whose record the pane shows
        Path whoisRecords = Files.write(contentDir.resolve("whois"), List.of(
                "[=example.com]", "   Domain Name: EXAMPLE.COM", "   Registrar WHOIS Server: whois.registrar.example",
                "[example.com]", "Domain Name: EXAMPLE.COM", "Registrant Organization: Example Holdings"));
        // hosts for which no threat telemetry is sent; this collection's is not among them
        Files.write(contentDir.resolve("excluded-hosts"), List.of("0123456789abcdef_1700000000"));
        // Port 0 lets each server bind a free port, which is read back through its getters;
        // try-with-resources closes all three servers before the finally block runs.
        try (DnsResolverStandIn dns = new DnsResolverStandIn(zone, 0);
                WhoisServerStandIn whois = new WhoisServerStandIn(whoisRecords, 0);
                CloudServiceStandIn cloud = new CloudServiceStandIn(contentDir, contentDir.resolve("telemetry"), 0)) {
            // The properties can be set only here, because each URL and port exists only once its
            // server is up.
            System.setProperty(DNSUtils.DNS_RESOLVER_URL_PROPERTY, dns.getResolverUrl());
            System.setProperty(DNSUtils.WHOIS_HOST_PROPERTY, whois.getHost());
            System.setProperty(DNSUtils.WHOIS_PORT_PROPERTY, String.valueOf(whois.getPort()));
            System.setProperty(CTCloudApiClient.URL_PROPERTY, cloud.getBaseUrl());
            System.setProperty(CTCloudAuthManager.URL_PROPERTY, cloud.getBaseUrl());

            assertEquals(SessionState.COMPLETED, TestIngest.stream(collectionId, TestIngest.collectionJson(List.of(
                    Map.of(DataTypeName.DNS_CACHE_ENTRY.toString(), Map.of(FieldName.REMOTE_HOST_NAME.toString(), "www.example.com",
                            FieldName.REMOTE_IP.toString(), "203.0.113.10"))))));

            // The address host must carry the reverse-zone SOA and a country, and the name host
            // the domain's SOA, so the two lookups are shown to be kept apart.
            CTHostAddress address = CachedHosts.get().getHostByName(collectionId, "203.0.113.10").get();
            assertEquals(addressSoa, address.getNslookupSOAResponse());
            assertEquals("Australia", address.getGeoLocation());
            CTHostAddress host = CachedHosts.get().getHostByName(collectionId, "www.example.com").get();
            assertEquals(domainSoa, host.getNslookupSOAResponse());

            // Builds the pane and starts its paint service on the FX thread, with a supplier that
            // returns the cached name host; the WHOIS text shows up later, hence the wait below.
            HostDetailsPane pane = TestFx.onFx(() -> {
                HostDetailsPane details = new HostDetailsPane();
                details.setSupplier(() -> Optional.of(host));
                details.initPaintService().start();
                return details;
            });
            TextArea whoisText = (TextArea) pane.lookup("#hostDetailsTextArea");
            // Polls the text on the FX thread every 100 ms for up to 30 s; on timeout the loop
            // just ends and the assertion fails on the empty text.
            long deadline = System.currentTimeMillis() + 30_000;
            while (TestFx.onFx(whoisText::getText).isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            // The expected text is the unindented second section of the WHOIS file, line by line,
            // and none of the indented first section.
            assertEquals(List.of("Domain Name: EXAMPLE.COM", "Registrant Organization: Example Holdings"),
                    TestFx.onFx(whoisText::getText).lines().toList());
            assertEquals("Australia", TestFx.onFx(((Label) pane.lookup("#countryLabel"))::getText));

            // The cloud server writes each post it receives as a file in this folder; exactly one
            // post, named threats-..., holding session_metadata, must be there.
            List<Path> posts = Files.list(contentDir.resolve("telemetry")).toList();
            assertEquals(1, posts.size(), posts.toString());
            assertTrue(posts.get(0).getFileName().toString().startsWith("threats-"), posts.toString());
            assertTrue(Files.readString(posts.get(0)).contains("session_metadata"));
        } finally {
            // Runs whatever the outcome, so a failed assertion does not leave properties, the
            // licence or the databases behind for later tests.
            SETTINGS.forEach(System::clearProperty);
            TestLicenses.use(previous);
            TestDatabases.stop();
        }
    }

    @Test
    void aHostOfALocalDomainGetsNoWhoisLookup() {
        // The flag is set here too because this test may run alone; the .local name gets the fixed
        // message instead of a WHOIS answer.
        GlobalState.setAirGapped(false);
        assertEquals("Whois information is not available for local or non-routable addresses",
                DNSUtils.doWhoisLookupForDomain("fileserver.corp.local"));
    }
}
