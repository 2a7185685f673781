package com.meltelin.artifact.analysis.utils;

import java.util.function.Supplier;

/**
 * Creates its value on the first {@link #get()} and hands out the same instance afterwards, so an
 * expensive resource (for example an index opened from a mirror directory) is only created when it
 * is actually used. Safe to share between threads: the value is created once.
 *
 * @param <T> type of the supplied value
 */
public class LazySupplier<T> implements Supplier<T> {

    private final Supplier<T> supplier;

    /**
     * volatile lets the unsynchronized first read see a fully created value from another thread.
     */
    private volatile T value;

    public LazySupplier(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    public T get() {
        T result = value;
        // Null means "not yet created", so a supplier that returns null is called again on every
        // get.
        if (result == null) {
            synchronized (this) {
                // The value is checked again under the lock, so only one thread calls the
                // supplier.
                result = value;
                if (result == null) {
                    result = supplier.get();
                    value = result;
                }
            }
        }
        return result;
    }
}
