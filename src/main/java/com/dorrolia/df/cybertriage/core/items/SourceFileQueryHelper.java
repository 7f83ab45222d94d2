/*
 * Collects the object IDs of files in one data source of a session's case database that sit at
 * known Windows artifact locations. These include startup traces, PowerShell history, prefetch,
 * the WMI repository, event logs, registry hives, hosts files, browser databases, recent-item
 * shortcuts and BITS queue files. getSourceFileIds runs one add method per artifact group. Each
 * add method passes SQL WHERE fragments to getAbstractFiles, which runs them inside a session
 * item-query activity and returns the matching files. Every add method writes into one shared set,
 * so a file matched by several queries is counted once.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.core.IncidentDatabaseProvider;
import com.dorrolia.df.cybertriage.core.SessionActivity;
import com.dorrolia.df.cybertriage.core.SessionTasksAdmin;
import com.dorrolia.df.cybertriage.core.items.cache.CachedOsConfigSettings;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.AbstractFile;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state: every method is static, and the only field is the logger.
 */
public class SourceFileQueryHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryHelper.class);

    /**
     * Returns the IDs in no particular order because they come from a HashSet. The list is empty
     * when nothing matches or every query fails, since a failed query is logged and yields no
     * files rather than throwing.
     */
    static public final List<Long> getSourceFileIds(Long collectionId, long dataSourceObjId) {
        LOGGER.debug("Starting to fetch source files. Session id: {}. Datasource Id: {} ", collectionId, dataSourceObjId);

        Set<Long> objIds = new HashSet<>();

        // The order of these calls does not change the result, because each call only adds to the
        // set.
        addStartupInfo(collectionId, dataSourceObjId, objIds);
        addUserAccessLogging(collectionId, dataSourceObjId, objIds);
        addPsreadlineHistory(collectionId, dataSourceObjId, objIds);
        addPrefetch(collectionId, dataSourceObjId, objIds);
        addWbem(collectionId, dataSourceObjId, objIds);
        addStartup(collectionId, dataSourceObjId, objIds);
        addEvt(collectionId, dataSourceObjId, objIds);
        addRegistry(collectionId, dataSourceObjId, objIds);
        addHosts(collectionId, dataSourceObjId, objIds);
        addWebDatabases(collectionId, dataSourceObjId, objIds);
        addRecentFiles(collectionId, dataSourceObjId, objIds);
        addBitsDatabase(collectionId, dataSourceObjId, objIds);

        LOGGER.debug("Found {} source files. Session id: {}. Datasource Id: {} ", objIds.size(), collectionId, dataSourceObjId);
        return new ArrayList<>(objIds);
    }

    private static void addStartupInfo(Long collectionId, long dataSourceObjId, Set<Long> objIds) {
        // Each fragment compares lowercased columns with lowercase literals, so matching ignores
        // case. The folder literals end with a slash to match the stored parent paths, which
        // addHosts also relies on.
        List<AbstractFile> results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) = '/windows/system32/wdi/logfiles/startupinfo/' AND LOWER(extension) = 'xml'");
        // The isFile filter drops matching entries that are not regular files, such as
        // directories, before their IDs are added.
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
    }

    private static void addUserAccessLogging(Long collectionId, long dataSourceObjId, Set<Long> objIds) {
        List<AbstractFile> results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) = '/windows/system32/logfiles/sum/' AND LOWER(extension) = 'mdb'");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
    }

    private static void addPsreadlineHistory(Long collectionId, long dataSourceObjId, Set<Long> objIds) {
        // In LIKE, the underscore in '%_history.txt' is itself a one-character wildcard, so a name
        // only needs at least one character before "history.txt". The % in the path stands for any
        // user folder name.
        List<AbstractFile> results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) LIKE '/users/%/appdata/roaming/microsoft/windows/powershell/psreadline/' AND LOWER(name) LIKE '%_history.txt'");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
    }

    private static void addPrefetch(Long collectionId, long dataSourceObjId, Set<Long> objIds) {
        // Takes every regular file directly in the prefetch folder, whatever its extension.
        List<AbstractFile> results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) = '/windows/prefetch/'");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
    }

    private static void addWbem(Long collectionId, long dataSourceObjId, Set<Long> objIds) {
        // The OR is wrapped in parentheses because getAbstractFiles appends the fragment after the
        // data source and md5 conditions with AND. Without them, the second alternative would
        // bypass those conditions.
        List<AbstractFile> results = getAbstractFiles(collectionId, dataSourceObjId, "(LOWER(parent_path) = '/windows/system32/wbem/repository/' OR LOWER(parent_path) = '/windows/system32/wbem/repository/fs/')");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
    }

    /**
     * Queries three folder layouts separately: the machine-wide startup folder, per-user startup
     * folders, and the older per-user layout under documents and settings. Only .lnk files count.
     */
    private static void addStartup(Long collectionId, long dataSourceObjId, Set<Long> objIds) {
        //all users
        List<AbstractFile> results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) = '/programdata/microsoft/windows/start menu/programs/startup/' AND LOWER(extension) = 'lnk'");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
        //Win7+
        results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) LIKE '/users/%/appdata/roaming/microsoft/windows/start menu/programs/startup/' AND LOWER(extension) = 'lnk'");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
        //XP
        results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) LIKE '/documents and settings/%/start menu/programs/startup/' AND LOWER(extension) = 'lnk'");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
    }

    private static void addEvt(Long collectionId, long dataSourceObjId, Set<Long> objIds) {
        // Takes legacy .evt logs from the config folder and .evtx logs from winevt/logs. Each
        // extension only counts in its own folder.
        List<AbstractFile> results = getAbstractFiles(collectionId, dataSourceObjId, "((LOWER(parent_path) = '/windows/system32/config/' AND LOWER(extension) = 'evt') OR (LOWER(parent_path) = '/windows/system32/winevt/logs/' AND LOWER(extension) = 'evtx'))");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
    }

    private static void addRegistry(Long collectionId, long dataSourceObjId, Set<Long> objIds) {
        // The trailing % in 'usrclass.dat%' also picks up files whose names extend the hive name,
        // such as companion files stored beside it.
        List<AbstractFile> results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) LIKE '/users/%/appdata/local/microsoft/windows/' AND LOWER(name) LIKE 'usrclass.dat%'");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
        results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) LIKE '/documents and settings/%/local settings/application data/microsoft/windows/' AND LOWER(name) LIKE 'usrclass.dat%'");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
        // Matches ntuser.dat-prefixed names at any depth under a profile root, not only directly
        // in it. Overlap with the earlier queries is absorbed by the set.
        results = getAbstractFiles(collectionId, dataSourceObjId, "(LOWER(parent_path) LIKE '/users/%' OR LOWER(parent_path) LIKE '/documents and settings/%') AND LOWER(name) LIKE 'ntuser.dat%'");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
        // These prefix matches also take any other file in the config folder whose name starts
        // with system, software or default.
        results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) = '/windows/system32/config/' AND (LOWER(name) LIKE 'system%' OR LOWER(name) LIKE 'software%' OR LOWER(name) LIKE 'default%')");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
    }

    /**
     * Looks in the hosts folder named by the session's OS config setting. It falls back to the
     * standard drivers/etc folder when the setting is missing or blank.
     */
    private static void addHosts(Long collectionId, long dataSourceObjId, Set<Long> objIds) {
        //use the OS config setting for the folder
        Optional<CTOsConfigSetting> hostsFileSetting = CachedOsConfigSettings.get().getOsConfigSetting(collectionId, CTOsConfigSetting.OsConfigSetting.HOSTS_FILE);

        // An absent setting becomes "", which the blank check below sends to the default folder.
        String hostFileDir = hostsFileSetting.isPresent() ? hostsFileSetting.get().getStringValue() : "";

        String queryStr;
        if (StringUtils.isNotBlank(hostFileDir)) {
            // Adds the trailing slash that parent_path comparisons need. For example, a setting of
            // "/Windows/System32/drivers/etc" becomes "/windows/system32/drivers/etc/" after
            // lowercasing.
            if (hostFileDir.endsWith("/") == false) {
                hostFileDir += "/";
            }
            // escape quotes so the folder value cannot break out of the SQL literal
            queryStr = "LOWER(parent_path) = '" + hostFileDir.toLowerCase(Locale.ENGLISH).replace("'", "''") + "' ";
        } else {
            queryStr = "LOWER(parent_path) = '/windows/system32/drivers/etc/' ";
        }

        // Both branches end in a space, so this appends the test for hosts and lmhosts to
        // whichever folder test was chosen.
        queryStr += " AND (LOWER(name) = 'hosts' OR LOWER(name) = 'lmhosts')";

        List<AbstractFile> results = getAbstractFiles(collectionId, dataSourceObjId, queryStr);
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
    }

    private static void addWebDatabases(Long collectionId, long dataSourceObjId, Set<Long> objIds) {
        // Matches history, cookies and bookmarks files under any path containing a /default/
        // segment or a segment starting with "profile". This query is therefore not limited to
        // user profiles.
        List<AbstractFile> results = getAbstractFiles(collectionId, dataSourceObjId, "(LOWER(parent_path) LIKE '%/default/%' OR LOWER(parent_path) LIKE '%/profile%') AND (LOWER(name) = 'history' OR LOWER(name) = 'cookies' OR LOWER(name) = 'bookmarks')");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
        // Covers web cache .dat files in each user's webcache folder, plus spartan.edb at one
        // fixed package path under each user.
        results = getAbstractFiles(collectionId, dataSourceObjId, "((LOWER(parent_path) LIKE '/users/%/appdata/local/microsoft/windows/webcache/' AND LOWER(name) LIKE 'webcachev%' AND LOWER(extension) = 'dat') OR (LOWER(parent_path) LIKE '/users/%/appdata/local/packages/microsoft.microsoftedge_8wekyb3d8bbwe/ac/microsoftedge/user/default/datastore/data/nouser1/120712-0049/dbstore/' AND LOWER(name) = 'spartan.edb'))");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
        // The SQL matches profiles folders at any depth. The stream below then keeps only files
        // whose parent path begins with /users/ or /documents and settings/.
        results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) LIKE '%/mozilla/firefox/profiles/%' AND (LOWER(name) = 'places.sqlite' OR LOWER(name) = 'cookies.sqlite')");
        //only keep files under user profile folders
        results.stream().filter(file -> file.isFile()).filter(file -> file.getParentPath().toLowerCase(Locale.ENGLISH).startsWith("/users/") || file.getParentPath().toLowerCase(Locale.ENGLISH).startsWith("/documents and settings/")).forEach((AbstractFile file) -> objIds.add(file.getId()));
        results = getAbstractFiles(collectionId, dataSourceObjId, "(LOWER(parent_path) LIKE '/documents and settings/%' OR LOWER(parent_path) LIKE '/users/%') AND  LOWER(name) = 'index.dat'");
        // index.dat is too common a name to match by folder alone. The SQL only narrows the search
        // to profile roots, and each file's lowercase full path is then tested against the regular
        // expressions below; a file is kept when any of them matches.
        for (AbstractFile file : results) {
            // Parent paths end with a slash, so appending the name gives a full path. For example,
            // "/documents and settings/u/cookies/index.dat" passes the first expression, because
            // [^/]* matches "u".
            String normalizedFullPath = file.getParentPath().toLowerCase(Locale.ENGLISH) + file.getName().toLowerCase(Locale.ENGLISH);
            // only index.dat files in the known browser folders are kept
            if ((normalizedFullPath.matches("^/documents and settings/[^/]*/cookies/index.dat$"))
                    || (normalizedFullPath.matches("^/documents and settings/[^/]*/local settings/temporary internet files/content.ie5/index.dat"))
                    || (normalizedFullPath.matches("^/documents and settings/[^/]*/local settings/history/history.ie5[/]?[^/]*/index.dat$"))
                    || (normalizedFullPath.matches("^/documents and settings/[^/]*/userdata/index.dat$"))
                    || (normalizedFullPath.matches("^/users/[^/]*/appdata/roaming/microsoft/windows/cookies/?[^/]*/index.dat$"))
                    || (normalizedFullPath.matches("^/users/[^/]*/appdata/local/microsoft/windows/history/history.ie5/?.*/index.dat$"))
                    || (normalizedFullPath.matches("^/users/[^/]*/appdata/local/microsoft/windows/temporary internet files/?[^/]*/content.ie5/index.dat$"))
                    || (normalizedFullPath.matches("^/users/[^/]*/appdata/roaming/microsoft/internet explorer/userdata/?[^/]*/index.dat$"))) {
                objIds.add(file.getId());
            }
        }
        // Takes text cookie files from per-user cookie folders. LOWER(name) LIKE '.%' keeps only
        // names that begin with a dot.
        results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) LIKE '/documents and settings/%/cookies/' AND  LOWER(name) LIKE '.%' AND LOWER(extension) = 'txt'");

        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
        // The roaming cookies pattern ends in '/%', so its subfolders count too, while inetcookies
        // must be the direct parent.
        results = getAbstractFiles(collectionId, dataSourceObjId, "(LOWER(parent_path) LIKE '/users/%/appdata/roaming/microsoft/windows/cookies/%' OR  LOWER(parent_path) LIKE '/users/%/appdata/local/microsoft/windows/inetcookies/') AND  LOWER(name) LIKE '.%' AND LOWER(extension) = 'txt'");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
        // '%/favorites/' matches a favorites folder anywhere, so the stream below restricts
        // results to profile roots, as the profiles query above does.
        results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) LIKE '%/favorites/' AND LOWER(name) LIKE '.%' AND LOWER(extension) = 'url'");
        //only keep files under user profile folders
        results.stream().filter(file -> file.isFile()).filter(file -> file.getParentPath().toLowerCase(Locale.ENGLISH).startsWith("/users/") || file.getParentPath().toLowerCase(Locale.ENGLISH).startsWith("/documents and settings/")).forEach((AbstractFile file) -> objIds.add(file.getId()));
    }

    private static void addBitsDatabase(Long collectionId, long dataSourceObjId, Set<Long> objIds) {
        // Takes qmgr.db, edb.log and qmgr*.dat from both the newer and the older all-users
        // downloader folders.
        List<AbstractFile> results = getAbstractFiles(collectionId, dataSourceObjId, "((LOWER(parent_path) LIKE '/programdata/microsoft/network/downloader/' OR LOWER(parent_path) LIKE '/documents and settings/all users/application data/microsoft/network/downloader/') AND  (LOWER(name) = 'qmgr.db' OR LOWER(name) = 'edb.log' OR (LOWER(name) LIKE 'qmgr%' AND LOWER(extension) = 'dat')))");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
    }

    /**
     * Takes shortcut files in per-user recent folders, with one query for each profile layout.
     */
    private static void addRecentFiles(Long collectionId, long dataSourceObjId, Set<Long> objIds) {
        //win7+
        List<AbstractFile> results = getAbstractFiles(collectionId, dataSourceObjId, "(LOWER(parent_path) LIKE '/users/%/appdata/roaming/microsoft/windows/recent/' OR LOWER(parent_path) LIKE '/users/%/appdata/roaming/microsoft/office/recent/') AND  LOWER(extension) = 'lnk'");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
        //XP
        results = getAbstractFiles(collectionId, dataSourceObjId, "LOWER(parent_path) LIKE '/documents and settings/%/recent/' AND  LOWER(extension) = 'lnk'");
        results.stream().filter(file -> file.isFile()).forEach((AbstractFile file) -> objIds.add(file.getId()));
    }

    /**
     * Runs one WHERE fragment against the session's case database and returns the matching files.
     * It returns an empty list if the query activity cannot start or the query throws.
     */
    static private List<AbstractFile> getAbstractFiles(Long collectionId, long dataSourceObjId, String queryStr) {
        LOGGER.debug("Starting to fetch abstract files. Session id: {}. Datasource Id: {}. Query: ", collectionId, dataSourceObjId, queryStr);

        // Registers each query as its own ITEM_QUERY activity for the session, so one
        // getSourceFileIds call opens and closes an activity for every query it runs.
        SessionActivity sessionActivity = new SessionActivity(collectionId, SessionActivity.Task.ITEM_QUERY, null);
        // When the activity cannot start, nothing is queried and the try block is never entered,
        // so no end call is made for it.
        if (!SessionTasksAdmin.sessionItemQueryStart(sessionActivity)) {
            LOGGER.warn("Failed to start get items query.");
            return Collections.emptyList();
        }
        try {
            SleuthkitCase caseDb = IncidentDatabaseProvider.getInstance().getTskCaseForCollection(collectionId);
            // Inserts the fragment unparenthesized after the data source and md5 conditions, so
            // only files with a recorded MD5 are returned. Callers must therefore parenthesize any
            // OR alternatives in their fragments.
            return caseDb.findAllFilesWhere(String.format(
                    " data_source_obj_id = %d AND md5 IS NOT NULL AND %s", dataSourceObjId, queryStr));
        } catch (TskCoreException ex) {
            // Logs the failure together with the exception. Execution then runs the finally block
            // and falls through to the empty list below.
            LOGGER.error("Failed to get items for session {} for data source {} with query {}",
                    collectionId, dataSourceObjId, queryStr, ex);
        } finally {
            // Runs after both a return and an exception, so every activity that started is ended
            // once.
            SessionTasksAdmin.sessionItemQueryEnd(sessionActivity);
        }

        return Collections.emptyList();
    }

}
