package com.dorrolia.df.cybertriage.reports;

public class SourceFileReportGeneratorTask extends ReportGeneratorTask {

    /**
     * Constructor.
     *
     * @param generator The ReportGenerator that extracts source files
     */
    public SourceFileReportGeneratorTask(ReportGenerator generator) {
        super(generator);
    }

    @Override
    protected boolean showOpenReportButton() {
        // Source file extraction produces a folder of files rather than a single report, so no
        // open-report button is offered.
        return false;
    }
}
