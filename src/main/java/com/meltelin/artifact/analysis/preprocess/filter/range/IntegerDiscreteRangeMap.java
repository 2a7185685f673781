/*
 * Maps inclusive integer ranges to values with a TreeMap of boundary markers: a key holding a
 * value starts a range, and a key holding null marks the first key after one. putCombining merges
 * a new range with every range it overlaps, keeping the widest span and folding values with the
 * combining function, then checks the markers around the result. get, getRangeSet and subRangeSet
 * read the same markers, and every access to the backing map holds its lock.
 */
package com.meltelin.artifact.analysis.preprocess.filter.range;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;

/**
 * Thread-safe RangeMap implementation for integers that maps ranges to values.
 * A range start is stored as a key with its value; the key after a range's end maps to null.
 */
public class IntegerDiscreteRangeMap<V> implements DiscreteRangeMap<Integer, V> {

    /**
     * Markers sorted by key; a lookup uses the nearest key at or below the queried one.
     */
    private final NavigableMap<Integer, V> backingMap;

    public IntegerDiscreteRangeMap() {
        this.backingMap = new TreeMap<>();
    }

    @Override
    public void putCombining(Integer rangeStart, Integer rangeEnd, V value, BiFunction<V, V, V> combiningFunction) {
        if (rangeEnd < rangeStart)
            throw new IllegalArgumentException("Range end can't be smaller than range start.");
        if (value == null)
            throw new IllegalArgumentException("Value can't be null.");

        synchronized (backingMap) {
            // If an existing range starts at or before rangeStart, it is absorbed: the merged
            // range starts at the earlier start, ends at the later end, and the old value is
            // combined in.
            Map.Entry<Integer, V> precedingRangeStart = backingMap.floorEntry(rangeStart);
            // A null value here means rangeStart falls in a gap, so nothing is absorbed. Example:
            // with {5:1, 10:null}, putting [8,12] with Integer::sum gives value 2, start 5 and end
            // max(12, 9) = 12.
            if (precedingRangeStart != null && precedingRangeStart.getValue() != null) {
                value = combiningFunction.apply(precedingRangeStart.getValue(), value);
                rangeStart = precedingRangeStart.getKey();
                Integer precedingRangeEnd = backingMap.higherKey(rangeStart);
                // No marker after the absorbed start means that range ran to Integer.MAX_VALUE.
                rangeEnd = precedingRangeEnd == null ? Integer.MAX_VALUE : Math.max(rangeEnd, precedingRangeEnd - 1);
                backingMap.remove(precedingRangeStart.getKey());
            }

            Map.Entry<Integer, V> nextRangeStart;
            Integer checked = rangeStart;
            // checked never moves because each visited marker is removed, so ceilingEntry finds
            // the next marker at or after rangeStart until one lies past rangeEnd.
            while ((nextRangeStart = backingMap.ceilingEntry(checked)) != null && nextRangeStart.getKey() <= rangeEnd) {

                backingMap.entrySet().remove(nextRangeStart);

                if (nextRangeStart.getValue() != null) {
                    value = combiningFunction.apply(nextRangeStart.getValue(), value);

                    // With the range start removed, the next marker follows it; a null end marker
                    // is dropped, and in either case rangeEnd is stretched to just before that
                    // marker.
                    Map.Entry<Integer, V> afterNext = backingMap.ceilingEntry(nextRangeStart.getKey());
                    if (afterNext != null) {
                        if (afterNext.getValue() == null)
                            backingMap.entrySet().remove(afterNext);
                        rangeEnd = Math.max(rangeEnd, afterNext.getKey() - 1);
                    }
                }
            }

            backingMap.put(rangeStart, value);
            if (rangeEnd != Integer.MAX_VALUE) {
                // putIfAbsent keeps a following range that starts exactly at rangeEnd + 1, so
                // adjacent ranges stay separate with their own values. In the example this adds
                // 13:null, leaving {5:2, 13:null}.
                backingMap.putIfAbsent(rangeEnd + 1, null);
            }

            // After the merge no marker may lie inside the range: the floor of rangeEnd must be
            // rangeStart, and the next marker must be rangeEnd + 1, or absent for a range ending
            // at Integer.MAX_VALUE.
            Map.Entry<Integer, V> checkHigher = backingMap.higherEntry(rangeStart);
            Map.Entry<Integer, V> checkLower = backingMap.floorEntry(rangeEnd);
            if (checkLower == null) {
                throw new RuntimeException("Error during consistency check: got null entry for checkLower.");
            } else if (!checkLower.getKey().equals(rangeStart)) {
                throw new RuntimeException("Error during consistency check: got invalid value for lower.");
            }

            if (checkHigher == null) {
                if (rangeEnd != Integer.MAX_VALUE) {
                    throw new RuntimeException("Error during consistency check: unexpected null entry for higher.");
                }
            } else {
                if (!checkHigher.getKey().equals(rangeEnd + 1))
                    throw new RuntimeException("Error during consistency check: got invalid values in range.");
            }

        }
    }

