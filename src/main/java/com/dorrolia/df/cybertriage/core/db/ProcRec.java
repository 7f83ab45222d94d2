package com.dorrolia.df.cybertriage.core.db;

import java.util.Map;

/**
 * Used for looking up parent process names
 * 
 */
record ProcRec(long objId, long ppid, long pid, long createdTime, boolean isService, String displayName, 
        Map<String, Object> srcRef) {

}
