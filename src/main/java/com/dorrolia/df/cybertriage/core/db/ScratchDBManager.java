/*
 * Keeps one scratch database per collection id in a static Guava loading cache. The first
 * getInstance for an id looks up the collection, creates its temp directory if needed, opens
 * scratch.cdb there and builds five table wrappers that all share one DBProvider. removeDatabase
 * closes that provider and invalidates the entry, which fires the removal listener that deletes
 * the file. A later getInstance for the same id then loads a new manager.
 */
package com.dorrolia.df.cybertriage.core.db;

import com.dorrolia.df.cybertriage.core.CachedCollections;
import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.utils.FileUtils;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.File;

import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A series of tables in a SqlLite scratch database.
 */
public class ScratchDBManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(ScratchDBManager.class);

	/**
	 * Collection id
	 */
	private final long collectionId;

	/**
	 * Path to the scratch database
	 */
	private final String dbPath;
	
	/**
	 * DBProvider for the database
	 */
	private final DBProvider dBProvider;

	/**
	 * Scratch table for LogonWindowsEvent
	 */
	private LogonWindowsEventScratchTable logonEventScratchTable;

	/**
	 * Scratch table for LogonSession
	 */
	private LogonSessionScratchTable logonSessionScratchTable;

	/**
	 * Scratch table for LogonSessionSource
	 */
	private LogonSessionSourceScratchTable logonSessionSourceScratchTable;

	/**
	 * Scratch table for LogonMemoryData
	 */
	private LogonMemoryDataScratchTable logonMemoryDataScratchTable;

	/**
	 * Scratch table for ServiceWindowsEvent
	 */
	private ServiceCreatedEventScratchTable serviceCreatedEventScratchTable;

	/**
	 * Constructs a collection of database tables in a SqlLite scratch database.
	 *
	 * @param collectionId The collection ID.
	 * @param dbPath     The absolute path of the database file.
	 *
	 * @throws TskCoreException Thrown if there is a problem doing a database
	 *                          operation.
	 */
	private ScratchDBManager(long collectionId, String dbPath) throws TskCoreException, Exception {
		this.collectionId = collectionId;
		this.dbPath = dbPath;
		// The provider is opened first because every table below is constructed with it, so all
		// five tables work on one database file.
		dBProvider = DBProvider.openDb(DBProvider.DBTarget.SCRATCH_DATABASE, dbPath);
		logonEventScratchTable = new LogonWindowsEventScratchTable(dBProvider);
		logonSessionScratchTable = new LogonSessionScratchTable(dBProvider);
		logonSessionSourceScratchTable = new LogonSessionSourceScratchTable(dBProvider);
		logonMemoryDataScratchTable = new LogonMemoryDataScratchTable(dBProvider);
		// Only the service-event table also receives the collection id.
		serviceCreatedEventScratchTable = new ServiceCreatedEventScratchTable(dBProvider, collectionId);
	}

	public LogonWindowsEventScratchTable getLogonEventScratchTable() {
		return logonEventScratchTable;
	}

	public LogonSessionScratchTable getLogonSessionScratchTable() {
		return logonSessionScratchTable;
	}

	public LogonSessionSourceScratchTable getLogonSessionSourceScratchTable() {
		return logonSessionSourceScratchTable;
	}

	public LogonMemoryDataScratchTable getLogonMemoryDataScratchTable() {
		return logonMemoryDataScratchTable;
	}

	public ServiceCreatedEventScratchTable getServiceCreatedEventScratchTable() {
		return serviceCreatedEventScratchTable;
	}

	
	/**
	 * No size or time limit is set on the builder, so an entry stays until it is invalidated. The
	 * listener then gets the removed manager and deletes its database file; deleteQuietly ignores
	 * any deletion failure.
	 */
	private static final LoadingCache<Long, ScratchDBManager> SCRATCH_DATABASE = CacheBuilder.newBuilder().removalListener((notification) -> {
		LOGGER.debug("Closing and deleting scratch database. Collection Id: {}. Path: {}", ((ScratchDBManager) notification.getValue()).collectionId, ((ScratchDBManager) notification.getValue()).dbPath);
		org.apache.commons.io.FileUtils.deleteQuietly(new File(((ScratchDBManager) notification.getValue()).dbPath));
	}).build(new CacheLoader<Long, ScratchDBManager>() {
		@Override
		public ScratchDBManager load(Long _collectionId) throws Exception {
			// Throws IllegalStateException when the collection id is unknown, and getInstance
			// wraps that in a TskCoreException. Guava does not cache a failed load, so a later
			// call tries the lookup again.
			Collection collection = CachedCollections.get().getCollection(_collectionId).orElseThrow(() -> new IllegalStateException("Collection by id: " + _collectionId + " not found"));

			String reportFolderName = collection.getHostName();
			Long timestamp = collection.getTimestamp();
			String tempDirPath = FileUtils.getCollectionTempDir(collection).toString();
			// Example: a temp dir of /tmp/c1 gives /tmp/c1/scratch.cdb. Missing parent directories
			// are created before the constructor opens the database.
			String dbPath = tempDirPath + File.separator + "scratch.cdb";
			File dbFile = new File(dbPath);
			if (!dbFile.getParentFile().exists()) {
				dbFile.getParentFile().mkdirs();
			}
			ScratchDBManager scratchDBManager = new ScratchDBManager(_collectionId, dbPath);
			return scratchDBManager;
		}
	});
	
	/**
	 * Synchronized so two removals cannot interleave between the lookup and the invalidation. The
	 * provider is closed before invalidate, so the file is already closed when the removal
	 * listener deletes it. For an id with no loaded manager this does nothing and does not trigger
	 * a load.
	 */
	public static synchronized void removeDatabase(Long collectionId) {
		ScratchDBManager mgr = SCRATCH_DATABASE.getIfPresent(collectionId);
		if(!(null == mgr)) {
			mgr.dBProvider.close();
			SCRATCH_DATABASE.invalidate(collectionId);
		}
	}
	
	
	/**
	 * Loads on first use per id and returns the same manager afterwards, with Guava letting only
	 * one thread load a given key while others wait. Any load failure arrives here wrapped and is
	 * rewrapped as a TskCoreException.
	 */
	public static ScratchDBManager getInstance(Long collectionId) throws TskCoreException {
		try {
			return SCRATCH_DATABASE.get(collectionId);
		} catch (Exception ex) {
			throw new TskCoreException("Error initializign Scratch database for collection " + collectionId, ex);
		}
	}

}
