/*
 * Lists the kinds of correlation signature; each constant carries a storage table name and a label
 * for display.
 */
package com.dorrolia.df.cybertriage.core.correlation;

/**
 *  Types of correlation signatures supported
 *
 */
public enum SignatureType {

    FILE_CONTENT_MD5("ct_file_md5", "MD5"),
    FILE_PATH("ct_file_path", "File path"),
    PROCESS_PATH_ARGS("ct_process_path_args", "Process Path"),
    LISTENING_PORT("ct_listening_port", "Port number"),
    ACTIVE_CONNECTION("ct_active_connection", "Connection"),
    PROG_RUN_SIG("ct_program_run_sig", "Program Run Signature"),
    STARTUPITEM_PATH_ARGS("ct_startupitem_path_args", "Startup Item Signature"),
    DATA_ACCESSED_PATH("ct_data_accessed_path", "Data Accessed Path");

    /**
     * Name of the table that stores signatures of this type; every constant's value starts with
     * the "ct_" prefix.
     */
    private final String tableName;
    /**
     * Human-readable label for the type, returned unchanged by getDisplayLabel.
     */
    private final String displayLabel;

    SignatureType(String tableName, String displayLabel) {
        this.tableName = tableName;
        this.displayLabel = displayLabel;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }
}
