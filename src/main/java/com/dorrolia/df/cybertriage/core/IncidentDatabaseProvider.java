/*
 * Opens, creates, caches, closes and deletes the per-incident Sleuth Kit case databases, stored
 * either as SQLite files or on a PostgreSQL server depending on the runtime configuration. Callers
 * reach an incident's case, data mapper or collection image through Guava caches. A collection id
 * maps to an (incident id, data source id) pair read from the system database, the incident id
 * keys the open SleuthkitCase and its TSKDataMapper, and the collection id keys the Image. Opening
 * a case through the cache loader also creates missing extension tables and runs the schema
 * upgrader, and evicting a case from its cache closes it. In server mode a background thread
 * periodically closes each cached incident whose exclusive lock is free.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.VersionInfo;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeConfig;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.db.CTAppInfoTable;
import com.dorrolia.df.cybertriage.core.db.CTFileExtTable;
import com.dorrolia.df.cybertriage.core.db.CTLogonSessionExtTable;
import com.dorrolia.df.cybertriage.core.db.CTProcessConfigExtTable;
import com.dorrolia.df.cybertriage.core.db.CTProcessDllTable;
import com.dorrolia.df.cybertriage.core.db.CTProcessInstanceExtTable;
import com.dorrolia.df.cybertriage.core.db.CTSourceFileTable;
import com.dorrolia.df.cybertriage.core.db.CTSourceInfoExtTable;
import com.dorrolia.df.cybertriage.core.db.CTUserAccessedDataTable;
import com.dorrolia.df.cybertriage.core.db.CTWindowsEventExtTable;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.db.IncidentErrorsTable;
import com.dorrolia.df.cybertriage.core.upgrade.IncidentDatabaseUpgrader;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.CTHostIDGenerationUtil;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.sleuthkit.datamodel.Blackboard;
import org.sleuthkit.datamodel.CaseDbConnectionInfo;
import org.sleuthkit.datamodel.Image;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.sleuthkit.datamodel.TskData;
import org.sleuthkit.datamodel.TskDataException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance, reached through getInstance, owns every cache below. All per-incident state
 * lives in these caches rather than in the Incident objects.
 */
