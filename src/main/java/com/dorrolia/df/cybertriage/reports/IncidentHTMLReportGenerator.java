/*
 * Builds an incident's HTML report in a freshly cleared directory named from the incident name and
 * creation time. It first streams the incident HTML from ReportManager into the report file. Then,
 * for each collection in the incident, it generates that collection's CYBOX report in memory and
 * passes it to writeCyBoxFiles to write the per-session files, and finally it copies the style
 * artifacts. The first IOException or AppException stops the remaining steps and returns false,
 * and files already written stay on disk.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncidentHTMLReportGenerator extends TemplatebasedReportGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(IncidentHTMLReportGenerator.class);
    private static final SimpleDateFormat SESSION_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    
    private final Incident incident;

    public IncidentHTMLReportGenerator(Incident incident) {
        // Example: incident "Case7" gives the directory name "Case7_<created
        // timestamp>_HTML_Incident".
        super(incident.getName() + "_" + SESSION_TIMESTAMP_FORMAT.format(incident.getCreatedTime()) + "_HTML_Incident");
        this.incident = incident;
    }

    @Override
    public boolean write() {
        updateMessage("Preparing report folder.");
        // Unlike the session generators, the directory is always cleared and recreated here.
        FileUtils.deleteQuietly(getReportDirectory().toFile());
        getReportDirectory().toFile().mkdirs();
        
        // getReportFileName is not overridden in this class, so the file name comes from
        // TemplatebasedReportGenerator.
        try (FileOutputStream outputStream = new FileOutputStream(getReportDirectory().resolve(getReportFileName()).toString())) {
            updateMessage("Writing report...");
            StreamingOutput streamingOutput = ReportManager.getInstance().generateIncidentReport(incident.getIncidentId(), ReportFormat.HTML);
            streamingOutput.write(outputStream);
            
            // Each session's CYBOX report is used to write the per-session files.
            List<Collection> sessions = IncidentManager.getInstance().listCollections(incident.getIncidentId());
            for(Collection session : sessions) {
                StreamingOutput cyboxReportStream = ReportManager.getInstance().generateSessionReport(session.getCollectionId(), ReportFormat.CYBOX);
                // The whole CYBOX report is buffered in memory because writeCyBoxFiles reads from
                // an InputStream rather than taking the StreamingOutput directly.
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    cyboxReportStream.write(out);   
                    writeCyBoxFiles(new ByteArrayInputStream(out.toByteArray()));
                }
            }
            // Style artifacts are copied only after every session has been written without error.
            copyStyleArtifacts();
            return true;
        } catch (IOException ex) {
            LOGGER.error("Could not write report", ex);
            return false;
        } catch (AppException ex) {
            LOGGER.error("Could not write collection html report", ex);
            return false;
        } 
    }

    @Override
    public String getDisplayName() {
        return "Incident Report Generated.";
    }

}
