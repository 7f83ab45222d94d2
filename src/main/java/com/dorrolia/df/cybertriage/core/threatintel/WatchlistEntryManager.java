/*
 * Keeps an in-memory set of goodlist and badlist watchlist entries that mirrors nine per-type
 * database tables, and answers whether threat items match those entries. Entries come in through
 * addWatchlistEntry, which re-enables known disabled presets and inserts new rows with one
 * transaction per entry type. They leave through removeWatchlistEntry, which disables presets and
 * deletes user rows, and a reload event rebuilds the set from the tables. Matching combines
 * equality against entries derived from an item, special process and user rules, and path
 * predicates, with a bounded cache for path results that delete and reload clear.
 * propagateBlacklistEntry builds per-data-type queries over an incident's collections and submits
 * a cancellable background task that records badlist hits; the singleton must be initialized with
 * a DBProvider before get is used.
 */
package com.dorrolia.df.cybertriage.core.threatintel;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.CachedIncidents;
import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.db.DBProvider;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.WatchlistReloadNeeded;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistEntryType;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistState;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistType;
import com.dorrolia.df.cybertriage.cyberDbManager.CyberDbEvents;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.DialogUtils;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.util.Pair;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All watchlist state lives in allWatchlistEntries and the path cache. Every public match method
 * reads the in-memory set; only load and loadCurrentWatchlistEntriesFromDb read the tables
 * directly.
 */
public class WatchlistEntryManager {
    private final static Logger LOGGER = LoggerFactory.getLogger(WatchlistEntryManager.class);

    /**
     * In-memory copy of every row from every watchlist table, covering both list types and all
     * states, including PRESET_DISABLED. It is built over a ConcurrentHashMap in the constructor,
     * so iterating it during concurrent adds and removes does not throw. Membership relies on
     * WatchlistEntry equality, which addWatchlistEntry and setUpWatchlistItems use to decide
     * whether an entry already exists.
     */
    private final Set<WatchlistEntry> allWatchlistEntries;
    /**
     * Table name representing the the watch-list
     */
    public final static String WATCHLIST_TABLE_NAME = "ct_watchlist";
    /**
     * Watchlist Id
     */
    public final static String WATCHLIST_ID = "watchlist_id";

    /*
     This should be the ordered way of giving fields for WL table
     */
    public static final String _WATCHLIST_FIELDS_TEMPLATE
            = FieldName.REALM.toString() + ", "
            + FieldName.WATCHLIST_TYPE.toString() + ", "
            + FieldName.WATCHLISTENTRY_TYPE.toString() + ", "
            + FieldName.PATH_SUBSTRING.toString() + ", "
            + FieldName.MD5_HASH.toString() + ", "
            + FieldName.DESCRIPTION.toString() + ", "
            + FieldName.LOCAL_PORT.toString() + ", "
            + FieldName.CONNECTION_TYPE.toString() + ", "
            + FieldName.NAME.toString() + ", "
            + FieldName.PARENT_PROCESS.toString() + ", "
            + FieldName.FIELD_SHOULD_MATCH.toString() + ", "
            + FieldName.USER_ID.toString() + ", "
            + FieldName.IP_ADDRESS.toString() + ", "
            + FieldName.REMOTE_HOST_NAME.toString() + ", "
            + FieldName.COMMENTS.toString() + ", "
            + FieldName.TASK_NAME.toString() + ", "
            + FieldName.TASK_PATH.toString() + ", "
            + FieldName.ARGUMENTS.toString() + ", "
            + FieldName.URL.toString() + ", "
            + FieldName.IS_PROGRAM_RUN_CHECK.toString() + ", "
            + FieldName.STATE.toString();
    ;

    /**
     * Column definitions for the six columns every watchlist table shares, each name quoted and
     * typed TEXT. The order differs from the insert template, which is harmless because inserts
     * name their columns.
     */
    public static final String _WATCHLIST_COMMON_SCHEMA_TEMPLATE
            = "\"" + FieldName.REALM.toString() + "\""
            + " TEXT, "
            + "\"" + FieldName.WATCHLIST_TYPE.toString() + "\""
            + " TEXT, "
            + "\"" + FieldName.WATCHLISTENTRY_TYPE.toString() + "\""
            + " TEXT, "
            + "\"" + FieldName.STATE.toString() + "\""
            + " TEXT, "
            + "\"" + FieldName.COMMENTS.toString() + "\""
            + " TEXT, "
            + "\"" + FieldName.DESCRIPTION.toString() + "\""
            + " TEXT, "
    ;


    /**
     * Append Values in order of query template
     *
     * @param ps
     * @param entry
     * @throws SQLException
     */
    private void setValuesToPreparedStatement(PreparedStatement ps, WatchlistEntry entry) throws SQLException {
        // Binds the six shared columns at positions 1 to 6 in the order of
        // WATCHLIST_COMMON_FIELD_INSERT_TEMPLATE: realm, list type, description, comments, entry
        // type, state. Each insert in add binds its own columns from position 7 on, so reordering
        // either side shifts values into the wrong columns.
        ps.setString(1, entry.getRealm()); //Realm
        ps.setString(2, entry.getWatchlistType().toString()); //Type
        ps.setString(3, entry.getDescription()); //Description
        ps.setString(4, entry.getUserComment()); //Comments
        ps.setString(5, entry.getWatchlistEntryType().toString()); //Watchlist Entry Type
        ps.setString(6, entry.getState().toString()); //Watchlist State
    }

	/*  INSERT INTO <entry type><table>(
     * REALM, WATCHLIST_TYPE, DESCRIPTION,COMMENT,
	 * WATCHLISTENTRY_TYPE, STATE ALL THE REST OF THE SPECIFIC ONES
	 */
    private final static String WATCHLIST_COMMON_FIELD_INSERT_TEMPLATE
            = "\"" + FieldName.REALM.toString() + "\", "
            + "\"" + FieldName.WATCHLIST_TYPE.toString() + "\", "
            + "\"" + FieldName.DESCRIPTION.toString() + "\", "
            + "\"" + FieldName.COMMENTS.toString() + "\", "
            + "\"" + FieldName.WATCHLISTENTRY_TYPE.toString() + "\", "
            + "\"" + FieldName.STATE.toString() + "\""
            + "";

//  Values in that order   FIELD_TEMPLATE_MATCH_PLACEHOLDER	
    public final static String WATCHLIST_INSERT_TEMPLATE = " ( "
            + WatchlistEntryManager._WATCHLIST_FIELDS_TEMPLATE + " ) "
            + " VALUES ( %s,%s,%s,%s,%s,%s,%s, "
            + " %s,%s,%s,%s,%s,%s,%s, %s,%s,%s,%s,%s,%s,%s )";


    /**
     * Re-enable already present watchlist entries that were preset disabled,
     * one transaction per entry type.
     *
     * @param entries
     * @return
     * @throws TskCoreException
     */
    private Set<WatchlistEntry> updatesWatchlistEntries(final Set<WatchlistEntry> entries) throws TskCoreException {
        // Sort based on items based on Type
        final Map<WatchlistEntry.WatchlistEntryType, List<WatchlistEntry>> entryTypeToWatchlistMap = entries.stream().collect(Collectors.groupingBy(WatchlistEntry::getWatchlistEntryType));
        // For Each Data Type Based on What we have , Construct Mapping.
        for (Map.Entry<WatchlistEntry.WatchlistEntryType, List<WatchlistEntry>> _temp : entryTypeToWatchlistMap.entrySet()) {
            // One transaction per entry type, since all entries of a type live in one table. If a
            // later group fails, earlier groups stay committed and the exception propagates to the
            // caller.
            DBProvider.CaseDbTransaction transaction = dbProvider.beginTransaction();
            try {
                for (WatchlistEntry entry : _temp.getValue()) {
                    updateWatchListEntry(entry, transaction);
                }
                // Clearing the reference after commit tells the finally block not to roll back.
                // Any exception before this point leaves it set and triggers the rollback.
                transaction.commit();
                transaction = null;
            } finally {
                if (transaction != null) {
                    try {
                        // A rollback failure is only logged, so the original exception from the
                        // update keeps propagating.
                        transaction.rollback();
                    } catch (TskCoreException ex) {
                        LOGGER.error("Failed to rollback transaction after exception",
                                ex);
                    }
                }
            }
        }
        // Returns the given set itself, including entries that were not PRESET_DISABLED and so had
        // no row written.
        return entries;
    }

    private WatchlistEntry updateWatchListEntry(WatchlistEntry existingEntry,
            DBProvider.CaseDbTransaction transaction)
            throws TskCoreException {
        // Only disabled presets change; an entry in any other state is returned untouched with no
        // SQL, so re-adding an active entry does nothing. The in-memory state is switched before
        // the UPDATE, so the shared set reflects it immediately.
        if (existingEntry.getState() == WatchlistState.PRESET_DISABLED) {
            existingEntry.setState(WatchlistState.PRESET_ENABLED);
            // Both the table and the row key come from the id that add built as entry type, '_'
            // and row id. For example, HASH_42 selects the hash table and row 42.
            Pair<String, Long> splitWatchlistId = splitWatchlistId(existingEntry
                    .getWatchlistId());
            final String updateQueryString = "UPDATE " + WatchListTable
                    .fromEntryType(
                    WatchlistEntry.WatchlistEntryType
                            .stringToEnum((String) splitWatchlistId.getKey())
            ) + " SET " + FieldName.STATE
                    .toString() + " = '" + WatchlistState.PRESET_ENABLED
                    .toString() + "' "
                    + " WHERE watchlist_id = ?";
            // Runs inside the caller's transaction, so the change lasts only once
            // updatesWatchlistEntries commits the group.
            dbProvider.executeUpdate(transaction, updateQueryString,
                    ps -> ps.setLong(1, (Long) splitWatchlistId.getValue()));
        }
        return existingEntry;
    }

