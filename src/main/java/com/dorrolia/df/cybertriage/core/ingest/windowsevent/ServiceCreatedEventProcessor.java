package com.dorrolia.df.cybertriage.core.ingest.windowsevent;

import com.dorrolia.df.cybertriage.core.db.ScratchDBManager;
import com.dorrolia.df.cybertriage.core.db.ServiceCreatedEventScratchTable;

import java.util.Map;

/**
 * Windows event processor for new service creation events.
 * Writes parsed event to service created events scratch table.
 * 
 */
public class ServiceCreatedEventProcessor extends EventProcessor {

    @Override
    public void process(ScratchDBManager scratchDb, Long collectionId, Long eventArtifactObjId, Map<String, Object> properties) {
        ServiceCreatedEventScratchTable serviceCreatedEventScratchTable = scratchDb.getServiceCreatedEventScratchTable();
        // Used for both the XP Security event 601 and the System event 7045. The properties go to
        // the table as given.
        serviceCreatedEventScratchTable.write(collectionId, eventArtifactObjId, properties);
    }
}
