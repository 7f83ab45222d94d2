/*
 * Exposes a Guava cache's statistics as five Dropwizard gauges, keyed "cacheName.statName" (for
 * example "incidents.hitRate"). Each gauge calls cache.stats() when read, so values follow the
 * live cache. The map itself is the MetricSet handed back for registration.
 */
package com.dorrolia.df.cybertriage.utils;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.google.common.cache.Cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience utility for turning Guava caches into metricsets.
 */
public class GuavaCacheMetrics extends HashMap<String, Metric> implements MetricSet {

    public static MetricSet metricsFor(String cacheName, Cache cache) {
        GuavaCacheMetrics metrics = new GuavaCacheMetrics();
        // Each gauge reads fresh stats so the values follow the cache
        metrics.put(MetricRegistry.name(cacheName, "hitRate"), (Gauge<Double>) () -> cache.stats().hitRate());
        metrics.put(MetricRegistry.name(cacheName, "missRate"), (Gauge<Double>) () -> cache.stats().missRate());
        metrics.put(MetricRegistry.name(cacheName, "totalLoadTime"), (Gauge<Long>) () -> cache.stats().totalLoadTime());
        metrics.put(MetricRegistry.name(cacheName, "loadExceptionRate"), (Gauge<Double>) () -> cache.stats().loadExceptionRate());
        metrics.put(MetricRegistry.name(cacheName, "evictionCount"), (Gauge<Long>) () -> cache.stats().evictionCount());
        return metrics;
    }

    /**
     * Private so instances come only from metricsFor, already filled with the five gauges.
     */
    private GuavaCacheMetrics() {
    }

    @Override
    public Map<String, Metric> getMetrics() {
        // Returns the map itself rather than a copy, so it holds exactly the entries added in
        // metricsFor.
        return this;
    }
}