    /**
     * With {5:2, 13:null}, get(12) is 2 while get(13) and get(4) are null.
     */
    @Override
    public V get(Integer key) {
        V result;
        synchronized (backingMap) {
            Integer floorKey = backingMap.floorKey(key);
            result = floorKey == null ? null : backingMap.get(floorKey);
        }
        return result;
    }

    /**
     * Builds a fresh sorted set of inclusive start and end pairs; each end is the next marker
     * minus one, or Integer.MAX_VALUE for the last range.
     */
    @Override
    public SortedSet<Map.Entry<Integer, Integer>> getRangeSet() {
        SortedSet<Map.Entry<Integer, Integer>> ranges = new TreeSet<>(Comparator.comparingInt(Map.Entry::getKey));
        Integer rangeEnd;

        synchronized (backingMap) {
            for (Map.Entry<Integer, V> markerEntry : backingMap.entrySet()) {
                if (markerEntry.getValue() != null) {
                    rangeEnd = backingMap.higherKey(markerEntry.getKey());
                    if (rangeEnd == null)
                        rangeEnd = Integer.MAX_VALUE;
                    else
                        rangeEnd = rangeEnd - 1;
                    ranges.add(new AbstractMap.SimpleImmutableEntry<>(markerEntry.getKey(), rangeEnd));
                }
            }
        }
        return ranges;
    }

    /**
     * True when both ends of the checked range lie before rangeMin or both lie after rangeMax.
     */
    private boolean doesNotIntersect(Integer toCheckMin, Integer toCheckMax, Integer rangeMin, Integer rangeMax) {
        return (toCheckMin < rangeMin && toCheckMax < rangeMin)
                || (rangeMax < toCheckMin && rangeMax < toCheckMax);
    }

    /**
     * Clips every stored range that overlaps [min, max] to those bounds; for example (5,12) with
     * min 10 and max 20 yields (10,12).
     */
    public SortedSet<Map.Entry<Integer, Integer>> subRangeSet(Integer min, Integer max) {
        ArrayList<Map.Entry<Integer, Integer>> inclusiveRanges = new ArrayList<>(getRangeSet());

        SortedSet<Map.Entry<Integer, Integer>> subRanges = new TreeSet<>(Comparator.comparingInt(Map.Entry::getKey));

        for (Map.Entry<Integer, Integer> currentEntry : inclusiveRanges) {
            if (!doesNotIntersect(currentEntry.getKey(), currentEntry.getValue(), min, max)) {
                subRanges.add(new AbstractMap.SimpleEntry<>(
                        Math.max(currentEntry.getKey(), min),
                        Math.min(currentEntry.getValue(), max)
                ));
            }
        }

        return subRanges;
    }

    @Override
    public void clear() {
        synchronized (backingMap) {
            backingMap.clear();
        }
    }
}
