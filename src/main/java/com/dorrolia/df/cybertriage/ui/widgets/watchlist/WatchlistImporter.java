/*
 * Turns either a plain URL feed, one URL per line, or a CSV file with a header row into watchlist
 * entries. Each line or record becomes a field map that is passed to
 * WatchlistEntry.Builder.buildSingleEntry. Every conversion method clears the shared error list
 * first, so getErrors reports only the most recent call. Problems are recorded as messages rather
 * than thrown. The feed method returns an empty list when an exception occurs, while the CSV
 * methods keep the entries built before the failure.
 */
package com.dorrolia.df.cybertriage.ui.widgets.watchlist;

import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistEntryType;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistField;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistState;
import com.dorrolia.df.cybertriage.core.threatintel.WatchlistEntry.WatchlistType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Utility to import watchlist entries from a CSV file or an OpenPhish feed
 *
 */
public class WatchlistImporter {
    
    // Expected header names for watchlist entry
    // CSV File must include this header - although column order is irrelevant
    static final String VALUE_COLUMN_NAME = "value";
    /**
     * The comment column is read for every record, scheduled tasks included, so every CSV needs
     * it; when it is missing, record.get throws, and the import stops with the entries built so
     * far.
     */
    static final String COMMENT_COLUMN_NAME = "comment";
    // headers for scheduled tasks
    static final String NAME_COLUMN_NAME = "name";
    /**
     * For scheduled-task imports, these three columns take the place of the value column.
     */
    static final String PATH_COLUMN_NAME = "path";
    static final String ARGS_COLUMN_NAME = "args";

    /**
     * Holds messages from the latest conversion. Each convert method clears it at the start, and
     * getErrors hands out copies of it.
     */
    private final List<String> errorList;
    
    /**
     * Decodes both the feed and the CSV text. It defaults to UTF-8 unless the charset constructor
     * is used.
     */
    Charset charset = StandardCharsets.UTF_8;
    
    public WatchlistImporter() {
        errorList = new ArrayList<>();
    }

    public WatchlistImporter(Charset setCharset) {
        charset = setCharset;
        errorList = new ArrayList<>();
    }

    /**
     * Every line becomes a Badlist URL entry in the USER_ENTERED state, with the same comment and
     * incident. Blank lines are passed to the builder like any other line.
     */
    public List<WatchlistEntry> convertOpenPhishFeedToWatchlistEntries(String filename, String comment, String incidentName) {
        errorList.clear();
        List<WatchlistEntry> results = new ArrayList<>();
        // The try-with-resources closes the reader and the file stream on both the success path
        // and the error path.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), charset))) {
            String line;
            // One map instance is reused for every line, with only its URL value replaced before
            // each build.
            Map<WatchlistField, String> valueMap = new HashMap<>();
            while ((line = reader.readLine()) != null) {
                valueMap.put(WatchlistField.URL, line);
                WatchlistEntry entry = new WatchlistEntry.Builder().buildSingleEntry(WatchlistType.Badlist,
                    WatchlistEntryType.URL, valueMap, null, incidentName, comment, WatchlistState.USER_ENTERED);
                if (entry == null) {
                    addError("Error creating watchlist entry for type " + WatchlistEntryType.URL.toString());
                    // The break keeps the entries built from earlier lines, and they are returned
                    // together with the error.
                    break;
                }
                results.add(entry);
            }
        } catch (Exception ex) {
            addError(ex.getLocalizedMessage());
            // An exception, for example a missing file, discards any partial results.
            return new ArrayList<>();
        }

