/*
 * Writes one collection's timeline as a single CSV or JSON-lines file. The file goes either into a
 * freshly created folder named after the host and session time, or, when no folder is requested,
 * into the report location with the time moved into the file name. ReportManager produces the
 * content as a streamed session report, which is copied straight into the file. write reports
 * success as true or false instead of throwing.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHostInfo;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate the timeline report as CSV or JSON lines.
 *
 *
 */
public class TimelineReportGenerator extends ReportGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimelineReportGenerator.class);
    /**
     * The pattern uses only digits and dots, so the stamp can be placed in folder and file names.
     */
    private static final SimpleDateFormat SESSION_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    private String localHostName;

    private final Collection session;
    private final boolean isCSV;
    private final boolean isCreateReportDir;
    private final ObjectMapper mapper;
    private final JSONReportGenerator jsonRG;

    public TimelineReportGenerator(Collection session, boolean isCSV) {
        this(session, isCSV, true);
    }

    public TimelineReportGenerator(Collection session, boolean isCSV, boolean isCreateReportDir) {
        // The folder name joins the host name, the session time and a suffix ending in csv or
        // jsonl. With isCreateReportDir false, an empty name is handed to the base class instead.
        super(isCreateReportDir ? session.getHostName() + "_" + SESSION_TIMESTAMP_FORMAT.format(session.getTimestamp()) + "_timeline" + (isCSV ? "csv" : "jsonl") : "");
        this.session = session;
        this.isCSV = isCSV;
        this.isCreateReportDir = isCreateReportDir;
        // The host name cached for the collection is preferred; when none is cached, or it is
        // empty, the session's own host name is used.
        this.localHostName = CachedHostInfo.get().getHostInfo(this.session.getCollectionId()).isPresent() ? CachedHostInfo.get().getHostInfo(this.session.getCollectionId()).get().getLocalHostName() : "";
        if (localHostName.isEmpty()) {
            localHostName = session.getHostName();
        }
        mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
        mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        jsonRG = new JSONReportGenerator(session);
    }

    @Override
    public String getReportFileName() {
        if (isCSV) {
            // With its own folder the time is already in the folder name, so the file is named
            // host_timeline.csv. Without one the time is added, giving host_<time>_timeline.csv,
            // so reports of different sessions written to one place get distinct names.
            return localHostName + (isCreateReportDir ? "" : "_" + SESSION_TIMESTAMP_FORMAT.format(session.getTimestamp())) + "_timeline.csv";
        } else {
            return localHostName + (isCreateReportDir ? "" : "_" + SESSION_TIMESTAMP_FORMAT.format(session.getTimestamp())) + "_timeline.jsonl";
        }
    }

    @Override
    public boolean write() {
        updateMessage("Preparing report folder.");
        if (isCreateReportDir) {
            // The folder and everything in it are deleted before being recreated, so a rerun
            // replaces any earlier report; this happens only when the generator owns the folder.
            FileUtils.deleteQuietly(getReportDirectory().toFile());
            getReportDirectory().toFile().mkdirs();
        }
        updateMessage("Writing report...");
        // Open file
        try (FileOutputStream outputStream = new FileOutputStream(getReportDirectory().resolve(getReportFileName()).toString())) {
            StreamingOutput streamingOutput = null;
            if (isCSV) {
                streamingOutput = ReportManager.getInstance().generateSessionReport(session.getCollectionId(), ReportFormat.CSV);
            } else {
                streamingOutput = ReportManager.getInstance().generateSessionReport(session.getCollectionId(), ReportFormat.JSONLINE);
            }
            // The streamed report is written directly into the file. A database error and a write
            // error are both logged and turned into a false result, and any partly written file is
            // left in place.
            streamingOutput.write(outputStream);
        } catch (AppException ex) {
            LOGGER.error("Error getting timeline item from the database for collection {}",session.getCollectionId(), ex);
            return false;
        } catch (IOException ex) {
            LOGGER.error("Error writing timeline report", ex);
            return false;
        }

        return true;
    }

    @Override
    public String getDisplayName() {
        return "Timeline Report Generated.";
    }
}