    /**
     * Add list of watchlistentry to db, also add it to in-memory list.
     * <p>
     *
     * @param entryToAdd  watchlist entries to add.
     * @param fireUpdate Broadcast watchlist reload change these.
     * @return updated and added entries, null if there are none.
     * @throws TskCoreException
     */
    List<WatchlistEntry> addWatchlistEntry(List<WatchlistEntry> entryToAdd, boolean fireUpdate) throws TskCoreException {
        // Collects re-enabled entries first, then newly inserted ones. When both groups are empty
        // the method returns null, not an empty list.
        List<WatchlistEntry> rEntry = new ArrayList<>();
        // Check If There are any Items that are present
        Set<WatchlistEntry> updates = Sets.intersection(this.allWatchlistEntries, new HashSet<>(entryToAdd));
        // The update set is a live Guava view over allWatchlistEntries, so its contents change as
        // entries are inserted. The new entries are copied before the first insert touches the
        // in-memory set.
        Set<WatchlistEntry> newEntries = new HashSet<>(Sets.difference(new HashSet<>(entryToAdd), updates));
        // The update view is copied into rEntry here, before add runs. If the inserts ran first,
        // the newly stored entries would also satisfy the live intersection, go through the update
        // step and be reported twice. Entries in the view are the in-memory instances, so
        // re-enabling them changes the shared set directly.
        rEntry.addAll(updatesWatchlistEntries(updates));
        rEntry.addAll(add(newEntries));
        if (!rEntry.isEmpty()) {
            if (fireUpdate) {
                // With fireUpdate true, reload listeners rebuild from the database. These include
                // this class's handle method, which reloads the set and clears the path cache.
                CyberDbEvents.fireWatchlistReloadNeeded();
            }
            return rEntry;
        }
        return null;

    }

    /**
     * Add to the watchlist table
     *
     * @param entries Watchlist entries
     * @return
     * @throws TskCoreException
     */
    private Collection<WatchlistEntry> add(Collection<WatchlistEntry> entries) throws TskCoreException {
        // Sort based on items based on Type
        final Map<WatchlistEntry.WatchlistEntryType, List<WatchlistEntry>> entryTypeToWatchlistMap = entries.stream().collect(Collectors.groupingBy(WatchlistEntry::getWatchlistEntryType));
        // For Each Data Type Based on What we have , Construct Mapping.
        for (Map.Entry<WatchlistEntry.WatchlistEntryType, List<WatchlistEntry>> _temp : entryTypeToWatchlistMap.entrySet()) {
            // Same per-type transaction pattern as updatesWatchlistEntries: all inserts of one
            // type commit or roll back together.
            DBProvider.CaseDbTransaction transaction = dbProvider.beginTransaction();
            try {
                for (WatchlistEntry entry : _temp.getValue()) {
                    // Each insert also stores the entry in the in-memory set at once, before this
                    // group's commit.
                    add(entry, transaction);
                }
                transaction.commit();
                transaction = null;
            } finally {
                if (transaction != null) {
                    try {
                        transaction.rollback();
                    } catch (TskCoreException ex) {
                        LOGGER.error("Failed to rollback transaction after exception",
                                ex);
                    }
                }
            }
        }
        // Returns the input collection, whose entries now carry their assigned watchlist ids.
        return entries;
    }


    private WatchlistEntry add(WatchlistEntry entry, DBProvider.CaseDbTransaction transaction) throws TskCoreException {
        // Stays -1 if the entry type has no case below, and the id built after the switch then
        // ends in _-1.
        long id = -1;
        switch (entry.getWatchlistEntryType()) {
            case HASH:
                // Every insert names the six shared columns first, then the type's own columns.
                // The placeholder count must equal their sum, here 6 + 3 = 9.
                String hash_watchlist_insert = "INSERT INTO " + WatchListTable
                        .fromEntryType(
                                entry.getWatchlistEntryType()).toString()
                        + " ( "
                        + WATCHLIST_COMMON_FIELD_INSERT_TEMPLATE + ", "
                        + "\"" + FieldName.MD5_HASH.toString() + "\", "
                        + "\"" + FieldName.SHA1_HASH.toString() + "\", "
                        + "\"" + FieldName.SHA256_HASH.toString() + "\") "
                        + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                // The value executeInsert returns becomes the numeric half of the watchlist id
                // built after the switch.
                id = dbProvider.executeInsert(transaction, hash_watchlist_insert,
                        ps -> {
                            setValuesToPreparedStatement(ps, entry);
                            ps.setString(7, entry.getMd5());
                            ps.setString(8, entry.getSha1());
                            ps.setString(9, entry.getSha256());
                        }
                );
                break;
            case IP:
                // IP, hostname, user and URL entries each add one column, so their inserts take 6
                // + 1 = 7 placeholders.
                String ipWatchlistInsert = "INSERT INTO " + WatchListTable
                        .fromEntryType(
                                entry.getWatchlistEntryType()).toString()
                        + " ( "
                        + WATCHLIST_COMMON_FIELD_INSERT_TEMPLATE + ", "
                        + "\"" + FieldName.IP_ADDRESS.toString() + "\") "
                        + " VALUES ( ?, ?, ?, ?, ?, ?, ?)";
                id = dbProvider.executeInsert(transaction,
                        ipWatchlistInsert,
                        ps -> {
                            setValuesToPreparedStatement(ps, entry);
                            ps.setString(7, entry.getIpAddress());
                        }
                );
                break;
            case HOSTNAME:
                String hostnameWatchlistInsert = "INSERT INTO " + WatchListTable
                        .fromEntryType(
                                entry.getWatchlistEntryType()).toString()
                        + " ( "
                        + WATCHLIST_COMMON_FIELD_INSERT_TEMPLATE + ", "
                        + "\"" + FieldName.REMOTE_HOST_NAME.toString() + "\") "
                        + " VALUES ( ?, ?, ?, ?, ?, ?, ?)";
                id = dbProvider.executeInsert(transaction,
                        hostnameWatchlistInsert,
                        ps -> {
                            setValuesToPreparedStatement(ps, entry);
                            ps.setString(7, entry.getHostname());
                        }
                );
                break;
            case PROCESS:
                // Process rows add name, parent process, the parent-should-match flag and user,
                // giving 10 placeholders. The flag is stored as the text the entry holds, and
                // isProcessWLMatch later compares it with "true".
                String processWatchlistInsert = "INSERT INTO " + WatchListTable
                        .fromEntryType(
                                entry.getWatchlistEntryType()).toString()
                        + " ( "
                        + WATCHLIST_COMMON_FIELD_INSERT_TEMPLATE + ", "
                        + "\"" + FieldName.NAME.toString() + "\", "
                        + "\"" + FieldName.PARENT_PROCESS.toString() + "\", "
                        + "\"" + FieldName.FIELD_SHOULD_MATCH.toString() + "\", "
                        + "\"" + FieldName.USER_ID.toString() + "\") "
                        + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                id = dbProvider.executeInsert(transaction,
                        processWatchlistInsert,
                        ps -> {
                            setValuesToPreparedStatement(ps, entry);
                            ps.setString(7, entry.getProcessName());
                            ps.setString(8, entry.getParentProcess());
                            ps.setString(9, entry.getParentProcessShouldMatch());
                            ps.setString(10, entry.getUser());
                        }
                );
                break;
            case SCHEDULED_TASK:
                // Scheduled task rows add task name, path and arguments, giving 9 placeholders.
                String scheduledTaskWatchlistInsert = "INSERT INTO " + WatchListTable
                        .fromEntryType(
                                entry.getWatchlistEntryType()).toString()
                        + " ( "
                        + WATCHLIST_COMMON_FIELD_INSERT_TEMPLATE + ", "
                        + "\"" + FieldName.TASK_NAME.toString() + "\", "
                        + "\"" + FieldName.TASK_PATH.toString() + "\", "
                        + "\"" + FieldName.ARGUMENTS.toString() + "\") "
                        + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                id = dbProvider.executeInsert(transaction,
                        scheduledTaskWatchlistInsert,
                        ps -> {
                            setValuesToPreparedStatement(ps, entry);
                            ps.setString(7, entry.getTaskName());
                            ps.setString(8, entry.getTaskPath());
                            ps.setString(9, entry.getArgs());
                        }
                );
                break;
            case USER_ID:
                String userWatchListInsert = "INSERT INTO " + WatchListTable
                        .fromEntryType(
                                entry.getWatchlistEntryType()).toString()
                        + " ( "
                        + WATCHLIST_COMMON_FIELD_INSERT_TEMPLATE + ", "
                        + "\"" + FieldName.USER_ID.toString() + "\") "
                        + " VALUES ( ?, ?, ?, ?, ?, ?, ?)";
                id = dbProvider.executeInsert(transaction,
                        userWatchListInsert,
                        ps -> {
                            setValuesToPreparedStatement(ps, entry);
                            ps.setString(7, entry.getUser());
                        }
                );
                break;
            case URL:
                String urlWatchlistInsert = "INSERT INTO " + WatchListTable
                        .fromEntryType(
                                entry.getWatchlistEntryType()).toString()
                        + " ( "
                        + WATCHLIST_COMMON_FIELD_INSERT_TEMPLATE + ", "
                        + "\"" + FieldName.URL.toString() + "\") "
                        + " VALUES ( ?, ?, ?, ?, ?, ?, ?)";
                id = dbProvider.executeInsert(transaction,
                        urlWatchlistInsert,
                        ps -> {
                            setValuesToPreparedStatement(ps, entry);
                            ps.setString(7, entry.getURL());
                        }
                );
                break;
            case PORT:
                // Port rows add local port, connection type and path substring. The port is bound
                // as a number; every other column is bound as text.
                String portWatchlistInsert = "INSERT INTO " + WatchListTable
                        .fromEntryType(
                                entry.getWatchlistEntryType()).toString()
                        + " ( "
                        + WATCHLIST_COMMON_FIELD_INSERT_TEMPLATE + ", "
                        + "\"" + FieldName.LOCAL_PORT.toString() + "\", "
                        + "\"" + FieldName.CONNECTION_TYPE.toString() + "\", "
                        + "\"" + FieldName.PATH_SUBSTRING.toString() + "\") "
                        + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                id = dbProvider.executeInsert(transaction,
                        portWatchlistInsert,
                        ps -> {
                            setValuesToPreparedStatement(ps, entry);
                            ps.setLong(7, entry.getLocalPort());
                            ps.setString(8, entry.getProtocol());
                            ps.setString(9, entry.getPathSubstring());
                        }
                );
                break;
            case PATH:
            // PATH and PATH_SIMPLE share the path table, as in WatchListTable.fromEntryType. The
            // insert has 6 + 8 = 14 placeholders.
            case PATH_SIMPLE:
                String pathWatchlistInsert = "INSERT INTO " + WatchListTable
                        .fromEntryType(
                                entry.getWatchlistEntryType()).toString()
                        + " ( "
                        + WATCHLIST_COMMON_FIELD_INSERT_TEMPLATE + ", "
                        + "\"" + FieldName.PATH_SUBSTRING.toString() + "\", "
                        + "\"" + FieldName.IS_PROGRAM_RUN_CHECK.toString()
                        + "\", "
                        + "\"" + FieldName.EXTENSION.toString() + "\", "
                        + "\"" + FieldName.EXTENSION_CONSTRAINT.toString()
                        + "\", "
                        + "\"" + FieldName.FILE_NAME.toString() + "\", "
                        + "\"" + FieldName.FILE_NAME_CONSTRAINT.toString() + "\", "
                        + "\"" + FieldName.PARENT_FOLDER.toString() + "\", "
                        + "\"" + FieldName.PARENT_FOLDER_CONSTRAINT.toString()
                        + "\") "
                        + " VALUES ( ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?)";
                id = dbProvider.executeInsert(transaction,
                        pathWatchlistInsert,
                        ps -> {
                            setValuesToPreparedStatement(ps, entry);
                            ps.setString(7, entry.getPathSubstring());
                            // The program-run flag is stored as the text "true" or "false".
                            ps.setString(8,
                                    String.valueOf(entry.getProgramRunCheck()));
                            ps.setString(9, entry.getFileExtension());
                            ps.setString(10, entry.getFileExtensionMatchingConstraint());
                            ps.setString(11, entry.getFileName());
                            ps.setString(12, entry.getFileNameMatchingConstraint());
                            ps.setString(13, entry.getParentFolder());
                            ps.setString(14, entry.getParentMatchingConstraint());
                        }
                );
                break;
        }
        // Builds the id that splitWatchlistId later splits on '_'; a HASH entry inserted as row 42
        // gets HASH_42. updateWatchListEntry and delete depend on this format to find the table
        // and row.
        entry.setWatchlistId(entry.getWatchlistEntryType().toString() + "_" + id);
        // Adding here keeps matching in step with the tables without waiting for a reload.
        allWatchlistEntries.add(entry);

        return entry;
    }


