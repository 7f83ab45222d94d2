/*
 * Pulls browser history, bookmarks, downloads and cookies out of Firefox profile databases found
 * among collected files. process checks each collected CTFile path against the places.sqlite and
 * cookies.sqlite patterns, copies the content to a temporary .sqlite file with extractFileContent,
 * and runs SQL queries against it through dbConnect. The rows go to the inherited
 * processWebHistory, processBookmarks, processDownloads and processCookies, which feed a
 * BufferedItemIngestConsumer. The consumer is then flushed and the temporary file deleted. startUp
 * must run before process, because the phase it stores is handed to every consumer.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.ingest.BufferedItemIngestConsumer;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirefoxArtifactExtractorModule extends WebArtifactExtractorModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    /**
     * The base class reaches this logger through getLogger, so its log lines carry this module's
     * name.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(FirefoxArtifactExtractorModule.class);
    // Ff web artifact paths. these paths are used to dtermine where the file is located
    private static final String FF_SQLITE_PLACES_PATTERN = "^/users/[^/]*/appdata/roaming/mozilla/firefox/profiles/[^/]*/places.sqlite$";
    /**
     * The patterns are anchored at both ends and written in lower case, and String.matches is
     * case-sensitive, so only lower-case paths match. Each [^/]* stands for exactly one path
     * segment, the user name or the profile folder, so
     * "/users/bob/appdata/roaming/mozilla/firefox/profiles/ab12.default/cookies.sqlite" matches.
     */
    private static final String FF_SQLITE_COOKIES_PATTERN = "^/users/[^/]*/appdata/roaming/mozilla/firefox/profiles/[^/]*/cookies.sqlite$";
    /**
     * Same files under the older "documents and settings" home layout; process accepts a path that
     * matches either layout.
     */
    private static final String FF_SQLITE_PLACES_PATTERN_XP = "^/documents and settings/[^/]*/application data/mozilla/firefox/profiles/[^/]*/places.sqlite$";
    private static final String FF_SQLITE_COOKIES_PATTERN_XP = "^/documents and settings/[^/]*/application data/mozilla/firefox/profiles/[^/]*/cookies.sqlite$";
    /**
     * Firefox stores visit times in microseconds, and dividing by 1000 gives milliseconds, so
     * 1,600,000,000,000,000 becomes 1,600,000,000,000. The correlated subquery follows from_visit
     * back to the earlier visit's place and returns its url as refURL, or null when there is none.
     * Rows come newest visit id first.
     */
    private static final String HISTORY_QUERY_STRING = "select (history.visit_date/1000) as dateAccessed, "
            + "history.visit_type as visitType, places.url as url , places.title, places.visit_count as visitCount, "
            + "(select  url  from moz_historyvisits hp, moz_places pref where hp.id = history.from_visit and hp.place_id = pref.id ) as refURL "
            + "from moz_historyvisits history , moz_places places where  places.id = history.place_id order by history.id desc";
    /**
     * Keeps only the annotation rows whose attribute name marks a download destination. The
     * annotation content is returned as path, and its two timestamps are scaled from microseconds
     * to milliseconds as in the history query.
     */
    private static final String DOWNLOADS_QUERY_STRING = "SELECT (lastModified/1000) AS dateAccessed, (dateAdded/1000) AS dateCreated, url, title, content AS path FROM moz_places, moz_annos , moz_anno_attributes  WHERE moz_places.id = moz_annos.place_id AND  moz_annos.anno_attribute_id = moz_anno_attributes.id AND moz_anno_attributes.name='downloads/destinationFileURI'";
    /**
     * The inner join drops bookmark rows whose fk has no matching moz_places row, so only
     * bookmarks that point at a URL come back.
     */
    private static final String BOOKMARKS_QUERY_STRING = "SELECT  (moz_places.last_visit_date/1000) as dateAccessed,  (moz_bookmarks.dateAdded/1000) AS dateCreated, url,moz_bookmarks.title  FROM moz_bookmarks INNER JOIN moz_places ON moz_bookmarks.fk=moz_places.id";
    /**
     * Returns one row per column of moz_cookies, each with a "name" entry; processCookiesSqliteDb
     * reads these rows to pick a query.
     */
    private static final String TABLE_INFO_MOZ_COOKIES = "PRAGMA table_info(moz_cookies)";
    /**
     * Grouping by host and path yields one row per host/path pair. The cookie path is returned
     * under the url alias.
     */
    private static final String COOKIES_QUERY_STRING_V1 = "select (lastAccessed/1000) AS dateAccessed, path as url , host,  (creationTime/1000) AS dateCreated from moz_cookies group by host, path having min(creationTime)";
    /**
     * Used when moz_cookies has no creationTime column, so no dateCreated is selected.
     */
    private static final String COOKIES_QUERY_STRING_V2 = "select (lastAccessed/1000) AS dateAccessed, path as url , host                                     from moz_cookies group by host, path having max(dateAccessed)";
    
    /**
     * Set by startUp and passed to every BufferedItemIngestConsumer built in process; stays null
     * if startUp has not run.
     */
    SessionPhase sessionProcessingPhase;
    
    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        // The cast fails if the context holds something other than a SessionPhase under "PHASE"; a
        // missing key leaves the field null.
        this.sessionProcessingPhase = (SessionPhase)context.get("PHASE");
    }

    @Override
    public Result process(final ThreatItem threatItem) {
        Result result = Result.SUCCESS;

        if (threatItem instanceof CTFile) {
            // process the history from places.sqlite db
            try {
                // Only content with COLLECTED status is parsed, since a temporary copy must be
                // extracted from it.
                if (((CTFile) threatItem).getFileContentStatus() == FileContentStatus.COLLECTED
                        && (((CTFile) threatItem).getPath().matches(FF_SQLITE_PLACES_PATTERN)
                        || ((CTFile) threatItem).getPath().matches(FF_SQLITE_PLACES_PATTERN_XP))) {
                    // extract the file from Cyber Triage DB
                    String dbFilePath = extractFileContent((CTFile) threatItem, ".sqlite");

                    // When extraction gives no path, the file is skipped and nothing is reported.
                    if (Objects.nonNull(dbFilePath)) {
                        // Create the ingest consumer, used to consume extracted web artifacts
                        BufferedItemIngestConsumer consumer = new BufferedItemIngestConsumer(threatItem.getCollectionId(), sessionProcessingPhase, "Firefox History");

                        // apply progress object on threatItem
                        consumer.consumeItem(DataTypeName.PROGRESS, this.getProgressObject("Processing Firefox web artifacts"));
                        // The finally block flushes buffered artifacts and removes the temporary
                        // copy even when a parser throws an unchecked exception.
                        try {
                            // create the sourceInfo objects
                            Map<String, Object> sourceInfo = new HashMap<String, Object>();
                            // The same map goes to the history, bookmarks and downloads parsers in
                            // turn.
                            sourceInfo.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.FILE.toString());
                            sourceInfo.put(FieldName.PATH.toString(), ((CTFile) threatItem).getPath());
                            // History, bookmarks and downloads each have their own catch, so a
                            // failure in one query is reported under its own code and the later
                            // ones still run.
                            try {
                                LOGGER.debug("Processing History from file {}", ((CTFile) threatItem).getPath());
                                processHistoryFromPlacesSqliteDb(dbFilePath, (CTFile) threatItem, consumer, sourceInfo);
                            } catch (IOException | SQLException ex) {
                                LOGGER.error("Cyber Triage Error : WEB_FF_110. Error processing firefox history artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER,
                                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                        threatItem.getCollectionId(),
                                        "Cyber Triage",
                                        "Error : WEB_FF_110"
                                        + ". Error processing firefox history artifacts: " + ((CTFile) threatItem).getPath() + "(" + ex.getLocalizedMessage() + ")",
                                        "Cyber Triage Error : WEB_FF_110"));
                            }
                            // process bookmarks from places.sqlite DB
                            try {
                                LOGGER.debug("Processing Bookmarks from file {}", ((CTFile) threatItem).getPath());
                                processBookmarksFromPlacesSqliteDb(dbFilePath, (CTFile) threatItem, consumer, sourceInfo);
                            } catch (IOException | SQLException ex) {
                                LOGGER.error("Cyber Triage Error : WEB_FF_120. Error processing firefox bookmarks artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER,
                                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                        threatItem.getCollectionId(),
                                        "Cyber Triage",
                                        "Error : WEB_FF_120"
                                        + ". Error processing firefox bookmarks artifacts: " + ((CTFile) threatItem).getPath() + "(" + ex.getLocalizedMessage() + ")",
                                        "Cyber Triage Error : WEB_FF_120"));
                            }
                            // process the downloads from places.sqlite DB
                            try {
                                LOGGER.debug("Processing Downloads from file {}", ((CTFile) threatItem).getPath());
                                processDownloadsFromPlacesSqliteDb(dbFilePath, (CTFile) threatItem, consumer, sourceInfo);
                            } catch (IOException | SQLException ex) {
                                LOGGER.error("Cyber Triage Error : WEB_FF_130. Error processing firefox downloads web artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER,
                                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                        threatItem.getCollectionId(),
                                        "Cyber Triage",
                                        "Error : WEB_FF_130"
                                        + ". Error processing firefox downloads artifacts: " + ((CTFile) threatItem).getPath() + "(" + ex.getLocalizedMessage() + ")",
                                        "Cyber Triage Error : WEB_FF_130"));
                            }
                        } finally {
                            // flush the buffere web artifact queue
                            consumer.flush();
                            // delete the temporary file used to extract web artifacts
                            FileUtils.deleteQuietly(new File(dbFilePath));
                        }
                    }
                }
            } catch (IOException ex) {
                // Catches any IOException that escapes the inner handlers. It is reported under
                // one generic code, and the exception message is not included.
                LOGGER.error("Cyber Triage Error : WEB_FF_500. Error processing firefox web artifacts files", ex);
                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER,
                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                        threatItem.getCollectionId(),
                        "Cyber Triage",
                        "Error : WEB_FF_500"
                        + ". Error processing: " + ((CTFile) threatItem).getPath(),
                        "Cyber Triage Error : WEB_FF_500"));
            }
            // process the cookie from cookies.sqlite db
            try {

                // Same gate as for places.sqlite, but against the cookie patterns. A file that
                // matched above cannot match here.
                if (((CTFile) threatItem).getFileContentStatus() == FileContentStatus.COLLECTED
                        && (((CTFile) threatItem).getPath().matches(FF_SQLITE_COOKIES_PATTERN)
                        || ((CTFile) threatItem).getPath().matches(FF_SQLITE_COOKIES_PATTERN_XP))) {
                    // extract the file from Cyber Triage DB
                    String dbFilePath = extractFileContent((CTFile) threatItem, ".sqlite");

                    if (Objects.nonNull(dbFilePath)) {
                        // Create the ingest consumer, used to consume extracted web artifacts
                        BufferedItemIngestConsumer consumer = new BufferedItemIngestConsumer(threatItem.getCollectionId(), sessionProcessingPhase, "Firefox Cookies");
                        // apply progress object on threatItem
                        consumer.consumeItem(DataTypeName.PROGRESS, this.getProgressObject("Processing Firefox web artifacts"));
                        // As with places.sqlite, flushing and temporary-file deletion happen
                        // whatever the cookie parser does.
                        try {
                            // create the sourceInfo objects
                            Map<String, Object> sourceInfo = new HashMap<String, Object>();
                            sourceInfo.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.FILE.toString());
                            sourceInfo.put(FieldName.PATH.toString(), ((CTFile) threatItem).getPath());
                            try {
                                LOGGER.debug("Processing Cookies from file {}", ((CTFile) threatItem).getPath());
                                processCookiesSqliteDb(dbFilePath, (CTFile) threatItem, consumer, sourceInfo);
                            } catch (IOException | SQLException ex) {
                                LOGGER.error("Cyber Triage Error : WEB_FF_140. Error processing firefox cookie web artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER,
                                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                        threatItem.getCollectionId(),
                                        "Cyber Triage",
                                        "Error : WEB_FF_140"
                                        + ". Error processing firefox cookie artifacts: " + ((CTFile) threatItem).getPath() + "(" + ex.getLocalizedMessage() + ")",
                                        "Cyber Triage Error : WEB_FF_140"));
                            }

                        } finally {
                            // flush the buffere web artifact queue
                            consumer.flush();
                            // delete the temporary file used to extract web artifacts
                            FileUtils.deleteQuietly(new File(dbFilePath));
                        }
                    }
                }
            } catch (IOException ex) {
                LOGGER.error("Cyber Triage Error : WEB_FF_500. Error processing firefox web artifacts files", ex);
                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER,
                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                        threatItem.getCollectionId(),
                        "Cyber Triage",
                        "Error : WEB_FF_500"
                        + ". Error processing: " + ((CTFile) threatItem).getPath(),
                        "Cyber Triage Error : WEB_FF_500"));
            }
        }
        return result;
    }

    @Override
    public void shutdown() {
        // Nothing to release: process opens no state that outlives a call.
        return;
    }


    private void processHistoryFromPlacesSqliteDb(String dbFilePath, CTFile threatItem, BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws IOException, SQLException {
        List<Map<String, Object>> history;
        // dbConnect runs the query against the temporary copy and returns one map per row, keyed
        // by column alias.
        history = dbConnect(dbFilePath, HISTORY_QUERY_STRING);
        // add the sub type
        Map<String, Object> historySourceInfo = new HashMap<String, Object>(sourceInfo);
        // The copy keeps the shared map free of this sub type, so bookmarks and downloads, which
        // receive the same map next, do not see the history sub type.
        historySourceInfo.put(FieldName.SUB_TYPE.toString(), SourceInfo.SourceSubType.FIREFOX_HISTORY.toString());
        // process the web history
        processWebHistory( history, threatItem, historySourceInfo, consumer);
    }

    private void processDownloadsFromPlacesSqliteDb(String dbFilePath, CTFile threatItem, BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws IOException, SQLException {
        List<Map<String, Object>> downloads = dbConnect(dbFilePath, DOWNLOADS_QUERY_STRING);
        LOGGER.trace("Extracted download Items {}", downloads);
        // process the downloads
        processDownloads(downloads, threatItem, sourceInfo, consumer);
    }

    private void processBookmarksFromPlacesSqliteDb(String dbFilePath, CTFile threatItem, BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws IOException, SQLException {
        List<Map<String, Object>> _bookmarks = dbConnect(dbFilePath, BOOKMARKS_QUERY_STRING);
        // process the bookmarks
        processBookmarks(_bookmarks, threatItem, sourceInfo, consumer);
    }

    private void processCookiesSqliteDb(String dbFilePath, CTFile threatItem, BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws IOException, SQLException {

        List<Map<String, Object>> info = dbConnect(dbFilePath, TABLE_INFO_MOZ_COOKIES);
        // older cookie tables have a creationTime column, newer ones need the fallback query
        boolean isCreationtime = info.stream().flatMap(m -> m.entrySet().stream().filter(entry -> entry.getKey().equals("name"))).anyMatch(entry -> entry.getValue().equals("creationTime"));
        
        // For example, columns id, host, path, creationTime give true, and the V1 query, which
        // also selects dateCreated, is used. Without creationTime, V2 is used.
        String queryString = isCreationtime ? COOKIES_QUERY_STRING_V1 : COOKIES_QUERY_STRING_V2;
        List<Map<String, Object>> cookie = dbConnect(dbFilePath, queryString);
        LOGGER.trace("Extracted Cookie Items {}", cookie);
        // process the cookies 
        processCookies(cookie, threatItem, sourceInfo,  consumer);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Converts the integer visitType column from the history query into the shared visit-type enum
     * for the base class.
     */
    @Override
    protected CTWebArtifact.VisitType getVisitType(Integer type) {
        return CTWebArtifact.VisitType.getFireFoxVisitType(type);
    }

}
