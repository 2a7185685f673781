package com.meltelin.mirror.contents.store;

import com.meltelin.mirror.contents.advisory.AdvisoryEntry;

import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Identifies a kind of security advisory; the factory creates blank entries of the advisory class.
 *
 * @param <T> the advisory entry class
 */
public class AdvisoryTypeIdentifier<T extends AdvisoryEntry> extends ContentIdentifierStore.ContentIdentifier {

    private final Supplier<T> advisoryFactory;

    public AdvisoryTypeIdentifier(String name, String implementation, Pattern idPattern, Supplier<T> advisoryFactory) {
        super(name, implementation, idPattern);
        this.advisoryFactory = advisoryFactory;
    }

    public Supplier<T> getAdvisoryFactory() {
        return advisoryFactory;
    }

    /**
     * Every advisory kind belongs to the advisory store, whatever its implementation. This key
     * also starts the toString form and is what ContentRef records as the store.
     */
    @Override
    public ContentIdentifierStoreRegistry getSourceStore() {
        return ContentIdentifierStoreRegistry.ADVISORY;
    }
}