public class IncidentDatabaseProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncidentDatabaseProvider.class);
    /**
     * Consulted on every open, create, test and delete to choose the database type, the incident
     * root folder and the server credentials.
     */
    private RuntimeConfig rconf = LocalRuntimeConfigMgr.getRuntimeConfig();

    /**
     * The five placeholders are bound in createIncidentDatabase in this order: name, creation time
     * in epoch milliseconds, description, the incident folder's file name (not its full path) and
     * the case database name.
     */
    private static final String INCIDENT_TABLE_INSERT_TEMPLATE
        = "INSERT INTO ct_incident (" + FieldName.NAME.toString() + ", "
        + FieldName.TIMESTAMP.toString() + ", "
        + FieldName.DESCRIPTION.toString() + ", "
        + FieldName.DATABASE_FOLDER.toString() + ", "
        + FieldName.DATABASE_NAME.toString()
        + ") VALUES ( ?, ?, ?, ?, ?)";

    /**
     * Returns the open case for an incident, opening it through TSK_CASE_CACHE on first use. An
     * unknown incident id raises IllegalStateException directly, outside the catch. Loader
     * failures arrive as ExecutionException for checked exceptions or UncheckedExecutionException
     * for unchecked ones, and are rethrown as TskCoreException wrapping the loader's original
     * exception.
     */
    public SleuthkitCase getTskCaseForIncident(Long incidentId) throws TskCoreException {
        try {
            // Ensure that the incident exists
            Incident incident = CachedIncidents.get().getIncident(incidentId)
                .orElseThrow(() -> new IllegalStateException("Incident by id: " + incidentId + " not found"));
            incident.getDatabaseName();

            // Concurrent first calls for the same id wait on a single load, so each cache entry
            // opens its case once.
            SleuthkitCase tskCase = TSK_CASE_CACHE.get(incidentId);
            return tskCase;
        } catch (ExecutionException | UncheckedExecutionException ex) {
            LOGGER.error("Error getting tsk db for incident id {}", incidentId, ex);
            throw new TskCoreException("Error loading TSK db for incident by id " + incidentId, new Exception(ex.getCause()));
        }
    }

    /**
     * Checks that the incident's storage is reachable without opening or caching a case. The
     * incident folder must exist under the configured root, and then either the SQLite file inside
     * it must exist or the PostgreSQL database must accept a query. Each failure becomes a
     * TskCoreException whose message is written for the user.
     */
    public void testConnect(Long incidentId) throws TskCoreException {
        Incident incident = CachedIncidents.get().getIncident(incidentId)
            .orElseThrow(() -> new TskCoreException("Incident by id: " + incidentId + " not found"));
        String contactSupport = "\nPlease contact Cyber Triage support at support@product.example if the issue persists.";

        // Paths here are rebuilt from the configured root plus the folder name stored for the
        // incident. For PostgreSQL only this folder has to exist locally.
        Path dbFolderPath = Paths.get(rconf.getIncidentDBFolderPath(), incident.getDatabaseFolderName());
        if (!Files.exists(dbFolderPath)) {
            String message = "Database folder not found at '" + dbFolderPath.toString() + "'.\n"
                + "Please confirm that the folder exists and Cyber Triage has read/write permissions to it."
                + contactSupport;
            throw new TskCoreException(message);
        }

        switch (rconf.getDatabaseType()) {
            case SQLITE:
                // Ensure that the sqlite db file exists
                Path dbPath = Paths.get(rconf.getIncidentDBFolderPath(),
                    incident.getDatabaseFolderName(),
                    incident.getDatabaseName());
                if (!Files.exists(dbPath)) {
                    String message = "Database file not found at '" + dbPath.toString() + "'.\n"
                        + "Please confirm that the file exists and Cyber Triage has read/write permissions to it."
                        + contactSupport;
                    throw new TskCoreException(message);
                }

                break;
            // Opens a short-lived JDBC connection straight to the incident database, bypassing the
            // case cache. A trivial query proves that the database exists and accepts these
            // credentials, and try-with-resources closes the connection and statement.
            case POSTGRESQL:
                try {
                    CaseDbConnectionInfo info = new CaseDbConnectionInfo(rconf.getDatabaseHostNameOrIP(),
                        String.valueOf(rconf.getDatabasePortNumber()),
                        rconf.getDatabaseUserName(), rconf.getDatabasePassword(rconf.getDatabaseHostNameOrIP()),
                        TskData.DbType.POSTGRESQL);

                    String incidentUrl = "jdbc:postgresql://" + info.getHost() + ":" + info.getPort()
                        + "/" + incident.getDatabaseName();

                    try (Connection connection = DriverManager.getConnection(incidentUrl, info.getUserName(), info.getPassword());
                        Statement statement = connection.createStatement();) {

                        String testQuery = "SELECT 1";
                        ResultSet queryResult = statement.executeQuery(testQuery);
                        if (queryResult != null) {
                            queryResult.close();
                        }
                    }
                } catch (SQLException ex) {
                    String message = "Unable to connect to the incident database '" + incident.getDatabaseName() + "'.\n"
                        + "Please confirm that the database exists and Cyber Triage has read/write permissions to this database."
                        + contactSupport;
                    throw new TskCoreException(message);
                }
                break;
            default:
                throw new TskCoreException("Unknown database type requested.");
        }
    }

    /**
     * Resolves the collection's incident through the cached id pair and delegates to
     * getTskCaseForIncident, so every collection of one incident shares one case.
     */
    public SleuthkitCase getTskCaseForCollection(Long collectionId) throws TskCoreException {
        Long incidentId = getIncidentId(collectionId);
        if (Objects.nonNull(incidentId)) {
            return getTskCaseForIncident(incidentId);
        } else {
            throw new TskCoreException("Collection Id " + collectionId + " mapping not found.");
        }
    }

    /**
     * Checks the image cache first. On a miss it resolves the incident and data source ids,
     * fetches the data source from that incident's case and caches it. The cast holds for data
     * sources created by createCollectionImage, which adds them with addImage.
     */
    public Image getCollectionImage(Long collectionId) throws TskCoreException {
        try {
            Image image = IMAGE_CACHE.getIfPresent(collectionId);
            if (null != image) {
                return image;
            } else {
                Long incidentId = getIncidentId(collectionId);
                Long datasourceId = getDatasourceId(collectionId);
                if (Objects.nonNull(incidentId) && Objects.nonNull(datasourceId)) {
                    SleuthkitCase caseDb = getTskCaseForIncident(incidentId);
                    image = (Image) caseDb.getDataSource(datasourceId);
                    IMAGE_CACHE.put(collectionId, image);
                    return image;
                } else {
                    throw new TskCoreException("Collection Id " + collectionId + " mapping not found.");
                }
            }
        } catch (TskDataException ex) {
            throw new TskCoreException("Datasource not found for session.",ex);
        }
    }

    /**
     * The right side of the cached pair is the data source id. A failed lookup is logged and
     * rethrown as a mapping-not-found TskCoreException.
     */
    public Long getDatasourceId(Long collectionId) throws TskCoreException {
        try {
            return INCIDENT_ID_DATASRC_ID_CACHE.get(collectionId).getRight();
        } catch (ExecutionException eex) {
            LOGGER.error("Error looking up Incident /Datasource id from collectionid {}", collectionId);
            throw new TskCoreException("Collection Id " + collectionId + " mapping not found.");
        }
    }

    /**
     * The left side of the same cached pair is the incident id, so this call and getDatasourceId
     * for one collection cost at most one system database query until the entry is invalidated.
     */
    public Long getIncidentId(Long collectionId) throws TskCoreException {
        try {
            return INCIDENT_ID_DATASRC_ID_CACHE.get(collectionId).getLeft();
        } catch (ExecutionException eex) {
            LOGGER.error("Error looking up Incident /Datasource id from collectionid {}", collectionId);
            throw new TskCoreException("Collection Id " + collectionId + " mapping not found.");
        }
    }

    /**
     * Returns the per-incident mapper, so all collections of one incident share it. Building it on
     * a miss opens the case first through getTskCaseForIncident. An IllegalStateException from
     * that loader reaches the caller as Guava's unchecked wrapper, not through this catch.
     */
    public TSKDataMapper getTSKDataMapper(Long collectionId) throws TskCoreException {
        try {
            Long incidentId = getIncidentId(collectionId);
            if (Objects.nonNull(incidentId)) {

                TSKDataMapper dataMapper = TSK_DATA_MAPPER_CACHE.get(incidentId);
                return dataMapper;
            } else {
                throw new TskCoreException("Collection Id " + collectionId + " mapping not found.");
            }
        } catch (ExecutionException eex) {
            throw new TskCoreException("Execution exception getting collection image from collection id", new Exception(eex.getCause()));
        }
    }

    /**
     * Synchronized so the duplicate check and the insert cannot interleave between two callers on
     * this instance. A collection is stored as a raw single-image data source with zero sector
     * size and size, no image paths, and a device id equal to the collection id as a string. For
     * example, collection 42 gets device id "42", and a second call with 42 for the same incident
     * throws.
     */
    synchronized Image createCollectionImage(Long incidentId, String hostName, Long collectionId, String collectionSettings) throws TskCoreException {
        SleuthkitCase incidentDatabase = getTskCaseForIncident(incidentId);
        if (incidentDatabase.getDataSources().stream()
            .anyMatch(ds -> ds.getDeviceId().equals(collectionId.toString()))) {
            LOGGER.error("Collection with id: {} already exists in this incident db.", collectionId);
            throw new TskCoreException("Collection by id " + collectionId + " already exists in incident " + incidentId);
        } else {
            // The image is inserted inside a case transaction, which is committed before the
            // acquisition tool details are written to the image.
            SleuthkitCase.CaseDbTransaction trans = incidentDatabase.beginTransaction();
            try {

                Image image = incidentDatabase.addImage(TskData.TSK_IMG_TYPE_ENUM.TSK_IMG_TYPE_RAW_SING,
                    0, 0, hostName, Collections.EMPTY_LIST, "", "", "", "", collectionId.toString(), trans);
                trans.commit();
                image.setAcquisitionToolDetails(VersionInfo.getAppName(), VersionInfo.getAppVersion().toString(), collectionSettings);
                // Priming the cache lets getCollectionImage return this same object without
                // resolving ids through the system database.
                IMAGE_CACHE.put(collectionId, image);
                return image;
            } catch (TskCoreException ex) {
                trans.rollback();
                throw new TskCoreException("Collection Create by id " + collectionId + " failed.", ex);
            }
        }
    }

    /**
     * Creates the storage for a new incident and registers it in the system database's ct_incident
     * table to obtain its id. It then primes the case and mapper caches with the new case, creates
     * the extension tables and returns the Incident built by the factory. Unlike the other create
     * and close paths, it is not synchronized.
     */
    Incident createIncidentDatabase(String incidentName, String description) throws TskCoreException {
        long now = Instant.now().toEpochMilli();

        // The folder sits under the configured incident root and is named from the incident name.
        // Only its file name is stored, and every later path is rebuilt from the root plus that
        // name.
        Path incFolderPath = FileUtils.getFilesystemSafeUniqueName(rconf.getIncidentDBFolderPath(), incidentName, "");
        incFolderPath.toFile().mkdirs();

        SleuthkitCase tskCase;
        switch (rconf.getDatabaseType()) {
            case SQLITE:
                // For SQLite the case file, with the .ind extension, lives inside the new folder.
                // For PostgreSQL a server database is created from the incident name, and the
                // folder is passed as the case directory.
                Path dbPath = FileUtils.getFilesystemSafeUniqueName(incFolderPath.toString(), incidentName, ".ind");
                tskCase = SleuthkitCase.newCase(dbPath.toString());
                break;
            case POSTGRESQL:
                CaseDbConnectionInfo conInfo = new CaseDbConnectionInfo(rconf.getDatabaseHostNameOrIP(),
                    String.valueOf(rconf.getDatabasePortNumber()),
                    rconf.getDatabaseUserName(), rconf.getDatabasePassword(rconf.getDatabaseHostNameOrIP()),
                    TskData.DbType.POSTGRESQL);
                tskCase = SleuthkitCase.newCase(incidentName, conInfo, incFolderPath.toString());
                break;
            default:
                throw new IllegalStateException("Unknown database type requested.");
        }
        // The cache loader repeats this on every reopen, so new and reopened cases behave alike.
        tskCase.disableTimelineEventCreation();

        // The generated key of the ct_incident row becomes the incident id that keys every
        // per-incident cache.
        long incidentId = systemDbProvider.executeInsert(INCIDENT_TABLE_INSERT_TEMPLATE,
            (PreparedStatement ps) -> {
                ps.setString(1, incidentName);
                ps.setLong(2, now);
                ps.setString(3, description);
                ps.setString(4, incFolderPath.getFileName().toString());
                ps.setString(5, tskCase.getDatabaseName());
            }
        );

        // The mapper is built before either cache entry is stored, so if construction fails
        // neither cache holds the case. Any Throwable, including errors, becomes
        // IllegalStateException.
        try {
            TSKDataMapper dataMapper = new TSKDataMapper(tskCase);
            // Storing the case directly skips the loader, so the table creation and upgrade steps
            // in TSK_CASE_CACHE do not run for a freshly created database.
            TSK_CASE_CACHE.put(incidentId, tskCase);
            TSK_DATA_MAPPER_CACHE.put(incidentId, dataMapper);
        } catch (Throwable ex) {
            LOGGER.error("Error initializing dynamic attributes.", ex);
            throw new IllegalStateException("Error encounted while creating new incident database.", ex);
        }

        // CTFileExtTable and IncidentErrorsTable use plain createTable here rather than the
        // if-missing variants. CTAppInfoTable receives the current schema version, unlike the
        // 4.0.0 constant used when a case is reopened.
        CTFileExtTable.createTable(tskCase);

        IncidentErrorsTable.createTable(tskCase);

        CTAppInfoTable.createTableIfDoesntExist(tskCase, VersionInfo.getSchemaVersion(), VersionInfo.getSchemaVersion());
        CTProcessConfigExtTable.createTableIfDoesntExist(tskCase);
        CTProcessInstanceExtTable.createTableIfDoesntExist(tskCase);
        CTSourceInfoExtTable.createTableIfDoesntExist(tskCase);
        CTUserAccessedDataTable.createTableIfDoesntExist(tskCase);
        CTProcessDllTable.createTableIfDoesntExist(tskCase);
        CTLogonSessionExtTable.createTableIfDoesntExist(tskCase);
        CTWindowsEventExtTable.createTableIfDoesntExist(tskCase);
        CTSourceFileTable.createTableIfDoesntExist(tskCase);
        
        Incident newIncident = incidentFactory.create(incidentName, now, incidentId, description,
            incFolderPath.getFileName().toString(), tskCase.getDatabaseName());
 
        // The event listener is bound to the new incident id so that events from this case are
        // attributed to it.
        tskCase.registerForEvents(new TskEventListener(incidentId));
        return newIncident;
    }

    /**
     * The method reference passes create's arguments to the Incident constructor in call order:
     * name, time, id, description, folder name, database name.
     */
    private final IncidentManager.IncidentFactory<Incident> incidentFactory = Incident::new;

    /**
     * Holds open cases keyed by incident id. Every removal, whether by invalidate, invalidateAll
     * or replacement through put, runs the listener, which closes the case. A case obtained
     * earlier must therefore not be used after its entry is removed.
     */
    private LoadingCache<Long, SleuthkitCase> TSK_CASE_CACHE = CacheBuilder.newBuilder()
        .removalListener(notification -> {
            LOGGER.debug("Incident Id {} invalidated. Closing TSK Case", notification.getKey());
            ((SleuthkitCase) notification.getValue()).close();
        }).build(new CacheLoader<Long, SleuthkitCase>() {
            // Rebuilds the incident's location from the cached incident record. For SQLite the
            // file must already exist, otherwise IllegalStateException is thrown. For PostgreSQL
            // it uses the stored database name and the server settings. Each opened case then gets
            // missing tables created and is passed to IncidentDatabaseUpgrader, so these steps run
            // again on every reopen after an eviction, not only the first time.
            public SleuthkitCase load(Long incidentId) throws TskCoreException {

                Incident incident = CachedIncidents.get().getIncident(incidentId)
                    .orElseThrow(() -> new IllegalStateException("Incident by id: " + incidentId + " not found"));
                SleuthkitCase tskCase = null;
                switch (rconf.getDatabaseType()) {
                    case SQLITE:
                        String dbPath = Paths.get(rconf.getIncidentDBFolderPath(), incident.getDatabaseFolderName(), incident.getDatabaseName()).toString();
                        if (Files.exists(Paths.get(dbPath))) {
                            tskCase = SleuthkitCase.openCase(dbPath);
                        } else {
                            throw new IllegalStateException("Incident database not found at " + dbPath);
                        }
                        break;
                    case POSTGRESQL:
                        CaseDbConnectionInfo info = new CaseDbConnectionInfo(rconf.getDatabaseHostNameOrIP(),
                            String.valueOf(rconf.getDatabasePortNumber()),
                            rconf.getDatabaseUserName(), rconf.getDatabasePassword(rconf.getDatabaseHostNameOrIP()),
                            TskData.DbType.POSTGRESQL);
                        tskCase = SleuthkitCase.openCase(incident.getDatabaseName(),
                            info, rconf.getIncidentDBFolderPath());
                        break;
                    default:
                        throw new IllegalStateException("Unknown database type requested.");
                }

                if (tskCase != null) {
                    tskCase.disableTimelineEventCreation();
                    // Tables are created before IncidentDatabaseUpgrader.upgrade runs, and this
                    // order is kept on every open.
                    createTablesForUpgrade(tskCase);
                    IncidentDatabaseUpgrader.upgrade(tskCase, incidentId);
                }
                return tskCase;
            }
        });

    /**
     * Brings a reopened case up to the tables this code uses, and the create calls add only tables
     * that are missing. CTAppInfoTable is given the 4.0.0 schema constant here, where
     * createIncidentDatabase passes the current version. The schema update methods below run on
     * every open, so they meet databases that already carry their changes.
     */
    private void createTablesForUpgrade(SleuthkitCase tskCase) throws TskCoreException {
        CTAppInfoTable.createTableIfDoesntExist(tskCase, Constants.CT_APP_SCHEMA_VERSION_4_0_0, Constants.CT_APP_SCHEMA_VERSION_4_0_0);
        CTProcessConfigExtTable.createTableIfDoesntExist(tskCase);
        CTProcessInstanceExtTable.createTableIfDoesntExist(tskCase);
        CTSourceInfoExtTable.createTableIfDoesntExist(tskCase);
        CTSourceInfoExtTable.updateForSchema430(tskCase);
        CTUserAccessedDataTable.createTableIfDoesntExist(tskCase);
        CTLogonSessionExtTable.createTableIfDoesntExist(tskCase);
        CTWindowsEventExtTable.createTableIfDoesntExist(tskCase);
        CTProcessDllTable.createTableIfDoesntExist(tskCase);
        CTSourceFileTable.createTableIfDoesntExist(tskCase);

        // also run the upgrades from schema 4.4.0 to 4.5.0
        CTFileExtTable.updateFromSchema440toSchema450(tskCase);
        CTSourceInfoExtTable.updateFromSchema440toSchema450(tskCase);
    }

    /**
     * Holds mappers keyed by incident id, with no removal listener. _closeIncident invalidates
     * this entry before the case entry, so no cached mapper remains for a case that has been
     * closed.
     */
    private LoadingCache<Long, TSKDataMapper> TSK_DATA_MAPPER_CACHE = CacheBuilder.newBuilder()
        .build(new CacheLoader<Long, TSKDataMapper>() {
            // Opening goes through getTskCaseForIncident, which may itself load TSK_CASE_CACHE. A
            // BlackboardException from the mapper constructor becomes IllegalStateException.
            public TSKDataMapper load(Long incidentId) throws TskCoreException {
                try {
                    SleuthkitCase tskCase = getTskCaseForIncident(incidentId);
                    TSKDataMapper dataMapper = new TSKDataMapper(tskCase);
                    return dataMapper;
                } catch (Blackboard.BlackboardException ex) {
                    LOGGER.error("Sleuthkit case db could not be opened", ex);
                    throw new IllegalStateException("Unable to open Case DB", ex);
                }
            }
        });

    // will hold collection id as the key and image object as the value
    private final Cache<Long, Image> IMAGE_CACHE = CacheBuilder.newBuilder()
        .build();
    /**
     * Both this field and collectionDataService are null when CoreDatabaseProvider had no instance
     * at construction, and being final they stay that way for the life of the singleton.
     */
    private final DBProvider systemDbProvider;
    private final CollectionDataaccessService collectionDataService;

    /**
     * Maps a collection id to (incident id, data source id), read from the system database. A null
     * result and any exception from the lookup both become TskCoreException, which Guava delivers
     * as ExecutionException, the one type getIncidentId and getDatasourceId catch. Failed loads
     * are not cached, so the next call retries the query.
     */
    private final LoadingCache<Long, Pair<Long, Long>> INCIDENT_ID_DATASRC_ID_CACHE = CacheBuilder.newBuilder()
        .build(new CacheLoader<Long, Pair<Long, Long>>() {
            public Pair<Long, Long> load(Long collectionId) throws TskCoreException {
                try {
                    Pair<Long, Long> ids = collectionDataService.getIncidentIdDataSrcIdPair(collectionId);
                    if (Objects.isNull(ids)) {
                        throw new TskCoreException(String.format("Collection by Id: " + collectionId + " not found in the table. "));
                    }
                    return ids;
                } catch (Exception firewall) {
                    LOGGER.error("Error looking up Incident id and data source id by collection id {}", collectionId, firewall);
                    throw new TskCoreException("Error looking up Incident id and data source id by collection id", firewall);
                }
            }
        });
    
    /**
     * A failed system database query is logged and yields an empty set, so callers cannot tell an
     * error from an incident with no active data sources.
     */
    Set<Long> getActiveDatasourceIds(long incidentId){
        try {
           return collectionDataService.getActiveDatasourceIds(incidentId);
        } catch (TskCoreException ex) {
            LOGGER.error("Error querying system db for active datasource ids . incident id {}", incidentId, ex);
            return Collections.emptySet();
        }
    }

    /**
     * Returns true only when the SQLite file was deleted at once or the PostgreSQL database
     * existed and was dropped. A PostgreSQL database that does not exist returns false. Only the
     * SQLite database file is targeted, not the incident folder.
     */
    synchronized boolean deleteIncidentDatabase(Incident incident, Long incidentId){
        boolean deleted = false;
        switch (rconf.getDatabaseType()) {
            case SQLITE:
                System.gc();
                String dbPath = rconf.getIncidentDBFolderPath()
                    + incident.getDatabaseFolderName()
                    + File.separator + incident.getDatabaseName();
                File dbFIle = new File(dbPath);
                // deleteQuietly reports failure by returning false instead of throwing. The file
                // is then scheduled for removal when the JVM exits, and the method still returns
                // false.
                deleted = org.apache.commons.io.FileUtils.deleteQuietly(dbFIle);
                if (!deleted) {
                    try {
                        org.apache.commons.io.FileUtils.forceDeleteOnExit(dbFIle);
                    } catch (IOException ex) {
                        LOGGER.error("Error deleting file {}", dbPath);
                    }
                }
                break;
            case POSTGRESQL:
                // drop the database on the server
                try {
                    CaseDbConnectionInfo info = new CaseDbConnectionInfo(rconf.getDatabaseHostNameOrIP(),
                        String.valueOf(rconf.getDatabasePortNumber()),
                        rconf.getDatabaseUserName(), rconf.getDatabasePassword(rconf.getDatabaseHostNameOrIP()),
                        TskData.DbType.POSTGRESQL);

                    // Existence is checked with a bound parameter against pg_database. Any SQL
                    // error at this or the later steps aborts with false.
                    final String dbExistsQuery = "SELECT 1 from pg_database WHERE datname = ?";

                    // Connects to the server's postgres maintenance database, because PostgreSQL
                    // cannot drop the database a session is connected to.
                    String url = "jdbc:postgresql://" + info.getHost() + ":" + info.getPort()
                        + "/postgres";
                    try (Connection connection = DriverManager.getConnection(url, info.getUserName(), info.getPassword())) {
                        boolean dbExists = false;

                        try (PreparedStatement statement = connection.prepareStatement(dbExistsQuery);) {
                            statement.setString(1, incident.getDatabaseName());

                            try (ResultSet queryResult = statement.executeQuery();) {
                                if (queryResult.next()) {
                                    dbExists = true;
                                }
                            } catch (SQLException ex) {
                                LOGGER.error("Error occurred when attempting to delete the database: {}", incident.getDatabaseName(), ex);
                                return false;
                            }
                        } catch (SQLException ex) {
                            LOGGER.error("Error occurred when attempting to delete the database: {}", incident.getDatabaseName(), ex);
                            return false;
                        }

                        if (dbExists) {
                            LOGGER.info("Terminating other connections and processes on database: {}", incident.getDatabaseName());
                            // PostgreSQL refuses DROP DATABASE while other sessions are connected
                            // to the target, so every backend attached to it is terminated first.
                            final String pgTerminate = "SELECT pg_terminate_backend (pid) FROM pg_stat_activity WHERE pg_stat_activity.datname = ?";
                            try (PreparedStatement statement = connection.prepareStatement(pgTerminate);) {
                                statement.setString(1, incident.getDatabaseName());
                                statement.execute();
                            } catch (SQLException ex) {
                                LOGGER.error("Error occurred when attempting to delete the database: {}", incident.getDatabaseName(), ex);
                                return false;
                            }

                            LOGGER.info("Dropping database: {}", incident.getDatabaseName());
                            // double any embedded quotes so the name stays a single quoted identifier
                            String deleteCommand = "DROP DATABASE \"" + incident.getDatabaseName().replace("\"", "\"\"") + "\"";
                            try (PreparedStatement statement = connection.prepareStatement(deleteCommand)) {
                                statement.execute();
                                deleted = true;
                            } catch (SQLException ex) {
                                LOGGER.error("Error occurred when attempting to delete the database: {}", incident.getDatabaseName(), ex);
                                return false;
                            }
                        }
                    }
                } catch (Throwable ex) {
                    LOGGER.error("Error occurred when attempting to delete the database: {}", incident.getDatabaseName(), ex);
                    return false;
                }
                break;
            default:
                // An unsupported database type is the one failure in this method that throws
                // instead of returning false.
                throw new IllegalStateException("Unknown database type requested.");
        }
        return deleted;
    }

    /**
     * Drops only this collection's image and id pair, so the incident's case and mapper stay
     * cached. Always returns true.
     */
    synchronized boolean invalidateCachedCollection(Long collectionId) {
        IMAGE_CACHE.invalidate(collectionId);
        INCIDENT_ID_DATASRC_ID_CACHE.invalidate(collectionId);

        return true;
    }

    /**
     * Runs once, from the holder class. Instance field initializers run before this body,
     * including the caches and incidentDbMonitor declared further down, so the scheduler already
     * exists when it is used here.
     */
    private IncidentDatabaseProvider() {
        if (null != CoreDatabaseProvider.get()) {
            this.systemDbProvider = CoreDatabaseProvider.get().getSystemDdProvider();
            this.collectionDataService = new CollectionDataaccessService(systemDbProvider);
        } else {
            this.systemDbProvider = null;
            this.collectionDataService = null;
        }
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.SERVER) {
            // In server mode a sweep runs every 30 seconds, starting 30 seconds after
            // construction, and closes each cached incident whose exclusive lock can be taken.
            // Incidents with a busy lock stay open until a later pass, and closed ones reopen
            // through the cache loader on their next use.
            incidentDbMonitor.scheduleWithFixedDelay(() -> {
                Set<Long> incidentIds = TSK_CASE_CACHE.asMap().keySet();
                for (Long incidentId : incidentIds) {
                    closeIncidentDatabase(incidentId, true);
                }
            }, 30, 30, TimeUnit.SECONDS);
        }
    }

    /**
     * Holder idiom: the JVM initializes IncidentDatabaseProviderHolder, and so builds the
     * instance, on the first call. Class initialization guarantees this happens once even when the
     * first calls are concurrent.
     */
    public static IncidentDatabaseProvider getInstance() {
        return IncidentDatabaseProviderHolder.INSTANCE;
    }

    /**
     * Calling this before any other use builds the instance first, including the server-mode
     * monitor. Invalidating every case entry fires the removal listener for each one. The mapper,
     * image and id caches are left as they are.
     */
    public static synchronized void shutdown() {
        if (null != IncidentDatabaseProvider.getInstance()) {
            IncidentDatabaseProviderHolder.INSTANCE.TSK_CASE_CACHE.invalidateAll();
            // closes all the incident dbs.
            LOGGER.info("Incident Database closed.");
        }
    }

    private static class IncidentDatabaseProviderHolder {

        private static final IncidentDatabaseProvider INSTANCE = new IncidentDatabaseProvider();
    }

    /**
     * Evicts everything tied to one incident in this order: its collection images, its mapper,
     * then its case. Evicting the case closes it through the TSK_CASE_CACHE listener.
     */
    private void _closeIncident(Long incidentId) throws AppException {
        // Remove cached instance of image. It will get recreated as needed.
        Set<Long> cachedImageCollectionsIds = IMAGE_CACHE.asMap().keySet().stream()
            .collect(Collectors.toSet());

        // Iterates a snapshot copy of the image keys so that invalidating entries does not change
        // the set being walked. Each collection's incident is resolved through the id cache, which
        // may query the system database for pairs no longer cached. A failed lookup is logged, and
        // that image stays cached.
        for (Long cachedImageCollectionId : cachedImageCollectionsIds) {
            try {
                Long incId = getIncidentId(cachedImageCollectionId);
                if (incidentId.equals(incId)) {
                    IMAGE_CACHE.invalidate(cachedImageCollectionId);
                }
            } catch (TskCoreException ex) {
                LOGGER.error("Error looking up incident Id for collection {}", cachedImageCollectionId, ex);
            }
        }

        TSK_DATA_MAPPER_CACHE.invalidate(incidentId);
        TSK_CASE_CACHE.invalidate(incidentId);

        LOGGER.info("Incident database closed. Incident Id {}", incidentId);
    }

    /*
     * Closes the incident database without forcing. In stand-alone mode this
     * does nothing.
     */
    synchronized void closeIncidentDatabase(Long incidentId, boolean withLock) {
        // Through this overload a stand-alone instance never closes anything, because forceClose
        // is false.
        closeIncidentDatabase(incidentId, withLock, false);
    }

    /*
     * In stand-alone mode the database is only closed when forceClose is set.
     * With withLock, the database is only closed if the exclusive incident lock
     * can be acquired.
     */
    synchronized void closeIncidentDatabase(Long incidentId, boolean withLock, boolean forceClose) {
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.STAND_ALONE && !forceClose) {
            return; // don't close
        }
        // The bearer id names this host as lock holder for both the try and the matching release.
        String bearerId = CTHostIDGenerationUtil.generateBearerIdForClient();
        if (withLock) {
            // When tryExclusive returns false the close is skipped and only logged at debug level,
            // so the database stays open and cached.
            if (IncidentLockManager.get().tryExclusive(incidentId, bearerId)) {
                try {
                    _closeIncident(incidentId);
                } catch (AppException ex) {
                    LOGGER.error("Error closing incident: {}", incidentId, ex);
                } finally {
                    // Released in finally so that a failed close never leaves the exclusive lock
                    // held.
                    IncidentLockManager.get().releaseExclusive(incidentId, bearerId);
                }
            } else {
                LOGGER.debug("Incident database close request was rejected. Exclusive lock acquisition failed. Incident Id {}", incidentId);
            }
        } else {
            // Without withLock the close goes ahead regardless of who holds the incident lock.
            try {
                _closeIncident(incidentId);
            } catch (AppException ex) {
                LOGGER.error("Error closing incident: {}", incidentId, ex);
            }
        }

    }

    /**
     * Single-thread scheduler. Only the server-mode branch of the constructor submits work to it,
     * and with fixed-delay scheduling one sweep finishes before the next starts.
     */
    private final ScheduledExecutorService incidentDbMonitor = Executors.newScheduledThreadPool(1,
        new ThreadFactoryBuilder().setNameFormat("Incident-db-monitor").build());
}
