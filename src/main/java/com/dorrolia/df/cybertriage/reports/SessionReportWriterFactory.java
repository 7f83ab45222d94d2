/*
 * Maps a report format to the writer that produces it for one collection. HTML, JSON, HASH and IP
 * each get their own writer, while CSV and JSONLINE share TimelineReportWriter with flag true and
 * false.
 */
package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;

public class SessionReportWriterFactory {

    public static ReportWriter get(ReportFormat format, Collection session) {
        ReportWriter reportWriter = null;
        switch (format) {
            case HTML:
                reportWriter = new SessionReportWriter(session);
                break;
            case JSON:
                reportWriter = new JsonReportWriter(session);
                break;
            case CSV:
                reportWriter = new TimelineReportWriter(session, true);
                break;
            case JSONLINE:
                reportWriter = new TimelineReportWriter(session, false);
                break;
            case HASH:
                reportWriter = new HashReportWriter(session);
                break;
            case IP:
                reportWriter = new IPReportWriter(session);
                break;
        }
        return reportWriter;
    }

}
