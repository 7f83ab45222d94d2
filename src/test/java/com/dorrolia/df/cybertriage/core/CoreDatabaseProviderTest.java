package com.dorrolia.df.cybertriage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.config.DatabaseType;
import com.dorrolia.df.cybertriage.core.correlation.CorrelatedItemsPersistenceManager;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.db.TestDatabases;
import com.dorrolia.df.cybertriage.core.threatintel.DynamicDNSManager;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistType;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntryManager;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.sleuthkit.datamodel.TskCoreException;

/**
 * The system, analytics and threat intel databases as the program opens them at start, on a new
 * SQLite folder and on a PostgreSQL server.
 */
class CoreDatabaseProviderTest {

    @TempDir
    Path contentDir;

    @AfterEach
    void stop() {
        CoreDatabaseProvider provider = CoreDatabaseProvider.get();
        if (provider != null) {
            // shutdown() leaves the threat intel database open
            provider.getThreatIntelDbProvider().close();
            CoreDatabaseProvider.shutdown();
            CorrelatedItemsPersistenceManager.getInstance().shutdown();
        }
    }

    @ParameterizedTest
    @EnumSource(DatabaseType.class)
    void startCreatesTheDatabasesWithPresetsAndARestartKeepsThem(DatabaseType type) throws Exception {
        TestDatabases.use(type, contentDir);

        start();
        DBProvider threatIntel = CoreDatabaseProvider.get().getThreatIntelDbProvider();
        List<String> domains = dynamicDnsDomains(threatIntel);
        assertEquals(16, domains.size());
        assertTrue(domains.contains("duckdns.org"));
        assertFalse(WatchlistEntryManager.get().loadCurrentWatchlistEntriesFromDb(WatchlistType.Goodlist).isEmpty());
        String appVersion = VersionInfo.getAppVersion().toString();
        assertEquals(appVersion, threatIntel.getInfoValueString(FieldName.DYNAMIC_DNS_VERSION));
        assertEquals(appVersion, threatIntel.getInfoValueString(FieldName.WATCHLIST_VERSION));
        assertEquals(appVersion, CoreDatabaseProvider.get().getSystemDdProvider().getInfoValueString(FieldName.CYBER_TRIAGE_APP_CURRENT_VERSION));

        stop();
        start();
        assertEquals(16, dynamicDnsDomains(CoreDatabaseProvider.get().getThreatIntelDbProvider()).size());
    }

    @ParameterizedTest
    @EnumSource(DatabaseType.class)
    void deletingAnIncidentDeletesItsCollections(DatabaseType type) throws Exception {
        TestDatabases.use(type, contentDir);
        DBProvider system = DBProvider.openDb(DBProvider.DBTarget.SYSTEM);
        try {
            long incidentId = system.executeInsert("INSERT INTO ct_incident (name, timestamp) VALUES (?, ?)", ps -> {
                ps.setString(1, "incident 1");
                ps.setLong(2, 1000L);
            });
            CollectionDataaccessService collections = new CollectionDataaccessService(system);
            Long collectionId = collections.insertCollection(incidentId, "host1", 2000L);
            assertEquals(incidentId, collections.getIncidentIdDataSrcIdPair(collectionId).getLeft());

            // the statement IncidentDeletionTask runs
            system.executeUpdate("DELETE FROM ct_incident WHERE " + FieldName.INCIDENT_ID.toString() + " = ? ",
                    ps -> ps.setLong(1, incidentId));
            assertNull(collections.getIncidentIdDataSrcIdPair(collectionId));
        } finally {
            system.close();
        }
    }

    /**
     * Each start stands for a new run of the program: the managers that CoreDatabaseProvider
     * initializes are singletons of the process.
     */
    private static void start() throws ReflectiveOperationException {
        for (Class<?> manager : List.of(WatchlistEntryManager.class, DynamicDNSManager.class, CorrelatedItemsPersistenceManager.class)) {
            Field instance = manager.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        CoreDatabaseProvider.initialize();
    }

    private static List<String> dynamicDnsDomains(DBProvider threatIntel) throws TskCoreException {
        return threatIntel.executeQueryString(DynamicDNSManager.DYNAMIC_DNS_SELECT_ALL_QUERY, rs -> {
            List<String> domains = new ArrayList<>();
            while (rs.next()) {
                domains.add(rs.getString(FieldName.DNS_DOMAIN_NAME.toString()));
            }
            return domains;
        });
    }
}
