/*
 * Finds Microsoft Edge browser artifacts among collected file items and turns them into web
 * history, cookie and bookmark records. For a file whose path matches a user's
 * WebCacheV01/16/24.dat, the file's content is extracted to a temporary file, and an external ESE
 * database export runs into a per-collection temp folder. The module then reads the tab-separated
 * container and cookie table exports and passes the rows to the inherited processWebHistory and
 * processCookies. A spartan.edb match follows the same export route, and its Favorites table rows
 * go to processBookmarks. startUp must run before process because each match builds its own
 * BufferedItemIngestConsumer from the sessionProcessingPhase field; that consumer is flushed and
 * the temporary file deleted in a finally block.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.SessionPhase;
import com.dorrolia.df.cybertriage.core.error.CTError;
import com.dorrolia.df.cybertriage.core.error.CTErrorHandler;
import com.dorrolia.df.cybertriage.core.error.ErrorSeverity;
import com.dorrolia.df.cybertriage.core.error.SessionErrorRecord;
import com.dorrolia.df.cybertriage.core.ingest.BufferedItemIngestConsumer;
import com.dorrolia.df.cybertriage.core.items.SessionErrorManager;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;
import com.dorrolia.df.cybertriage.process.ESEDbExportCommand;
import com.dorrolia.df.cybertriage.process.ManagedProcessExecutor;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This module extract Microsoft Edge related web artifacts like history/cookies from Webcache,
 * bookmark from spartan file
 *
 */