        return results;
    }
    
    /**
     * The file is checked for existence and readability, then the work is delegated to the stream
     * overload, which clears the error list again. The file stream is closed here once that
     * overload returns.
     */
    public List<WatchlistEntry> convertCSVfileToWatchlistEntries(String filename, WatchlistType listType, 
            String entryTypeStr, String incidentName, WatchlistState watchlistState) {
        errorList.clear();
        File csvFile = new File(filename);
        if (csvFile.exists() == false) {
            addError("Input file " + filename + " does not exist");
            return new ArrayList<>();
        }
        if (csvFile.canRead() == false) {
            addError("Input file " + filename + " can not be read");
            return new ArrayList<>();
        }
        try (InputStream inputStream = new FileInputStream(filename)){
            return convertCSVfileToWatchlistEntries(inputStream, listType, entryTypeStr, incidentName, watchlistState);
        } catch (Exception ex) {
            addError(ex.getLocalizedMessage());
            return new ArrayList<>();
        }
    }
    
    public List<WatchlistEntry> convertCSVfileToWatchlistEntries(InputStream inputStream, WatchlistType listType, 
            String entryTypeStr, String incidentName, WatchlistState watchlistState) {
        errorList.clear();
        List<WatchlistEntry> results = new ArrayList<>();

        // withHeader() takes the first record as the header, so columns are looked up by name and
        // their order does not matter.
        CSVFormat csvFileFormat = CSVFormat.EXCEL.withHeader();

        try {
            // The false flag drops a leading UTF-8 byte-order mark, so the first header name still
            // matches exactly, for example "value" rather than a BOM-prefixed name.
            BOMInputStream bOMInputStream = new BOMInputStream(inputStream, false);;
            Reader fileReader = new InputStreamReader(bOMInputStream, charset);
            CSVParser csvParser = new CSVParser(fileReader, csvFileFormat);
            WatchlistEntryType entryType = WatchlistEntryType.stringToEnum(entryTypeStr);
            // getRecords reads every remaining record into memory before the loop starts. A CSV
            // with a header but no rows returns an empty list with no error.
            for (CSVRecord record : csvParser.getRecords()) {
                Map<WatchlistField, String> valueMap = new HashMap<>();
                String comment = record.get(COMMENT_COLUMN_NAME);
                // Scheduled tasks are mapped from the name, path and args columns. Every other
                // type reads the single value column.
                if (entryType.equals(WatchlistEntryType.SCHEDULED_TASK)) {
                    // columns will have task name, path and args 
                    valueMap.put(WatchlistField.TASK_NAME_FIELD, record.get(NAME_COLUMN_NAME));
                    valueMap.put(WatchlistField.TASK_PATH_FIELD, record.get(PATH_COLUMN_NAME));
                    valueMap.put(WatchlistField.ARGS_FIELD, record.get(ARGS_COLUMN_NAME));
                } else {
                    // columns will have the entry value and the comment
                    String value = record.get(VALUE_COLUMN_NAME);
                    switch (entryType) {
                        case HASH:
                            // The hash algorithm is chosen by length alone: 32 characters means
                            // MD5, 40 means SHA-1, and 64 means SHA-256. The characters themselves
                            // are not checked.
                            switch (value.length()) {
                                case 32:
                                    valueMap.put(WatchlistField.MD5_HASH_FIELD, value);
                                    break;
                                case 40:
                                    valueMap.put(WatchlistField.SHA1_HASH_FIELD, value);
                                    break;
                                case 64:
                                    valueMap.put(WatchlistField.SHA256_HASH_FIELD, value);
                                    break;
                                default:
                                    addError("Unsupported hash: " + value);
                                    // An unsupported value stops the whole import. Rows after it
                                    // are never read, and the entries from earlier rows are
                                    // returned.
                                    return results;
                            }
                            break;
                        case IP:
                            valueMap.put(WatchlistField.IP_FIELD, value);
                            break;
                        case HOSTNAME:
                            valueMap.put(WatchlistField.HOSTNAME_FIELD, value);
                            break;
                        case PATH:
                            // Splits the path into parts, each set to exact match. For example,
                            // C:\Windows\tool.exe gives a parent of C:\Windows, a filename of tool
                            // and an extension of exe, and the full path is stored as well.
                            valueMap.put(WatchlistField.PARENT_FOLDER, FilenameUtils.getFullPathNoEndSeparator(value));
                            valueMap.put(WatchlistField.PARENT_FOLDER_MATCH, "Exact match");
                            valueMap.put(WatchlistField.FILENAME, FilenameUtils.getBaseName(value));
                            valueMap.put(WatchlistField.FILENAME_MATCH, "Exact match");
                            valueMap.put(WatchlistField.EXTENSION, FilenameUtils.getExtension(value));
                            valueMap.put(WatchlistField.EXTENSION_MATCH, "Exact match");
                            valueMap.put(WatchlistField.PATH_FIELD, value);
                            break;
                        case URL:
                            valueMap.put(WatchlistField.URL, value);
                            break;
                        default:
                            // Any other entry type is rejected as soon as the first record reaches
                            // this point.
                            addError("Unsupported entry type: " + entryTypeStr);
                            return results;
                    }
                }
                // The entry type string is parsed again here, giving the same value as entryType.
                WatchlistEntry entry = new WatchlistEntry.Builder().buildSingleEntry(listType, WatchlistEntryType.stringToEnum(entryTypeStr),
                        valueMap, null, incidentName, comment, watchlistState);
                if (entry == null) {
                    addError("Error creating watchlist entry for type " + entryType.toString());
                    return results;
                }
                results.add(entry);
            }
        } catch (Exception ex) {
            // Unlike the feed method, an exception here still returns the entries built before it.
            addError(ex.getLocalizedMessage());
        }

        return results;
    }
    
    /**
     * add error to list
     * 
     * @param errorStr 
     */
    private void addError(String errorStr) {
        errorList.add(errorStr);
    }
    
    
    /**
     * Are there any errors?
     * 
     * @return - copy of an error list or empty list if no errors
     */
    public List<String> getErrors() {
        // Returns an unmodifiable snapshot, so a later clear at the start of a conversion does not
        // change a list that was already handed out.
        return List.copyOf(errorList);
    }    
}
