/*
 * Extracts browser artifacts from collected Chromium-profile files and feeds them into the ingest
 * pipeline. process checks each CTFile's path against three patterns: a History database yields
 * visit and download records, a Cookies database yields cookie records, and a Bookmarks JSON file
 * yields bookmark records. Each matching file is copied out with extractFileContent, read through
 * dbConnect or Jackson, turned into rows of maps, and handed to processing helpers not defined in
 * this class. Those helpers write to a BufferedItemIngestConsumer, which is flushed before the
 * temporary copy is deleted. startUp must run before process, because every consumer is built with
 * the phase that startUp stores.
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
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeArtifactExtractorModule extends WebArtifactExtractorModule implements com.dorrolia.df.cybertriage.pipeline.Module {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChromeArtifactExtractorModule.class);
    /**
     * The patterns are matched with String.matches, which is case-sensitive and must cover the
     * whole path, so only lowercase "default" or "profile ..." directories match, e.g. ".../user
     * data/default/history" or ".../profile 2/network/cookies".
     */
    private static final String CHROME_SQLITE_HISTORY_PATTERN = ".*/(?:default|profile [^/]*)(/network)?/history$";
    private static final String CHROME_SQLITE_COOKIES_PATTERN =  ".*/(?:default|profile [^/]*)(/network)?/cookies$";
    private static final String CHROME_BOOKMARKS_PATTERN = ".*/(?:default|profile [^/]*)(/network)?/bookmarks$" ;
    
    /**
     * Chrome stores times as microseconds since 1601; dividing by 1000000 gives seconds, adding
     * strftime('%s','1601-01-01') (the negative Unix seconds of that date) moves to the Unix
     * epoch, and multiplying by 1000 gives milliseconds. The refURL subquery follows from_visit to
     * the referring visit's url, and rows come newest visit id first.
     */
    private static final String HISTORY_QUERY_STRING = " select ((history.visit_time / 1000000 + strftime('%s', '1601-01-01')) * 1000) as dateAccessed, history.transition as visitType,  places.url as url , places.title, places.visit_count as visitCount,  (select  pref.url  from visits hp, urls pref where hp.id = history.from_visit and hp.url = pref.id ) as refURL   from visits history, urls places   where places.id = history.url order by history.id desc\t" ;
    private static final String TABLE_INFO_DOWNLOADS = "pragma table_info(downloads)";
    /**
     * All four downloads queries share the same time conversion and skip rows whose end_time is
     * not positive; they differ only in which column supplies url and path.
     */
    private static final String DOWNLOADS_QUERY_STRING_URL_FULL_PATH = "SELECT ((end_time / 1000000 + strftime('%s', '1601-01-01')) * 1000) AS dateAccessed,  ((start_time / 1000000 + strftime('%s', '1601-01-01')) * 1000) AS dateCreated, url as url, full_path AS path from downloads where end_time > 0";
    private static final String DOWNLOADS_QUERY_STRING_TAB_URL = "SELECT ((end_time / 1000000 + strftime('%s', '1601-01-01')) * 1000) AS dateAccessed,  ((start_time / 1000000 + strftime('%s', '1601-01-01')) * 1000) AS dateCreated, tab_url as url, target_path AS path from downloads where end_time > 0"; 
    private static final String DOWNLOADS_QUERY_STRING_REFERRER_URL = "SELECT ((end_time / 1000000 + strftime('%s', '1601-01-01')) * 1000) AS dateAccessed,  ((start_time / 1000000 + strftime('%s', '1601-01-01')) * 1000) AS dateCreated, referrer as url, target_path AS path from downloads where end_time > 0";
    /**
     * This variant takes the url from downloads_url_chains joined on the download id, so a
     * download with several chain entries yields one row per entry.
     */
    private static final String DOWNLOADS_QUERY_STRING_TARGET_PATH = "SELECT ((end_time / 1000000 + strftime('%s', '1601-01-01')) * 1000) AS dateAccessed,  ((start_time / 1000000 + strftime('%s', '1601-01-01')) * 1000) AS dateCreated,  downloads_url_chains.url as url, target_path AS path from downloads, downloads_url_chains  where downloads.id = downloads_url_chains.id and  end_time > 0";
    /**
     * Produces one row per host_key and path pair; HAVING min(creation_utc) drops any group whose
     * smallest creation_utc is zero, since SQLite treats a zero value as false. The cookie path is
     * reported as url and host_key as host.
     */
    private static final String COOKIES_QUERY_STRING = "select ((last_access_utc / 1000000 + strftime('%s', '1601-01-01')) * 1000)  AS dateAccessed, path as url , host_key as host, ((creation_utc / 1000000 + strftime('%s', '1601-01-01')) * 1000)  AS dateCreated from cookies group by host_key, path having min(creation_utc)";
    
    /**
     * Set only by startUp and passed to every BufferedItemIngestConsumer created in process; it
     * stays null if startUp was never called.
     */
    SessionPhase sessionProcessingPhase;
    
    @Override
    public void startUp(Context context) throws ModuleInitializeException {
        // Reads the "PHASE" entry from the pipeline context; a value of another type fails here
        // with ClassCastException.
        sessionProcessingPhase = (SessionPhase) context.get("PHASE");
    }

    /**
     * Runs the history, cookies and bookmarks stages one after another, each in its own try block,
     * so a failure in one stage is logged and reported but does not stop the later stages. Because
     * the three patterns end in different names, a given path matches at most one stage. Any other
     * item type, or a file that is not COLLECTED, falls through, and the method returns SUCCESS in
     * every case.
     */
    @Override
    public Result process(ThreatItem threatItem) {
        if( threatItem instanceof CTFile){
           
            // process chrome history
            try {

                if (((CTFile) threatItem).getFileContentStatus() == FileContentStatus.COLLECTED
                    && ((CTFile) threatItem).getPath().matches(CHROME_SQLITE_HISTORY_PATTERN)) {
                    // extractFileContent writes the collected content to a local file and returns
                    // its path; a null result skips the stage quietly, while an IOException
                    // reaches the outer catch and is reported as WEB_CR_500.
                    String  dbFilePath = extractFileContent((CTFile)threatItem, ".sqlite");
                    if(Objects.nonNull(dbFilePath)){
                        // The consumer label "Chrome History" is used even when the profile
                        // belongs to Edge; the Edge distinction is made later through the source
                        // sub-type.
                        BufferedItemIngestConsumer consumer = new BufferedItemIngestConsumer(threatItem.getCollectionId() , sessionProcessingPhase, "Chrome History");
                        // A progress item is queued before any parsing, so the progress message is
                        // emitted even if reading the database then fails.
                        consumer.consumeItem(DataTypeName.PROGRESS, getProgressObject("Processing Chrome web artifacts"));
                        try{
                            // sourceInfo records that the artifacts came from a file and stores
                            // the original evidence path rather than the temporary copy, so output
                            // points back to the collected file.
                            Map<String,Object> sourceInfo = new HashMap<>();
                            sourceInfo.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.FILE.toString());
                            sourceInfo.put(FieldName.PATH.toString(), ((CTFile)threatItem).getPath());
                            // History and downloads have separate try blocks, so a malformed
                            // visits table does not prevent the downloads table from being read,
                            // and their errors carry different codes (WEB_CR_100 and WEB_CR_120).
                            try {
                                LOGGER.debug("Processing History from file {}", ((CTFile) threatItem).getPath());
                                processHistoryFromHISTORYSqliteDb(dbFilePath, (CTFile)threatItem, consumer,  sourceInfo);
                            } catch (IOException ex) {
                                LOGGER.error("Cyber Triage Error : WEB_CR_100. Error processing chrome history web artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, threatItem.getCollectionId(), "Cyber Triage", "Error : WEB_CR_100. Error processing chrome history web artifacts: " + ((CTFile)threatItem).getPath()+"("+ex.getLocalizedMessage()+")", "Cyber Triage Error : WEB_CR_100"));
                            } catch (SQLException ex) {
                                LOGGER.error("Cyber Triage Error : WEB_CR_100. Error processing chrome history web artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, threatItem.getCollectionId(), "Cyber Triage", "Error : WEB_CR_100. Error processing chrome history web artifacts: " + ((CTFile)threatItem).getPath()+"("+ex.getLocalizedMessage()+")", "Cyber Triage Error : WEB_CR_100"));
                            }
                            try {
                                LOGGER.debug("Processing Downloads from file {}", ((CTFile) threatItem).getPath());
                                processDownloadsFromHISTORYSqliteDb(dbFilePath, (CTFile)threatItem, consumer, sourceInfo);
                            } catch (IOException ex) {               
                                LOGGER.error("Cyber Triage Error : WEB_CR_120. Error processing chrome downloads web artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, threatItem.getCollectionId(), "Cyber Triage", "Error : WEB_CR_120. Error processing chrome downloads web artifacts: " + ((CTFile)threatItem).getPath() +"("+ex.getLocalizedMessage()+")", "Cyber Triage Error : WEB_CR_120"));
                            } catch (SQLException ex) {               
                                LOGGER.error("Cyber Triage Error : WEB_CR_120. Error processing chrome downloads web artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, threatItem.getCollectionId(), "Cyber Triage", "Error : WEB_CR_120. Error processing chrome downloads web artifacts: " + ((CTFile)threatItem).getPath() +"("+ex.getLocalizedMessage()+")", "Cyber Triage Error : WEB_CR_120"));
                            }
                        }
                        finally {
                            // Runs even when parsing throws: buffered items are flushed first,
                            // then the temporary copy is deleted. Both history and downloads read
                            // the same copy, so it is deleted only after both have finished.
                            // deleteQuietly does not throw if the file is already gone.
                            consumer.flush();
                            FileUtils.deleteQuietly(new File(dbFilePath));
                        } 
                    }
                }               
            } catch (IOException ex) {
                // Reached when extracting the file content fails; unlike the inner handlers, the
                // user-facing message carries the path but not the exception text.
                LOGGER.error("Cyber Triage Error : WEB_CR_500. Error processing chrome web artifacts files {}", ((CTFile)threatItem).getPath(),ex);
                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, threatItem.getCollectionId(), "Cyber Triage", "Error : WEB_CR_500. Error processing: " + ((CTFile)threatItem).getPath(), "Cyber Triage Error : WEB_CR_500"));
            }
            
            
            // process chrome cookies 
            try {

                // The cookies stage repeats the history stage's extract, flush and delete sequence
                // with its own consumer and temporary copy.
                if (((CTFile) threatItem).getFileContentStatus() == FileContentStatus.COLLECTED
                    && ((CTFile) threatItem).getPath().matches(CHROME_SQLITE_COOKIES_PATTERN)) {
                    String  dbFilePath = extractFileContent((CTFile)threatItem, ".sqlite");
                    if(Objects.nonNull(dbFilePath)){
                        BufferedItemIngestConsumer consumer = new BufferedItemIngestConsumer(threatItem.getCollectionId() , sessionProcessingPhase, "Chrome Cookies");
                        consumer.consumeItem(DataTypeName.PROGRESS, getProgressObject("Processing Chrome web artifacts"));
                        try{
                            Map<String,Object> sourceInfo = new HashMap<>();
                            sourceInfo.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.FILE.toString());
                            sourceInfo.put(FieldName.PATH.toString(), ((CTFile)threatItem).getPath());
                            try{
                                LOGGER.debug("Processing Cookies from file {}", ((CTFile) threatItem).getPath());
                                processCookiesSqliteDb(dbFilePath, (CTFile)threatItem, consumer,  sourceInfo);
                            } catch (IOException ex) {
                                LOGGER.error("Cyber Triage Error : WEB_CR_140. Error processing chrome cookies web artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, threatItem.getCollectionId(), "Cyber Triage", "Error : WEB_CR_140. Error processing chrome cookie web artifacts: " + ((CTFile)threatItem).getPath()+"("+ex.getLocalizedMessage()+")", "Cyber Triage Error : WEB_CR_140"));
                            }catch (SQLException ex) {
                                LOGGER.error("Cyber Triage Error : WEB_CR_140. Error processing chrome cookies web artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, threatItem.getCollectionId(), "Cyber Triage", "Error : WEB_CR_140. Error processing chrome cookie web artifacts: " + ((CTFile)threatItem).getPath()+"("+ex.getLocalizedMessage()+")", "Cyber Triage Error : WEB_CR_140"));
                            }
                        }
                        finally {
                            consumer.flush();
                            FileUtils.deleteQuietly(new File(dbFilePath));
                        }
                    }
                }               
            } catch (IOException ex) {
                LOGGER.error("Cyber Triage Error : WEB_CR_500. Error processing chrome web artifacts files {}", ((CTFile)threatItem).getPath(),ex);
                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, threatItem.getCollectionId(), "Cyber Triage", "Error : WEB_CR_500. Error processing: " + ((CTFile)threatItem).getPath(), "Cyber Triage Error : WEB_CR_500"));            
            }

            // process chrome bookmark 
            try {

                if (((CTFile) threatItem).getFileContentStatus() == FileContentStatus.COLLECTED
                    && ((CTFile) threatItem).getPath().matches(ChromeArtifactExtractorModule.CHROME_BOOKMARKS_PATTERN)) {
                    // The bookmarks file is JSON, not a database, but it is extracted through the
                    // same helper; only the returned path is used, and parseBookmarks reads it
                    // with Jackson.
                    String  filePath = extractFileContent((CTFile)threatItem, ".sqlite");
                    if(Objects.nonNull(filePath)){
                        BufferedItemIngestConsumer consumer = new BufferedItemIngestConsumer(threatItem.getCollectionId() , sessionProcessingPhase, "Chrome Bookmark");
                        consumer.consumeItem(DataTypeName.PROGRESS, getProgressObject("Processing Chrome web artifacts"));
                        try{
                            Map<String,Object> sourceInfo = new HashMap<>();
                            sourceInfo.put(FieldName.SOURCE_TYPE.toString(), SourceInfo.SourceType.FILE.toString());
                            sourceInfo.put(FieldName.PATH.toString(), ((CTFile)threatItem).getPath());
                            try{
                                LOGGER.debug("Processing Bookmarks from file {}", ((CTFile) threatItem).getPath());
                                // Only IOException is handled here; Jackson parse errors fall
                                // under it, but runtime failures from casts or number parsing in
                                // the bookmark walk are not caught by this block.
                                processBookmarksJSON(filePath, (CTFile)threatItem, consumer,  sourceInfo);
                            }catch (IOException ex) {
                                LOGGER.error("Cyber Triage Error : WEB_CR_130. Error processing chrome bookmark web artifacts", ex);
                                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, threatItem.getCollectionId(), "Cyber Triage", "Error : WEB_CR_130. Error processing chrome bookmark web artifact: " + ((CTFile)threatItem).getPath()+"("+ex.getLocalizedMessage()+")", "Cyber Triage Error : WEB_CR_130"));
                            }
                        }
                        finally {
                            consumer.flush();
                            FileUtils.deleteQuietly(new File(filePath));
                        }    
                    }
                }               
            } catch (IOException ex) {
                LOGGER.error("Cyber Triage Error : WEB_CR_500. Error processing chrome web artifacts files {}", ((CTFile)threatItem).getPath(),ex);
                CTErrorHandler.handleErr(new CTError(CTError.CTErrorCategory.ERR_CAT_WEB_ARTIFACT_PARSER, CTError.CTErrorNotificationType.ERR_NOTIFICATION_BUBBLE, threatItem.getCollectionId(), "Cyber Triage", "Error : WEB_CR_500. Error processing: " + ((CTFile)threatItem).getPath(), "Cyber Triage Error : WEB_CR_500"));
            }
            
        }
        return Result.SUCCESS;
    }

    @Override
    public void shutdown() {
    }
    
    /**
     * The rows from HISTORY_QUERY_STRING are passed on together with a copy of sourceInfo, so
     * adding the sub-type does not change the map that the downloads stage later receives.
     */
    private void processHistoryFromHISTORYSqliteDb(String  dbFilePath, CTFile threatItem, BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws IOException, SQLException{
        List<Map<String, Object>> history = dbConnect(dbFilePath, HISTORY_QUERY_STRING);
        Map<String, Object> historySourceInfo = new HashMap<>(sourceInfo);
        
        // Uses the original evidence path, not the temporary copy, to tell an Edge profile from a
        // Chrome profile. Both strings are lowercased with a fixed locale, so
        // ".../AppData/Local/Microsoft/Edge/User Data/Default/History" becomes EDGE_HISTORY and
        // any other matching path becomes CHROME_HISTORY.
        String sourceFilePath = sourceInfo.getOrDefault(FieldName.PATH.toString(), "").toString();
        String sourceSubType;
        if(sourceFilePath.toLowerCase(Locale.ENGLISH).contains("/AppData/Local/Microsoft/Edge/".toLowerCase(Locale.ENGLISH))){
            sourceSubType =  SourceInfo.SourceSubType.EDGE_HISTORY.toString();
        } else {
            sourceSubType =  SourceInfo.SourceSubType.CHROME_HISTORY.toString();
        }
        historySourceInfo.put(FieldName.SUB_TYPE.toString(),sourceSubType);         
        processWebHistory(history, threatItem, historySourceInfo, consumer);
    }
    
    /**
     * Chromium download tables differ in layout, so the column list is read first and the query is
     * chosen from it. Each flag is true when some table_info row has a "name" equal to the given
     * column.
     */
    private void processDownloadsFromHISTORYSqliteDb(String  dbFilePath, CTFile threatItem, BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws IOException, SQLException{
        List<Map<String, Object>> info = dbConnect(dbFilePath, TABLE_INFO_DOWNLOADS);
        
        boolean isTabURL = info.stream()
                .flatMap(m -> m.entrySet().stream().filter(entry -> entry.getKey().equals("name")))
                .anyMatch( entry -> entry.getValue().equals("tab_url"));

        boolean isReferrer = info.stream()
                .flatMap(m -> m.entrySet().stream().filter(entry -> entry.getKey().equals("name")))
                .anyMatch( entry -> entry.getValue().equals("referrer"));
        
        boolean isFullPath = info.stream()
                .flatMap(m -> m.entrySet().stream().filter(entry -> entry.getKey().equals("name")))
                .anyMatch( entry -> entry.getValue().equals("full_path"));
        
        boolean isTargetPath = info.stream()
                .flatMap(m -> m.entrySet().stream().filter(entry -> entry.getKey().equals("name")))
                .anyMatch( entry -> entry.getValue().equals("target_path"));
   
        // The order is fixed: tab_url wins over referrer, then full_path, then target_path. For
        // example, a table with both referrer and target_path columns but no tab_url uses the
        // referrer query. If none of these columns exists, the empty string signals that the
        // format is not recognized.
        String queryString = isTabURL ? DOWNLOADS_QUERY_STRING_TAB_URL 
                        : (isReferrer ? DOWNLOADS_QUERY_STRING_REFERRER_URL  
                        : (isFullPath ? DOWNLOADS_QUERY_STRING_URL_FULL_PATH  
                        : (isTargetPath ? DOWNLOADS_QUERY_STRING_TARGET_PATH : ""))); 
        
        // When no query applies, only a warning is logged; no error is raised, and the history
        // already read for the same file is still kept.
        if(!queryString.isEmpty()){
            List<Map<String, Object>>downloads  = dbConnect(dbFilePath, queryString);
            LOGGER.trace("Extracted download Items {}",downloads);
            // Downloads receive the unmodified sourceInfo, without the history sub-type.
            processDownloads( downloads, threatItem, sourceInfo, consumer);
        }
        else {
            LOGGER.warn("Downloads history processing failed. DB Format not recognized.");
        }
    }
    
    /**
     * Turns the file into a flat list of bookmark maps and passes them on. parseBookmarks is
     * public, so it can also be called on its own with any local file path.
     */
    private void processBookmarksJSON(String filePath, CTFile threatItem, BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws FileNotFoundException, IOException{
        
        List<Map<String, Object>> _bookmarks = parseBookmarks(filePath);
        processBookmarks(_bookmarks, threatItem, sourceInfo, consumer);

    }
    
    /**
     * The cookie rows are logged at trace level before processing, which shows the raw query
     * output when checking how cookies were mapped.
     */
    private void processCookiesSqliteDb(String  dbFilePath, CTFile threatItem, BufferedItemIngestConsumer consumer, Map<String, Object> sourceInfo) throws IOException, SQLException{
        List<Map<String, Object>> cookie =  dbConnect(dbFilePath, COOKIES_QUERY_STRING);
        LOGGER.trace("Extracted Cookie Items {}",cookie);
        processCookies(cookie, threatItem, sourceInfo, consumer);
    }
    
   
    /**
     * Parses json file that holds the bookmarks info
     */
    public List<Map<String, Object>> parseBookmarks (String path) throws IOException{
        
        // The whole JSON document is read into nested Maps and Lists, so bookmark objects, their
        // children and their meta_info all arrive as generic collections.
        ObjectMapper mapper = new ObjectMapper();
        Map<String,Object> bookmarkObjectTree =  mapper.readValue(new File(path), Map.class);
        return transformBookmarks(bookmarkObjectTree);
               
    }
    /**
     * retrieve top level folder holding the bookmarks
     */
    private List<Map<String, Object>>  transformBookmarks(Map<String,Object> bookmarkObjectTree){
        // Only the "bookmark_bar" and "other" roots are walked, in that order. A file without
        // "roots" yields an empty list, and both named roots are expected whenever "roots" exists.
        List<Map<String, Object>> itemsList = new ArrayList<>();
        
        Map<String,Object> root = (Map<String, Object>)bookmarkObjectTree.get("roots");
        if(Objects.nonNull(root)){
          Map<String, Object> bookmarkBar = (Map<String, Object>) root.get("bookmark_bar");
          List<Object> children = (List<Object>) bookmarkBar.get("children");
          itemsList.addAll(processChildren(children));
          
          Map<String, Object>  other = (Map<String, Object>) root.get("other");
          children = (List<Object>) other.get("children");
          itemsList.addAll(processChildren(children));
        }
       
        return itemsList;
    }
    
    /**
     * Walks the children depth-first and flattens them. Any entry with a "children" key is treated
     * as a folder and expanded in place; every other entry becomes one bookmark map. A null list
     * yields an empty result.
     */
    private List<Map<String, Object>> processChildren(List<Object> children){
        
        List<Map<String, Object>> itemsList = new ArrayList<>();
        if(Objects.nonNull(children)){
            for(Object _child: children){
                Map<String,Object> child = (Map<String,Object>) _child;
                //check if a folder, folder object will have only "children", "date_added" "date_modified" "guid" "id"  "name"  "type"
                if(child.containsKey("children")){
                    List<Object> grandChildren = (List<Object>) child.get("children");
                    itemsList.addAll(processChildren(grandChildren));
                } else { // process bookmarks
                    // Each bookmark map uses the keys "url", "title", "dateCreated" and, when
                    // present, "dateAccessed", the same names as the aliases in the SQL queries.
                    Map<String, Object> bookMarkItem = new HashMap<>();
                    
                // Chrome writes date_added and last_visited_desktop as decimal strings of
                // microseconds, which is why they are cast to String and parsed in
                // getNixEpocFromChromeTime.
                String dateAdded = (String)child.get("date_added");
                String url = (String)child.get("url");
                String name = (String)child.get("name");
                String lastVisited = null;
                // meta_info is optional and is read only when it is a JSON object; without
                // last_visited_desktop, the bookmark has no dateAccessed key at all.
                if(child.containsKey("meta_info")){
                    Object metaInfo =  child.get("meta_info");
                    if(metaInfo instanceof Map){
                        lastVisited = (String)((Map<?, ?>)metaInfo).get("last_visited_desktop");
                    }
                }

                    bookMarkItem.put("url", url);
                    bookMarkItem.put("title", name);
                    if(null != lastVisited) bookMarkItem.put("dateAccessed", getNixEpocFromChromeTime(lastVisited));
                    // dateCreated is always set, even when date_added is missing, in which case
                    // the stored value is null.
                    bookMarkItem.put("dateCreated", getNixEpocFromChromeTime(dateAdded));            
                    itemsList.add(bookMarkItem);
                }   
            }
        }       
        return itemsList;
    }
    /**
     * Converts a Chrome timestamp string to Unix milliseconds; null input gives null, and
     * non-numeric text makes Long.valueOf throw NumberFormatException. The integer division drops
     * the sub-second part, e.g. "13300000000123456" becomes 13300000000 s, then 13300000000 -
     * 11644473600 = 1655526400 s, then 1655526400000 ms.
     */
    private Long getNixEpocFromChromeTime(String dateAdded){
        if(Objects.nonNull(dateAdded)){
            long val = Long.valueOf(dateAdded); // Chrome time counts microseconds from jan 1st 1601, 11644473600 seconds before the Unix epoch
            return(((val/1000000) - 11644473600l)*1000);
        }else return null;
    }   

    @Override
    protected Logger getLogger() {
        // Hands the base class this module's logger, so shared processing code logs under
        // ChromeArtifactExtractorModule.
        return ChromeArtifactExtractorModule.LOGGER;
    }
    
    @Override
    protected CTWebArtifact.VisitType getVisitType(Integer type){
        // Maps the numeric transition value that the history query exposes as visitType to a
        // CTWebArtifact.VisitType through its Chrome-specific lookup.
        return CTWebArtifact.VisitType.getChromeVisitType(type);
    }
     
}
