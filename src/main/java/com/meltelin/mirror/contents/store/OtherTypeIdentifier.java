package com.meltelin.mirror.contents.store;

import com.meltelin.mirror.contents.base.MatchableDetailsAmbDataClass;

import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Identifies other referenced content (for example CWE ids named by advisories); the factory may be
 * null when the content has no entry class.
 */
public class OtherTypeIdentifier extends ContentIdentifierStore.ContentIdentifier {

    /**
     * May be null, as for CWE in OtherTypeStore and for every identifier created there by name;
     * check before calling get().
     */
    private final Supplier<? extends MatchableDetailsAmbDataClass<?, ?>> factory;

    public OtherTypeIdentifier(String name, String implementation, Pattern idPattern, Supplier<? extends MatchableDetailsAmbDataClass<?, ?>> factory) {
        super(name, implementation, idPattern);
        this.factory = factory;
    }

    public Supplier<? extends MatchableDetailsAmbDataClass<?, ?>> getFactory() {
        return factory;
    }

    @Override
    public ContentIdentifierStoreRegistry getSourceStore() {
        return ContentIdentifierStoreRegistry.OTHER;
    }
}
