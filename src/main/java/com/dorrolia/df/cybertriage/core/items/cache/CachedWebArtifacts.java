/*
 * Caches, per collection ID, an indexed set of the web artifacts in that collection, loaded on
 * first lookup from the session items manager and evicted once the cache exceeds its size limit.
 * Each loaded collection gets a unique index on RID and a non-unique hash index on URL_HASH, which
 * is the MD5 hex of the lowercased URL, so artifacts can be found by URL regardless of letter
 * case. URL_HASH shares one MessageDigest across threads and guards it with a lock.
 */
package com.dorrolia.df.cybertriage.core.items.cache;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.DataTypeName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;
import com.googlecode.cqengine.index.hash.HashIndex;
import com.googlecode.cqengine.index.unique.UniqueIndex;
import com.googlecode.cqengine.query.option.QueryOptions;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedWebArtifacts extends CachedItemsManager<CTWebArtifact>{
    private static final Logger LOGGER = LoggerFactory.getLogger(CachedWebArtifacts.class);

    private static CachedWebArtifacts INSTANCE = new CachedWebArtifacts();

    private CachedWebArtifacts() { }

    private final LoadingCache<Long, IndexedCollection<CTWebArtifact>>
            sessionWebArtifactsCache = CacheBuilder.newBuilder()
            .maximumSize(getMaximumSessionsInCacheSize())
            .build(
                new CacheLoader<Long, IndexedCollection<CTWebArtifact>>() {
                    @Override
                    public IndexedCollection<CTWebArtifact> load(Long collectionId) throws Exception {
                        return getIndexedWebArtifacts(collectionId);
                    }
                });

    private IndexedCollection<CTWebArtifact> getIndexedWebArtifacts(Long collectionId) throws AppException {
        // Fetches by getDataTypeName(), so the loaded type matches the one this class reports; any
        // item that is not a CTWebArtifact makes the cast throw.
        List<CTWebArtifact> allWebArtifacts = SessionItemsManager.getInstance().getItems(collectionId, getDataTypeName())
                .stream().map(i -> (CTWebArtifact)i).collect(Collectors.toList());
        LOGGER.trace("all webartifacts {} : {}"  , collectionId, allWebArtifacts);
        return getIndexedItems(allWebArtifacts);
    }

    @Override
    protected LoadingCache<Long, IndexedCollection<CTWebArtifact>> getItemsCache() {
        return sessionWebArtifactsCache;
    }

    @Override
    protected Class getObjectType ( ) {
        return CTWebArtifact.class;
    }

    @Override
    protected DataTypeName getDataTypeName() {
        return DataTypeName.WEB_ARTIFACT;
    }

    @Override
    protected IndexedCollection<CTWebArtifact> getIndexedItems(List<CTWebArtifact> items) {
        IndexedCollection<CTWebArtifact> indexedWebArtifacts = new ConcurrentIndexedCollection<CTWebArtifact>();
        indexedWebArtifacts.addAll(items);
        // HashIndex allows many artifacts per key, so artifacts with the same URL share one hash
        // entry, while RID stays unique per artifact.
        indexedWebArtifacts.addIndex(HashIndex.onAttribute(URL_HASH));
        indexedWebArtifacts.addIndex(UniqueIndex.onAttribute(RID));
        return indexedWebArtifacts;
    }

    public static CachedWebArtifacts get() {
        return INSTANCE;
    }

    /**
     * Declared after INSTANCE, so it is still null while that constructor runs; this works only
     * because getIndexedItems runs later, on a cache load after class initialization.
     */
    private static final Attribute<CTWebArtifact, String> URL_HASH = new SimpleAttribute<CTWebArtifact, String>("urlHash") {
        // Created on first use; volatile lets the double-checked null test below see a fully
        // assigned digest set by another thread.
        private volatile MessageDigest messageDigest;

        private String getMD5MessageDigest(String inp) {
            if (null == messageDigest) {
                synchronized(this) {
                    if (null == messageDigest) {
                        try {
                            messageDigest = MessageDigest.getInstance("MD5");
                        } catch (NoSuchAlgorithmException ex) {
                            LOGGER.error("MD5 Message Digest algoritm is unsupported. ", ex);
                            throw new RuntimeException("Unexpected Error occurred. MD5 digest is mandatory for the JVM yet we are unable to obtain it.");
                        }
                    }
                }
            }
            // The digest keeps state between update and digest, so both run under one lock;
            // digest() also resets it for the next call.
            synchronized(this) {
                // getBytes uses the platform default charset, so non-ASCII URLs are hashed in
                // whatever encoding that charset gives.
                messageDigest.update(inp.getBytes());
                return new String(Hex.encodeHex(messageDigest.digest()));
            }
        }
        @Override
        public String getValue(CTWebArtifact webArtifact, QueryOptions queryOptions) {
            return getMD5MessageDigest(webArtifact.getURL().toLowerCase());
        }
    };
}
