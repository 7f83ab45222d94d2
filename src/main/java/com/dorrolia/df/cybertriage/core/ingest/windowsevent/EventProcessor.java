package com.dorrolia.df.cybertriage.core.ingest.windowsevent;

import com.dorrolia.df.cybertriage.core.db.ScratchDBManager;

import java.util.Map;

/**
 * Base class to handle Windows event record. 
 * 
 */
public abstract class EventProcessor {

    /**
     * Parse and perform actions on Windows event record.
     * 
     * @param scratchDb The Windows scratch table manager
     * @param collectionId The collection id
     * @param eventArtifactObjId The Windows event artifact object id.
     * @param properties The event properties.
     */
    public abstract void process(ScratchDBManager scratchDb, Long collectionId, Long eventArtifactObjId, Map<String, Object> properties);
}
