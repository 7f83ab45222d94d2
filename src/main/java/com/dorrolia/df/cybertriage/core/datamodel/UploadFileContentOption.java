/*
 * Three plain constants with no fields, one for each choice the wizard offers.
 */
package com.dorrolia.df.cybertriage.core.datamodel;

/**
 * What the new host wizard does with files whose hash the malware scan service does not know:
 * upload their content for scanning, mark them suspicious, or do nothing.
 */
public enum UploadFileContentOption {
    UPLOAD_FILE_CONTENT,
    MARK_UNKNOWN_SUSPICIOUS,
    DO_NOTHING
}
