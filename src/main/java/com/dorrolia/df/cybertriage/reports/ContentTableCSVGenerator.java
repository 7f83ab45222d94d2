/*
 * Exports one table of a collection session as a CSV file: a header row chosen by the data load
 * task, then one row per supplied map. The static block registers a fixed header list per task,
 * plus a "SystemInfo" list used when the task is null. The constructor snapshots the row data and
 * fixes the report time and local host name, so every file name computed afterwards is the same.
 * write() must run its steps in order: create the report directory, write the header row, then
 * append the data rows through generateCSVString(). Both writers open the same file in append
 * mode, so the rows land below the header.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTHostInfo;
import com.dorrolia.df.cybertriage.data.DataProvider.DataLoadTask;
import com.google.common.collect.ImmutableList;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report generator for a single table export; each instance writes exactly one CSV file for one
 * task.
 */
public class ContentTableCSVGenerator extends ReportGenerator {
    
    /**
     * Write failures are logged here with the file name and collection id rather than thrown to
     * the caller.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ContentTableCSVGenerator.class);
    
    /**
     * Second-resolution pattern used both in the name passed to the superclass and in the CSV file
     * name.
     */
    private static final SimpleDateFormat SESSION_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    
    /**
     * Host name used as the file name prefix; it is set in the constructor and is never empty
     * unless the session host name itself is empty.
     */
    private String localHostName;
    
    /**
     * Source of the host name, session timestamp and collection id used for naming and log
     * messages.
     */
    private final Collection session;
    /**
     * Selects the header list and the file name suffix; null means the system information table.
     */
    private final DataLoadTask dataLoadTaskId;
    /**
     * Rows to export; each map goes from header text to cell value, and keys that match no header
     * are ignored.
     */
    private final List<Map<String,String>> csvData;
    /**
     * Creation time of this generator, used in the file name instead of the session timestamp.
     */
    private final Date reportTimeStamp ;

    /**
     * Header lists keyed by DataLoadTask.toString(), or by the literal "SystemInfo" for a null
     * task. A list gives both the header row and the column order of every data row. The map is
     * filled only in the static block and is only read afterwards.
     */
    private final static Map<String, List<String>> CSV_HEADERS_MAP = new HashMap<>();
    