    private String dbf(String inp) {
        if (null == inp) {
            return "NULL";
        }

        return "'" + inp + "'";

    }

    private String dbf(Long inp) {
        if (null == inp) {
            return "NULL";
        }
        return inp.toString();
    }

    private String dbf(Boolean inp) {
        if (null == inp) {
            return "'false'";
        }

        return "'" + inp.toString() + "'";
    }


    /**
     * Memoizes path lookups keyed by realm, list type and path text, holding at most 30000 keys. A
     * miss computes against the active entries of the key's list type at that moment, so a cached
     * answer reflects the entries as they were then. delete and reloadFromDatabase call
     * invalidateAll to drop every cached answer.
     */
    private final LoadingCache<ImmutableTriple<String, WatchlistType, String>,
            Boolean> isThreatItemPathWatchListed
            = CacheBuilder
            .newBuilder()
            .maximumSize(30000)
            .build(
                    new CacheLoader<ImmutableTriple<String,
                            WatchlistType, String>,
                            Boolean>() {
                        @Override
                        public Boolean load(ImmutableTriple<String,
                                WatchlistType, String> entry) throws Exception {

                            WatchlistEntryManager.LOGGER.trace("Scope / Path {} is not found. Loading ..",
                                    entry);
                            // The middle of the triple picks the list type, the left is the realm
                            // and the right is the path text.
                            return computeIsThreatItemPathWatchListed(getActiveWatchlistEntriesSet(entry.middle),
                                    entry.left, entry.right);
                        }
                    }
            );

    /**
     * Volatile so that a thread calling get sees the instance that initialize published, without
     * taking initialize's lock.
     */
    private static volatile WatchlistEntryManager INSTANCE;
    /**
     * Every read and write of the watchlist tables goes through this provider.
     */
    private final DBProvider dbProvider;

    /**
     *
     * @param watchlistEntries Watchlist entries to match against
     * @param scope Context Of the Executor. (Evidence Scope )
     * @param path Path to check
     * @return
     */
    private Boolean computeIsThreatItemPathWatchListed(
            Set<WatchlistEntry> watchlistEntries,
            String scope, String path

    ) {

        //Make string match case insensitive
        String lowerPathStr = path.toLowerCase();

        // Only PATH entries are considered here, not PATH_SIMPLE. An entry applies when its realm
        // equals the scope or is null: an entry for realm A matches scope A, an entry with no
        // realm matches any scope, and scope B matches neither of A's entries. The lowercased path
        // is passed to each entry's predicate.
        return watchlistEntries.stream()
                .filter(allWLEntry -> allWLEntry.getWatchlistEntryType()
                        == WatchlistEntry.WatchlistEntryType.PATH)
                .filter((allWLEntry) -> {
                    //Path Based Watches and goodlists have nullscope. so the common filter should allow that
                    return Objects.equals(allWLEntry.getRealm(), scope)
                            || Objects.isNull(allWLEntry.getRealm());
                })
                .peek(x -> LOGGER.trace("Match against Values {}", x))
                .anyMatch(allWLEntry -> allWLEntry.isPathPredicateMatch(lowerPathStr));
    }


    /**
     * Return the pattern matches of a threat Item against a watchlist and the
     * list type
     *
     * @param entry
     * @param watchlistType
     * @return Complete set of watchlist matches.
     */
    public List<WatchlistEntry> getWatchlistMatches(ThreatItem entry,
            WatchlistType watchlistType) {
        // Uses the active set of the list type, so PRESET_DISABLED entries never match through
        // this overload.
        return getWatchlistMatches(entry, watchlistType,
                getActiveWatchlistEntriesSet(watchlistType));
    }

    /**
     * Return the pattern matches of a threat Item against a watchlist and the
     * list type
     *
     * @param entry
     * @param watchlistType
     * @param entries
     * @return
     */
    public List<WatchlistEntry> getWatchlistMatches(ThreatItem entry,
            WatchlistType watchlistType,
            Set<WatchlistEntry> entries) {

        // Delegates to getWLMatches with the caller's set, so a caller can match against a
        // snapshot or a set loaded from the database.
        return getWLMatches(entry, watchlistType, entries);

    }


    /**
     * Check if a threatItem is matched by a watchlist
     *
     * @param entry
     * @param watchlistType
     * @return
     */
    public boolean isWatchlistMatch(ThreatItem entry,
            WatchlistType watchlistType) {
        // Uses the active entries of the type with the path cache enabled.
        return isWatchlistMatch(entry, watchlistType,
                getActiveWatchlistEntriesSet(watchlistType),
                true);

    }

