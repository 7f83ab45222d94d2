/*
 * Bit constants for one packed int of session task status. The low 16 bits hold independent flags,
 * and the bits above them hold a count stepped by TIMER_INC.
 */
package com.dorrolia.df.cybertriage.cyberDbManager;

public class SessionTaskStatusConstants {
    
    /**
     * Each flag is a distinct power of two, so flags combine with OR and are tested with AND.
     */
    public static final int ERROR = 0x01;
    public static final int STREAMING_START = 0x02;
    public static final int STREAMING_COMPLETE = 0x04;
    public static final int PIPELINE_COMPLETE = 0x08;
    public static final int INGEST_COMPLETE = 0x10;
    public static final int MAL_SCAN_COMPLETE = 0x20;
    public static final int YARA_SCAN_COMPLETE = 0x40;
    /**
     * Masking with BIT_MASK keeps only the flag bits. TIMER_INC is the first bit above it, so
     * adding it never disturbs the flags.
     */
    public static int BIT_MASK = 0xffff; // 16 flags
    public static int TIMER_INC = 0x10000;
            
}
