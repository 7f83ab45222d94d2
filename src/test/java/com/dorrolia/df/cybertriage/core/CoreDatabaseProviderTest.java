/*
 * Runs the database startup of CoreDatabaseProvider on a temporary content folder, checks the
 * preset data it writes, and deletes an incident through IncidentManager while listening on the
 * async event bus. Every test follows the same order: TestDatabases.use picks the database type
 * and folder, start() resets the manager singletons and initializes, and stop() closes the threat
 * intel database, shuts down the providers and the correlation manager, and cleans up the
 * databases. @TempDir gives every test, and every parameter, a new empty folder.
 */
package com.dorrolia.df.cybertriage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.correlation.CorrelatedItemsPersistenceManager;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.datamodel.SessionIngestType;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentDeleteEvent;
import com.dorrolia.df.cybertriage.core.threatintel.DynamicDNSManager;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistType;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntryManager;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.utils.CTHostIDGenerationUtil;
import com.dorrolia.df.cybertriage.utils.DeleteState;
import com.google.common.eventbus.Subscribe;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.sleuthkit.datamodel.TskCoreException;

/**
 * The system, analytics and threat intel databases as the program opens them at start, on a new
 * SQLite folder and on a PostgreSQL server, and the deletion of an incident from them.
 */
class CoreDatabaseProviderTest {

    @TempDir
    Path contentDir;

    @AfterEach
    void stop() {
        CoreDatabaseProvider provider = CoreDatabaseProvider.get();
        // A test that failed before initialize leaves no provider, so only the database cleanup
        // below runs.
        if (provider != null) {
            // shutdown() leaves the threat intel database open
            provider.getThreatIntelDbProvider().close();
            CoreDatabaseProvider.shutdown();
            CorrelatedItemsPersistenceManager.getInstance().shutdown();
        }
        // Outside the null check, so it runs even when the provider never started.
        TestDatabases.dropAfterPostgres();
    }

    /**
     * Runs once for each DatabaseType constant, each time with a new folder.
     */
    @ParameterizedTest
    @EnumSource(DatabaseType.class)
    void startCreatesTheDatabasesWithPresetsAndARestartKeepsThem(DatabaseType type) throws Exception {
        TestDatabases.use(type, contentDir);

        start();
        DBProvider threatIntel = CoreDatabaseProvider.get().getThreatIntelDbProvider();
        List<String> domains = dynamicDnsDomains(threatIntel);
        // The first start on empty databases is expected to write 16 dynamic DNS domains; the same
        // count after the restart shows the presets were kept and not inserted twice.
        assertEquals(16, domains.size());
        assertTrue(domains.contains("duckdns.org"));
        assertFalse(WatchlistEntryManager.get().loadCurrentWatchlistEntriesFromDb(WatchlistType.Goodlist).isEmpty());
        String appVersion = VersionInfo.getAppVersion().toString();
        // Each preset table and the system database record the application version that wrote
        // them.
        assertEquals(appVersion, threatIntel.getInfoValueString(FieldName.DYNAMIC_DNS_VERSION));
        assertEquals(appVersion, threatIntel.getInfoValueString(FieldName.WATCHLIST_VERSION));
        assertEquals(appVersion, CoreDatabaseProvider.get().getSystemDdProvider().getInfoValueString(FieldName.CYBER_TRIAGE_APP_CURRENT_VERSION));

        // The same method JUnit calls after the test, so stop() runs twice for each parameter.
        stop();
        start();
        assertEquals(16, dynamicDnsDomains(CoreDatabaseProvider.get().getThreatIntelDbProvider()).size());
    }

    /**
     * On SQLite, whose foreign keys the program must switch on for the cascade. The incident
     * manager is a singleton of the process, bound to the first databases it sees, so one database
     * type per run.
     */
    @Test
    void deletingAnIncidentDeletesItsCollections() throws Exception {
        TestDatabases.use(DatabaseType.SQLITE, contentDir);
        start();
        // Creates the incident, then a collection under it for host1 with no extra values.
        Incident incident = IncidentManager.getInstance().addIncident("incident 1", "");
        Long collectionId = IncidentManager.getInstance().addCollection(incident.getIncidentId(), "host1", 2000L,
                false, false, false, SessionIngestType.COLLECTION_FILE, Map.of()).getCollectionId();
        CollectionDataaccessService collections = new CollectionDataaccessService(CoreDatabaseProvider.get().getSystemDdProvider());
        // Precondition: before deletion the collection is linked to the incident.
        assertEquals(incident.getIncidentId(), collections.getIncidentIdDataSrcIdPair(collectionId).getLeft());
        // Events arrive on another thread; the blocking queue hands them to the test thread in
        // order.
        BlockingQueue<IncidentDeleteEvent> deleted = new LinkedBlockingQueue<>();
        Object subscriber = new Object() {
            @Subscribe
            public void handle(IncidentDeleteEvent event) {
                deleted.add(event);
            }
        };
        // Registered before the delete request so the STARTED event cannot be missed.
        GlobalEventManager.getAsync().registerEventSubscriber(subscriber);
        try {
            // as the page of open incidents asks for it; IncidentDeletionTask runs in the background
            assertEquals(202, IncidentManager.getInstance().deleteIncident(incident.getIncidentId(),
                    CTHostIDGenerationUtil.generateBearerIdForClient(), false).getStatus());
            // Waits at most 60 seconds for each event; poll returns null if none arrives.
            IncidentDeleteEvent event = deleted.poll(60, TimeUnit.SECONDS);
            assertEquals(DeleteState.STARTED, event.getDeleteState());
            event = deleted.poll(60, TimeUnit.SECONDS);
            // The event's message becomes the failure text, so a failed deletion shows its reason.
            assertEquals(DeleteState.COMPLETED, event.getDeleteState(), event.getMessage());
        } finally {
            // Unregistering in finally keeps this subscriber from getting events of later tests.
            GlobalEventManager.getAsync().unregisterEventSubscriber(subscriber);
        }
        // No incident/data source pair for the collection shows its row went with the incident.
        assertNull(collections.getIncidentIdDataSrcIdPair(collectionId));
        assertTrue(IncidentManager.getInstance().listIncidents().isEmpty());
    }

    /**
     * Each start stands for a new run of the program: the managers that CoreDatabaseProvider
     * initializes are singletons of the process.
     */
    private static void start() throws ReflectiveOperationException {
        // Reflection clears each private static INSTANCE, so initialize builds the managers again
        // on the new databases instead of reusing ones bound to the last run.
        for (Class<?> manager : List.of(WatchlistEntryManager.class, DynamicDNSManager.class, CorrelatedItemsPersistenceManager.class)) {
            Field instance = manager.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        CoreDatabaseProvider.initialize();
    }

    private static List<String> dynamicDnsDomains(DBProvider threatIntel) throws TskCoreException {
        // The row handler reads the domain column by its FieldName and collects every row in query
        // order.
        return threatIntel.executeQueryString(DynamicDNSManager.DYNAMIC_DNS_SELECT_ALL_QUERY, rs -> {
            List<String> domains = new ArrayList<>();
            while (rs.next()) {
                domains.add(rs.getString(FieldName.DNS_DOMAIN_NAME.toString()));
            }
            return domains;
        });
    }
}