    /**
     * Check if a threatItem is matched by the specified watchlist.
     *
     * @param entry
     * @param watchlistType
     * @param entries
     * @param useCache If true use caching. Operates on the assumption that
     *                WL items don't change. Even if they do , the old items are deleted  from the in-memory
     *                properly. So it is robust to usage
     * @return
     */
    public boolean isWatchlistMatch(ThreatItem entry,
            WatchlistType watchlistType,
            Set<WatchlistEntry> entries, boolean useCache) {

        // An item that cannot be whitelisted never matches a goodlist, whatever the entries hold;
        // badlist checks go on as normal.
        if (!entry.canBeWhitelisted() 
            && watchlistType == WatchlistType.Goodlist)
            return false;

        // Entries derived from the item itself. Any of them that equals a stored entry is a direct
        // hit.
        Set<WatchlistEntry> tempThreatItemWhiteList
                = generatedWatchlistItems(entry, watchlistType);


        // Moral of the story never compute intersections against long-sets
        if (CollectionUtils.containsAny(tempThreatItemWhiteList, entries)) {
            return true;
        }

        // Process items can also match through name, user and parent rules even when no stored
        // entry is equal to a derived one.
        if (entry instanceof CTProcessInstance) {
            if (!getProcessWLMatches((CTProcessInstance) entry,
                    watchlistType,
                    entries).isEmpty()) {
                return true;
            }
        }

        // User items are decided here completely: the path checks below never run for them.
        // isUserWLMatch does not filter by list type, so it matches whatever USER_ID entries the
        // given set holds.
        if (entry instanceof CTUser) {
            return isUserWLMatch((CTUser) entry, entries);
        }

        // Path checks apply only if the item's entry types for this list include PATH. For
        // example, an item whose goodlist types lack PATH stops here with false.
        List<WatchlistEntryType> types = watchlistType
                == WatchlistType.Goodlist ? entry.getWhitelistEntryTypes()
                : entry.getBlacklistEntryTypes();

        if (!types.contains(WatchlistEntryType.PATH)) {
            return false;
        }

        //Now we just have Path based matches
        if (useCache) {
            // Cached path: each PATH entry derived from the item forms a cache key from its realm,
            // the list type and its rule string. The loader checks the active entries of the type,
            // not the entries argument.
            return tempThreatItemWhiteList.stream()
                    .filter(twl ->
                            twl.getWatchlistEntryType()
                                    == WatchlistEntryType.PATH)
                    .peek(x -> LOGGER.trace("Filtered Values {}", x))
                    .anyMatch((twl) -> {
                        try {
                            return isThreatItemPathWatchListed.get(
                                    ImmutableTriple.of(twl.getRealm(),
                                            watchlistType,
                                            twl.getPrintableRuleString()));
                        } catch (ExecutionException ex) {
                            // A loader failure counts as no match for that derived entry; the
                            // other derived entries are still tried.
                            LOGGER.error("WL matching error occurred, pattern match failed. ", ex);
                            return false;
                        }

                    });
        } else {
            // The uncached path computes against the entries argument directly, so a
            // caller-supplied set is used as given.
            return tempThreatItemWhiteList.stream().filter
                    (twl ->
                            twl.getWatchlistEntryType()
                                    == WatchlistEntryType.PATH)
                    .peek(x -> LOGGER.trace("Filtered Values {}", x))
                    .anyMatch((twl) -> computeIsThreatItemPathWatchListed(entries,
                            twl.getRealm(),
                            twl.getPrintableRuleString())
                    );
        }
    }
    
    /**
     * This extracts the matched WL Rules across the set of Watchlist entries
     *
     * @param item
     * @param type
     *
     * @param watchListEntries to run the get WL matches against
     * @return
     */
    private List<WatchlistEntry> getWLMatches(
            ThreatItem item, WatchlistType type,
            Set<WatchlistEntry> watchListEntries) {
        // compute watchlist items
        Set<WatchlistEntry> generatedEntries = generatedWatchlistItems(item, type);

        // Exact hits are stored entries equal to an entry derived from the item. The intersection
        // is a new collection, so the additions below leave both inputs unchanged.
        Collection<WatchlistEntry> matches
                = CollectionUtils.intersection(watchListEntries,
                        generatedEntries);

        // Process rules add entries that equality alone cannot find, taken from the given set.
        if (item instanceof CTProcessInstance) {
            matches.addAll(getProcessWLMatches((CTProcessInstance) item,
                    type, watchListEntries));
        }

        // User matches here also require the entry's list type to equal type, unlike
        // isUserWLMatch.
        if (item instanceof CTUser) {
            matches.addAll(getUserWLMatches((CTUser) item, type, watchListEntries));
        }
        // The item's collection supplies the incident name that scopes realm-specific path
        // entries.
        com.dorrolia.df.cybertriage.core.datamodel.Collection session = item.getCollection();

        // And apply elimination up for WatchList Entries that have 
        // only path Specificity 
        return Stream.concat(
                matches.stream(),
                watchListEntries.stream()
                        .filter(e -> !matches.contains(e))
                        .filter(e -> {
                            // An entry applies to every incident if its realm is null or empty,
                            // and otherwise only to the item's incident. With session incident X,
                            // realms null, "" and X pass, while realm Y is dropped.
                            return e.getRealm() == null 
                                || e.getRealm().isEmpty() 
                                || e.getRealm().equals(session.getIncidentName());
                        })
                        .filter(e -> e.getWatchlistEntryType()
                                == WatchlistEntryType.PATH)
                        .peek(e -> LOGGER.trace
                                ("Get ALL Matches attempting match on {}", e))
                        .filter(e -> {
                            // For badlists, an entry flagged for program-run checking only matches
                            // file-correlated items that ran; see programRunCheck.
                            if (!programRunCheck(e, item, type)) {
                                return false;
                            }

                            // The stored entry's path predicate is tested against the lowercased
                            // rule string of each PATH entry derived from the item; one hit is
                            // enough.
                            return generatedEntries.stream()
                                    //Restrict me based on the rule string
                                    //Specificity path
                                    .filter(umItem -> umItem.getWatchlistEntryType()
                                            == WatchlistEntryType.PATH)
                                    //Lowercase it to make it case insensitive
                                    //Folder paths
                                    .anyMatch(umItem -> e.isPathPredicateMatch(umItem.getPrintableRuleString().toLowerCase()));

                        })
                        .peek(e -> LOGGER.trace("Matched {} ", e))
        )
                .collect(Collectors.toList());
    }

    private List<WatchlistEntry> getProcessWLMatches(CTProcessInstance entry, WatchlistType type) {
        return getProcessWLMatches(entry, type,
                getActiveWatchlistEntriesSet(type));
    }

    /**
     * Returns the PROCESS entries in the set that match the instance, scoped by realm to the
     * instance's incident as in getWLMatches. The type argument does not filter anything, so the
     * set alone decides which list is searched.
     */
    private List<WatchlistEntry> getProcessWLMatches(
            CTProcessInstance entry,
            WatchlistType type,
            Set<WatchlistEntry> entries) {
        List<WatchlistEntry> results = new ArrayList<>();

        com.dorrolia.df.cybertriage.core.datamodel.Collection session = entry.getCollection();
        List<WatchlistEntry> processEntries = entries.stream()
                .filter(e -> e.getWatchlistEntryType()
                        .equals(WatchlistEntryType.PROCESS))
                // filter only entries in current session.
                .filter(e -> {
                    return e.getRealm() == null 
                        || e.getRealm().isEmpty() 
                        || e.getRealm().equals(session.getIncidentName());
                }
                        )
                .collect(Collectors.toList());
        // Returns early when no process entries apply; either way the result is a modifiable list.
        if (processEntries.isEmpty()) {
            return results;
        }
        for (WatchlistEntry wlEntry : processEntries) {
            if (isProcessWLMatch(entry, wlEntry)) {
                results.add(wlEntry);
            }
        }
        return results;
    }

