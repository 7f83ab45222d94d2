package com.dorrolia.df.cybertriage.core.ingest.windowsevent;

import com.dorrolia.df.cybertriage.core.db.LogonWindowsEventScratchTable;
import com.dorrolia.df.cybertriage.core.db.ScratchDBManager;

import java.util.Map;

/**
 * Windows event processor for logon events.
 * Writes parsed event to logon scratch tables.
 * 
 */
public class LogonEventProcessor extends EventProcessor {

    @Override
    public void process(ScratchDBManager scratchDb, Long collectionId, Long eventArtifactObjId, Map<String, Object> properties) {
        // write to logon scratch table
        LogonWindowsEventScratchTable logonEventScratchTable = scratchDb.getLogonEventScratchTable();
        // Every event in the logon list lands here, including failures, logoffs and RDP client
        // events. The properties go to the table as given, with no filtering by status or type.
        logonEventScratchTable.write(collectionId, eventArtifactObjId, properties);
    }

}
