/*
 * Writes one collection's SHA-256 hash report to disk by opening a file in the report directory
 * and streaming into it the output that ReportManager produces for the HASH format. The
 * constructor picks the directory name handed to the base class: a host-and-timestamp name when a
 * dedicated directory is requested, otherwise an empty name. The file name carries the timestamp
 * only when no dedicated directory is made, so either the directory or the file is dated, never
 * both. write logs failures and returns false instead of throwing.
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

public class HashReportGenerator extends ReportGenerator {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(HashReportGenerator.class);
    /**
     * Shared by the directory name and the file name, so both carry the collection timestamp as
     * dot-separated fields from year down to second.
     */
    private static final SimpleDateFormat SESSION_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    
    private String localHostName;
    private final Collection collection;
    private final boolean isCreateReportDir;
    
    public HashReportGenerator(Collection session, boolean isCreateReportDir) {
        // Example: host "WS01" with isCreateReportDir true gives "WS01_<timestamp>_filesSHA256";
        // with false the base class receives an empty name.
        super(isCreateReportDir ? session.getHostName() + "_" + SESSION_TIMESTAMP_FORMAT.format(session.getTimestamp()) + "_filesSHA256"
                : "");
        this.collection = session;
        this.isCreateReportDir = isCreateReportDir;
        // The cached local host name is preferred; when the cache has no entry, or the entry's
        // name is empty, the collection's own host name is used instead.
        localHostName = CachedHostInfo.get().getHostInfo(collection.getCollectionId()).isPresent() ? CachedHostInfo.get().getHostInfo(collection.getCollectionId()).get().getLocalHostName() : "";
        if (localHostName.isEmpty()) {
            localHostName = session.getHostName();
        }
    }
    
    @Override
    public String getReportFileName() {
        // Example: localHostName "WS01" gives "WS01_filesSHA256.txt" with a dedicated directory,
        // because the directory name is already dated, and "WS01_<timestamp>_filesSHA256.txt"
        // without one.
        return localHostName + (isCreateReportDir ? "" : "_" + SESSION_TIMESTAMP_FORMAT.format(collection.getTimestamp())) + "_filesSHA256.txt";
    }
    
    @Override
    public boolean write() {
        updateMessage("Preparing report folder.");
        if (isCreateReportDir) {
            // The old directory and everything in it is removed first so files from an earlier run
            // cannot remain beside the new report; without a dedicated directory, the shared
            // directory is left as it is.
            FileUtils.deleteQuietly(getReportDirectory().toFile());
            getReportDirectory().toFile().mkdirs();
        }
        updateMessage("Writing report...");
        // try-with-resources closes the file on every path, including when report generation
        // throws.
        try (FileOutputStream outputStream = new FileOutputStream(getReportDirectory().resolve(getReportFileName()).toString())) {
            StreamingOutput streamingOutput = ReportManager.getInstance().generateSessionReport(collection.getCollectionId(), ReportFormat.HASH);
            streamingOutput.write(outputStream);
            return true;
        } catch (AppException ex) {
            LOGGER.error("Error getting File item from the database for collection {}", collection.getCollectionId(), ex);
            return false;
        } catch (IOException ex) {
            LOGGER.error("Error writing hash report", ex);
            return false;
        }
    }

    @Override
    public String getDisplayName() {
        return "Hash Report Generated.";
    }
}