    private boolean isProcessWLMatch(CTProcessInstance processInstance,
            WatchlistEntry wlEntry) {
        // Process name and user must match before any parent rule is considered.
        if (!processPathAndUserMatch(processInstance, wlEntry)) {
            return false;
        }
        // now compare the parent process
        if (wlEntry.getParentProcess() != null
                && !wlEntry.getParentProcess().isEmpty()) {

            // An entry with a parent criterion fails a full match when the instance has no parent;
            // isPartialMatch reports that case instead.
            if (processInstance.getParent() == null) {
                return false;
            }
            // The parent's path is preferred, with its display name used when the path is null or
            // empty. If neither is available the rule cannot be checked, and the match fails.
            String parentPath = processInstance.getParent().getPath();
            if (parentPath == null || parentPath.isEmpty()) {
                parentPath = processInstance.getParent().getDisplayName();
            }

            if (parentPath == null || parentPath.isEmpty()) {
                return false;
            }

            // Both sides are lowercased, so the parent test is a case-insensitive substring test.
            parentPath = parentPath.toLowerCase();

            // A should-match value of "true" requires the parent to contain the text; any other
            // value requires it not to. For criterion "explorer" and parent path
            // c:\windows\explorer.exe, "true" passes and "false" rejects.
            if (wlEntry.getParentProcessShouldMatch()
                    .equals("true")) {
                if (parentPath.contains(wlEntry.getParentProcess()
                        .toLowerCase()) == false) {
                    return false;
                }
            } else {
                // parent process must not match
                if (parentPath.contains(wlEntry.getParentProcess()
                        .toLowerCase()) == true) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Shared path and user check for process watchlist matching
     *
     * @param processInstance
     * @param wlEntry
     * @return
     */
    private static boolean processPathAndUserMatch(CTProcessInstance processInstance,
            WatchlistEntry wlEntry) {

        // An entry without a process name never matches a process, so the name is required for
        // process rules.
        if (wlEntry.getProcessName() != null && !wlEntry.getProcessName().isEmpty()) {

            // Path with display-name fallback, the same as for the parent.
            String processPath = processInstance.getPath();
            if (processPath == null || processPath.isEmpty()) {
                processPath = processInstance.getDisplayName();
            }

            if (processPath == null || processPath.isEmpty()) {
                return false;
            }

            processPath = processPath.toLowerCase();
            // Case-insensitive substring test: criterion "cmd" matches
            // c:\windows\system32\cmd.exe.
            if (processPath.contains(wlEntry.getProcessName().toLowerCase()) == false) {
                return false;
            }

            // User is optional. When set, it must equal the process user ID ignoring case, not
            // merely appear inside it.
            if (wlEntry.getUser() != null && !wlEntry.getUser().isEmpty()) {
                if (!wlEntry.getUser().equalsIgnoreCase(processInstance.getUserID())) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * A partial match uses the same type, realm and name/user rules as a full match, but the entry
     * names a parent process and the instance has no parent. In that case the parent rule can
     * neither pass nor fail. Every other case, a full match included, returns false.
     */
    public static boolean isPartialMatch(WatchlistEntry wlEntry, ThreatItem threatItem) {
        if (!(threatItem instanceof CTProcessInstance)) {
            return false;
        }
        if (wlEntry.getWatchlistEntryType() != WatchlistEntryType.PROCESS) {
            return false;
        }
        // The realm rule mirrors getProcessWLMatches: a null or empty realm applies to every
        // incident.
        if (wlEntry.getRealm() != null && !wlEntry.getRealm().isEmpty()
                && !wlEntry.getRealm().equals(threatItem.getCollection().getIncidentName())) {
            return false;
        }
        CTProcessInstance processInstance = (CTProcessInstance) threatItem;

        // check if the path matches
        boolean pathUserMatch = processPathAndUserMatch(processInstance, wlEntry);
        if (!pathUserMatch) {
            return false;
        }
        // now check if the parent process fields are present.
        if ((wlEntry.getParentProcess() != null && !wlEntry.getParentProcess().isEmpty()) && processInstance.getParent() == null) {
            // we have to report it as a potential match
            return true;
        }
        return false;
    }

    /**
     * Non-process items give an empty list. Otherwise the result holds every entry in the set for
     * which isPartialMatch holds.
     */
    public List<WatchlistEntry> getPartialBlacklistMatches(ThreatItem threatItem, Set<WatchlistEntry> entries) {
        if (!(threatItem instanceof CTProcessInstance)) {
            return Collections.EMPTY_LIST;
        }

        return entries.stream()
                .filter(e -> e.getWatchlistEntryType() == WatchlistEntryType.PROCESS)
                .filter(e -> isPartialMatch(e, threatItem))
                .collect(Collectors.toList());
    }

    private boolean programRunCheck(WatchlistEntry match,
            ThreatItem threatItemEntry, WatchlistType type) {
        // Goodlist matches never depend on whether a program ran.
        if (type == WatchlistType.Goodlist) {
            return true;
        }
        // A flagged badlist entry requires FileCorrelatedThreat items to have run. Items of other
        // types pass because there is no run state to check.
        if (match.getProgramRunCheck()) {
            LOGGER.trace("Program Run Check . WL Entry , Threat Item ");
            if (threatItemEntry instanceof FileCorrelatedThreat) {
                return ((FileCorrelatedThreat) threatItemEntry).isRun();
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Builds entries that stand for the item under the list type. Callers compare them by equality
     * with stored entries and use the PATH ones' rule strings as the item's path text. A new set
     * is built on every call.
     */
    private Set<WatchlistEntry> generatedWatchlistItems(ThreatItem entry,
            WatchlistType type) {
        // This is the general essence of something i would want to memoize
        // since i never change this
        Set<WatchlistEntry> tempThreatItemWhiteList
                = new WatchlistEntry.Builder().build(entry,
                        type, true);
        return tempThreatItemWhiteList;
    }

    /**
     * Add a badlist hit analysis result to the threat item, unless one with
     * the same comment is already present
     *
     * @param threatItem Threat Item with reference to BLOB
     * @param userComment
     * @param score
     */
    public static void applyBlacklistToThreatItemAndDatabase(ThreatItem threatItem, String userComment, CTScore score) {
        // Skips the write when the item already has a BADLIST_HIT result whose description equals
        // this comment, so propagating the same entry twice adds no duplicate.
        if (threatItem.getAnalysisResults().stream()
                .anyMatch(cd -> cd.getType().equals(CTAnalysisResultType.BADLIST_HIT)
                && cd.getDescription().equals(userComment))) {
            return;
        }

        // Records the hit with the caller's score and with the comment as its description.
        AnalysisResultsManager.getInstance()
                .addAnalysisResultToThreatItem(threatItem,
                        CTAnalysisResultType.BADLIST_HIT, score, userComment);
    }

       /**
     * Add a goodlist hit analysis result to the threat item
     *
     * @param threatItem Threat Item with reference to BLOB
     * @param userComment
     */
    public static void applyWhitelistToThreatItemAndDatabase(ThreatItem threatItem, String userComment) {
        // Goodlist hits always carry CTScore.NONE_MANUAL and are not checked for duplicates.
        AnalysisResultsManager.getInstance()
                .addAnalysisResultToThreatItem(threatItem,
                        CTAnalysisResultType.GOODLIST_HIT, CTScore.NONE_MANUAL, userComment);
    }

    /**
     * This is JFX depenendent code which when invoked starts a task
     *
     *
     * @param entry
     * @param incidentName
     * @param currentSession
     * @throws com.dorrolia.df.cybertriage.exception.AppException
     */
    void propagateBlacklistEntry(final WatchlistEntry entry,
            String incidentName,
            com.dorrolia.df.cybertriage.core.datamodel.Collection currentSession)
            throws AppException {

        // Only badlist entries are propagated; any other entry is logged and ignored.
        if (entry.getWatchlistType() != WatchlistType.Badlist) {
            LOGGER.error("Call to propagateBlacklistEntry() with whitelist entry");
            return;
        }

        // With neither an incident nor a session there is no scope to search.
        if (null == incidentName && null == currentSession) {
            // No incident is selected
            return;
        }

        List<com.dorrolia.df.cybertriage.core.datamodel.Collection> sessions = new ArrayList<>();
        // An incident name takes precedence over the session, and every collection of that
        // incident is searched. An unknown incident leaves sessions empty, and the method returns
        // below.
        if (null != incidentName) {
            Optional<Incident> oinc = CachedIncidents.get()
                    .getIncident(incidentName);
            if (oinc.isPresent()) {
                sessions.addAll(
                        IncidentManager.getInstance()
                                .listCollections(oinc.get().getIncidentId())
                );
            }

        } else {
            sessions.add(currentSession);
        }

        // constructQueriesWithWhereClause needs at least one session to build its collection
        // filter, so the method returns before reaching it.
        if (sessions.isEmpty()) {
            return;
        }

        // Holds one query per data type, and a later put for the same type replaces the earlier
        // one. An entry type with no case below leaves the map empty, so the task finds nothing to
        // do.
        Map<DataTypeName, QueryData> queryMap = new HashMap<>();

        switch (entry.getWatchlistEntryType()) {
            // Hash entries are searched only by MD5, and only among files.
            case HASH: {
                final List<DataTypeName> dataTypeNames
                        = Arrays.asList(DataTypeName.FILE);
                List<String> fieldNames
                        = Arrays.asList(FieldName.MD5_HASH.toString());
                queryMap = constructQueries(dataTypeNames, fieldNames,
                        entry.getMd5(), sessions);
            }
            break;
            // IP values are looked for in three fields across five data types, with one LIKE per
            // field on the same value.
            case IP: {
                final List<DataTypeName> dataTypeNames
                        = Arrays.asList(DataTypeName.ARP_CACHE_ENTRY,
                                DataTypeName.DNS_CACHE_ENTRY,
                                DataTypeName.HOST,
                                DataTypeName.ROUTING_TABLE_ENTRY,
                                DataTypeName.NW_CONNECTION_DESCRIPTOR);
                List<String> fieldNames
                        = Arrays.asList(FieldName.REMOTE_IP.toString(),
                                FieldName.LOCAL_IP.toString(),
                                FieldName.IP_ADDRESS.toString());
                queryMap = constructQueries(dataTypeNames, fieldNames,
                        entry.getIpAddress(), sessions);
            }
            break;
            case HOSTNAME: {
                final List<DataTypeName> dataTypeNames
                        = Arrays.asList(DataTypeName.DNS_CACHE_ENTRY,
                                DataTypeName.NW_CONNECTION_DESCRIPTOR,
                                DataTypeName.EVENT,
                                DataTypeName.ROUTING_TABLE_ENTRY,
                                DataTypeName.HOST);
                List<String> fieldNames
                        = Arrays.asList(FieldName.REMOTE_HOST_NAME.toString(),
                                FieldName.LOCAL_HOST_NAME.toString(),
                                FieldName.ORIGINAL_HOST_NAME.toString());
                queryMap = constructQueries(dataTypeNames, fieldNames,
                        entry.getHostname(), sessions);
            }
            break;
            case PROCESS: {
                final List<DataTypeName> dataTypeNames
                        = Arrays.asList(DataTypeName.PROCESS);

                // Process, task and user searches use one LIKE with the entry's text wrapped in %,
                // so "cmd" becomes %cmd%.
                String processQueryStr = "path.toLowerCase() LIKE ?";
                queryMap = constructQueriesWithWhereClause(dataTypeNames,
                        processQueryStr,
                        Arrays.asList("%" + entry.getProcessName() + "%"),
                        sessions);
            }
            break;
            case SCHEDULED_TASK: {
                final List<DataTypeName> dataTypeNames
                        = Arrays.asList(DataTypeName.CONFIG_ITEM);

                String taskQueryStr = "name.toLowerCase() LIKE ?";
                queryMap = constructQueriesWithWhereClause(dataTypeNames,
                        taskQueryStr,
                        Arrays.asList("%" + entry.getTaskName() + "%"), sessions);
            }
            break;
            case USER_ID: {
                final List<DataTypeName> dataTypeNames
                        = Arrays.asList(DataTypeName.USER);

                String usrQueryStr = "name.toLowerCase() LIKE ?";
                queryMap = constructQueriesWithWhereClause(dataTypeNames,
                        usrQueryStr,
                        Arrays.asList("%" + entry.getUser() + "%"), sessions);
            }
            break;
            case URL: {
                final List<DataTypeName> dataTypeNames
                        = Arrays.asList(DataTypeName.WEB_ARTIFACT);
                List<String> fieldNames = Arrays.asList(FieldName.URL.toString());
                queryMap = constructQueries(dataTypeNames, fieldNames,
                        entry.getURL(), sessions);
            }
            break;
            case PORT: {
                final List<DataTypeName> dataTypeNames
                        = Arrays.asList(DataTypeName.NW_CONNECTION_DESCRIPTOR);
                List<String> fieldNames = Arrays.asList(FieldName.LOCAL_PORT.toString());
                // The port is turned into text so it can use the LIKE-based builder; port 80
                // becomes %80%.
                queryMap = constructQueries(dataTypeNames, fieldNames,
                        String.valueOf(entry.getLocalPort()), sessions);
            }
            break;
            case PATH: {
                final List<DataTypeName> dataTypeNames;

                // Program-run entries look only at events and processes; other path entries also
                // search files.
                if (entry.getProgramRunCheck()) {
                    dataTypeNames = Arrays.asList(DataTypeName.EVENT,
                            DataTypeName.PROCESS);
                } else {
                    dataTypeNames = Arrays.asList(DataTypeName.EVENT,
                            DataTypeName.PROCESS,
                            DataTypeName.FILE);
                }

                // Each fragment of the pattern becomes a LIKE on the path, and all of them must
                // hold. For fragments "windows" and "temp", the clause is (path.toLowerCase() LIKE
                // ? AND path.toLowerCase() LIKE ?) with params %windows% and %temp%.
                List<String> fragments
                        = WatchlistEntry.getPatternFragments(entry.getPathSubstring());
                String pathStr = "";
                String descStr = "";
                List<String> params = new ArrayList<>();
                for (String f : fragments) {
                    if (!pathStr.isEmpty()) {
                        pathStr += " AND path.toLowerCase() LIKE ?";
                        descStr += " AND description.toLowerCase() LIKE ?";
                    } else {
                        pathStr += "path.toLowerCase() LIKE ?";
                        descStr += "description.toLowerCase() LIKE ?";
                    }
                    params.add("%" + f + "%");
                }
                pathStr = "(" + pathStr + ")";
                descStr = "(" + descStr + ")";

                // add special case for event logs and scheduled tasks
                String taskStr = "type='Scheduled Task' and actions contains" + pathStr;
                // Config items match either on their description or, for scheduled tasks, on their
                // actions. Both halves reuse the fragment placeholders, so the parameter list is
                // doubled: two fragments give four parameters, description ones first, then action
                // ones.
                String fullConfigQuery = "(" + descStr + " OR (" + taskStr + "))";
                List<String> fullConfigParams = new ArrayList<>(params);
                fullConfigParams.addAll(params);

                // The path clause applies to EVENT and PROCESS, and to FILE when program-run
                // checking is off.
                queryMap = constructQueriesWithWhereClause(dataTypeNames,
                        pathStr,
                        params,
                        sessions);
                queryMap.putAll(constructQueriesWithWhereClause(Arrays.asList(DataTypeName.CONFIG_ITEM),
                        fullConfigQuery,
                        fullConfigParams,
                        sessions));

                // With no wildcard and no program-run check, putAll replaces the FILE query set
                // above with an exact path comparison. The \Q and \E markers are stripped and the
                // path lowercased, so \Qc:\tmp\a.exe\E is looked up as c:\tmp\a.exe.
                if (!entry.getPathSubstring().contains("*")) {
                    if (!entry.getProgramRunCheck()) {
                        String exactPath = entry.getPathSubstring()
                                .replaceAll("\\\\Q", "")
                                .replaceAll("\\\\E", "")
                                .toLowerCase();

                        // Add an option to only run the file check on an exact 
                        // path match, since there won't be events or processes
                        // to correlate
                        queryMap.putAll(constructQueriesWithWhereClause(Arrays.asList(DataTypeName.FILE),
                                "(path=?)",
                                Arrays.asList(exactPath),
                                sessions));
                    }
                }

            }
            break;
        }

        // The task gets the current session's collection id, or null when no session was passed.
        // It is submitted as always cancellable.
        Task<Void> blTask = getBlacklistProgagationTask(queryMap, entry);
        Long collectionId = currentSession != null ? currentSession.getCollectionId() : null;
        SessionTasksAdmin.getInstance().submitTask(blTask,
                collectionId, true,
                SessionTasksAdmin.CancelTaskType.ALWAYS_CANCELLABLE);
    }

    /**
     * Handle items in iteratively
     *
     * @param queryMap
     * @param entry
     * @return
     */
    private static Task<Void> getBlacklistProgagationTask(final Map<DataTypeName, QueryData> queryMap, final WatchlistEntry entry) {
        // Runs on a background thread. The progress total is twice the number of queries: the
        // first half covers query steps and the second half covers per-item comparisons.
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {

                updateTitle("Propagating new blacklist entries");

                int totalSteps = queryMap.size() * 2;
                int queryStep = 0;
                // An empty query map skips all work, and done still fires the completion event.
                if (!queryMap.keySet().isEmpty()) {

                    // step 1: report progress per query type
                    List<ThreatItem> prelimMatches = new ArrayList<>();

                    for (DataTypeName type : queryMap.keySet()) {
                        // Cancellation is checked before each step and leaves the remaining steps
                        // undone.
                        if (isCancelled()) {
                            break;
                        }
                        updateProgress(queryStep++, totalSteps);
                        updateMessage("Running database queries (" + queryStep + " of " + queryMap.size() + ")");
                        long start = Instant.now().toEpochMilli();
                        LOGGER.info("{} query finished in {}", type.toString(), Instant.now().toEpochMilli() - start);
                    }

                    // Step 2: run regex comparison against items
                    long start = Instant.now().toEpochMilli();
                    int itemStep = 0;
                    int totalItems = prelimMatches.size();
                    for (ThreatItem threatItem : prelimMatches) {
                        if (isCancelled()) {
                            break;
                        }
                        // Maps item progress into the second half of the bar. With 3 queries,
                        // totalSteps is 6 and queryStep ends at 3; with 4 items at itemStep 2,
                        // this gives 3 + 12 / 8 = 4 by integer division.
                        int temp = queryStep + (itemStep * totalSteps) / (2 * totalItems);
                        updateProgress(temp, totalSteps);
                        updateMessage("Processing potential matches (" + (itemStep + 1) + " of " + totalItems + ")");

                        itemStep++;
                        // Full badlist matching against the current active entries decides between
                        // a hit and a partial hit. From this entry, an item gets at most one of
                        // the two.
                        List<WatchlistEntry> currentEntries = WatchlistEntryManager.get().getWatchlistMatches(threatItem, WatchlistType.Badlist);
                        if (currentEntries.contains(entry)) {
                            // A full match gets a NOTABLE hit, and
                            // applyBlacklistToThreatItemAndDatabase skips it if an identical
                            // comment is already recorded.
                            applyBlacklistToThreatItemAndDatabase(threatItem, entry.getUserComment(), CTScore.NOTABLE);
                        } else if (isPartialMatch(entry, threatItem)) {
                            // Partial process matches, where the parent could not be checked, get
                            // a LIKELY_NOTABLE partial-hit result.
                            AnalysisResultsManager.getInstance()
                                    .addAnalysisResultToThreatItem(threatItem,
                                            CTAnalysisResultType.BADLIST_PARTIAL_HIT,
                                            CTScore.LIKELY_NOTABLE, entry.getUserComment());
                        }
                    }

                    LOGGER.info("Finished secondary comparisons in {}", Instant.now().toEpochMilli() - start);
                }

                return null;
            }

            @Override
            protected void failed() {
                // Failures are logged here; done shows them to the user.
                LOGGER.error("Error during fx task Execution ", getException());
            }

            @Override
            protected void done() {
                super.done();
                // The completion event fires whether the task succeeded, failed or was cancelled.
                CyberDbEvents.fireBlacklistUpdateComplete();
                if (!isCancelled()) {
                    // get rethrows any failure from call, which produces the error dialog. done
                    // may run off the JavaFX thread, so the dialog is posted with
                    // Platform.runLater.
                    try {
                        get();
                    } catch (Exception ex) {
                        LOGGER.warn("Error while updatine items", ex);
                        Platform.runLater(() -> {
                            DialogUtils.newExceptionAlert("Error while updating items", ex)
                                    .show();
                        });
                    }
                }
            }

        };
    }

    /**
     * Construct a query , add scope specific query parts and turn it into a
     * query data object.
     *
     * @param dataTypes
     * @param fieldNames
     * @param value
     * @param sessions
     * @return
     */
    private static Map<DataTypeName, QueryData> constructQueries(
            List<DataTypeName> dataTypes,
            List<String> fieldNames,
            String value,
            List<com.dorrolia.df.cybertriage.core.datamodel.Collection> sessions) {

        String whereClause = "";
        List<String> params = new ArrayList<>();
        for (String f : fieldNames) {
            if (!whereClause.isEmpty()) {
                whereClause += " OR ";
            }
            whereClause += "(" + f + ".toLowerCase() LIKE ?)";
            params.add("%" + value + "%");
        }
        // The whole OR group is wrapped in parentheses so the session filter's AND applies to all
        // of it.
        return constructQueriesWithWhereClause(dataTypes, "(" + whereClause + ")", params, sessions);
    }

    /**
     * Construct a query , add scope specific query parts and turn it into a
     * query data object.
     *
     * @param dataTypes
     * @param whereClause   with ? placeholders
     * @param whereClauseParams
     * @param sessions
     * @return
     */
    private static Map<DataTypeName, QueryData> constructQueriesWithWhereClause(
            List<DataTypeName> dataTypes,
            String whereClause,
            List<String> whereClauseParams,
            List<com.dorrolia.df.cybertriage.core.datamodel.Collection> sessions) {

        // The collection filter is an OR of one placeholder per session, joined to the caller's
        // clause with AND. Parameters follow placeholder order, session ids first and then the
        // caller's values, so two sessions and one field give [id1, id2, %x%].
        String sessionPart = "";
        // Aggregate parameters for a nice long join query
        List<String> fullParams = new ArrayList<>();

        for (com.dorrolia.df.cybertriage.core.datamodel.Collection s : sessions) {
            if (!sessionPart.isEmpty()) {
                sessionPart += " OR ";
            }

            sessionPart += FieldName.COLLECTION_ID + "=?";
            fullParams.add(s.getCollectionId().toString());
        }

        sessionPart = "(" + sessionPart + ")";

        whereClause = "(" + sessionPart + " AND " + whereClause + ")";
        fullParams.addAll(whereClauseParams);

        // Construct the queries
        Map<DataTypeName, QueryData> resultMap = new HashMap<>();
        // Every data type gets the same clause and shares the same parameter list object.
        for (DataTypeName d : dataTypes) {
            String fullQuery = "select from " + d.toString() + " where " + whereClause;
            resultMap.put(d, new QueryData(fullQuery, fullParams));
        }
        return resultMap;
    }

 
    /**
     * Matches any USER_ID entry in the set, regardless of list type. The entry's user text is used
     * as a regular expression that must match the whole user ID, so "adm.*" matches admin but
     * "adm" does not.
     */
    private boolean isUserWLMatch(CTUser ctUser, Set<WatchlistEntry> entries) {
        String userId = ctUser.getUserID();

        //Return a list of entries 
        List<WatchlistEntry> eL = entries.stream()
                .filter(wl -> wl.getWatchlistEntryType()
                == WatchlistEntryType.USER_ID)
                .collect(Collectors.toList());

        for (WatchlistEntry watchlistEntry : eL) {
            if (userId.matches(watchlistEntry.getUser())) {
                return true;
            }

        }
        return false;
    }

    /**
     * Like isUserWLMatch, but the entry's list type must also equal type, and every match is
     * returned rather than stopping at the first.
     */
    private Collection<? extends WatchlistEntry> getUserWLMatches(CTUser ctUser, WatchlistType type, Set<WatchlistEntry> entries) {
        String userId = ctUser.getUserID();
        List<WatchlistEntry> eL = entries.stream()
                .filter(wl -> wl.getWatchlistType() == type)
                .filter(wl -> wl.getWatchlistEntryType()
                == WatchlistEntryType.USER_ID)
                .filter(wl -> userId.matches(wl.getUser()))
                .collect(Collectors.toList());
        return eL;
    }

    /**
     * This class will construct SQL prepares statement and store parameters for
     * it.
     *
     */
    private static class QueryData {

        /**
         * A prepared query and its parameters, kept in placeholder order.
         */
        String prepStatement = "";
        List<String> params = new ArrayList<>();;

        QueryData() {
        }

        /**
         * Keeps the given list itself, so data types built in one call share a single list.
         */
        QueryData(String s, List<String> params) {
            this.prepStatement = s;
            this.params = params;
        }

        void setStatement(String s) {
            this.prepStatement = s;
        }

        void setParams(List<String> params) {
            this.params = params;
        }

        String getPrepStatement() {
            return prepStatement;
        }

        List<String> getParams() {
            return params;
        }
    }

    /**
     *
     * @param entryIds Remove whitelist Entry
     * @param fireReloadEvent
     * @throws org.sleuthkit.datamodel.TskCoreException
     */
    void removeWatchlistEntry(List<String> entryIds, Boolean fireReloadEvent)
            throws TskCoreException {
        // Only ids present in memory are acted on; unknown ids are ignored silently.
        List<WatchlistEntry> matches
                = this.allWatchlistEntries.stream()
                .filter(wl -> entryIds.contains(wl.getWatchlistId()))
                .collect(Collectors.toList());
        delete(matches);
        // The reload is optional, so a caller removing several batches can fire it once at the
        // end.
        if (fireReloadEvent) {
            CyberDbEvents.fireWatchlistReloadNeeded();
        }
    }

    /**
     * Delete a watchlist entry based on the watchlist ID
     *
     * @param matches
     * @throws TskCoreException
     */
    private void delete(List<WatchlistEntry> matches) throws TskCoreException {
        // Rebuild the path cache, this will invalidateAll and update on the
        // lookup.
        this.isThreatItemPathWatchListed.invalidateAll();

        // The path cache is cleared above before any change, so later lookups recompute against
        // the entries that remain.
        for (WatchlistEntry matchedEntry : matches) {
            // Table and row key are taken from the id that add built.
            WatchlistEntryType entryType = WatchlistEntryType
                    .stringToEnum(splitWatchlistId(matchedEntry
                            .getWatchlistId()).getKey()
                    );

            Long watchlistId = splitWatchlistId(matchedEntry
                    .getWatchlistId()).getValue();

            // Entries in any state other than UNKNOWN or USER_ENTERED, presets among them, are
            // kept as rows and in memory but marked PRESET_DISABLED. The active-set filters
            // exclude that state, and addWatchlistEntry can later re-enable it. No transaction is
            // passed to these statements.
            if (matchedEntry.getState() != WatchlistState.UNKNOWN
                    && matchedEntry.getState()
                    != WatchlistState.USER_ENTERED) {
                matchedEntry.setState(WatchlistState.PRESET_DISABLED);
                dbProvider.executeUpdate("UPDATE " + WatchListTable.fromEntryType(entryType) .toString()
                        + " SET " + FieldName.STATE.toString() + " = '" 
                        + WatchlistState.PRESET_DISABLED.toString() + "'  " 
                        + " WHERE watchlist_id =  ?",
                        ps -> ps.setLong(1, watchlistId)
                );
            } else {
                // UNKNOWN and USER_ENTERED entries are deleted from their table and from the
                // in-memory set.
                dbProvider.executeUpdate("DELETE FROM "
                        +  WatchListTable.fromEntryType(entryType).toString()
                        + " WHERE watchlist_id = ?",
                        ps -> ps.setLong(1, watchlistId));
                // Very important remove from in memory set
                allWatchlistEntries.remove(matchedEntry);
            }

        }
    }

    /**
     *
     * get only watchlist entries of a specific type
     *
     * @param type
     * @return Get the whitelist entries of one entry type.
     */
    public List<WatchlistEntry> getWhitelistEntriesByType(WatchlistEntryType type) {
        // Includes PRESET_DISABLED goodlist entries, since it filters all entries rather than only
        // active ones.
        return this.getAllWatchlistEntries(WatchlistType.Goodlist)
                .stream()
                .filter(t -> type == t.getWatchlistEntryType())
                .collect(Collectors.toList());
    }

    /**
     * Get all in-memory watchlist entries of the given list type
     *
     * @param type
     * @return
     */
    Set<WatchlistEntry> getAllWatchlistEntries(WatchlistType type) {
        // Returns a new set, so callers can iterate or change it without affecting the shared set;
        // disabled presets are included.
        return this.allWatchlistEntries.stream().filter(i->i.getWatchlistType()==type)
                .collect(Collectors.toSet());
    }

    /**
     * Filter the active WL entries set
     *
     * @param type
     * @return
     */
    private Set<WatchlistEntry> getActiveWatchlistEntriesSet(WatchlistType type) {
        // Active means any state except PRESET_DISABLED. This set feeds matching and the path
        // cache loader.
        return this.allWatchlistEntries.stream().filter(i -> i.getWatchlistType() == type)
                .filter(i -> i.getState() != WatchlistState.PRESET_DISABLED)
                .collect(Collectors.toSet());
    }

    /**
     * Get copy of watchlist entries with state different from
     * PRESET_DISABLED
     *
     * @param type
     * @return
     */
    List<WatchlistEntry> getActiveWatchlistEntries(WatchlistType type) {
        // Same filter as the set variant, returned as a new list.
        return this.allWatchlistEntries.stream().filter(i -> i.getWatchlistType() == type)
                .filter(i -> i.getState() != WatchlistState.PRESET_DISABLED)
                .collect(Collectors.toList());
    }

    /**
     * Synchronized so that concurrent reloads do not interleave their clear and fill. The path
     * cache is cleared after the fill, so new lookups see the reloaded entries.
     */
    private synchronized void reloadFromDatabase() throws TskCoreException {
        allWatchlistEntries.clear();
        allWatchlistEntries.addAll(load());
        //Invalidate path caches with every item enter 
        //of a one or from load
        this.isThreatItemPathWatchListed.invalidateAll();
    }

    /**
     * Receives reload events from the global event bus, which this instance joins in its
     * constructor. After a successful reload both list-changed events fire; on a database error
     * the failure is only logged and neither event fires.
     */
    @Subscribe
    public void handle(WatchlistReloadNeeded event) {
        try {
            reloadFromDatabase();
            CyberDbEvents.fireBlackListChanged();
            CyberDbEvents.fireWhiteListChanged();
        } catch (TskCoreException ex) {
            LOGGER.error("Error handling watchlist reload event", ex);
        }
    }

    /**
     * Load items from all watchlist tables of the database
     *
     * @return
     * @throws TskCoreException
     */
    private List<WatchlistEntry> load() throws TskCoreException {
        List<WatchlistEntry> entryList = new ArrayList<>();
        // Reads each table once, including the shared path table, so PATH and PATH_SIMPLE rows
        // come from a single query.
        for (WatchListTable tableName : WatchListTable.values()) {
            entryList.addAll(dbProvider.executeQueryString(
                    "SELECT * FROM " + tableName.toString(),
                    resultSet -> {
                        List<WatchlistEntry> _temp = new ArrayList<>();
                        ResultSetMetaData md = resultSet.getMetaData();
                        int columns = md.getColumnCount();
                        while (resultSet.next()) {
                            // Each row becomes a map from column name to value for the builder.
                            // The builder may return several entries per row, and all of them are
                            // kept.
                            Map<String, Object> row = new HashMap<>();
                            for (int i = 1; i <= columns; ++i) {
                                row.put(md.getColumnName(i), resultSet.getObject(i));
                            }
                            Set<WatchlistEntry> entries
                                    = new WatchlistEntry.Builder()
                                    .build(row);
                            for (WatchlistEntry entry : entries) {
                                _temp.add(entry);
                            }
                        }
                        return _temp;
                    }
            ));
        }
        return entryList;
    }

    /**
     * Given a watchlist ID split into watchlist Entry & ID
     *
     * @param watchlistId
     * @return
     */
    public final static Pair<String, Long> splitWatchlistId(String watchlistId) {
        // The type is the text before the first underscore and the id the text after it, so
        // HASH_42 gives (HASH, 42). The id part must parse as a long.
        String watchlistEntryType = watchlistId.split("_")[0];
        Long id = Long.valueOf(watchlistId.split("_")[1]);
        return new Pair<>(watchlistEntryType, id);
    }

    /**
     * Load the entries of a list type from the database, excluding preset
     * disabled ones
     * <p>
     *
     * @param type
     * @return
     */
    public Set<WatchlistEntry> loadCurrentWatchlistEntriesFromDb(WatchlistType type) throws TskCoreException {
        // Reads the tables fresh rather than the in-memory set, and leaves out PRESET_DISABLED
        // entries.
        return load().stream()
                .filter(i -> i.getWatchlistType() == type)
                .filter(i -> !i.getState().equals(WatchlistState.PRESET_DISABLED))
                .collect(Collectors.toSet());
    }

    /**
     * Get singlton instance
     *
     * @return
     */
    public static WatchlistEntryManager get() {
        // Client-mode processes get an IllegalAccessError. Otherwise the instance is returned,
        // which is null until initialize has run.
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            throw new IllegalAccessError("Direct Access to Watchlist Entry Manager is not permitted from Client.");
        }

		return INSTANCE;
    }

    /**
     * Later calls are ignored, so the first DBProvider stays in use for the life of the process.
     */
    public static synchronized void initialize(DBProvider dbProvider) throws TskCoreException {
        if (INSTANCE == null) {
            INSTANCE = new WatchlistEntryManager(dbProvider);
        }
    }

    /**
     * Loads all tables once before registering for events, so the first reload event finds a
     * filled set.
     */
    private WatchlistEntryManager(DBProvider dbProvider) throws TskCoreException {
        this.dbProvider = dbProvider;

        // Initialize the watchlist entry store.
        this.allWatchlistEntries = Collections
                .newSetFromMap(new ConcurrentHashMap<>());
        this.allWatchlistEntries.clear();
        this.allWatchlistEntries.addAll(load());
        //Register with App Global Eventbus
        GlobalEventManager.get().registerEventSubscriber(this);
    }

    /**
     * Add the preset watchlist entries when the database has no watchlist
     * version or an older one than the app.
     *
     * @param dbWatchlistVersion Version of watch list items present in db
     * @param currentAppBuildVersion The last started app version
     * @return
     * @throws TskCoreException 
     *
     */
    public Boolean setUpWatchlistItems(
            VersionString dbWatchlistVersion,
            VersionString currentAppBuildVersion) throws TskCoreException {
        //If the version is larger than the older version
        //Load first instance of db 
        if (Objects.isNull(dbWatchlistVersion)
                || currentAppBuildVersion
                .compareTo(dbWatchlistVersion) > 0) {
            // Presets are inserted when the database has no watchlist version or an older one.
            // Presets already present in the in-memory set are skipped, and their state is kept.
            try {
                // Goodlist presets are inserted before badlist ones, each batch through add with
                // one transaction per entry type. A failure in either batch returns false and
                // skips the reload below. For example, a database at 2.5.0 with an app at 3.1.0
                // gets presets, while equal versions skip this block.
                this.add(GoodlistPresetList.get().stream().filter(e -> !allWatchlistEntries.contains(e)).collect(Collectors.toList()));
                this.add(BadListPresetList.get().stream().filter(e -> !allWatchlistEntries.contains(e)).collect(Collectors.toList()));
            } catch (TskCoreException ex) {
                LOGGER.error("Error adding preset watchlist entries", ex);
                return false;
            }
        }

        VersionString _from2 = new VersionString("3.0.0");
        if (!Objects.isNull(dbWatchlistVersion)
                && dbWatchlistVersion.compareTo(_from2) < 0) {

        }

        // Replaces the in-memory set with the table contents and clears the path cache, whether or
        // not presets were added.
        reloadFromDatabase();
        return true;
    }

    /**
     * Enumeration indicating the different Watchlist tables.
     *
     */
    public static enum WatchListTable {
        /**
         * Each constant's toString gives its table name, which the SQL in this class uses
         * directly.
         */
        HASH("ct_watchlist_hash"),
        IP_ADDRESS("ct_watchlist_ip"),
        HOSTNAME("ct_watchlist_hostname"),
        PROCESS("ct_watchlist_process"),
        SCHEDULED_TASK("ct_watchlist_scheduled_task"),
        USER_ID("ct_watchlist_user"),
        URL("ct_watchlist_url"),
        PORT("ct_watchlist_port"),
        PATH("ct_watchlist_path");

        private final String tableName;

        WatchListTable(String tableName) {
            this.tableName = tableName;
        }

        @Override
        public String toString() {
            return tableName;
        }

        /**
         * Given the entry type , this will return the table to pick from
         *
         * @param entryType
         * @returns Watchlist table that the entry type corresponds to
         */
        public final static WatchListTable fromEntryType(WatchlistEntryType entryType) {
            // PATH and PATH_SIMPLE share the path table; an entry type with no case gives null.
            switch (entryType) {
                case HASH:
                    return HASH;
                case IP:
                    return IP_ADDRESS;
                case HOSTNAME:
                    return HOSTNAME;
                case PROCESS:
                    return PROCESS;
                case SCHEDULED_TASK:
                    return SCHEDULED_TASK;
                case USER_ID:
                    return USER_ID;
                case URL:
                    return URL;
                case PORT:
                    return PORT;
                case PATH:
                case PATH_SIMPLE:
                    return PATH;
                default:
                    return null;
            }
        }
    }
}