    // static definitions of CSV headers, keyed by data load task
    static {
        // 1. header init
        List<String> detailsHeaders = new ImmutableList.Builder<String>()
                .add("Name")
                .add("Item Type")
                .add("Threat Level")
                .add("User Comment")
                .build();
        // 2. details header create, keeping detailsHeaderinstance to reuse
        List<String> headers = new ArrayList<>();
        // 3. put to the result
        CSV_HEADERS_MAP.put(DataLoadTask.BAD_ITEMS.toString(), detailsHeaders);
        // Bad items, suspicious items and search results all use the four common columns only,
        // sharing one immutable list.
        CSV_HEADERS_MAP.put(DataLoadTask.SUSPICIOUS_ITEMS.toString(), detailsHeaders);
        // Most later tasks add their own columns after these four common ones; logon sessions,
        // system info, timeline, OS settings and accessed data do not.
        CSV_HEADERS_MAP.put(DataLoadTask.SEARCH.toString(), detailsHeaders);
        // 2. details header create, keeping detailsHeaderinstance to reuse
        headers = new ImmutableList.Builder<String>()
                .add("SID")
                .add("Admin Privileges")
                .add("Account created Date")
                .add("Home Dir Created Date")
                .add("Earliest Activity")
                .add("Latest Activity")
                .add("Home Dir") 
                .add("Status") 
                .add("Account Type") 
                .add("Logon Summary") 
                .add("Logon Profile - Age") 
                .add("Logon Profile - Frequency")
                .add("Logon Times")
                .build();
        // 3. put to the result
        CSV_HEADERS_MAP.put(DataLoadTask.USER.toString(), new ImmutableList.Builder<String>()
                .addAll(detailsHeaders.iterator())
                .addAll(headers.iterator())
                .build());
        // 2. details header create, keeping detailsHeaderinstance to reuse
        headers = new ImmutableList.Builder<String>()
                .add("Direction")
                .add("Source Host")
                .add("Source User")
                .add("Destination Host")
                .add("Destination User")
                .add("Earliest Logon")
                .add("Most Recent Logon")
                .add("Destination User")
                .add("Logon Type")
                .add("Logon Status")
                .add("Start Time")
                .add("End Time")
                .add("Logon Count")
                .build(); 
        // 3. put to the result
        CSV_HEADERS_MAP.put(DataLoadTask.LOGON_SESSIONS.toString(), new ImmutableList.Builder<String>()
                .addAll(headers.iterator())
                .build());
        // 2. details header create, keeping detailsHeaderinstance to reuse
        headers = new ImmutableList.Builder<String>()
                .add("Network Share Name")
                .add("Local User")
                .add("Date/Time")
                .build();
        // 3. put to the result
        CSV_HEADERS_MAP.put(DataLoadTask.NETWORK_SHARE.toString(), new ImmutableList.Builder<String>()
                .addAll(detailsHeaders.iterator())
                .addAll(headers.iterator())
                .build());
        // 2. details header create, keeping detailsHeaderinstance to reuse
        headers = new ImmutableList.Builder<String>()
                .add("Type")
                .add("Last Access")
                .add("First Access")
                .build();
        // 3. put to the result
        CSV_HEADERS_MAP.put(DataLoadTask.WEB_ARTIFACT.toString(), new ImmutableList.Builder<String>()
                .addAll(detailsHeaders.iterator())
                .addAll(headers.iterator())
                .build());
        // 2. details header create, keeping detailsHeaderinstance to reuse
        headers = new ImmutableList.Builder<String>()
                .add("Path")
                .add("Arguments") 
                .add("Malware Scan") 
                .add("File Creation") 
                .add("File Creation (File Name)") 
                .add("Publisher") 
                .add("Description") 
                .build();
        // 3. put to the result
        CSV_HEADERS_MAP.put(DataLoadTask.STARTUP_ITEM.toString(), new ImmutableList.Builder<String>()
                .addAll(detailsHeaders.iterator())
                .addAll(headers.iterator())
                .build());
        // 2. details header create, keeping detailsHeaderinstance to reuse
        headers = new ImmutableList.Builder<String>()
                .add("Triggers")
                .add("Task Created Date")
                .add("Path")
                .add("Arguments")
                .add("Malware Scan")
                .add("File Creation")
                .add("File Creation (File Name)")
                .add("Publisher")
                .add("Description")
                .add("Owner SID")
                .build();
        // 3. put to the result
        CSV_HEADERS_MAP.put(DataLoadTask.SCHEDULED_TASK.toString(), new ImmutableList.Builder<String>()
                .addAll(detailsHeaders.iterator())
                .addAll(headers.iterator())
                .build());
        // 2. details header create, keeping detailsHeaderinstance to reuse
        headers = new ImmutableList.Builder<String>()
                .add("Path")
                .add("Arguments")
                .add("Date Run")
                .add("Is Service")
                .add("Admin Privileges")
                .add("PID")
                .add("PPID")
                .add("Malware Scan")
                .add("User")
                .add("File Creation")
                .add("File Creation (File Name)")
                .add("Publisher")
                .add("Description")
                .add("Time between creation and run")
                .add("Earliest Execution")
                .add("Latest Execution")
                .build();
        // 3. put to the result
        CSV_HEADERS_MAP.put(DataLoadTask.PROGRAM_RUN_INSTANCE.toString(), new ImmutableList.Builder<String>()
                .addAll(detailsHeaders.iterator())
                .addAll(headers.iterator())
                .build());
        // 2. details header create, keeping detailsHeaderinstance to reuse
        headers = new ImmutableList.Builder<String>()
                .add("Type")
                .add("State")
                .add("Process")
                .add("Local User")
                .add("Local Time")
                .add("Remote IP")
                .add("Remote Host Name")
                .add("Remote Port")
                .add("Local IP")
                .add("Local Host Name")
                .add("Local Port")
                .add("Connection State")
                .build();
        // 3. put to the result
        CSV_HEADERS_MAP.put(DataLoadTask.ACTIVE_CONNECTION.toString(), new ImmutableList.Builder<String>()
                .addAll(detailsHeaders.iterator())
                .addAll(headers.iterator())
                .build());
        // 2. details header create, keeping detailsHeaderinstance to reuse
        headers = new ImmutableList.Builder<String>()
                .add("Type")
                .add("State")
                .add("Process")
                .add("Local IP")
                .add("Local Host Name")
                .add("Local Port")
                .add("Port Opened")
                .build();
        // 3. put to the result
        CSV_HEADERS_MAP.put(DataLoadTask.PORT.toString(), new ImmutableList.Builder<String>()
                .addAll(detailsHeaders.iterator())
                .addAll(headers.iterator())
                .build());
        // 2. details header create, keeping detailsHeaderinstance to reuse
        headers = new ImmutableList.Builder<String>()
                .add("Remote Host Name")
                .add("Remote IP")
                .build();
        // 3. put to the result
        CSV_HEADERS_MAP.put(DataLoadTask.DNS_LOOKUP.toString(), new ImmutableList.Builder<String>()
                .addAll(detailsHeaders.iterator())
                .addAll(headers.iterator())
                .build());
        // 2. details header create, keeping detailsHeaderinstance to reuse
        headers = new ImmutableList.Builder<String>()
                .add("Path")
                .add("Details") 
                .build();
        // 3. put to the result
        CSV_HEADERS_MAP.put(DataLoadTask.REGISTRY_ENTRY.toString(), new ImmutableList.Builder<String>()
                .addAll(detailsHeaders.iterator())
                .addAll(headers.iterator())
                .build());
        // 2. details header create, keeping detailsHeaderinstance to reuse
        headers = new ImmutableList.Builder<String>()
                .add("Path")
                .add("Malware Scan")
                .add("MD5")
                .add("SHA-1")
                .add("SHA-256")
                .add("File Content Status")
                .add("Created")
                .add("Accessed")
                .add("Modified")
                .add("Changed")
                .add("FN Created")
                .add("FN Accessed")
                .add("FN Modified")
                .add("FN Changed")
                .build();
        // 3. put to the result
        CSV_HEADERS_MAP.put(DataLoadTask.FILE.toString(), new ImmutableList.Builder<String>()
                .addAll(detailsHeaders.iterator())
                .addAll(headers.iterator())
                .build());
        // 2. details header create, keeping detailsHeaderinstance to reuse
        headers = new ImmutableList.Builder<String>()
                .addAll(Arrays.asList("Settings", "Status").iterator())
                .build();
        // 3. put to the result
        CSV_HEADERS_MAP.put("SystemInfo", new ImmutableList.Builder<String>()
                .addAll(headers.iterator())
                .build());
        // The items-score table is exported as a timeline, which getReportFileName reflects with a
        // "timeline.csv" suffix.
        headers = new ImmutableList.Builder<String>()
                .addAll(Arrays.asList("TimeStamp", "Description", "Type").iterator())
                .build();
        // No common prefix is added here, so a timeline row has exactly three cells.
        CSV_HEADERS_MAP.put(DataLoadTask.ITEMS_SCORE.toString(), new ImmutableList.Builder<String>()
                .addAll(headers.iterator())
                .build());
        // OS configuration settings get four columns and no common name, type, threat or comment
        // columns.
        headers = new ImmutableList.Builder<String>()
                .addAll(Arrays.asList("Group", "Setting", "Value", "User").iterator())
                .build();
        // As with the other tasks, the key is the enum's toString(), which
        // getKeyFromDataLoadTaskId must reproduce to find this list.
        CSV_HEADERS_MAP.put(DataLoadTask.OS_CONFIG_SETTING.toString(), new ImmutableList.Builder<String>()
                .addAll(headers.iterator())
                .build());
        
        // Columns for user-accessed data; the list is used on its own, without the common prefix.
        headers = new ImmutableList.Builder<String>() 
                .add("Path")
                .add("Accessed Data Type")
                .add("Access Program")
                .add("User")
                .add("Host")
                .add("Access date")
                .build();
        
        // This is the last registration, so only the tasks put into the map above, plus
        // "SystemInfo", have a header list.
        CSV_HEADERS_MAP.put(DataLoadTask.USER_ACCESSED_DATA.toString(), new ImmutableList.Builder<String>()
                .addAll(headers.iterator())
                .build());
    }
    
