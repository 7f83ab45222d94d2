/*
 * Keeps an in-memory, indexed set of file records for each collection id, filled on first access
 * from SessionItemsManager and reached through the single instance returned by get(). Query
 * methods read the set under the inherited read lock through hash indexes on path MD5, metadata
 * address, volume offset and two derived flags, and truncateCache removes entries under the write
 * lock. Path and record-id lookups that miss the cache can fall back to the database and add what
 * they find. Those fills run inside synchronized(this), so only one thread fills at a time while
 * other threads keep reading.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.cyberDbManager.FileContentStatus;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.Md5HashUtil;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;
import com.googlecode.cqengine.index.hash.HashIndex;
import com.googlecode.cqengine.index.unique.UniqueIndex;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.googlecode.cqengine.resultset.ResultSet;
import com.googlecode.cqengine.resultset.common.NoSuchObjectException;
import com.googlecode.cqengine.resultset.common.NonUniqueObjectException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.googlecode.cqengine.query.QueryFactory.equal;
import static com.googlecode.cqengine.query.QueryFactory.not;
import static com.googlecode.cqengine.query.QueryFactory.or;

public class CachedFileItems extends CachedItemsManager<CTFile>{

    private static final Logger LOGGER = LoggerFactory.getLogger(CachedFileItems.class);
    /**
     * Created eagerly and returned by get(); the constructor is private, so no other instance can
     * be made.
     */
    private static CachedFileItems INSTANCE = new CachedFileItems();

    private CachedFileItems() {
    }
    
    /**
     * Maps a collection id to its indexed files and holds at most getMaximumSessionsInCacheSize()
     * collections. Every query method calls get(), so querying a collection that is not yet cached
     * first runs the loader below.
     */
    private final LoadingCache<Long, IndexedCollection<CTFile>> sessionFileItemsCache
            = CacheBuilder.newBuilder()
            .maximumSize(getMaximumSessionsInCacheSize())
            .build(new CacheLoader<Long, IndexedCollection<CTFile>>() {
                @Override
                public IndexedCollection<CTFile> load(Long collectionId) throws Exception {
                    return getCategorizedAndContentFiles(collectionId);
                }
            });
    
    private  IndexedCollection<CTFile> getCategorizedAndContentFiles(Long collectionId) {

        List<CTFile> files;
        try {

            // A failed database lookup is logged and replaced by an empty list. The cache then
            // stores an empty indexed collection for this id instead of surfacing an
            // ExecutionException, and files reach it only through the add paths below until the
            // entry is evicted.
            files = SessionItemsManager.getInstance().getFilesWithAnalysisResultsOrMD5(collectionId);

        } catch (AppException ex) {
            files = Collections.emptyList();
            LOGGER.error("Error looking up files with scores", ex);
        }
        return getIndexedItems(files);

    }

    @Override
    protected LoadingCache<Long, IndexedCollection<CTFile>> getItemsCache() {
        return sessionFileItemsCache;
    }

    @Override
    protected Class getObjectType() {
        return CTFile.class;
    }

    @Override
    protected IndexedCollection<CTFile> getIndexedItems(List<CTFile> items) {

        IndexedCollection<CTFile> indexedFileItems
                = new ConcurrentIndexedCollection<CTFile>();

        // Items are added before the indexes, and CQEngine builds each new index over the objects
        // already present. The path index is keyed on an MD5 of the stored path, so a query must
        // hash its path the same way to match.
        indexedFileItems.addAll(items);
        indexedFileItems.addIndex(HashIndex.onAttribute(FILE_PATH_HASH));
        indexedFileItems.addIndex(HashIndex.onAttribute(FILE_METADATA_ADDR));
        indexedFileItems.addIndex(HashIndex.onAttribute(FILE_VOLUME_OFFSET));
        // These two boolean attributes give indexed filters to the query methods and to
        // truncateCache, which keeps every entry where either flag is true.
        indexedFileItems.addIndex(HashIndex.onAttribute(FILE_CONTENT_OR_MD5));
        indexedFileItems.addIndex(HashIndex.onAttribute(FILE_CATEGORIZED));
        indexedFileItems.addIndex(UniqueIndex.onAttribute(RID));

        return indexedFileItems;

    }

    @Override
    protected DataTypeName getDataTypeName() {
            return DataTypeName.FILE;
    }

    /**
     * @return the INSTANCE
     */
    public static CachedFileItems get() {
        return INSTANCE;
    }
    
    /**
     * Get the list of files with non blank MD5 or contentCollected status
     *
     * @param collectionId
     * @return
     */
    public List<CTFile> getFilesWithHashesOrContent(Long collectionId) {
        // The read lock is held for the whole query, including any load triggered by get().
        // Matches are copied into a new ArrayList. On a load failure the shared immutable
        // Collections.EMPTY_LIST is returned instead, so callers must not add to the result.
        getLock().readLock().lock();
        try {
            IndexedCollection<CTFile> indexedFiles = getItemsCache().get(collectionId);
            ResultSet<CTFile> result
                    = indexedFiles.retrieve(equal(FILE_CONTENT_OR_MD5, Boolean.TRUE));
            List<CTFile> filesList = new ArrayList<>();
            result.iterator().forEachRemaining(file -> {
                filesList.add(file);
            });

            return filesList;

        } catch (ExecutionException ex) {
            LOGGER.error("Event lookup failed", ex.getCause());
        } finally {
            getLock().readLock().unlock();
        }

        return Collections.EMPTY_LIST;
    }
    
    /**
     * get the list of files that are categorized or have content collected or an MD5
     *
     * @param collectionId
     * @return
     */
    public List<CTFile> getFilesCategorizedORContent(Long collectionId) {
        getLock().readLock().lock();
        try {
            IndexedCollection<CTFile> indexedFiles = getItemsCache().get(collectionId);
            // A file matches when either flag is true. For example, a file with an MD5 but no
            // analysis results is included, and a file with neither is not.
            ResultSet<CTFile> result
                    = indexedFiles.retrieve(or(equal(FILE_CONTENT_OR_MD5, Boolean.TRUE),
                                    equal(FILE_CATEGORIZED, Boolean.TRUE)));
            List<CTFile> filesList = new ArrayList<>();
            result.iterator().forEachRemaining(file -> {
                filesList.add(file);
            });

            return filesList;

        } catch (ExecutionException ex) {
            LOGGER.error("Event lookup failed", ex.getCause());
        } finally {
            getLock().readLock().unlock();
        }

        return Collections.EMPTY_LIST;
    }
    
    
    /**
     * Return the file for given collection with given path, volume offset,
     * and metadata address
     *
     * @param collectionId
     * @param path
     * @param volumeOffset
     * @param metadataAddr
     * @param cacheHitOnly  if this is true only look up the cache. if the file isn't cached return empty
     * @return
     */
    public Optional<CTFile> getFile(Long collectionId, String path,
            Long volumeOffset, Long metadataAddr, boolean cacheHitOnly) {

        // The path is hashed exactly as given, without trimming or lowercasing, and compared with
        // the FILE_PATH_HASH value of the cached files.
        String pathMd5 = Md5HashUtil.getMD5MessageDigest(path);
        getLock().readLock().lock();
        boolean readLocked = true;
        try {

            IndexedCollection<CTFile> indexedFiles = getItemsCache().get(collectionId);
            // uniqueResult() throws when no cached file, or more than one, matches all three keys.
            // Both cases fall through to the database path below instead of returning a result.
            return Optional.of(indexedFiles.retrieve(QueryFactory.and(equal(FILE_VOLUME_OFFSET, volumeOffset),
                    equal(FILE_METADATA_ADDR, metadataAddr),
                    equal(FILE_PATH_HASH, pathMd5))).uniqueResult());
        } catch (NoSuchObjectException | NonUniqueObjectException ex) {
            // With cacheHitOnly true, a miss ends here and the method returns empty.
            if (!cacheHitOnly) {
                try {
                    // The database is queried by the lowercased path, and the first row whose
                    // collection, metadata address and volume offset match is chosen.
                    Optional<CTFile> ofile = SessionItemsManager.getInstance().getFilesByPath(collectionId,
                            path.toLowerCase(Locale.ENGLISH))
                            .stream()
                            .filter((file) -> {
                                return file.getCollectionId().equals(collectionId) && file.getMetaDataAddr() == metadataAddr && file.getVolumeOffset() == volumeOffset;
                            })
                            .findFirst();
                    if (ofile.isPresent()) {
                        // The read lock is released before the synchronized block and add().
                        // readLocked is cleared so the finally block does not unlock a second
                        // time.
                        getLock().readLock().unlock();
                        readLocked = false;
                        synchronized (this) {
                            // The cache is checked again by record id inside the monitor. Another
                            // thread may have added the same file since the indexed query missed;
                            // in that case its cached object is returned and nothing is added.
                            Optional<CTFile> cached
                                    = getItemByRID(collectionId, ofile.get().getRecordId(), true); //cache hit only
                            if (cached.isPresent()) {
                                return cached;
                            }
                            add(ofile.get());
                        }
                    }
                    return ofile;
                } catch (AppException dex) {
                    LOGGER.error("file lookup failed, Path {} VolOffset {} MetadataAddr {}",
                            path, volumeOffset, metadataAddr, dex);
                }
            }
        } catch (ExecutionException ex) {
            LOGGER.error("file lookup failed, Path {} VolOffset {} MetadataAddr {}",
                    path, volumeOffset, metadataAddr, ex.getCause());
        } finally {
            if (readLocked) {
                getLock().readLock().unlock();
            }
        }

        return Optional.empty();
    }
    
    /**
     * Return the a list of files with given path in a collection.
     *
     * @param collectionId
     * @param path
     * @return
     */
    public List<CTFile> getFilesByPath(Long collectionId, String path) {
        return getFilesByPath(collectionId, path, false);
    }
    
        /**
     * Get the list of files with given path
     *
     * @param collectionId
     * @param path
     * @param cacheHitOnly if this is true, only cache is checked. if the file is
     * not found, no DB lookup is performed
     * @return
     */
    public List<CTFile> getFilesByPath(Long collectionId, String path, boolean cacheHitOnly) {
        // The cache lookup uses the MD5 of the trimmed, lowercased path. A non-empty hit returns
        // without touching the database.
        String hash = Md5HashUtil.getMD5MessageDigest(path.trim().toLowerCase(Locale.ENGLISH));
        List<CTFile> files = getFilesByPathMd5(collectionId, hash);
        if (!files.isEmpty()) {
            return files;
        }

        if (!cacheHitOnly) {

            synchronized (this) {

                // Double check: a thread that waited on the monitor finds the files another thread
                // just cached and returns them without a second database query.
                List<CTFile> filesDblChk = getFilesByPathMd5(collectionId, hash);
                if (!filesDblChk.isEmpty()) {
                    return filesDblChk;
                }
                //Only one thread at a time queries the database and adds the files to the cache.
                //Other threads can still read the cache during this time.
                List<CTFile> loadedFiles = new ArrayList<>();
                try {
                    SessionItemsManager.getInstance()
                            .getFilesByPath(collectionId, path.toLowerCase(Locale.ENGLISH))
                            .stream()
                            .filter(file -> file.getCollectionId().equals(collectionId))
                            .forEach((file) -> loadedFiles.add(file));

                } catch (AppException ex) {
                    // On a database error loadedFiles stays empty, so an empty list is returned
                    // and nothing is cached.
                    LOGGER.error("DB Error looking up files for path {}", path);
                }

                if (!loadedFiles.isEmpty()) {
                    // A file whose record id is already cached is logged and not added again, but
                    // it still appears in the returned list.
                    for (CTFile _file : loadedFiles) {
                        Optional<CTFile> oFile
                                = getItemByRID(collectionId, _file.getRecordId(), true); //cache hit only 
                        if (oFile.isPresent()) {
                            LOGGER.warn("File cache update - duplicate file. {} {} {}", collectionId, _file.getRecordId(), _file.getPath());
                        } else {
                            add(_file);
                        }
                    }
                }

                return loadedFiles;

            }

        }

        return Collections.emptyList();

    }
    
        /**
     * Get ctfile with given recordId in given collection
     *
     * @param collectionId
     * @param rid
     * @param cacheHitOnly if this is true only cache is checked for the file. If the file
     * is not found in cache, empty is returned and database lookup is NOT
     * performed
     * @return
     */
    public Optional<CTFile> getItemByRID(Long collectionId, Long rid, boolean cacheHitOnly) {

        Optional<CTFile> oFile = super.getItemByRID(collectionId, rid);

        if (cacheHitOnly) {
            return oFile;
        }
        if (oFile.isPresent()) {
            return oFile;
        }

        // A database load is attempted only when this collection's file set is already cached.
        // Otherwise the method returns empty without loading anything.
        if (getItemsCache().getIfPresent(collectionId) != null) {
            //collection is already cached. lookup the file in DB and cache it
            loadItem(collectionId, rid, DataTypeName.FILE);
            // Here cacheHitOnly is false, so !cacheHitOnly passes true and the second call only
            // reads the cache, which stops any further recursion. Example: rid 42 is missing and
            // the collection is cached; loadItem fetches the record, and the retry returns it if
            // the load added it.
            return getItemByRID(collectionId, rid, !cacheHitOnly);
        }

        return Optional.empty();

    }
    
    private List<CTFile> getFilesByPathMd5(Long collectionId, String pathMd5) {
        // Returns a fresh list on every call. The list is empty when nothing matched or the
        // collection failed to load, and callers treat empty as a miss.
        getLock().readLock().lock();

        List<CTFile> filesList = new ArrayList<>();
        try {
            IndexedCollection<CTFile> indexedFiles = getItemsCache().get(collectionId);
            ResultSet<CTFile> result
                    = indexedFiles.retrieve(equal(FILE_PATH_HASH, pathMd5));
            result.iterator().forEachRemaining(file -> {
                filesList.add(file);
            });
            if (!filesList.isEmpty()) {
                return filesList;
            }
        } catch (ExecutionException ex) {
            LOGGER.error("file lookup by path failed", ex.getCause());
        } finally {
            getLock().readLock().unlock();
        }

        return new ArrayList<>();
    }

    /**
     * truncate(remove only the files without content collected or md5 or analysis result items)
     * the cache entry of all files from given collection
     *
     * @param collectionId
     * @return
     */
    public boolean truncateCache(Long collectionId) {
        // The write lock keeps all readers out while entries are removed from the shared indexed
        // collection.
        getLock().writeLock().lock();
        try {
            IndexedCollection<CTFile> indexedFiles = getItemsCache().get(collectionId);

            // Selects files where neither flag is true, for example a file whose content is not
            // collected, whose MD5 is blank and which has no analysis results. Files with either
            // flag stay cached. Calling this on an uncached collection loads it first.
            ResultSet<CTFile> result
                    = indexedFiles.retrieve(
                            not(
                                    or(equal(FILE_CONTENT_OR_MD5, Boolean.TRUE),
                                            equal(FILE_CATEGORIZED, Boolean.TRUE))));
            result.iterator().forEachRemaining(file -> {
             indexedFiles.remove(file)   ;
            });

        } catch (ExecutionException ex) {
            LOGGER.error("Error clearing file cache {}", collectionId, ex);
            // Only a load failure returns false, and the finally block still releases the write
            // lock.
            return false;
        } finally {
            getLock().writeLock().unlock();
        }

        return true;
    }
    
    //cqengine Attributes ...
    private final static Attribute<CTFile, String> FILE_PATH_HASH
            = new SimpleAttribute<CTFile, String>("file_path_hash") {
        // Hash of the raw stored path. At query time it is compared with MD5 strings that the
        // callers build with Md5HashUtil.
        @Override
        public String getValue(CTFile fileItem, QueryOptions queryOptions) {
            return Md5HashUtil.getMD5MessageDigest(fileItem.getPath());
        }
    };

    private final static Attribute<CTFile, Long> FILE_METADATA_ADDR
            = new SimpleAttribute<CTFile, Long>("file_metadata_addr") {
        @Override
        public Long getValue(CTFile file, QueryOptions qo) {
            return file.getMetaDataAddr();
        }
    };

    private final static Attribute<CTFile, Long> FILE_VOLUME_OFFSET
            = new SimpleAttribute<CTFile, Long>("file_volume_offset") {
        @Override
        public Long getValue(CTFile file, QueryOptions qo) {
            return file.getVolumeOffset();
        }
    };

    private final static Attribute<CTFile, Boolean> FILE_CONTENT_OR_MD5
            = new SimpleAttribute<CTFile, Boolean>("file_content_collected_or_md5") {
        @Override
        public Boolean getValue(CTFile file, QueryOptions qo) {
            // True when content is collected or the MD5 is not blank. With a single argument,
            // isNoneBlank means that string is non-null and not whitespace-only.
            return file.getFileContentStatus() == FileContentStatus.COLLECTED
                    || StringUtils.isNoneBlank(file.getMD5Hash());
        }
    };

    private final static Attribute<CTFile, Boolean> FILE_CATEGORIZED
            = new SimpleAttribute<CTFile, Boolean>("file_categorized") {
        @Override
        public Boolean getValue(CTFile file, QueryOptions qo) {
            return file.getAnalysisResults().size() > 0;
        }
    };

}
