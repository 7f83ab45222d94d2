/*
 * Produces a session's HTML report on disk by asking ReportManager for two renderings of the same
 * collection. The HTML rendering is streamed straight into the report file. The CyBOX rendering is
 * buffered in memory and handed to writeCyBoxFiles. The report name built from host name,
 * collection timestamp and an _HTML suffix is passed to the base class.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to generate report.
 */
public class SessionReportGenerator extends TemplatebasedReportGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionReportGenerator.class);
    private static final SimpleDateFormat SESSION_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");

    private final Collection session;

    /**
     * Constructor.
     *
     * @param session   Session from which to export
     */
    public SessionReportGenerator(Collection session) {
        // E.g. host WS01 gives WS01_ followed by year.month.day.hour.minute.second and then _HTML.
        super(session.getHostName() + "_" + SESSION_TIMESTAMP_FORMAT.format(session.getTimestamp()) + "_HTML");
        this.session = session;
    }

    @Override
    public boolean write() {
        updateMessage("Preparing report folder.");
        // Wiping and recreating the directory keeps files from an earlier run from remaining.
        FileUtils.deleteQuietly(getReportDirectory().toFile());
        getReportDirectory().toFile().mkdirs();

        // The report file is opened before generation starts, so it exists, possibly empty, even
        // when generation fails.
        try (FileOutputStream outputStream = new FileOutputStream(getReportDirectory().resolve(getReportFileName()).toString());
                ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            updateMessage("Writing report...");
            StreamingOutput streamingOutput = ReportManager.getInstance().generateSessionReport(session.getCollectionId(), ReportFormat.HTML);
            streamingOutput.write(outputStream);

            updateMessage("Writing cybox report...");
            StreamingOutput cyboxStreamingOutput = ReportManager.getInstance().generateSessionReport(session.getCollectionId(), ReportFormat.CYBOX);
            cyboxStreamingOutput.write(out);
            // The CyBOX output is buffered whole so writeCyBoxFiles can read it back as an input
            // stream.
            byte[] data = out.toByteArray();
            writeCyBoxFiles(new ByteArrayInputStream(data));
        } catch (IOException ex) {
            LOGGER.error("Could not write report", ex);
            return false;
        } catch (AppException ex) {
            LOGGER.error("Could not write collection html report", ex);
            return false;
        } finally {
            // Style files are copied on success and on failure, including when an unchecked
            // exception escapes.
            copyStyleArtifacts();
        }
        return true;
    }

    @Override
    public String getDisplayName() {
        return "HTML Report Generated.";
    }

}