    /**
     * Builds the generator and fixes everything later file naming depends on, so it must run
     * before write().
     */
    public ContentTableCSVGenerator(Collection session, DataLoadTask dataLoadTaskId, List<Map<String,String>> csvData) {
        // The superclass name joins the session host name, the session timestamp and the task name
        // (or "systemInfo") with underscores.
        super(session.getHostName() + "_" + SESSION_TIMESTAMP_FORMAT.format(session.getTimestamp()) + "_" + (dataLoadTaskId != null ? dataLoadTaskId.toString() : "systemInfo"));
        this.session = session;
        this.dataLoadTaskId = dataLoadTaskId;
        // List.copyOf rejects a null list or null element with a NullPointerException and yields
        // an unmodifiable list, so the rows cannot change during writing.
        this.csvData = List.copyOf(csvData);
        // Captured once, so the header writer and the row writer both resolve the same file name.
        this.reportTimeStamp = new Date();
        // Takes the local host name from the cached host info of this collection when present,
        // casting it to CTHostInfo; otherwise it starts empty.
        this.localHostName = CachedHostInfo.get().getHostInfo(this.session.getCollectionId()).isPresent() ? ((CTHostInfo) CachedHostInfo.get().getHostInfo(this.session.getCollectionId()).get()).getLocalHostName(): "";
        // Also covers cached info whose local host name is empty, not only missing info.
        if(this.localHostName.isEmpty()){
            this.localHostName = session.getHostName();
        }

    }

