/*
 * Base for the item heuristics: it holds the collection id given at construction and looks up that
 * collection's date on demand for subclasses that compare item times against it. After the first
 * successful lookup the date is kept in the instance and reused.
 */
package com.dorrolia.df.cybertriage.heuristics;

import com.dorrolia.df.cybertriage.core.items.cache.CachedCollectionInfo;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ItemHeuristicsAbstract<T extends ThreatItem> implements Heuristics<T> {
    
    private final static Logger LOGGER = LoggerFactory.getLogger(ItemHeuristicsAbstract.class.getName());
    
    private final Long collectionId;
    /**
     * Empty until getCollectionDateTime finds the collection in the cache.
     */
    private Optional<ZonedDateTime> collectionDateTime = Optional.empty();
    
    /**
     * The parameter is a primitive long, so a null Long passed by a subclass constructor throws on
     * unboxing.
     */
    @SuppressWarnings("omit.shadowing")
    ItemHeuristicsAbstract(long collectionId) {
        this.collectionId = collectionId;
    }
    
    /**
     * Returns the kept date if present, else looks the collection up in CachedCollectionInfo and
     * keeps its date; for an unknown collection it returns the current UTC time without keeping
     * it, so the next call tries the lookup again.
     */
    ZonedDateTime getCollectionDateTime() {
        if (collectionDateTime.isPresent()) {
            return collectionDateTime.get();
        }
        if (CachedCollectionInfo.get().getCollectionInfo(collectionId).isPresent()) {
            collectionDateTime = CachedCollectionInfo.get().getCollectionInfo(collectionId).get().getCollectionDate();
            return collectionDateTime.get();
        } else {
            LOGGER.warn("Defaulting collection date to current date because value not found");
            return Instant.now().atZone(ZoneId.of("UTC"));
        }
    }
    
    
}
