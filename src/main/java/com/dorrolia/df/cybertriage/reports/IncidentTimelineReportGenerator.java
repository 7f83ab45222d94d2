/*
 * Produces an incident's timeline as a directory of per-collection timeline reports. write clears
 * this generator's directory, then runs a TimelineReportGenerator for each collection in the
 * incident with its base directory set to that directory. No file of its own is written, so
 * getReportFileName returns an empty name. Output is CSV or JSONL depending on the constructor
 * flag, and the first failing collection ends the run with false.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.IncidentManager;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncidentTimelineReportGenerator extends ReportGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncidentTimelineReportGenerator.class);
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    private final Incident incident;
    private final IncidentManager incMgr = IncidentManager.getInstance();
    /**
     * Boxed, but only ever assigned from the primitive constructor argument, so it is never null.
     */
    private final Boolean isCSV;

    public IncidentTimelineReportGenerator(Incident inc, boolean isCSV) {
        // Example: incident "Case7" in CSV mode gives "Case7_<created timestamp>_timeline_csv";
        // otherwise the name ends in "timeline_jsonl".
        super(inc.getName() + "_" + TIMESTAMP_FORMAT.format(inc.getCreatedTime()) + "_" + "timeline_" + (isCSV ? "csv" : "jsonl"));
        this.incident = inc;
        this.isCSV = isCSV;
    }

    @Override
    public String getReportFileName() {
        //By default there is no file
        return "";
    }

    @Override
    public boolean write() {
        // Clearing first removes timelines from an earlier run before new ones are written.
        FileUtils.deleteQuietly(getReportDirectory().toFile());
        getReportDirectory().toFile().mkdirs();


        try {
            List<Collection> sessions = incMgr.listCollections(incident.getIncidentId());
            for (Collection session : sessions) {

                ReportGenerator timelineJSONLReportGenerator = new TimelineReportGenerator(session, isCSV, false);
                // The base directory is set before write, so each session generator gets this
                // incident's report directory.
                timelineJSONLReportGenerator.setBaseDirectory(getReportDirectory());
                boolean success = timelineJSONLReportGenerator.write();
                // Stops at the first failed collection; later collections are not written and
                // earlier output stays on disk.
                if (false == success) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            LOGGER.error("Error generating Incident timeline report.", ex);
            return false;
        }
    }

    @Override
    public String getDisplayName() {
        return "Incident Timeline Report Generated.";
    }

}