    /**
     * Names the CSV as localHostName, the formatted report time and a suffix, joined by
     * underscores; the suffix depends on the task.
     */
    @Override
    public String getReportFileName() {
        // A null task is the system information export and gets a fixed "systemInfo.csv" suffix.
        if(this.dataLoadTaskId == null)
        {
            return this.localHostName + "_" + SESSION_TIMESTAMP_FORMAT.format(this.reportTimeStamp) + "_" + "systemInfo.csv";
        }
        // The items-score task is named "timeline" rather than after the task.
        if(this.dataLoadTaskId == DataLoadTask.ITEMS_SCORE){
            return this.localHostName + "_" + SESSION_TIMESTAMP_FORMAT.format(this.reportTimeStamp) + "_" + "timeline.csv";
        } else {
            // Every other task uses its enum text as the suffix, matching the key under which its
            // headers are stored.
            return this.localHostName + "_" + SESSION_TIMESTAMP_FORMAT.format(this.reportTimeStamp) + "_" + this.dataLoadTaskId.toString() + ".csv";
        }
    }

    /**
     * Appends one CSV record per row map to the report file; write() calls it only after the
     * header row is in place.
     */
    @SuppressWarnings({"squid:S1141","squid:S1168","squid:S134"})
    private void generateCSVString() {
        CSVPrinter csvPrinter = null;
        try  {
            // Opening with append set to true keeps the header row that write() already put in the
            // file.
            csvPrinter = new CSVPrinter(new FileWriter(getReportDirectory().resolve(getReportFileName()).toString(), true), CSVFormat.DEFAULT);
            for (ListIterator<Map<String, String>> listIterator = this.csvData.listIterator(); listIterator.hasNext(); ) {
                Map<String, String> csvEntry = listIterator.next();
                List<String> columns = new ArrayList<>();
                // Cells follow header order, with "" for a header the map lacks. For DNS_LOOKUP
                // the headers are Name, Item Type, Threat Level, User Comment, Remote Host Name
                // and Remote IP. A map holding only Name and Remote IP therefore gives a six-cell
                // row with four empty cells in between. A task with no registered list gives null
                // here, so forEach fails on the first row.
                CSV_HEADERS_MAP.get(getKeyFromDataLoadTaskId()).forEach(header -> {
                    if(csvEntry.containsKey(header)) {
                        columns.add(csvEntry.get(header));
                    } else {
                        columns.add("");
                    }
                });
                csvPrinter.printRecord(columns);
            }
        } catch (FileNotFoundException | UnsupportedEncodingException ex) {
            LOGGER.error("Error creating file output stream {}, {}", getReportFileName(), this.session.getCollectionId(), ex);
        } catch (IOException ex) {
            // A failure partway through leaves the rows already printed in the file.
            LOGGER.error("Error writing to the file {}, {}", getReportFileName(), this.session.getCollectionId(), ex);
        } finally {
            // The printer is closed in finally, so the file handle is released even when a row
            // fails; a printer that was never created (null) is skipped.
            try {
                if (csvPrinter != null) {
                    csvPrinter.flush();
                    csvPrinter.close();
                }
            } catch (IOException ex) {
                // A close failure is only logged and does not reach write().
                LOGGER.error("Error when closing the csv writer {}", this.session.getCollectionId(), ex);
            }
        }
    }

    /**
     * Returns false only when the directory or header row step fails; errors while writing data
     * rows are logged and still yield true.
     */
    @Override
    public boolean write() {
        // Progress text shown to the user of this report task.
        updateMessage("Preparing output folder.");
        // create output subdir if necessary
        getReportDirectory().toFile().mkdirs();
        
        // The mkdirs result above is ignored; if the folder is missing, opening the writer below
        // throws and write() returns false.
        updateMessage("Writing Report....");
        
        // try-with-resources closes this writer before generateCSVString() opens its own writer on
        // the same file.
        try (CSVPrinter csvPrinter = new CSVPrinter(new FileWriter(getReportDirectory().resolve(getReportFileName()).toString(), true), CSVFormat.DEFAULT)) {
            // Writes the task's header list as the first record; columns follow the same order
            // used for each data row.
            csvPrinter.printRecord(CSV_HEADERS_MAP.get(getKeyFromDataLoadTaskId()));
        } catch (IOException ex) {
            // Logged with file name and collection id before returning false; no data rows are
            // written in this case.
            LOGGER.error("Could not write csv headers into the file {} for session {}", getReportFileName(), session.getCollectionId(), ex);
            return false;
        }

        // Runs only after the header step succeeded.
        generateCSVString();
        
        return true;
    }

    /**
     * Maps the task to its CSV_HEADERS_MAP key; this is "SystemInfo" with a capital S, unlike the
     * "systemInfo" used in file names.
     */
    private String getKeyFromDataLoadTaskId() {
        return this.dataLoadTaskId != null ? this.dataLoadTaskId.toString() : "SystemInfo";
    }

    /**
     * Same label for every task and for the system information export.
     */
    @Override
    public String getDisplayName() {
        return "Table Exported";
    }
    
}
