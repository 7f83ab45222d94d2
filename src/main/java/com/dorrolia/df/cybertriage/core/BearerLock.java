/*
 * Records one bearer's hold on a lock: who holds it, when it was created and last touched, whether
 * it is exclusive, and how many times it is held.
 */
package com.dorrolia.df.cybertriage.core;

import com.google.common.base.MoreObjects;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps track of a lock held by a bearer, how many times it is held and whether the lock is exclusive or not.
 */
public class BearerLock {
    private final String bearerId;
    private final Long createdTime;
    private Long lastUpdated;
    private final AtomicBoolean exclusive = new AtomicBoolean(false);
    /**
     * The count starts at 1 because creating the lock is the first hold. The increment and
     * decrement methods return the new value, so a caller can tell when it reaches 0.
     */
    private final AtomicLong count = new AtomicLong(1);

    /**
     * The creation and last-updated times come from two separate clock reads in epoch
     * milliseconds, so they can differ slightly.
     */
    BearerLock(String bearerId, boolean exclusive) {
        this.bearerId = bearerId;
        this.createdTime = Instant.now().toEpochMilli();
        this.lastUpdated = Instant.now().toEpochMilli();
        this.exclusive.set(exclusive);
    }

    public String getBearerId() {
        return bearerId;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public Long incrementCount() {
        return this.count.incrementAndGet();
    }

    public Long decrementCount() {
        return this.count.decrementAndGet();
    }

    public boolean isExclusive() {
        return exclusive.get();
    }

    /**
     * Refreshes only the last-updated time; the count and exclusivity keep their current values.
     */
    public void update() {
        this.lastUpdated = Instant.now().toEpochMilli();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(BearerLock.class)
                .add("bearerId", this.getBearerId())
                .add("created time", this.createdTime)
                .add("last updated", this.getLastUpdated())
                .add("type", exclusive.get() ? "Exclusive" : "NonExclusive")
                .add("count", this.count.get())
                .toString();
    }

}
