/*
 * Contract for a map from inclusive key ranges to values, where putting an overlapping range
 * merges it with existing values through a combining function.
 */
package com.meltelin.artifact.analysis.preprocess.filter.range;

import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

public interface DiscreteRangeMap<K extends Comparable<K>, V> {

    void putCombining(K rangeStart, K rangeEnd, V value, BiFunction<V, V, V> combiningFunction);

    V get(K key);

    Set<Map.Entry<K, K>> getRangeSet();

    void clear();
}
