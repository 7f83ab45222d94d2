/*
 * Writes one collection's IP address report to disk by opening a file in the report directory and
 * streaming into it the output that ReportManager produces for the IP format. The constructor
 * passes the base class a host-and-timestamp directory name when a dedicated directory is
 * requested, otherwise an empty name. The file name carries the timestamp only when no dedicated
 * directory is made, so the date appears exactly once in the path. Failures are logged and
 * reported by returning false.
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

public class IPReportGenerator extends ReportGenerator {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(IPReportGenerator.class);
    private static final SimpleDateFormat SESSION_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    
    private String localHostName;
    private final Collection collection;
    private final boolean isCreateReportDir;
    
    public IPReportGenerator(Collection session, boolean isCreateReportDir) {
        // Example: host "WS01" with isCreateReportDir true gives
        // "WS01_<timestamp>_all_IP_adresses"; with false the base class receives an empty name.
        super(isCreateReportDir ? session.getHostName() + "_" + SESSION_TIMESTAMP_FORMAT.format(session.getTimestamp()) + "_all_IP_adresses"
                : "");
        this.collection = session;
        this.isCreateReportDir = isCreateReportDir;
        // Prefers the cached local host name and falls back to the collection's host name when the
        // cache has no entry or the name is empty.
        localHostName = CachedHostInfo.get().getHostInfo(collection.getCollectionId()).isPresent() ? CachedHostInfo.get().getHostInfo(collection.getCollectionId()).get().getLocalHostName() : "";
        if (localHostName.isEmpty()) {
            localHostName = session.getHostName();
        }
    }
    
    @Override
    public String getReportFileName() {
        // Example: localHostName "WS01" gives "WS01_all_IP_adresses.txt" inside a dated directory,
        // or "WS01_<timestamp>_all_IP_adresses.txt" without one.
        return localHostName + (isCreateReportDir ? "" : "_" + SESSION_TIMESTAMP_FORMAT.format(collection.getTimestamp())) + "_all_IP_adresses.txt";
    }
    
    @Override
    public boolean write() {
        updateMessage("Preparing report folder.");
        if (isCreateReportDir) {
            // Clearing the dedicated directory first keeps files from an earlier run out of the
            // new report; a shared directory is not touched.
            FileUtils.deleteQuietly(getReportDirectory().toFile());
            getReportDirectory().toFile().mkdirs();
        }
        updateMessage("Writing report...");
        // The stream is closed on every path, including when generation fails partway and leaves a
        // partial file.
        try (FileOutputStream outputStream = new FileOutputStream(getReportDirectory().resolve(getReportFileName()).toString())) {
            StreamingOutput streamingOutput = ReportManager.getInstance().generateSessionReport(collection.getCollectionId(), ReportFormat.IP);
            streamingOutput.write(outputStream);
            return true;
        } catch (AppException ex) {
            LOGGER.error("Error getting File item from the database for collection {}", collection.getCollectionId(), ex);
            return false;
        } catch (IOException ex) {
            LOGGER.error("Error writing IP addresses report", ex);
            return false;
        }
    }

    @Override
    public String getDisplayName() {
        return "IP Addresses Report Generated.";
    }
}
