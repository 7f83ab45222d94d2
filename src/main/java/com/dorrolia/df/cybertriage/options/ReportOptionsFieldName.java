/*
 * Names the three report options and the key each is stored under in the name column of
 * ct_report_options; getKey gives that key when an option is read or written.
 */
package com.dorrolia.df.cybertriage.options;

/**
 * Report options kept in the ct_report_options table, with the name each is stored under.
 */
public enum ReportOptionsFieldName {
    USE_CUSTOM_HEADER("useCustomHeader"),
    COMPANY_NAME("companyName"),
    LOGO("logo");

    private final String key;

    ReportOptionsFieldName(String key) {
        this.key = key;
    }

    /**
     * @return the value of the table's name column for this option
     */
    public String getKey() {
        return key;
    }
}