public class EdgeArtifactExtractorModule extends WebArtifactExtractorModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    /**
     * Handed out through getLogger so that the inherited extraction code logs under this class as
     * well.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EdgeArtifactExtractorModule.class);

    //Edge artifact databases
    private static final String EDGE_WEBCACHE_PATTERN = "^/users/[^/]*/appdata/local/microsoft/windows/webcache/webcachev(01|16|24).dat$";

    //Edge Spartan bookmarks database
    private static final String EDGE_SPARTAN_PATTERN = "^/users/[^/]*/appdata/local/packages/microsoft.microsoftedge_8wekyb3d8bbwe/ac/microsoftedge/user/default/datastore/data/nouser1/120712-0049/dbstore/spartan.edb$";

    //Edge History Prefix
    private static final String EDGE_KEYWORD_VISIT = "Visited:";

    //Edge (WebCacheV) Containers and HistoryStore Fixed Table Type Names

    private static final String EDGE_TABLE_TYPE_MSHIST01_PREFFIX = "MSHist";

    /**
     * Compared exactly, case-sensitively, with the Name column of Containers.txt. Only that file's
     * header row is lowercased, so the names keep their exported case.
     */
    private static final String EDGE_TABLE_TYPE_HISTORY = "History";
    /**
     * Matched as a substring of lowercased output file names, so any exported table whose file
     * name contains "cookie" in any case is read as a cookie table.
     */
    private static final String EDGE_TABLE_TYPE_COOKIE = "cookie";

    //Edge (WebCacheV) fixed table header names
    private static final String EDGE_HEAD_URL = "url";
    /**
     * All header constants are lowercase because every header row is lowercased before indexOf
     * looks a column up.
     */
    private static final String EDGE_HEAD_ACCESSTIME = "accessedtime";

    /**
     * Column of Containers.txt holding the container name that is used as the grouping key.
     */
    private static final String EDGE_HEAD_NAME = "name";
    /**
     * Cookie table column whose trimmed value is stored under the URL field.
     */
    private static final String EDGE_HEAD_PATH = "path";
    /**
     * Column of Containers.txt holding the id that becomes part of a Container_<id>.txt file name.
     */
    private static final String EDGE_HEAD_CONTAINER_ID = "containerid";

    /**
     * Favorites table column stored as the bookmark title.
     */
    private static final String EDGE_HEAD_TITLE = "title";

    //Edge (WebCacheV) cookie table header names
    private static final String EDGE_HEAD_RDOMAIN = "rdomain";
    /**
     * Cookie table column holding a FILETIME value as an unsigned decimal number.
     */
    private static final String EDGE_HEAD_LASTMOD = "lastmodified";

    //Edge webcache output file naming pattern to check 
    private static final String EDGE_CONTAINER_FILE_PREFIX = "Container_";
    /**
     * Together with the prefix this forms export file names, so id 12 maps to Container_12.txt in
     * the renamed output folder.
     */
    private static final String EDGE_CONTAINER_FILE_EXT = ".txt";
    /**
     * Table of containers that maps each container name to its ids; it is read again on each
     * history lookup.
     */
    private static final String EDGE_CONTAINTERS_FILE_NAME = "Containers.txt";

    //Edge spartan output file name
    private static final String EDGE_FAVORITE_FILE_NAME = "Favorites.txt";

    /**
     * Set only in startUp and passed to every consumer created in process, so process depends on
     * startUp having run first.
     */
    SessionPhase sessionProcessingPhase;

    /**
     * Supplies this class's logger to the base class.
     */
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Returns the IE visit type whatever type code is passed, so every Edge history row gets the
     * same visit type.
     */
    @Override
    protected CTWebArtifact.VisitType getVisitType(Integer type) {
        return CTWebArtifact.VisitType.getIEVisitType();
    }

    /**
     * Reads the phase stored under "PHASE" in the pipeline context and casts it to SessionPhase.
     */
    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        // retrieve the processing phase passed to the module
        sessionProcessingPhase = (SessionPhase) context.get("PHASE");
    }

    /**
     * Only CTFile items are examined; each is checked against both patterns in two independent try
     * blocks, so a failure in the first does not stop the second. Errors are logged and reported
     * through CTErrorHandler rather than returned, so the result is SUCCESS in every case that
     * returns.
     */
    @Override
    public Result process(ThreatItem threatItem) {
        if (threatItem instanceof CTFile) {
            try {
                // String.matches must match the whole path and is case-sensitive, so the path has
                // to be in the lowercase form the pattern uses, and the content must have been
                // collected.
                if (((CTFile) threatItem).getFileContentStatus() == FileContentStatus.COLLECTED
                        && ((CTFile) threatItem).getPath().matches(EDGE_WEBCACHE_PATTERN)) {

                    // Writes the item's content to a temporary .dat file for the export tool; the
                    // path may be null, which the code below checks.
                    String webcacheFilePath = extractFileContent((CTFile) threatItem, ".dat");
                    // The progress item is queued before any artifact, so it leads the buffered
                    // output of this file.
                    BufferedItemIngestConsumer consumer = new BufferedItemIngestConsumer(threatItem.getCollectionId(), sessionProcessingPhase, "Edge Bookmark");
                    consumer.consumeItem(DataTypeName.PROGRESS, getProgressObject("Processing Edge web artifacts"));

                    // The finally block runs on success, on a handled error and on an exception
                    // that propagates, so buffered items are always flushed and the temporary copy
                    // removed.
                    try {
                        if (Objects.nonNull(webcacheFilePath)) {
                            // Shared source description holding the type and the original evidence
                            // path; history processing copies it before adding a subtype.
                            Map<String, Object> sourceInfo = new HashMap<>();
                            sourceInfo.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.FILE.toString());
                            sourceInfo.put(FieldName.PATH.toString(), ((CTFile) threatItem).getPath());

                            try {
                                // InterruptedException and FileNotFoundException are reported here
                                // as WEB_EDGE_110; any other IOException skips this catch and
                                // reaches the outer handler as WEB_EDGE_500.
                                this.processHistoryAndCookiesFromWebCacheFile(webcacheFilePath, (CTFile) threatItem, consumer, sourceInfo);
                            } catch (InterruptedException | FileNotFoundException ex) {
                                LOGGER.error("Cyber Triage Error : WEB_EDGE_110. Error processing Microsoft edge history or cookie artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER,
                                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                        threatItem.getCollectionId(),
                                        "Cyber Triage",
                                        "Error : WEB_EDGE_110. Error processing Microsoft edge history or cookie artifacts: " + ((CTFile) threatItem).getPath() + "(" + ex.getLocalizedMessage() + ")",
                                        "Cyber Triage Error : WEB_EDGE_110"));
                            }
                        }
                    } finally {
                        // Flushes before the temporary file is deleted, so items read so far reach
                        // ingest even if parsing stopped early.
                        consumer.flush();
                        if (webcacheFilePath != null) {
                            // deleteQuietly does not throw, so cleanup cannot hide an exception
                            // already on its way out.
                            FileUtils.deleteQuietly(new File(webcacheFilePath));
                        }
                    }
                }
            } catch (IOException ex) {
                // Reached by IOExceptions from content extraction or from history and cookie
                // processing that the inner catch does not handle.
                LOGGER.error("Cyber Triage Error : WEB_EDGE_500. Error processing Microsoft Edge web artifacts files", ex);
                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER,
                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                        threatItem.getCollectionId(),
                        "Cyber Triage",
                        "Error : WEB_EDGE_500. Error processing: " + ((CTFile) threatItem).getPath(),
                        "Cyber Triage Error : WEB_EDGE_500"));
            }

            // Runs for every CTFile whether or not the webcache branch above matched or failed.
            try {
                if (((CTFile) threatItem).getFileContentStatus() == FileContentStatus.COLLECTED
                        && ((CTFile) threatItem).getPath().matches(EDGE_SPARTAN_PATTERN)) {
                    // The .edb extension is given to the temporary copy of spartan.edb that the
                    // export tool reads.
                    String spartanFilePath = extractFileContent((CTFile) threatItem, ".edb");
                    // Separate consumer for bookmarks, flushed in its own finally block.
                    BufferedItemIngestConsumer consumer = new BufferedItemIngestConsumer(threatItem.getCollectionId(), sessionProcessingPhase, "Edge edb file");
                    consumer.consumeItem(DataTypeName.PROGRESS, getProgressObject("Processing Edge web artifacts"));
                    try {
                        if (Objects.nonNull(spartanFilePath)) {
                            Map<String, Object> sourceInfo = new HashMap<>();
                            sourceInfo.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.FILE.toString());
                            sourceInfo.put(FieldName.PATH.toString(), ((CTFile) threatItem).getPath());

                            try {
                                // Only InterruptedException is caught here; IO failures fall
                                // through to the WEB_EDGE_500 handler below.
                                processBookmarkFromSpartanFile(spartanFilePath, (CTFile) threatItem, consumer, sourceInfo);
                            } catch (InterruptedException ex) {
                                LOGGER.error("Cyber Triage Error : WEB_EDGE_120. Error processing Microsoft edge bookmark artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER,
                                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                                        threatItem.getCollectionId(),
                                        "Cyber Triage",
                                        "Error : WEB_EDGE_120. Error processing Microsoft edge bookmark artifacts: " + ((CTFile) threatItem).getPath() + "(" + ex.getLocalizedMessage() + ")",
                                        "Cyber Triage Error : WEB_EDGE_120"));
                            }
                        }
                    } finally {
                        // Flushes any bookmarks already buffered before the temporary database
                        // copy is deleted.
                        consumer.flush();
                        if (spartanFilePath != null) {
                            FileUtils.deleteQuietly(new File(spartanFilePath));
                        }
                    }

                }
            } catch (IOException ex) {
                LOGGER.error("Cyber Triage Error : WEB_EDGE_500. Error processing Microsoft Edge web artifacts files", ex);
                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER,
                        CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE,
                        threatItem.getCollectionId(),
                        "Cyber Triage",
                        "Error : WEB_EDGE_500. Error processing: " + ((CTFile) threatItem).getPath(),
                        "Cyber Triage Error : WEB_EDGE_500"));
            }

        }
        // Returned even when parsing failed, because failures are surfaced as error notifications
        // instead.
        return Result.SUCCESS;
    }

    /**
     * No resources are held between calls, so there is nothing to release.
     */
    @Override
    public void shutdown() {
        //nothing to do in shutdown
    }

    /**
     * Processes history and cookie artifacts from an Edge's WebCacheV*.dat file
     *
     * @param webcacheFilePath The path of the extracted WebCacheV*.dat database
     * @param threatItem
     * @param consumer
     * @param sourceInfo
     * @throws InterruptedException
     * @throws IOException
     * @throws FileNotFoundException
     */
    private void processHistoryAndCookiesFromWebCacheFile(String webcacheFilePath, CTFile threatItem,
            BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws InterruptedException, IOException, FileNotFoundException {

        // The collection is looked up by id to find its temp directory, where the export output is
        // written.
        Optional<Collection> opCollection = CachedCollections.get().getCollection(threatItem.getCollectionId());
        String tempDirPath = com.dorrolia.df.cybertriage.utils.FileUtils.getCollectionTempDir(opCollection.get()).toString();
        // The folder name joins the file's MD5 hash and the collection timestamp, so different
        // webcache files in one collection export to different folders.
        String webcacheOutputFolderPath = tempDirPath + File.separator + "webcache_result_" + threatItem.getMD5Hash() + threatItem.getCollection().getTimestamp();
        File outputDir = new File(webcacheOutputFolderPath);
        // The folder must exist before the export command writes into it.
        outputDir.mkdirs();

        // Builds the external esedbexport invocation that dumps every table of the database into
        // the output folder.
        ESEDbExportCommand eseDBExportCommand = new ESEDbExportCommand.Builder().inputFilePath(webcacheFilePath)
                .outputFolderPath(webcacheOutputFolderPath)
                .build();

        ManagedProcessExecutor eseDataBaseCommandExecutor = new ManagedProcessExecutor<>(eseDBExportCommand);
        // Blocks until the export process ends and returns its exit code.
        Integer ret = eseDataBaseCommandExecutor.call();

        // Only exit code zero is taken as success; the tables then sit in an output.export
        // subfolder, which is the folder renamed and read below.
        if (ret == 0) {
            // Renames every exported table to a .txt extension so the Container_<id>.txt names
            // built later exist on disk.
            File renameAllExtInOutputFolder = renameAllExtInOutputFolder(webcacheOutputFolderPath + File.separator + "output.export");

            // The whole export folder is deleted in the finally block even if history or cookie
            // parsing throws, so exports do not pile up in the temp directory.
            try {
                //Process History and Cookie
                LOGGER.debug("Processing History from file {}", threatItem.getPath());
                // History runs before cookies, and both read the same renamed folder.
                processEdgeHistoryFiles(renameAllExtInOutputFolder, threatItem, consumer, sourceInfo);
                LOGGER.debug("Processing Cookie from file {}", threatItem.getPath());
                processEdgeCookieFiles(renameAllExtInOutputFolder, threatItem, consumer, sourceInfo);
            } finally {
                //CLEANUP ALL HISTORY FILES ONCE PROCESSED
                FileUtils.deleteDirectory(outputDir);
            }
        } else {
            // A failed export is recorded as a MAJOR session error, not thrown, so no history or
            // cookies are produced for this file and process still returns SUCCESS.
            String title = "Esedbexport parsing failed. esedbexport return code = " + ret;
            String description = "Error while parsing " + threatItem.getPath();
            SessionErrorRecord error = new SessionErrorRecord.Builder(threatItem.getCollectionId())
                    .withTitle(title)
                    .withDescription(description)
                    .withSeverity(ErrorSeverity.MAJOR)
                    .build();
            // A failure to record the session error is only logged.
            try {
                SessionErrorManager.getInstance().addError(error);
            } catch (AppException ex) {
                LOGGER.info("Failed to add error to the session", ex);
            }
        }
    }

    /**
     *
     * Returns the list of TXT files of the History container to process for history artifacts
     *
     * @param resultDir Output folder
     * @return list of TXT files of the History container, or null if there is none
     * @throws FileNotFoundException
     */
    private ArrayList<File> getHistoryFiles(File resultDir) throws FileNotFoundException {
        // Returns null when Containers.txt has no row named exactly "History", including when the
        // file is missing and the table is empty.
        return getContainerFiles(resultDir, EDGE_TABLE_TYPE_HISTORY);
    }

    /**
     * Returns the list of TXT files of containers named MSHist* to process for history artifacts
     *
     * @param resultDir Output folder
     * @return list of TXT files of MSHist* containers
     * @throws FileNotFoundException
     */
    private ArrayList<File> getMsHist01Files(File resultDir) throws FileNotFoundException {
        // Reads Containers.txt again and collects the ids of every container whose name starts
        // with "MSHist" (case-sensitive). For example, two MSHist rows with ids 5 and 7 give
        // Container_5.txt and Container_7.txt.
        HashMap<String, ArrayList<String>> idTable = this.getContainerIDTable(resultDir);

        ArrayList<String> idList = new ArrayList<>();
        for (Map.Entry<String, ArrayList<String>> entry : idTable.entrySet()) {
            if (entry.getKey().startsWith(EDGE_TABLE_TYPE_MSHIST01_PREFFIX)) {
                idList.addAll(entry.getValue());
            }
        }

        // Never null: with no MSHist containers the list is empty. Files are not checked for
        // existence here; the caller skips missing ones.
        ArrayList<File> fileList = new ArrayList();

        for (String str : idList) {
            String fileName = EDGE_CONTAINER_FILE_PREFIX + str + EDGE_CONTAINER_FILE_EXT;
            fileList.add(new File(resultDir, fileName));
        }
        return fileList;
    }

    /**
     * Returns the list of TXT files of a specified container name to process for
     * artifacts
     *
     * @param resultDir
     * @param type
     * @return list of TXT files
     * @throws FileNotFoundException
     */
    private ArrayList<File> getContainerFiles(File resultDir, String type) throws FileNotFoundException {
        // Returns null, not an empty list, when no container has this exact name, so callers must
        // check before using the result.
        HashMap<String, ArrayList<String>> idTable = this.getContainerIDTable(resultDir);
        ArrayList<String> idList = idTable.get(type);
        if (idList == null) {
            return null;
        }
        ArrayList<File> fileList = new ArrayList();

        for (String str : idList) {
            // Example: container id 3 becomes Container_3.txt inside resultDir.
            String fileName = EDGE_CONTAINER_FILE_PREFIX + str + EDGE_CONTAINER_FILE_EXT;
            fileList.add(new File(resultDir, fileName));
        }
        return fileList;
    }

    /**
     * Prepares and returns the container ID table
     *
     * @param resultDir Output file directory
     * @return container ID table
     * @throws FileNotFoundException
     */
    private HashMap<String, ArrayList<String>> getContainerIDTable(File resultDir) throws FileNotFoundException {
        // Maps each container name to the ids of every row with that name, in file order; a name
        // seen on several rows collects several ids.
        HashMap<String, ArrayList<String>> containersTable = new HashMap<>();
        
         File containerFile = new File(resultDir, EDGE_CONTAINTERS_FILE_NAME);
         // A missing Containers.txt is only logged, and the empty table makes every lookup find
         // nothing.
         if(containerFile.exists()){
             try (Scanner fileScanner = new Scanner(new FileInputStream(containerFile))) {
                     List<String> headers = null;
                     
                     // Stay zero until the header row sets them from the positions of the name and
                     // containerid columns.
                     int nameIdx = 0, idIdx = 0;
                     
                     // hasNext looks for a token, so reading stops once only whitespace is left in
                     // the file.
                     while (fileScanner.hasNext()) {
                         String line = fileScanner.nextLine();
                         
                         // The first line is the header. It is lowercased so column names are
                         // found regardless of case, and the loop skips to the next line.
                         if (headers == null) {
                             headers = Arrays.asList(line.toLowerCase().split("\t"));
                             nameIdx = headers.indexOf(EDGE_HEAD_NAME);
                             idIdx = headers.indexOf(EDGE_HEAD_CONTAINER_ID);
                             continue;
                         }
                         
                         // Data rows are split on tabs but not lowercased, so container names keep
                         // the case used when matching History and MSHist.
                         String[] row = line.split("\t");
                         
                         String name = row[nameIdx];
                         String id = row[idIdx];
                         
                         // Creates the id list the first time a name is seen and appends to it on
                         // later rows.
                         ArrayList<String> idList = containersTable.get(name);
                         
                         if (idList == null) {
                             idList = new ArrayList<>();
                             containersTable.put(name, idList);
                         }
                         
                         idList.add(id);
                     }
             }
         } else {
           LOGGER.warn("Containers file not found: {}", containerFile.getAbsolutePath());
         }
        return containersTable;
    }

    /**
     * Processes history for artifacts
     *
     * @param resultDir
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void processEdgeHistoryFiles(File resultDir, CTFile threatItem,BufferedItemIngestConsumer consumer,Map<String, Object> sourceInfo) throws FileNotFoundException, IOException {

        // Gathers the History container files first and then the MSHist ones into one list that is
        // parsed row by row.
        ArrayList<File> historyFiles = new ArrayList<>();

        ArrayList<File> visitedFiles = getHistoryFiles(resultDir);
        // Guards against the null that getHistoryFiles returns when no History container exists.
        if (visitedFiles != null) {
            historyFiles.addAll(visitedFiles);
        }

        // getMsHist01Files never returns null, so it is added without a check.
        historyFiles.addAll(getMsHist01Files(resultDir));
        List<Map<String, Object>> histories = new ArrayList<>();

        for (File file : historyFiles) {

            // Container ids come from Containers.txt and may have no exported file; such files are
            // logged and skipped.
            if (!file.exists()) {
                LOGGER.warn("Edge History File Not found {}", file.getAbsolutePath());
                continue;
            }

            // Each file's first line is its own header, so the column positions are worked out
            // separately for every file.
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                List<String> headers = null;
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (headers == null) {
                        headers = Arrays.asList(line.toLowerCase().split("\t"));
                        continue;
                    }
                    Map<String, Object> propertyMap = new HashMap<>();

                    if (!line.contains(EDGE_KEYWORD_VISIT) && !line.contains("@file:///")) {
                        continue;
                    }

                    String[] rowSplit = line.split("\t");
                    int index = headers.indexOf(EDGE_HEAD_URL);
                    String urlUserString = rowSplit[index];
                    String url = urlUserString.split("@")[1];
                    index = headers.indexOf(EDGE_HEAD_ACCESSTIME);
                    // Drops everything from the last dot on, so a value shaped "MMM dd, yyyy
                    // HH:mm:ss.fff" loses its fraction and fits the pattern below.
                    String accessTime = StringUtils.substringBeforeLast(rowSplit[index].trim(), ".");
                    // A new formatter is made for every row and parsed in UTC, so the stored
                    // milliseconds do not depend on the host time zone; month names follow the
                    // default locale.
                    SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
                    DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
                    // If parsing fails the row is still kept, with access time 0.
                    Long ftime = 0l;
                    try {
                        // Parsed milliseconds since the Unix epoch become the ACCESS_DATE value.
                        ftime = DATE_FORMATTER.parse(accessTime).getTime();

                    } catch (ParseException ex) {
                        LOGGER.error("Unable to parse edge history access time", ex);
                    }

                    propertyMap.put(FieldName.URL.toString(), url);
                    propertyMap.put(FieldName.ACCESS_DATE.toString(), ftime);
                    histories.add(propertyMap);
                }
            } catch (Throwable ex) {
                LOGGER.warn("Error processing edge history files {}", file.toString());
            }
        }

        // Deduplicates by grouping rows by URL and, within each URL, keeping the first row for
        // each distinct access time.
        if (!histories.isEmpty()) {
            List<Map<String, Object>> distinctHistories = new ArrayList<>();
            //Remove duplicated URL and date accessed
            Map<String, List<Map<String, Object>>> historyGroupedByURL = histories.stream()
                    .collect(Collectors.groupingBy(item -> ((String) item.get(FieldName.URL.toString()))));

            // Filter the duplicated date
            historyGroupedByURL.entrySet().stream()
                    .forEach((grpHistItem) -> {
                        // This holds access times already kept while this URL's rows are filtered.
                        Set<Long> dateAccessedSet = new HashSet<>();

                        List<Map<String, Object>> distinctDateAccessed = grpHistItem.getValue().stream()
                                .filter(h -> {

                                    //add non-visits (i.e. dateAccessed == null) anyway
                                    if (!h.containsKey(FieldName.ACCESS_DATE.toString())) {
                                        return true;
                                    }
                                    // Set.add returns false for a time already seen. For example,
                                    // one URL with times 1000, 1000 and 2000 keeps two rows.
                                    return dateAccessedSet.add(((Number) h.get(FieldName.ACCESS_DATE.toString())).longValue());
                                })
                                .collect(Collectors.toList());

                        // groupingBy builds a HashMap, so the output is grouped by URL but the
                        // groups are not in file order.
                        distinctHistories.addAll(distinctDateAccessed);
                    });
            // The copy keeps the EDGE_HISTORY subtype out of the shared map, which is passed on
            // unchanged to cookie processing.
            Map<String, Object> historySourceInfo = new HashMap<>(sourceInfo);
           historySourceInfo.put(FieldName.SUB_TYPE.toString(), SourceInfo.SourceSubType.EDGE_HISTORY.toString());
           processWebHistory(distinctHistories,threatItem, historySourceInfo, consumer);
        }
    }

    /**
     * Process cookies for artifacts
     *
     * @param outputDir
     * @throws IOException
     */
    private void processEdgeCookieFiles(File outputDir,CTFile threatItem, BufferedItemIngestConsumer consumer,Map<String, Object> sourceInfo) throws IOException {

        //get cookie files (names containing the word cookie)
        File[] cookieFiles = outputDir.listFiles((dir, name) -> (name.toLowerCase().contains(EDGE_TABLE_TYPE_COOKIE)));

        // listFiles returns null when the folder cannot be listed, in which case no cookies are
        // processed.
        if (cookieFiles == null) {
            return;
        }
        
        List<Map<String, Object>> cookies = new ArrayList<>();
        
        // Every exported table whose name contains "cookie" is read, and all of their rows are
        // pooled into one cookie list.
        for (File file : cookieFiles) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
            } catch (FileNotFoundException ex) {
                LOGGER.warn("Edge Cookie File Not found {}", file.getAbsolutePath(), ex);
            }

            try {
                List<String> headers = null;
                String line = null;
                // The first line gives the column order for this file, lowercased for lookup.
                while ((line = br.readLine()) != null) {
                    if (headers == null) {
                        headers = Arrays.asList(line.toLowerCase().split("\t"));
                        continue;
                    }
                    Map<String, Object> propertyMap = new HashMap<>();
                    String[] rowSplit = line.split("\t");
                    // The lastmodified value is a decimal FILETIME count of 100ns ticks since
                    // 1601, read as unsigned below.
                    String accessTime = rowSplit[headers.indexOf(EDGE_HEAD_LASTMOD)].trim();
                    // FILETIME (100ns units since 1601) to milliseconds
                    Long ftime = (Long.parseUnsignedLong(accessTime) / 10000);
                    // Parsing 1601/01/01 in UTC gives -11644473600000 ms, which is added to shift
                    // the count to the Unix epoch. For example, 132000000000000000 / 10000 =
                    // 13200000000000, and adding the offset gives 1555526400000.
                    SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy/MM/dd");
                    dateformatter.setTimeZone(TimeZone.getTimeZone(ZoneId.of("UTC")));
                    try {
                        
                        ftime += dateformatter.parse("1601/01/01").getTime();
                    } catch (ParseException ex) {
                        LOGGER.error("Unable to parse file time", ex);
                    }

                    // rdomain holds the host with its labels in reverse order; flipDomain puts
                    // them back in normal order.
                    String domain = rowSplit[headers.indexOf(EDGE_HEAD_RDOMAIN)].trim();
                    String path = rowSplit[headers.indexOf(EDGE_HEAD_PATH)].trim();
                    String url = flipDomain(domain);

                    // The plain key "host" is used here instead of a FieldName constant.
                    propertyMap.put("host", url);
                    propertyMap.put(FieldName.URL.toString(), path);
                    propertyMap.put(FieldName.ACCESS_DATE.toString(), ftime);
                    cookies.add(propertyMap);
                }
            } catch (Throwable ex) {
                LOGGER.warn("Error processing edge cookie file {}", file.toString());
            } finally {
                // Closed in finally so each reader is released before the next file is opened.
                if (br != null) {
                    br.close();
                }
            }
        }
        // processCookies is only called when at least one row was parsed.
        if(!cookies.isEmpty()){
        processCookies(cookies,threatItem, sourceInfo, consumer);
        }
    }

    /**
     * Processes bookmark artifacts from an Edge's spartan.edb file
     *
     * @param spartanFilePath The path of spartan.edb database
     * @param threatItem
     * @param consumer
     * @throws InterruptedException
     * @throws IOException
     */
    private void processBookmarkFromSpartanFile(String spartanFilePath, CTFile threatItem,
            BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws InterruptedException, IOException {

        // Same export flow as the webcache branch, written to a "spartan_" folder named with the
        // file's MD5 hash and the collection timestamp.
        Optional<Collection> opCollection = CachedCollections.get().getCollection(threatItem.getCollectionId());
        String tempDirPath = com.dorrolia.df.cybertriage.utils.FileUtils.getCollectionTempDir(opCollection.get()).toString();
        String spartanOutputFilePath = tempDirPath + File.separator + "spartan_" + threatItem.getMD5Hash() + threatItem.getCollection().getTimestamp();
        File outputDir = new File(spartanOutputFilePath);
        outputDir.mkdirs();

        ESEDbExportCommand eseDbExportCommand = new ESEDbExportCommand.Builder().inputFilePath(spartanFilePath)
                .outputFolderPath(spartanOutputFilePath)
                .build();

        ManagedProcessExecutor eseCommandExecutor = new ManagedProcessExecutor<>(eseDbExportCommand);
        // Blocks until esedbexport exits; zero is the only code treated as success.
        Integer ret = eseCommandExecutor.call();

        if (ret == 0) {

            //Rename all files with txt extension and process them
            File renameAllExtInOutputFolder = renameAllExtInOutputFolder(spartanOutputFilePath + File.separator + "output.export");
            // The export folder is deleted in finally, whether or not bookmark parsing succeeds.
            try {
                // Reads the renamed Favorites table from the output.export folder.
                processEdgeBookmarkFiles(renameAllExtInOutputFolder, threatItem, consumer, sourceInfo);
            } finally {
                //CLEANUP ALL BOOKMARK FILES ONCE PROCESSED
                FileUtils.deleteDirectory(outputDir);
            }
        } else {
            // On a nonzero exit code a MAJOR session error is recorded and no bookmarks are
            // produced.
            String title = "Esedbexport parsing failed. esedbexport return code = " + ret;
            String description = "Error while parsing " + threatItem.getPath();
            SessionErrorRecord error = new SessionErrorRecord.Builder(threatItem.getCollectionId())
                    .withTitle(title)
                    .withDescription(description)
                    .withSeverity(ErrorSeverity.MAJOR)
                    .build();
            try {
                SessionErrorManager.getInstance().addError(error);
            } catch (AppException ex) {
                LOGGER.info("Failed to add error to the session", ex);
            }

        }

    }

    /**
     * Processes bookmarks in the spartan.edb file parsed results
     *
     * @param outputDir spartan.edb file parsed results folder
     * @param threatItem
     * @param consumer
     * @throws IOException
     */
    private void processEdgeBookmarkFiles(File outputDir, CTFile threatItem, BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws IOException {

        //1.create favorite file obj
        File favoriteFile = new File(outputDir, EDGE_FAVORITE_FILE_NAME);
        // A missing Favorites.txt is logged at debug level and the method returns with nothing to
        // process, not an error.
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(favoriteFile));
        } catch (FileNotFoundException ex) {
            LOGGER.debug("Unable to find the edge bookmark file {}", favoriteFile.getAbsolutePath(), ex);
            return;
        }

        List<Map<String, Object>> bookmarks = new ArrayList<>();

        try {
            List<String> headers = null;
            String line = null;
            while ((line = br.readLine()) != null) {
                // Header row lowercased so the url and title columns can be found by name.
                if (headers == null) {
                    headers = Arrays.asList(line.toLowerCase().split("\t"));
                    continue;
                }
                String[] rowSplit = line.split("\t");

                // String.split drops trailing empty fields, so a row whose last columns are empty
                // has fewer fields than the header and is skipped along with any other row whose
                // count differs.
                if (rowSplit.length == headers.size()) {

                    String url = rowSplit[headers.indexOf(EDGE_HEAD_URL)].trim();
                    String title = rowSplit[headers.indexOf(EDGE_HEAD_TITLE)].trim();

                    // Rows with a blank URL are dropped; the title may be empty.
                    if (StringUtil.isNotBlank(url)) {
                        Map<String, Object> propertyMap = new HashMap<>();
                        propertyMap.put(FieldName.URL.toString(), url);
                        propertyMap.put(FieldName.TITLE.toString(), title);
                        bookmarks.add(propertyMap);
                    }
                }
            }
        } catch (Throwable ex) {
            // Any error stops reading, but the bookmarks gathered so far are still processed
            // below.
            LOGGER.warn("Error while processing edge bookmark file {}", favoriteFile.toString());
        } finally {
            if (br != null) {
                br.close();
            }
        }
        // processBookmarks is called only when at least one bookmark was read.
        if(!bookmarks.isEmpty()){
           
           processBookmarks(bookmarks,threatItem, sourceInfo, consumer);
        }
    }

    /**
     * Reverses domain names
     *
     * @param domain domain to flip
     * @return flipped domain name
     */
    private String flipDomain(String domain) {

        // Null or empty input gives null, which is then stored as the cookie host.
        if (domain == null || domain.isEmpty()) {
            return null;
        }
        // Splits on a literal dot, because split takes a regular expression.
        String[] tokens = domain.split("\\.");

        if (tokens.length < 2 || tokens.length > 3) {
            return domain;
        }

        StringBuilder buf = new StringBuilder();

        if (tokens.length > 2) {
            buf.append(tokens[2]);
            buf.append(".");
        }
        buf.append(tokens[1]);
        buf.append(".");
        buf.append(tokens[0]);
        return buf.toString();
    }

    /**
     * Renames every file in the Esedbexport output folder to a .txt extension
     *
     * @param outputDirString spartan or webcache parsed results Folder
     * @return relevant renamed result File
     */
    private File renameAllExtInOutputFolder(String outputDirString) {

        // Each regular file keeps its base name, with only the last extension removed, and gets
        // ".txt", so "Name.7" becomes "Name.txt".
        File outputDir = new File(outputDirString);

        File[] listFiles = outputDir.listFiles();
        for (File file : listFiles) {
            if (file.isFile()) {
                // The result of renameTo is not checked, so a file that cannot be renamed keeps
                // its old name and is not found by the .txt lookups.
                file.renameTo(new File(outputDirString + File.separator + Files.getNameWithoutExtension(file.getName()) + ".txt"));
            }
        }
        // Returns the output.export folder itself, which both the history and bookmark readers
        // treat as their result directory.
        return outputDir;
    }
}
