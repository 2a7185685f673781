package com.meltelin.mirror.contents.store;

import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Identifies a kind of threat content (weaknesses, attack patterns, threats); the factory, when
 * present, creates blank entries of the content class.
 *
 * @param <T> the content class
 */
public class ThreatTypeIdentifier<T> extends ContentIdentifierStore.ContentIdentifier {

    /**
     * Null when createIdentifier in ThreatTypeStore meets an implementation that is not an attack
     * pattern, weakness or threat.
     */
    private final Supplier<T> threatReferenceFactory;

    public ThreatTypeIdentifier(String name, String implementation, Pattern idPattern, Supplier<T> threatReferenceFactory) {
        super(name, implementation, idPattern);
        this.threatReferenceFactory = threatReferenceFactory;
    }

    public Supplier<T> getThreatReferenceFactory() {
        return threatReferenceFactory;
    }

    @Override
    public ContentIdentifierStoreRegistry getSourceStore() {
        return ContentIdentifierStoreRegistry.THREAT;
    }
}
