package com.dorrolia.df.cybertriage.core.ingest.windowsevent;

import com.dorrolia.df.cybertriage.core.db.ScratchDBManager;

import java.util.Map;

/**
 * This processor doesn't write the parsed records to the scratch tables.
 * 
 */
public class DefaultEventProcessor extends EventProcessor {

    /**
     * Never writes to the scratch tables. The factory returns it for every log name and event ID
     * pair that is in neither the logon list nor the service-created list.
     */
    @Override
    public void process(ScratchDBManager scratchDb, Long collectionId, Long eventArtifactObjId, Map<String, Object> properties) {
        // do nothing
    }

}
