package com.dorrolia.df.cybertriage.reports;

import com.dorrolia.df.cybertriage.exception.AppException;

import java.io.Writer;

/**
 * Common interface for report writers
 */
public interface ReportWriter {

    /**
     * Generate a report.
     * 
     * @param report
     *            report Writer backed by the stream to write report contents
     * @throws AppException
     */
    void writeReport(Writer report) throws AppException;
}
