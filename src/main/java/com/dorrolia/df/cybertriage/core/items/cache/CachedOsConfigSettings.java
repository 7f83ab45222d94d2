/*
 * Keeps, per collection id, an indexed set of OS config setting items in a size-bounded Guava
 * LoadingCache and looks up one setting by name. On a cache miss the loader fetches the
 * collection's OS_CONFIG_SETTING items from SessionItemsManager, casts them and passes them to
 * getIndexedItems, which builds a concurrent collection with a unique RID index. Lookups hold the
 * shared read lock from getLock(), and the single instance is reached through get().
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTOsConfigSetting;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.index.unique.UniqueIndex;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OS Config setting items for sessions
 * 
 */
public class CachedOsConfigSettings extends CachedItemsManager<CTOsConfigSetting> {

	private static final Logger LOGGER = LoggerFactory.getLogger(CachedOsConfigSettings.class);
	
	private static CachedOsConfigSettings INSTANCE = new CachedOsConfigSettings();
	
	private CachedOsConfigSettings() {	}
	
	/**
	 * Holds at most getMaximumSessionsInCacheSize() collections; once that is exceeded Guava
	 * evicts an entry, and the next get() for it reloads from SessionItemsManager.
	 */
	private final LoadingCache<Long, IndexedCollection<CTOsConfigSetting>> osConfigSettingsCache =  CacheBuilder.newBuilder()
	           .maximumSize(getMaximumSessionsInCacheSize())
	           .build(new CacheLoader<Long, IndexedCollection<CTOsConfigSetting>>() { 
	             @Override
	             public IndexedCollection<CTOsConfigSetting> load(Long collectionId) throws Exception {
	               return getIndexedOsConfigSettings(collectionId);
	           }});
	
	private IndexedCollection<CTOsConfigSetting> getIndexedOsConfigSettings(Long collectionId) throws AppException {
		// An AppException from this fetch leaves the loader, so LoadingCache.get reports it as
		// ExecutionException and stores nothing for that id.
		List<CTOsConfigSetting> osConfigSettings = SessionItemsManager.getInstance().getItems(collectionId, DataTypeName.OS_CONFIG_SETTING).stream()
				.map(i -> (CTOsConfigSetting)i).collect(Collectors.toList());
		return getIndexedItems(osConfigSettings);
	}
	
	@Override
	protected LoadingCache<Long, IndexedCollection<CTOsConfigSetting>> getItemsCache() {
		return osConfigSettingsCache;
	}

	@Override
	protected Class getObjectType() {
		return CTOsConfigSetting.class;
	}
	
	@Override
	protected DataTypeName getDataTypeName() {
		return DataTypeName.OS_CONFIG_SETTING;
	}

	@Override
	protected IndexedCollection<CTOsConfigSetting> getIndexedItems(List<CTOsConfigSetting> items) {
		IndexedCollection<CTOsConfigSetting> indexedSettings = new ConcurrentIndexedCollection<>();
		// Items go in before the index, so the index is built over the items already present;
		// UniqueIndex expects every RID to occur once.
		indexedSettings.addAll(items);
		indexedSettings.addIndex(UniqueIndex.onAttribute(RID));
		return indexedSettings;
	}
	
	public static CachedOsConfigSettings get() {
		return INSTANCE;
	}

	public Optional<CTOsConfigSetting> getOsConfigSetting(Long collectionId, CTOsConfigSetting.OsConfigSetting settingName) {
		getLock().readLock().lock();
		try {
			IndexedCollection<CTOsConfigSetting> osSettings = getItemsCache().get(collectionId);
			// Only RID is indexed, so the name filter scans every item; findAny gives no
			// preference when several items carry the same setting.
			Optional<CTOsConfigSetting> oMatchedSetting = osSettings.stream().filter(st -> st.getSetting().equals(settingName)).findAny();
			return oMatchedSetting;
		} catch (ExecutionException ex) {
			// After logging, the method falls through to Optional.empty(), so callers cannot tell
			// a failed load from a missing setting.
			LOGGER.error("OS Config Setting lookup failed", ex.getCause());
		} finally {
			getLock().readLock().unlock();
		}
		return Optional.empty();
	}
}
