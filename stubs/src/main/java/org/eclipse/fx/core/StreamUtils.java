/*
 * Stand-in for org.eclipse.fx.core.StreamUtils of a newer e(fx)clipse runtime than the 2.2.0
 * release on Maven Central (at.bestsolution.eclipse:org.eclipse.fx.core), which lacks the class.
 * Only the member the vendored DisposeableCollector calls is provided.
 */
package org.eclipse.fx.core;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Stream helpers.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * @return the elements of the list from last to first
     */
    public static <T> Stream<T> reverse(List<T> list) {
        int size = list.size();
        return IntStream.range(0, size).mapToObj(i -> list.get(size - 1 - i));
    }
}
