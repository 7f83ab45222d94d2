/*
 * Groups items by a path string taken from each item, usually keying every item by its parent
 * folder plus '*'. Case-sensitive '/program files' paths are instead cut after the third '/', or
 * the fourth under 'common files'. Short '//' paths and paths with no usable '/' keep their full
 * path.
 */
package com.dorrolia.df.cybertriage.grouper;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Simple Path Grouping algorithm
 */
public class SimplePathGrouper implements Grouper{
    private static final Logger LOGGER = LoggerFactory.getLogger(SimplePathGrouper.class);

    /**
     * Grouping using default grouping algorithm .
     */
    @Override
    public <V> Multimap<String, V> groupingBy(Function<V, String> toStringTransformer, List<V> inpList) {
        return applySimplePathGrouping(toStringTransformer, inpList);
    }

    /**
     * SimplePathGrouping algorithm.
     */
    private static <V> Multimap<String, V> applySimplePathGrouping(Function<V, String> toStringTransformer, List<V> inList) {
        Multimap<String, V> pathMapping = LinkedHashMultimap.create();

        inList.forEach(e -> {
            String currentItemPath = toStringTransformer.apply(e);
            int pathSeparatorCount = StringUtils.countMatches(currentItemPath, "/");

            int indexOfSlash;
            if (currentItemPath.startsWith("/program files (x86)")
                    || (currentItemPath.startsWith("/program files") && pathSeparatorCount >= 3)) {
                if(currentItemPath.startsWith("common files", StringUtils.ordinalIndexOf(currentItemPath, "/", 2) + 1)
                    && pathSeparatorCount > 3){
                    indexOfSlash = StringUtils.ordinalIndexOf(currentItemPath, "/", 4);
                }else {
                    indexOfSlash = StringUtils.ordinalIndexOf(currentItemPath, "/", 3);
                }
            }else  if(currentItemPath.startsWith("//") && pathSeparatorCount < 3){
                indexOfSlash = 0;
            }else {
                indexOfSlash = currentItemPath.lastIndexOf('/');
            }

            String groupedPath;
            if(indexOfSlash <= 0){
                groupedPath = currentItemPath;
            }else {
                groupedPath = currentItemPath.substring(0, indexOfSlash + 1) + "*";
            }
            pathMapping.put(groupedPath, e);
        });

        return pathMapping;
    }

    /**
     * A key without '*', or starting with it, comes back unchanged; otherwise the result is the
     * reference's text before the '*' position plus '*'.
     */
    public static String mapKeyToItemName(String key, String referenceName) {
        int indexOfAstrix = key.indexOf('*');
        if(indexOfAstrix <= 0)return key;
        else
            return referenceName.substring(0, indexOfAstrix) + "*";

    }

}
