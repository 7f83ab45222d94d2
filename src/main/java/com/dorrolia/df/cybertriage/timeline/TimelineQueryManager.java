package com.dorrolia.df.cybertriage.timeline;

import com.dorrolia.df.cybertriage.VersionString;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;

/**
 * Runs paging queries against the timeline SQLite database of one incident and collection. Every
 * query returns rows newest first, ordered by timestamp, then short_desc, then recordId. The
 * public methods reverse that order so their results run oldest to newest. Each query opens its
 * own connection.
 */
public class TimelineQueryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimelineQueryManager.class);

    /**
     * The %s receives ", type" when a type filter is active and "" otherwise. So the type column
     * exists only under a type filter, and processResultSet has to be told which case applies.
     */
    private final static String SELECT_COLS_FROM_WAREHOUSE_QRY = "SELECT rowid, evt_timestamp, recordId, short_desc, desc %s FROM warehouse ";

    private final static String SELECT_ALL_FROM_QRY = "SELECT * FROM ";

    /**
     * short_desc and recordId break timestamp ties, so rows sharing a timestamp keep one fixed
     * order across every query. Paging around an anchor row depends on that order.
     */
    private final static String ORDER_BY_TS_SD_RID_WITH_LIMIT = " ORDER BY evt_timestamp DESC, short_desc, recordId LIMIT ?";
    private final static String WHERE = "WHERE%s";
    /**
     * Templates built from this text go through String.format twice. The first pass inserts this
     * text and the second fills its %s slots. No template may therefore contain any other %
     * character.
     */
    private final static String WHERE_IN_CLAUSE = "WHERE type in (%s) AND%s"; // select items WHERE type in (...)
    private final static String WHERE_IN_CLAUSE_BAD_ITEMS = " recordId in (%s) AND";

    private final static String SELECT_LATEST_N_ITEMS_WITH_FILTERS = "SELECT rowid, evt_timestamp, recordId, short_desc, desc, type FROM warehouse "
            + " WHERE type in (%s) %s" + ORDER_BY_TS_SD_RID_WITH_LIMIT;
    
    private final static String SELECT_LATEST_N_ITEMS = "SELECT rowid, evt_timestamp, recordId, short_desc, desc FROM warehouse %s" + ORDER_BY_TS_SD_RID_WITH_LIMIT;
    
    //
    // select the item WHERE evt_timestamp = X AND recordId = Y
    //
    private final static String SELECT_ITEM_MATCH_TS_RID = SELECT_COLS_FROM_WAREHOUSE_QRY + "%s " + " evt_timestamp = ? AND recordId = ? ";
    
    
    // SELECT ITEMS (N) WHERE evt_timestamps > X
    // SELECT ITEMS (N) WHERE evt_timestamps < X
    
    private final static String SELECT_N_ITEMS_OLDER = SELECT_COLS_FROM_WAREHOUSE_QRY + "%s " + " evt_timestamp < ? " + ORDER_BY_TS_SD_RID_WITH_LIMIT;
    
    /**
     * The inner query takes the N rows closest after the timestamp, ascending, with ties in
     * reverse order. The outer query restores the common newest-first order, so the rows nearest
     * the timestamp come last.
     */
    private final static String SELECT_N_ITEMS_YOUNGER = SELECT_ALL_FROM_QRY
            + " ( " + SELECT_COLS_FROM_WAREHOUSE_QRY + "%s " + " evt_timestamp > ? ORDER BY evt_timestamp ASC, short_desc DESC, recordId DESC LIMIT ? "
            + " ) ORDER BY evt_timestamp DESC ,short_desc , recordId ";

    private final static String SELECT_N_ITEMS_OLDER_OR_EQ = SELECT_COLS_FROM_WAREHOUSE_QRY + "%s " + " evt_timestamp <= ? " + ORDER_BY_TS_SD_RID_WITH_LIMIT;
    
    //SELECT ITEM WHERE evet_timestamp = X
    private final static String SELECT_ITEMS_AT_TS = SELECT_COLS_FROM_WAREHOUSE_QRY + "%s " + " evt_timestamp = ? " + " ORDER BY evt_timestamp DESC, short_desc, recordId ";
    
    private final Incident incident;
    private final Collection collection;

    public TimelineQueryManager(Incident incident, Collection collection) {
        this.incident = incident;
        this.collection = collection;

    }

    /**
     * Returns the timelineDBName
     */
    private String getTimelineDBName() {
        return TimelineEventPersistenceManager.getTimelineDBName(incident, collection);
    }

    /**
     * Builds the body of an IN list: 3 gives "?,?,?" and 0 gives an empty string.
     */
    public static String preparePlaceHolders(int length) {
        return String.join(",", Collections.nCopies(length, "?"));
    }

    /**
     * JDBC parameters are 1-based, so values fill indexes 1 to values.length. Callers bind their
     * next parameter at values.length + 1.
     */
    public static void setValues(PreparedStatement preparedStatement, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            preparedStatement.setObject(i + 1, values[i]);
        }
    }

    /**
     * Opens a new connection on every call, and the caller closes it. WAL lets readers run
     * alongside a writer. Synchronous OFF skips fsync, trading durability on power loss for speed.
     */
    private Connection getConnection() throws SQLException {

        String dbName = getTimelineDBName();
        String dbFolder = LocalRuntimeConfigMgr.getRuntimeConfig().getIncidentDBFolderPath();
        String dbUrl = "jdbc:sqlite:" + dbFolder + File.separator + dbName;
        SQLiteConfig config = new SQLiteConfig();
        config.setPragma(SQLiteConfig.Pragma.JOURNAL_MODE, SQLiteConfig.JournalMode.WAL.getValue());
        config.setPragma(SQLiteConfig.Pragma.SYNCHRONOUS, SQLiteConfig.SynchronousMode.OFF.getValue());

        return DriverManager.getConnection(dbUrl, config.toProperties());
    }

    /**
     * Tests if the connection to the DB is valid. Mainly checks that the
     * folder and file exist. Throws TskCoreException if fails.
     *
     * @throws TskCoreException
     */
    public void testConnect() throws TskCoreException {
        String dbName = getTimelineDBName();

        String dbFolder = LocalRuntimeConfigMgr.getRuntimeConfig().getIncidentDBFolderPath();

        // The folder and the file are checked before connecting because opening a SQLite URL for a
        // missing file creates a new empty database instead of failing.
        Path dbFolderPath = Paths.get(dbFolder);
        Path dbPath = Paths.get(dbFolder, dbName);

        String checkFileExists = "\nPlease confirm that the file exists and Cyber Triage has read/write permissions to it.";
        String contactSupport = "\nPlease contact Cyber Triage support at support@vendor.example if the issue persists.";

        // Check if folder exists
        if (!Files.exists(dbFolderPath)) {
            String message = "Database folder not found at '" + dbFolderPath + "'." +
                    "\nPlease confirm that the folder exists and Cyber Triage has read/write permissions to it." + contactSupport;
            throw new TskCoreException(message);
        }

        // Check if the file exists
        if (!Files.exists(dbPath)) {
            String message = "Database file not found at '" + dbPath + "'." + checkFileExists + contactSupport;
            throw new TskCoreException(message);
        }

        //Attempt to create a connection and verify it's valid.
        try (Connection connection = getConnection()) {

            // isValid returns false if the check takes longer than this many seconds.
            int timeoutInSeconds = 10;
            boolean isValid = connection.isValid(timeoutInSeconds);
            if (!isValid) {
                String message = "Connection not valid to database '" + dbPath + "'." + checkFileExists + contactSupport;
                throw new TskCoreException(message);
            }            
        } catch (SQLException ex) {
            // Only SQLException is caught here. The TskCoreException thrown for an invalid
            // connection passes straight to the caller.
            LOGGER.error("Error  {}", dbName, ex);
            String message = "Error connecting to database '" + dbPath + "'." + checkFileExists + contactSupport;
            throw new TskCoreException(message);           
        }
           
    }

    
    /**
     * Returns latest limit timeline items based on specified filters.
     * @param limit Number of items to iterate.
     * @param types Item types of timeline items.
     * @param rids Collection of record IDs of timeline items.
     * @param badItemsOnly Denotes whether or not to filter by bad items only.
     * @return Latest limit timeline items based on specified filters.
     */
    public TimelineResults getLatestTimelineItems(int limit, Set<String> types, Set<Long> rids, Boolean badItemsOnly) {
        List<TimelineItem> items = new ArrayList<>();
        Set<String> typesCopy = getTypesForVersion(types);
        String select_latest_n_items = "";
        
        Set<String> badRidStrings = badItemsOnly ? rids.stream().map(badRid -> String.valueOf(badRid)).collect(Collectors.toSet()) : Collections.emptySet();
        
        // Without types, the recordId filter is the whole WHERE clause. With types, it is ANDed
        // after the type IN list. The placeholder counts come from the same sets that are bound
        // below.
        if (typesCopy.isEmpty()) {
           select_latest_n_items = badItemsOnly? 
              String.format(SELECT_LATEST_N_ITEMS, String.format("WHERE recordId in (%s) ", preparePlaceHolders(rids.size())))
              : String.format(SELECT_LATEST_N_ITEMS, "");
        } else {
            select_latest_n_items = badItemsOnly?
               String.format(SELECT_LATEST_N_ITEMS_WITH_FILTERS, preparePlaceHolders(typesCopy.size()), String.format("AND recordId in (%s) ", preparePlaceHolders(rids.size())))
               : String.format(SELECT_LATEST_N_ITEMS_WITH_FILTERS, preparePlaceHolders(typesCopy.size()),  "");
        }
        
        int newLimit = limit + 1;  // Add one to know if there's more items after wards

        LOGGER.debug("Q: {} , {}, {}", SELECT_LATEST_N_ITEMS, newLimit);

        try (Connection connection = getConnection();
                PreparedStatement pstmt = connection.prepareStatement(select_latest_n_items)) {
            
            // Types are bound first and record IDs second, matching the order of the two IN lists
            // in the SQL, and the limit comes last. The TreeSet gives the types a stable order.
            Object[] inQueryValues = ArrayUtils.addAll(typesCopy.toArray(), badRidStrings.toArray());
            setValues(pstmt, inQueryValues);
            pstmt.setInt(inQueryValues.length + 1, newLimit);

            processResultSet(pstmt, items, !typesCopy.isEmpty());

        } catch (SQLException ex) {
            LOGGER.error("Error  {}", getTimelineDBName(), ex);
        }

        // Nothing is newer than the latest page, so forward stays false. backward stays true only
        // when the extra row came back. Example: limit 50 and 51 rows gives 50 items with backward
        // true; 30 rows gives 30 items with both flags false.
        boolean forward = false;
        boolean backward = true;

        //Fewer items than requested, nothing more in either direction
        if (items.size() < newLimit) {
            forward = false;
            backward = false;
        }

        List<TimelineItem> latestItems = new ArrayList<>();
        // When the extra row is present it is the last and oldest one, so it is dropped.
        latestItems.addAll(items.size() > limit ? items.subList(0, Integer.max(items.size() - 1, 0)) : items);

        Collections.reverse(latestItems); //Reversed so that older items are at the beginning and younger at the end
        
        return new TimelineResults(latestItems, forward, backward);
    }

    /**
     * Returns a page around a timestamp, oldest to newest. With a rid the page is anchored on that
     * exact row. Without one it is split between rows at or before the timestamp and rows after
     * it.
     */
    public TimelineResults getTimelineItemsAround(long itemTimestamp, Long rid, int limit, Set<String> types, Set<Long> badRids, Boolean badItemsOnly) {
        
        List<TimelineItem> items = new ArrayList<>();
        Set<String> typesCopy = getTypesForVersion(types);
        Boolean forward = true;
        Boolean backward = true;
        
        Set<String> badRidStrings = badItemsOnly ? badRids.stream().map(badRid -> String.valueOf(badRid)).collect(Collectors.toSet()) : Collections.emptySet();
        
        if (null != rid) {
            //Get limit / 2 items backward, the item that matches timestamp and rid, then limit / 2 + 1 items forward
            TimelineResults backwardPagedTimelinetItems = getPagedTimelinetItems(itemTimestamp, rid, limit / 2 - 1 + 1, TimelineQueryDirection.BACKWARD, types, badRids, badItemsOnly);
            // Paged results are already oldest first, so appending the backward page, the anchor
            // row, then the forward page keeps the list ascending. Example: limit 20 gives up to
            // 10 older rows, the anchor, and up to 11 newer rows.
            items.addAll(backwardPagedTimelinetItems.getTimelineItems());
            backward = backwardPagedTimelinetItems.getBackwardEnabled();

            String selectItemMatchIsRID = createQueryForVersions(SELECT_ITEM_MATCH_TS_RID, typesCopy, badRids, badItemsOnly);           
            LOGGER.debug("Q: {} , {}, {}", SELECT_ITEM_MATCH_TS_RID, itemTimestamp, limit);

            try (Connection connection = getConnection();
                    PreparedStatement pstmt = connection.prepareStatement(selectItemMatchIsRID)) {
                
                Object[] inQueryValues = ArrayUtils.addAll(typesCopy.toArray(), badRidStrings.toArray());        
                setValues(pstmt, inQueryValues);
                pstmt.setLong(inQueryValues.length + 1, itemTimestamp);
                // Only rows with exactly this timestamp and recordId are added.
                pstmt.setLong(inQueryValues.length + 2, rid);

                processResultSet(pstmt, items, !typesCopy.isEmpty());

            } catch (SQLException ex) {
                LOGGER.error("Error  {}", getTimelineDBName(), ex);
            }

            TimelineResults forwardPagedTimelineItems = getPagedTimelinetItems(itemTimestamp, rid, limit / 2 + 1, TimelineQueryDirection.FORWARD, types, badRids, badItemsOnly);
            items.addAll(forwardPagedTimelineItems.getTimelineItems());
            forward = forwardPagedTimelineItems.getForwardEnabled();

        } else {
            //Get limit items split in two ranges of timestamps (younger and older)
            
            List<TimelineItem> youngerItems = new ArrayList<>(); // limit / 2
            List<TimelineItem> olderItems = new ArrayList<>(); // limit / 2

            // The older-or-equal query includes the timestamp itself and the younger query is
            // strictly after it, so no row is fetched twice. Both queries ask for limit + 1, so
            // either side can lend rows to the other.
            String selectNItemsOlderOrEqual = createQueryForVersions(SELECT_N_ITEMS_OLDER_OR_EQ, typesCopy, badRids, badItemsOnly);
            LOGGER.debug("Q: {} , {}, {}", selectNItemsOlderOrEqual, itemTimestamp, limit);
            try (Connection connection = getConnection();
                    PreparedStatement pstmt = connection.prepareStatement(selectNItemsOlderOrEqual)) {
                
                Object[] inQueryValues = ArrayUtils.addAll(typesCopy.toArray(), badRidStrings.toArray());                
                setValues(pstmt, inQueryValues);
                pstmt.setLong(inQueryValues.length + 1, itemTimestamp);
                pstmt.setInt(inQueryValues.length + 2, limit + 1);

                processResultSet(pstmt, olderItems, !typesCopy.isEmpty());

            } catch (SQLException ex) {
                LOGGER.error("Error  {}", getTimelineDBName(), ex);
            }
            
            String selectNItemsYounger = createQueryForVersions(SELECT_N_ITEMS_YOUNGER, typesCopy, badRids, badItemsOnly);
            LOGGER.debug("Q: {} , {}, {}", SELECT_N_ITEMS_YOUNGER, itemTimestamp, limit);
            try (Connection connection = getConnection();
                    PreparedStatement pstmt = connection.prepareStatement(selectNItemsYounger)) {
               
                Object[] inQueryValues = ArrayUtils.addAll(typesCopy.toArray(), badRidStrings.toArray());                
                setValues(pstmt, inQueryValues);
                pstmt.setLong(inQueryValues.length + 1, itemTimestamp);
                pstmt.setInt(inQueryValues.length + 2, limit + 1);

                processResultSet(pstmt, youngerItems, !typesCopy.isEmpty());

            } catch (SQLException ex) {
                LOGGER.error("Error  {}", getTimelineDBName(), ex);
           }
            
            int youngerItemsToGrabCount = limit / 2;
            int olderItemsToGrabCount = limit / 2;
            
            int youngerItemsAvailableInList = Integer.min(youngerItemsToGrabCount, youngerItems.size());
            int olderItemsAvailableInList = Integer.min(olderItemsToGrabCount, olderItems.size());
                                    
            if (youngerItems.size() < youngerItemsToGrabCount) {
                //Return value for more younger items if not enough younger items.
                forward = false;
            }
            
            if (olderItems.size() < olderItemsToGrabCount) {
                //Return value for more older items if not enough older items.
                backward = false;
            }
            
            // Limit 20 gives 10 rows per side. With only 4 younger rows, up to 16 older rows are
            // taken so the page still holds 20.
            if (youngerItemsAvailableInList < youngerItemsToGrabCount  && olderItems.size() > olderItemsToGrabCount) {
                //Not enough younger items, fill the gap with additional older items.
                olderItemsAvailableInList = Integer.min(olderItemsAvailableInList + (youngerItemsToGrabCount - youngerItemsAvailableInList), olderItems.size());
            }
            
            if (olderItemsAvailableInList < olderItemsToGrabCount && youngerItems.size() > youngerItemsToGrabCount ) {
                //Not enough older items, fill the gap with additional younger items.
                youngerItemsAvailableInList = Integer.min(youngerItemsAvailableInList + (olderItemsToGrabCount - olderItemsAvailableInList), youngerItems.size());
            }
                    
            // youngerItems is newest first with the rows nearest the timestamp at the end, so its
            // tail is taken. olderItems has its nearest rows first, so its head is taken.
            if (youngerItemsAvailableInList > 0) {
                items.addAll(youngerItems.subList( youngerItems.size()-youngerItemsAvailableInList, youngerItems.size()));
            }
            
            if (olderItemsAvailableInList > 0) {
                items.addAll(olderItems.subList(0, olderItemsAvailableInList));
            }
            
            if (youngerItemsAvailableInList > youngerItemsToGrabCount && youngerItems.size() <= youngerItemsAvailableInList) {
                //Return value for more younger items only if there are more if items available AND items returned are within limit.
                forward = false;
            }
            
            if (olderItemsAvailableInList > olderItemsToGrabCount && olderItems.size() <= olderItemsAvailableInList) {
                //Return value for more older items only if there are more if items available AND items returned are within limit.
                backward = false;
            }

            Collections.reverse(items); //Reversed so that older items are at the beginning and younger at the end

            if (items.size() < limit) {
                //Done processing all the items, nothing forward or baward
                forward = false;
                backward = false;
            } 

        }

        return new TimelineResults(items, forward, backward);
    }

    /**
     * Populates a list of TimelineItems based on the results from a passed in Prepared Statement.
     * @param pstmt Prepared statement with timeline queries and qualifiers (timestamp and record ID).
     * @param items List of timeline items.
     * @param hasTypes Denotes whether specific types will be included.
     * @throws SQLException 
     */
    private void processResultSet(PreparedStatement pstmt, List<TimelineItem> items, Boolean hasTypes) throws SQLException {
        // Closing the statement in the caller's try-with-resources also closes this result set.
        ResultSet oldRs = pstmt.executeQuery();
        
        while (oldRs.next()) {
            // The type column is selected only under a type filter; reading it otherwise would
            // fail on a missing column.
            String type = hasTypes? oldRs.getString("type") : "";
            
            TimelineItem item = new TimelineItem(oldRs.getLong("evt_timestamp"),
                    oldRs.getLong("recordId"),
                    type,
                    oldRs.getString("short_desc"),
                    oldRs.getString("desc"));

            items.add(item);
        }
    }

    /**
     * Need to be careful about Duplicate timestamps
     * @param lastTimestamp Previous timestamp to paginated around.
     * @param recordId Previous item Record ID in the current timeline set.
     * @param limit How many items.
     * @param direction TimelineQueryDirection to determine forward or backward page.
     * @param types Timeline item types to filter by.
     * @param rids Collection of record IDs to filter by.
     * @param badItemsOnly Denotes whether or not to filter by bad items only.
     * @return Timeline results of the paged timeline items.
     */
       
    public TimelineResults getPagedTimelinetItems(long lastTimestamp, Long recordId, int limit, TimelineQueryDirection direction, 
            Set<String> types, Set<Long> rids, Boolean badItemsOnly) {

        // The anchor row itself is excluded, and the page comes back oldest to newest. Rows
        // sharing the anchor's timestamp are taken first, nearest the anchor. The rest come from
        // strictly newer or strictly older timestamps.
        List<TimelineItem> items = new ArrayList<>();
        List<TimelineItem> itemsAtTS = new ArrayList<>();

        limit++; //Have to request one more for determining if older items exists
        Set<String> typesCopy = getTypesForVersion(types);
        Set<String> badRidStrings = badItemsOnly ? rids.stream().map(badRid -> String.valueOf(badRid)).collect(Collectors.toSet()) : Collections.emptySet();
        
        LOGGER.debug("Q: {} , {}, {}", SELECT_ITEMS_AT_TS, lastTimestamp, recordId, limit);
        //Get all items at same TS
        //Split them into the items before and after rid while processing the list
        String selectItemsAtTimeStamp = createQueryForVersions(SELECT_ITEMS_AT_TS, typesCopy, rids, badItemsOnly);        
        try (Connection connection = getConnection();
                PreparedStatement pstmt = connection.prepareStatement(selectItemsAtTimeStamp)) {
           
            Object[] inQueryValues = ArrayUtils.addAll(typesCopy.toArray(), badRidStrings.toArray());            
            setValues(pstmt, inQueryValues);
            pstmt.setLong(inQueryValues.length + 1, lastTimestamp);
           
            processResultSet(pstmt, itemsAtTS, !typesCopy.isEmpty());
       } catch (SQLException ex) {
            LOGGER.error("Error  {}", getTimelineDBName(), ex);
        } 
        
        List<TimelineItem> beforeItems = new ArrayList<>();
        List<TimelineItem> afterItems = new ArrayList<>();
         
        boolean before = false;
        // itemsAtTS is newest first. Rows listed before the anchor are newer and go to afterItems;
        // rows listed after it are older and go to beforeItems. If recordId is not at this
        // timestamp, every row lands in afterItems.
        for (TimelineItem timelineItem : itemsAtTS) {
            if (timelineItem.getRecordId().equals(recordId)) {
                before = true;
                continue;
            }
            
            if (before) {
                beforeItems.add(timelineItem);
            }
            else {
                afterItems.add(timelineItem);
            }
        }

        //Proceess the result to include the items after or before
        if (direction == TimelineQueryDirection.FORWARD && !afterItems.isEmpty()) {
            // The end of afterItems holds the rows adjacent to the anchor.
            items.addAll(afterItems.subList(afterItems.size() - Integer.min(limit, afterItems.size()), afterItems.size()));
        }
        
        if (direction == TimelineQueryDirection.BACKWARD && !beforeItems.isEmpty()) {
            // The start of beforeItems holds the rows adjacent to the anchor.
            items.addAll(beforeItems.subList(0, Integer.min(limit, beforeItems.size())));
        }
        
        //Adjust the limit to the remaining items
        int diff = limit - items.size();
        
        List<TimelineItem> diffList = new ArrayList<>();
        String selectNItemsYounger = createQueryForVersions(SELECT_N_ITEMS_YOUNGER, typesCopy, rids, badItemsOnly);
        String selectNItemsOlder = createQueryForVersions(SELECT_N_ITEMS_OLDER, typesCopy, rids, badItemsOnly);
         
        // diff is the number of rows still needed, including the one extra row. When it is zero,
        // the query is skipped.
        if (diff > 0) {
            String pageQuery = direction == TimelineQueryDirection.FORWARD ? selectNItemsYounger : selectNItemsOlder;
            LOGGER.debug("Q: {} , {}, {}", pageQuery, lastTimestamp, diff);

            try (Connection connection = getConnection();
                    PreparedStatement pstmt = connection.prepareStatement(pageQuery)) {         
                
                Object[] inQueryValues = ArrayUtils.addAll(typesCopy.toArray(), badRidStrings.toArray());                
                setValues(pstmt, inQueryValues);
                pstmt.setLong(inQueryValues.length + 1, lastTimestamp);
                pstmt.setInt(inQueryValues.length + 2, diff);

                processResultSet(pstmt, diffList, !typesCopy.isEmpty());

            } catch (SQLException ex) {
                LOGGER.error("Error  {}", getTimelineDBName(), ex);
            }
        }

        Boolean forward = true;
        Boolean backward = true;
        int totalsize = diffList.size() + items.size();

        List<TimelineItem> pageItems = new ArrayList<>();
        
        // The page is assembled newest first before the final reverse. If the extra row arrived
        // (totalsize >= limit), it is the row farthest from the anchor: the first younger row
        // going forward, or the last older row going backward. Example: limit 10 becomes 11. Three
        // same-timestamp rows plus 8 younger rows make 11, so the youngest is dropped, 10 remain,
        // and forward is true.
        if (direction == TimelineQueryDirection.FORWARD) {
            pageItems.addAll(totalsize < limit ? diffList : diffList.subList(Integer.min(1, diffList.size()), diffList.size()));
            
            pageItems.addAll(items);
            
            forward = totalsize >= limit;
        
        } else {
            pageItems.addAll(items);

            pageItems.addAll(totalsize < limit ? diffList : diffList.subList(0, Integer.max(diffList.size() - 1, 0)));

            backward = totalsize >= limit;
            
        }

        Collections.reverse(pageItems);

        return new TimelineResults(pageItems, forward, backward);
    }

    /**
     * Fills the column slot and WHERE slot of a template. The template's own timestamp condition
     * follows, so the trailing AND always has a right-hand side. Example: two types plus three bad
     * rids gives "WHERE type in (?,?) AND recordId in (?,?,?) AND evt_timestamp < ?".
     */
    private String createQueryForVersions(String queryTemplate, Set<String> types, Set<Long> badRIDS, Boolean badItemsOnly) {
        
        String queryString;
        
        if(!types.isEmpty()) {
            queryString = String.format(queryTemplate, ", type", WHERE_IN_CLAUSE);
            queryString = badItemsOnly ? 
                    String.format(queryString,  preparePlaceHolders(types.size()), String.format(WHERE_IN_CLAUSE_BAD_ITEMS, preparePlaceHolders(badRIDS.size()))) 
                    : String.format(queryString,  preparePlaceHolders(types.size()), "");
        }
        else {      
            queryString = String.format(queryTemplate, "",WHERE);
            queryString = badItemsOnly ? 
                    String.format(queryString,  String.format(WHERE_IN_CLAUSE_BAD_ITEMS, preparePlaceHolders(badRIDS.size()))) 
                    : String.format(queryString,  "");
        }
        return queryString;
    }
    
    //Adds program runs type to list if collection is version below 3.6.0
    // and if process is selected
    private Set<String> getTypesForVersion(Set<String> types) {
        
        // Copying into a TreeSet leaves the caller's set untouched and fixes the iteration order,
        // and therefore the bind order.
        Set<String> modifiedTypes = new TreeSet<>(types);
        
        // Collections created at 3.6.0 or later keep their types unchanged.
        if ((collection.getCreatedVersion().compareTo(new VersionString("3.6.0")) < 0) && modifiedTypes.contains("Process")) {
            modifiedTypes.add("Program Run");
        }
        
        return modifiedTypes;
    }
}
