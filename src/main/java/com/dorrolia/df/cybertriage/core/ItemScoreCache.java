/*
 * Keeps one process-wide, time-limited cache of item scores keyed by collection and object id, so
 * repeated lookups need not re-read the case database. Entries arrive three ways, all into the
 * same Guava cache: lazy loading in getScore, bulk preloading in loadScores, and direct insertion
 * in cacheScore.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.sleuthkit.datamodel.Content;
import org.sleuthkit.datamodel.Score;
import org.sleuthkit.datamodel.SleuthkitCase;
import org.sleuthkit.datamodel.TskCoreException;
import org.slf4j.LoggerFactory;

public class ItemScoreCache {

    /**
     * Holds at most 200000 entries and drops each one five minutes after it was last written; a
     * later put for the same key resets that clock.
     */
    private final static Cache<String, CTScore> cache = CacheBuilder.newBuilder()
            .maximumSize(200000)
            .expireAfterWrite(5, TimeUnit.MINUTES).build();

    /**
     * Collection 7 and object 42 give the key "7#42", so the same object id is cached separately
     * for each collection.
     */
    private static String getCacheKey(Long collectionId, Long objId) {
        return String.format("%d#%d", collectionId, objId);
    }

    /**
     * On a miss, reads the content's aggregate score and caches it. If loading throws a checked
     * exception, the error is logged and UNKNOWN is returned without being cached, so the next
     * call tries again.
     */
    public static CTScore getScore(Long collectionId, Content content) {

        try {
            return cache.get(getCacheKey(collectionId, content.getId()), () -> CTScore.getInstance(content.getAggregateScore()));
        } catch (ExecutionException ex) {
            LoggerFactory.getLogger(ItemScoreCache.class).error("Error loading score for item {} in collection {}",
                    content.getId(), collectionId, ex);
            return CTScore.UNKNOWN;
        }

    }

    /**
     * Fetches the scores for all given ids in one scoring-manager call and overwrites any cached
     * entries. Ids absent from the returned map are left as they were.
     */
    public static synchronized void loadScores(Long collectionId, List<Long> objectIds, SleuthkitCase caseDb) {
        try {
            Map<Long, Score> scoreMap = caseDb.getScoringManager().getAggregateScores(objectIds);

            for (Map.Entry<Long, Score> entry : scoreMap.entrySet()) {
                cache.put(getCacheKey(collectionId, entry.getKey()), CTScore.getInstance(entry.getValue()));
            }

        } catch (TskCoreException ex) {
            LoggerFactory.getLogger(ItemScoreCache.class).error("Error loading scores from TSK db collection {}", collectionId, ex);
        }
    }

    public static void cacheScore(Long collectionId, Long objectId, CTScore score) {
        cache.put(getCacheKey(collectionId, objectId), score);
    }
}
