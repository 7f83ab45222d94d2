/*
 * Base for report generators. It holds the subdirectory name, a base directory that must be set
 * before any path lookup, and a progress message that ReportGeneratorTask mirrors. Subclasses
 * supply write, the file name and the display name.
 */
package com.dorrolia.df.cybertriage.reports;

import com.google.common.base.Verify;

import java.nio.file.Path;
import java.text.SimpleDateFormat;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReportGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportGenerator.class);

    private static final SimpleDateFormat SESSION_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");

    private final String reportDirName;
    /**
     * Stays null until setBaseDirectory is called; getReportDirectory then throws VerifyException.
     */
    private Path baseDirectoryPath = null;

    /**
     * This property should store user-friendly message that describes the
     * current step of the report generation. For example, "Saving report
     * file...".
     *
     */
    private final StringProperty progressMessageProperty = new SimpleStringProperty(
            "Creating report structure.");

    public ReportGenerator(String reportDirName) {
        this.reportDirName = reportDirName;
    }

    protected void updateMessage(String message) {
        this.progressMessageProperty.setValue(message);
    }

    protected StringProperty getProgressMessageProperty() {
        return this.progressMessageProperty;
    }

    /**
     * Set the top-level Report directory.
     *
     * @param path
     */
    public void setBaseDirectory(Path path) {
        baseDirectoryPath = path;
    }

    public Path getBaseDirectory() {
        return baseDirectoryPath;
    }

    public String getReportDirName() {
        return reportDirName;
    }

    /**
     * The default empty text means the success dialog shows no expandable details.
     */
    public String getExpandableAlertMessage() {
        return new String();
    }

    public Path getReportDirectory() {
        Verify.verifyNotNull(getBaseDirectory(),
                "Base directory not set. Cannot lookup report directory.");

        // A null, empty or whitespace-only name gives the base directory itself, as
        // ProcessTreeSnapshotGenerator does without a report directory. Otherwise the name is
        // resolved under the base.
        if (StringUtils.isNotBlank(getReportDirName())) {
            return getBaseDirectory().resolve(getReportDirName());
        } else {
            return getBaseDirectory();
        }
    }

    /**
     * @return appropriate message, renamed message text for dialog box
     */
    public abstract String getDisplayName();

    public abstract boolean write();

    public abstract String getReportFileName();

}
