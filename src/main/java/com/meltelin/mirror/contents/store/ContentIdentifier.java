package com.meltelin.mirror.contents.store;

/**
 * Identifies a kind of content within a store: a source name (for example "CVE" or "GHSA") and the
 * implementation that represents it (for example "OSV"). Identifiers are registered once per store
 * and shared, so they compare by identity.
 */
public abstract class ContentIdentifier {

    /**
     * Name and implementation are fixed at construction. There is no equals or hashCode override,
     * so two identifiers with the same values are still different keys.
     */
    private final String name;
    private final String implementation;

    protected ContentIdentifier(String name, String implementation) {
        this.name = name;
        this.implementation = implementation;
    }

    public String getName() {
        return name;
    }

    public String getImplementation() {
        return implementation;
    }

    public abstract ContentIdentifierStoreRegistry getSourceStore();

    @Override
    public String toString() {
        // The store key keeps same-named kinds of different stores apart in the printed form.
        return getSourceStore().getKey() + ":" + name + ":" + implementation;
    }
}
