/*
 * Produces the hash report body by asking the file cache for the collection's files that have
 * hashes or content and writing each non-blank SHA-256 value on its own line. The whole text is
 * built in memory and handed to the writer in one call. An IOException from the writer is rethrown
 * as an AppException carrying HTTP status 500.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.cache.CachedFileItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashReportWriter implements ReportWriter{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(HashReportWriter.class);
    private String localHostName;
    private final Collection collection;
    
    public HashReportWriter(Collection session) {
        this.collection = session;
        localHostName = CachedHostInfo.get().getHostInfo(collection.getCollectionId()).isPresent() ? CachedHostInfo.get().getHostInfo(collection.getCollectionId()).get().getLocalHostName() : "";
        if (localHostName.isEmpty()) {
            localHostName = session.getHostName();
        }
    }

    @Override
    public void writeReport(Writer w) throws AppException {
        try {
            StringBuilder hashBufferBuilder = new StringBuilder();
            List<CTFile> files = CachedFileItems.get().getFilesWithHashesOrContent(collection.getCollectionId());
            for (CTFile file : files) {
                // The cached list can include files that have content but no hash, so null and
                // blank hashes are skipped; repeated hashes are written each time they occur.
                if (file.getSHA256Hash() != null && ! file.getSHA256Hash().isBlank()) {
                    hashBufferBuilder.append(file.getSHA256Hash());
                    // Lines always end with "\n", whatever the platform line separator is.
                    hashBufferBuilder.append("\n");
                }
            }
            w.write(hashBufferBuilder.toString());
        } catch (IOException ex) {
            // Wrapping in AppException lets callers handle this like the report generation errors,
            // and the 500 status code travels with it.
            throw new AppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Error when generating hash report", ex);
        }
    }
}
