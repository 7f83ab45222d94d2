/*
 * Runs after log parsing: flushes the scratch database's logon-event table, then its
 * service-created-event table; the collection id and case database are unused.
 */
package com.dorrolia.df.cybertriage.core.ingest.postprocessor;

import com.dorrolia.df.cybertriage.core.db.LogonWindowsEventScratchTable;
import com.dorrolia.df.cybertriage.core.db.ScratchDBManager;
import com.dorrolia.df.cybertriage.core.db.ServiceCreatedEventScratchTable;

import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;

public class EventLogsPostProcessor extends PostProcessor {

    @Override
    public void process(Long collectionId, SleuthkitCase caseDb, ScratchDBManager scratchDb) throws TskCoreException {
        /*
        * Logons From Windows Events logs
         */
        LogonWindowsEventScratchTable logonEventsScratchTable = scratchDb.getLogonEventScratchTable();
        logonEventsScratchTable.flush();

        ServiceCreatedEventScratchTable serviceCreatedEventScratchTable = scratchDb.getServiceCreatedEventScratchTable();
        // If the first flush throws, this one is never reached.
        serviceCreatedEventScratchTable.flush();
    }

}
