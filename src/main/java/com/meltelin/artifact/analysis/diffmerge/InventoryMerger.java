package com.meltelin.artifact.analysis.diffmerge;

/**
 * Merging of inventories. Holds the {@link TimeMeasure} that long-running merge and enrichment
 * steps use to limit the time they spend on one item.
 */
public class InventoryMerger {

    /**
     * Measures the time passed since it was created.
     */
    public static class TimeMeasure {

        private final long start = System.nanoTime();

        /**
         * @return the milliseconds passed since creation
         */
        public long getElapsedMillis() {
            // Nanoseconds are truncated to whole milliseconds; 2_999_999 ns elapsed gives 2 ms.
            // nanoTime is monotonic, so clock changes do not affect it.
            return (System.nanoTime() - start) / 1_000_000L;
        }
    }
}
