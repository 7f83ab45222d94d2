package com.dorrolia.df.cybertriage.grouper;

import com.google.common.collect.Multimap;

import java.util.List;
import java.util.function.Function;

/**
 * Generic interface for any implementation of paths grouper
 */
public interface Grouper {
        <V> Multimap<String, V> groupingBy(Function<V, String> toStringTransformer, List<V>inpList);
}
