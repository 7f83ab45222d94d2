/*
 * Turns Internet Explorer files collected from a host into web-artifact items: index.dat files
 * become history through the external pasco2 parser, cookie .txt files and favorites .url files
 * are read directly. The file path decides the branch, and because the three pattern groups end in
 * index.dat, txt and url, a path reaches at most one branch. Each branch extracts the content to a
 * local file, opens a labelled BufferedItemIngestConsumer, sends a progress item, parses, then
 * always flushes the consumer and deletes the local file. Failures are logged and reported through
 * CTErrorHandler rather than thrown, so process returns SUCCESS. startUp must run before process
 * because it sets the session phase every consumer is given.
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
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.dorrolia.df.cybertriage.process.Pasco2Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebArtifact Extractor ingest module.. processes files from IE History, Cookie and Bookmark
 *
 */
public class IEArtifactExtractorModule extends WebArtifactExtractorModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    /**
     * Handed to the inherited code through getLogger, so shared base-class messages are logged
     * under this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(IEArtifactExtractorModule.class);

    /**
     * Each pattern is applied with String.matches to the whole path, and matching is case
     * sensitive, so only paths in lowercase can match; [^/]* stands for exactly one folder, such
     * as the user profile folder.
     */
    private static final String IE_HISTORY_XP_COOKIES_PATTERN = "^/documents and settings/[^/]*/cookies/index.dat$"; //NON-NLS;

    private static final String IE_HISTORY_XP_CONTENT_PATTERN = "^/documents and settings/[^/]*/local settings/temporary internet files/content.ie5/index.dat$"; //NON-NLS

    /**
     * Allows index.dat directly under history.ie5 or one folder below it, e.g.
     * ".../history/history.ie5/mshist01/index.dat".
     */
    private static final String IE_HISTORY_XP_HISTORY_PATTERN = "^/documents and settings/[^/]*/local settings/history/history.ie5[/]?[^/]*/index.dat$"; //NON-NLS

    private static final String IE_HISTORY_XP_USERDATA_PATTERN = "^/documents and settings/[^/]*/userdata/index.dat$"; //NON-NLS

    private static final String IE_HISTORY_COOKIES_PATTERN = "^/users/[^/]*/appdata/roaming/microsoft/windows/cookies/?[^/]*/index.dat$"; //NON-NLS

    private static final String IE_HISTORY_HISTORY_PATTERN = "^/users/[^/]*/appdata/local/microsoft/windows/history/history.ie5/?.*/index.dat$"; //NON-NLS

    private static final String IE_HISTORY_CONTENT_PATTERN = "^/users/[^/]*/appdata/local/microsoft/windows/temporary internet files/?[^/]*/content.ie5/index.dat$"; //NON-NLS

    private static final String IE_HISTORY_USERDATA_PATTERN = "^/users/[^/]*/appdata/roaming/microsoft/internet explorer/userdata/?[^/]*/index.dat$"; //NON-NLS

    /**
     * Requires only that the path under the cookies folder end in txt, at any depth.
     */
    private static final String IE_COOKIES_XP_PATTERN = "^/documents and settings/[^/]*/cookies/.*.txt$"; //NON-NLS

    private static final String IE_COOKIES_PATTERN = "^/users/[^/]*/appdata/roaming/microsoft/windows/cookies/?[^/]*/.*.txt$"; //NON-NLS

    private static final String IE_COOKIES_INET_PATTERN = "^/users/[^/]*/appdata/local/microsoft/windows/inetcookies/.*.txt$"; //NON-NLS

    /**
     * Any .url file anywhere below the profile's favorites folder is treated as a bookmark.
     */
    private static final String IE_BOOKMARK_XP_PATTERN = "^/documents and settings/[^/]*/favorites/.*.url$"; //NON-NLS

    private static final String IE_BOOKMARK_PATTERN = "^/users/[^/]*/favorites/.*.url$"; //NON-NLS

    /**
     * Read from the context's "PHASE" entry in startUp and passed to every consumer that process
     * creates.
     */
    SessionPhase sessionProcessingPhase;

    @Override
    public void startUp(Context context) throws ModuleInitializeException {

        // The cast throws ClassCastException if the context holds a value of another type under
        // this key.
        sessionProcessingPhase = (SessionPhase) context.get("PHASE");

    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
    @Override
    protected CTWebArtifact.VisitType getVisitType(Integer type) {
        // Ignores the numeric type and always answers with the IE visit type.
        return CTWebArtifact.VisitType.getIEVisitType();
    }
    @Override
    public Result process(ThreatItem threatItem) {

        // Items that are not CTFile fall straight through to SUCCESS with no work done.
        if (threatItem instanceof CTFile) {

            // History branch: IOException from extraction or from parsing ends up in the outer
            // catch and is reported as WEB_IE_500.
            try {
                String filePath = ((CTFile) threatItem).getPath();
                // Only files whose content was actually collected can be parsed; other statuses
                // skip the branch silently.
                if (((CTFile) threatItem).getFileContentStatus() == FileContentStatus.COLLECTED
                        && (filePath.matches(IE_HISTORY_XP_COOKIES_PATTERN)
                        || filePath.matches(IE_HISTORY_COOKIES_PATTERN)
                        || filePath.matches(IE_HISTORY_XP_CONTENT_PATTERN)
                        || filePath.matches(IE_HISTORY_CONTENT_PATTERN)
                        || filePath.matches(IE_HISTORY_XP_HISTORY_PATTERN)
                        || filePath.matches(IE_HISTORY_HISTORY_PATTERN)
                        || filePath.matches(IE_HISTORY_XP_USERDATA_PATTERN)
                        || filePath.matches(IE_HISTORY_USERDATA_PATTERN))) {

                    // A null result skips parsing, but the progress item is still sent and the
                    // consumer is still flushed.
                    String indexFilePath = extractFileContent((CTFile) threatItem, ".dat");
                    BufferedItemIngestConsumer consumer = new BufferedItemIngestConsumer(threatItem.getCollectionId(), sessionProcessingPhase, "IE History");
                    // The progress item is queued before parsing, so it is sent even when the
                    // extracted path is null or parsing fails.
                    consumer.consumeItem(DataTypeName.PROGRESS, getProgressObject("Processing Internet Explorer web artifacts"));
                    try {

                        if (Objects.nonNull(indexFilePath)) {
                            // Process the file using pascofile utility
                            Map<String, Object> sourceInfo = new HashMap<>();
                            sourceInfo.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.FILE.toString());
                            sourceInfo.put(FieldName.PATH.toString(), ((CTFile) threatItem).getPath());
                            LOGGER.debug("Processing History from file {}", ((CTFile) threatItem).getPath());
                            try {

                                // Only InterruptedException is handled here; the finally block
                                // still runs before an IOException reaches the outer WEB_IE_500
                                // handler.
                                processHistoryFromIndexFile(indexFilePath, threatItem, consumer, sourceInfo);

                            } catch (InterruptedException ex) {
                                LOGGER.error("Cyber Triage Error : WEB_IE_100. Error processing Internet Explorer history artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, threatItem.getCollectionId(), "Cyber Triage", "Error : WEB_IE_100. Error processing InternetExplorer history artifacts: " + ((CTFile) threatItem).getPath() + "(" + ex.getLocalizedMessage() + ")", "Cyber Triage Error : WEB_IE_100"));

                            }
                        }
                    } finally {
                        // Flushing in finally hands over whatever was buffered even after a
                        // failure, and deleteQuietly accepts null or an already missing file
                        // without throwing.
                        consumer.flush();
                        FileUtils.deleteQuietly(Objects.isNull(indexFilePath) ? null : new File(indexFilePath));
                    }

                }
            } catch (IOException ex) {
                LOGGER.error("Cyber Triage Error : WEB_IE_500. Error processing Internet Explorer web artifacts files", ex);

                CTErrorHandler.handleErr(
                        new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER,
                                CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                threatItem.getCollectionId(),
                                "Cyber Triage",
                                "Error : WEB_IE_500. Error processing: " + ((CTFile) threatItem).getPath(),
                                "Cyber Triage Error : WEB_IE_500"));

            }

            // Cookie branch, run independently of the history branch above.
            try {
                String filePath = ((CTFile) threatItem).getPath();
                if (((CTFile) threatItem).getFileContentStatus() == FileContentStatus.COLLECTED
                        && (filePath.matches(IE_COOKIES_XP_PATTERN)
                        || filePath.matches(IE_COOKIES_PATTERN)
                        || filePath.matches(IE_COOKIES_INET_PATTERN))) {

                    String cookiesFilePath = extractFileContent((CTFile) threatItem, ".txt");
                    BufferedItemIngestConsumer consumer = new BufferedItemIngestConsumer(threatItem.getCollectionId(), sessionProcessingPhase, "IE Cookie");
                    consumer.consumeItem(DataTypeName.PROGRESS, getProgressObject("Processing Internet Explorer web artifacts"));
                    try {

                        if (Objects.nonNull(cookiesFilePath)) {
                            // Catches every Exception, so a read failure in processCookiesFromFile
                            // is reported as WEB_IE_110; only extraction failures reach the outer
                            // WEB_IE_500 handler.
                            try {

                                Map<String, Object> sourceInfo = new HashMap<>();
                                sourceInfo.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.FILE.toString());
                                sourceInfo.put(FieldName.PATH.toString(), ((CTFile) threatItem).getPath());
                                LOGGER.debug("Processing cookies from file {}", ((CTFile) threatItem).getPath());

                                processCookiesFromFile(cookiesFilePath, threatItem, consumer, sourceInfo);

                            } catch (Exception ex) {
                                LOGGER.error("Cyber Triage Error : WEB_IE_110. Error processing Internet Explorer cookie artifacts. File {}", ((CTFile) threatItem).getPath(), ex);

                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, threatItem.getCollectionId(), "Cyber Triage", "Error : WEB_IE_110. Error processing InternetExplorer cookie artifacts: " + ((CTFile) threatItem).getPath() + "(" + ex.getLocalizedMessage() + ")", "Cyber Triage Error : WEB_IE_110"));

                            }
                        }
                    } finally {
                        consumer.flush();
                        FileUtils.deleteQuietly(Objects.isNull(cookiesFilePath) ? null : new File(cookiesFilePath));
                    }
                }
            } catch (IOException ex) {
                LOGGER.error("Cyber Triage Error : WEB_IE_500. Error processing Internet Explorer web artifacts files", ex);

                CTErrorHandler.handleErr(
                        new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER,
                                CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                threatItem.getCollectionId(),
                                "Cyber Triage",
                                "Error : WEB_IE_500. Error processing: " + ((CTFile) threatItem).getPath(),
                                "Cyber Triage Error : WEB_IE_500"));

            }

            // Bookmark branch; extractFileContent runs outside the inner try, so its IOException
            // goes to WEB_IE_500, while parsing errors are caught below as WEB_IE_120.
            try {
                String filePath = ((CTFile) threatItem).getPath();
                if (((CTFile) threatItem).getFileContentStatus() == FileContentStatus.COLLECTED && (filePath.matches(IE_BOOKMARK_XP_PATTERN) || filePath.matches(IE_BOOKMARK_PATTERN))) {

                    String bookmarkFilePath = extractFileContent((CTFile) threatItem, ".url");
                    BufferedItemIngestConsumer consumer = new BufferedItemIngestConsumer(threatItem.getCollectionId(), sessionProcessingPhase, "IE Bookmark");
                    consumer.consumeItem(DataTypeName.PROGRESS, getProgressObject("Processing Internet Explorer web artifacts"));
                    try {

                        if (Objects.nonNull(bookmarkFilePath)) {
                            Map<String, Object> sourceInfo = new HashMap<>();
                            sourceInfo.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.FILE.toString());
                            sourceInfo.put(FieldName.PATH.toString(), ((CTFile) threatItem).getPath());
                            LOGGER.debug("Processing bookmark from file {}", ((CTFile) threatItem).getPath());

                            processbookmarkFromFile(bookmarkFilePath, threatItem, consumer, sourceInfo);
                        }
                    } catch (Exception ex) {
                        LOGGER.error("Cyber Triage Error : WEB_IE_120. Error processing Internet Explorer bookmark artifacts", ex);

                        CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, threatItem.getCollectionId(), "Cyber Triage", "Error : WEB_IE_110. Error processing InternetExplorer bookmark artifacts: " + ((CTFile) threatItem).getPath() + "(" + ex.getLocalizedMessage() + ")", "Cyber Triage Error : WEB_IE_120"));

                    } finally {
                        consumer.flush();
                        FileUtils.deleteQuietly(Objects.isNull(bookmarkFilePath) ? null : new File(bookmarkFilePath));
                    }

                }
            } catch (IOException ex) {
                LOGGER.error("Cyber Triage Error : WEB_IE_500. Error processing Internet Explorer web artifacts files", ex);

                CTErrorHandler.handleErr(
                        new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER,
                                CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                threatItem.getCollectionId(),
                                "Cyber Triage",
                                "Error : WEB_IE_500. Error processing: " + ((CTFile) threatItem).getPath(),
                                "Cyber Triage Error : WEB_IE_500"));

            }
        }

        // Returned whatever happened above, since every failure is reported through CTErrorHandler
        // instead of the result.
        return Result.SUCCESS;
    }

    @Override
    public void shutdown() {
    }

    /**
     * Runs pasco2 in history mode on the extracted index file and waits for its exit code through
     * ManagedProcessExecutor.call. The parsed records are read from the command object afterwards,
     * and warnings or error details are logged but never stop the records from being used.
     */
    private void processHistoryFromIndexFile(String indexFilePath, ThreatItem threatItem, BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws IOException, InterruptedException {
        Pasco2Command pascoCommand = new Pasco2Command.Builder()
                .indexFilePath(indexFilePath)
                .parseType("history")
                .build();

        ManagedProcessExecutor processExecutor = new ManagedProcessExecutor<>(pascoCommand, Optional.of(pascoCommand.getOutputParser()));
        Integer returncode = processExecutor.call();

        // A nonzero exit logs the error details; a zero exit logs any warnings instead.
        if (returncode != 0) {
            if (!pascoCommand.getErrorDetails().isEmpty()) {
                LOGGER.warn("Error while parsing the IE history file {}. Error Message: {}", ((CTFile) threatItem).getPath(), pascoCommand.getErrorDetails());
            }
        } else if (!pascoCommand.getWarningMessages().isEmpty()) {
            LOGGER.warn("Error while parsing the IE history file {}. Error Message: {}", ((CTFile) threatItem).getPath(), pascoCommand.getWarningMessages());
        }

        // Checked regardless of the exit code, so records parsed before a failure are still
        // ingested.
        if (!pascoCommand.getHistory().isEmpty()) {
            List<Map<String, Object>> history = pascoCommand.getHistory();
            // Copied so the subtype is added without changing the map the caller built.
            Map<String, Object> historySourceInfo = new HashMap<>(sourceInfo);
            historySourceInfo.put(FieldName.SUB_TYPE.toString(), SourceInfo.SourceSubType.IE_HISTORY.toString());
            processWebHistory(history, (CTFile) threatItem, historySourceInfo, consumer);
        }

    }

    /**
     * Builds one cookie record per file. The URL comes from the file's third line, read with the
     * platform default charset; a file of fewer than three lines yields an empty URL. Both dates
     * come from the file's own create and modify times, not from the cookie text.
     */
    private void processCookiesFromFile(String cookiesFilePath, ThreatItem threatItem, BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws IOException {
        List<String> fileContent = Files.readAllLines(new File(cookiesFilePath).toPath(), Charset.defaultCharset());

        String url = fileContent.size() > 2 ? fileContent.get(2) : ""; //Url is the third line in the file
        Long createdTime = ((CTFile) threatItem).getCreateDate();
        String tempDate = createdTime.toString();
        createdTime = Long.valueOf(tempDate);

        // The file's modify time is used as the cookie's last access time.
        Long lastAccessedTime = ((CTFile) threatItem).getModifyDate();
        lastAccessedTime = Long.valueOf(lastAccessedTime.toString());

        Map<String, Object> cookieMap = new HashMap<>();
        cookieMap.put(FieldName.URL.toString(), url);
        cookieMap.put(FieldName.ACCESS_DATE.toString(), lastAccessedTime);
        cookieMap.put(FieldName.CREATE_DATE.toString(), createdTime);

        processIECookie(cookieMap, (CTFile) threatItem, sourceInfo, consumer);
    }

    /**
     * Builds one bookmark from a .url file: the URL from its URL= line, and the title from the
     * file name without its last extension, e.g. "news.url" gives "news"; a name without a dot is
     * used whole.
     */
    private void processbookmarkFromFile(String bookmarkFilePath, ThreatItem threatItem, BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws IOException {

        String url = getURLFromBookMarkFile(bookmarkFilePath);
        String name = StringUtils.substringBeforeLast(((CTFile) threatItem).getFileName(), ".");
        Long createdTime = ((CTFile) threatItem).getCreateDate();
        String tempDate = createdTime.toString();
        createdTime = Long.valueOf(tempDate);

        Map<String, Object> bookMarkMap = new HashMap<>();
        bookMarkMap.put(FieldName.URL.toString(), url);
        bookMarkMap.put(FieldName.TITLE.toString(), name);
        bookMarkMap.put(FieldName.CREATE_DATE.toString(), createdTime);

        processIEBookMark(bookMarkMap, (CTFile) threatItem, sourceInfo, consumer);
    }

    /**
     * Tags the map as a cookie, normalises the URL, lets the inherited enrichArtifactInfo add file
     * and source details, then queues it on the consumer. The URL is removed and put back so the
     * normalised value replaces the raw one before enrichment.
     */
    protected void processIECookie(Map<String, Object> cookie, CTFile threatItem, Map<String, Object> sourceInfo, BufferedItemIngestConsumer consumer) throws IOException {
        cookie.put(FieldName.TYPE.toString(), CTWebArtifact.ArtifactType.COOKIE.toString());
        String url = (String) cookie.remove(FieldName.URL.toString());
        // Cookie domains may start with a dot; ".example.com" becomes "example.com".
        if (url.startsWith(".")) {
            url = url.substring(1);
        }

        if (Objects.nonNull(url)) {
            cookie.put(FieldName.URL.toString(), url);
        }
        enrichArtifactInfo(cookie, threatItem, sourceInfo);

        if (cookie.containsKey(FieldName.URL.toString())) {
            if (!url.startsWith("file://") && !url.startsWith("place:")) {
                consumer.consumeItem(DataTypeName.WEB_ARTIFACT, cookie);
            }
        } else {
            getLogger().warn("Invalid URL / Group");
        }

    }

    private String getURLFromBookMarkFile(String bookmarkFilePath) throws FileNotFoundException, IOException {
        BufferedReader br = new BufferedReader(new FileReader(new File(bookmarkFilePath)));
        String line;
        String url = "";
        try {
            while ((line = br.readLine()) != null) {
                if (line.startsWith("URL")) { //$NON-NLS-1$
                    url = line.substring(line.indexOf("=") + 1); //$NON-NLS-1$
                    break;
                }
            }
        } finally {
            br.close();
        }
        return url;
    }

    private void processIEBookMark(Map<String, Object> bookmark, CTFile threatItem, Map<String, Object> sourceInfo, BufferedItemIngestConsumer consumer) throws IOException {
        bookmark.put(FieldName.TYPE.toString(), CTWebArtifact.ArtifactType.BOOKMARK.toString());

        enrichArtifactInfo(bookmark, threatItem, sourceInfo);
        String url = (String) bookmark.get(FieldName.URL.toString());
        if (!url.startsWith("file://") && !url.startsWith("place:")) {
            consumer.consumeItem(DataTypeName.WEB_ARTIFACT, bookmark);
        }
    }

}
