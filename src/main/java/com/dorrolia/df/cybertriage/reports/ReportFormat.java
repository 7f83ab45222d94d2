/*
 * Lists the report formats a caller can ask for. toString returns the readable label, and the
 * constant name is left unchanged.
 */
package com.dorrolia.df.cybertriage.reports;

public enum ReportFormat {

    HTML("Bad and Suspicious Items in HTML"),
    JSON("All Items in JSON"),
    CSV("All Items in CSV (Timeline)"),
    JSONLINE("All Items in JSON Line (Timesketch)"),
    CYBOX("Cybox"),
    ZIPBADFILES("Bad Files in a ZIP"),
    HASH("All File SHA-256 hashes as text"),
    IP("All IPs as text");

    private final String displayName;

    private ReportFormat(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
