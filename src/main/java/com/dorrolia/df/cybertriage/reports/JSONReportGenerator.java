/*
 * Writes one collection's JSON report: it clears a directory named from the host name, the
 * timestamp and "_JSON", then streams ReportManager's JSON output for the collection into a file
 * named after the local host. An AppException from generation is caught inside the open file
 * block, so the file is still closed before false is returned. An IOException from opening or
 * writing the file is caught outside that block and also returns false.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONReportGenerator extends ReportGenerator {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(JSONReportGenerator.class);
    private static final SimpleDateFormat SESSION_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    
    private final Collection session;
    private String localHostName;

    public JSONReportGenerator(Collection session) {
        // The directory uses the collection's host name, while the file name uses the resolved
        // local host name, so the two can differ.
        super(session.getHostName() + "_" + SESSION_TIMESTAMP_FORMAT.format(session.getTimestamp()) + "_JSON");
        this.session = session;
        // Prefers the cached local host name and falls back to the collection's host name when no
        // entry exists or the name is empty.
        localHostName = CachedHostInfo.get().getHostInfo(this.session.getCollectionId()).isPresent() ? CachedHostInfo.get().getHostInfo(this.session.getCollectionId()).get().getLocalHostName() : "";
        if (localHostName.isEmpty()) {
            localHostName = session.getHostName();
        }
    }

    @Override
    public boolean write() {
        updateMessage("Preparing report folder.");
        // Always cleared and recreated, whatever was in the directory before.
        FileUtils.deleteQuietly(getReportDirectory().toFile());
        getReportDirectory().toFile().mkdirs();
        
        try (FileOutputStream outputStream = new FileOutputStream(getReportDirectory().resolve(getReportFileName()).toString())) {
                try {
                    StreamingOutput streamingOutput = ReportManager.getInstance().generateSessionReport(session.getCollectionId(), ReportFormat.JSON);
                    streamingOutput.write(outputStream);
                } catch (AppException ex) {
                    // Only the message is logged here, not the exception; the file may be left
                    // empty or partly written.
                    LOGGER.error("Error generating json report for the session");
                    return false;
                }
            return true;
        } catch (IOException ex) {
            LOGGER.error("Could not write report", ex);
            return false;
        }
        
    }
        
    @Override
    public String getReportFileName() {
        // Example: local host "WS01" gives "WS01_cybertriage.json"; the timestamp is left out
        // because the directory name already carries it.
        return localHostName + "_cybertriage.json";
    }

    @Override
    public String getDisplayName() {
        return "JSON Report Generated.";
    }
}
