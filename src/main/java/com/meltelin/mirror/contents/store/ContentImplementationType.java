/*
 * Pairs each content kind with the store that holds it and a string key, so three kinds share the
 * threat store and two share the advisory store; callers test a raw string against a kind with
 * matches.
 */
package com.meltelin.mirror.contents.store;

public enum ContentImplementationType {

    WEAKNESS(ContentIdentifierStoreRegistry.THREAT, "WEAKNESS"),
    ATTACK_PATTERN(ContentIdentifierStoreRegistry.THREAT, "ATTACK_PATTERN"),
    THREAT(ContentIdentifierStoreRegistry.THREAT, "THREAT"),
    OSV(ContentIdentifierStoreRegistry.ADVISORY, "OSV"),
    CSAF(ContentIdentifierStoreRegistry.ADVISORY, "CSAF"),
    STIX(ContentIdentifierStoreRegistry.OTHER, "STIX");

    private final ContentIdentifierStoreRegistry store;
    private final String key;

    ContentImplementationType(ContentIdentifierStoreRegistry store, String key) {
        this.store = store;
        this.key = key;
    }

    /**
     * Uses an exact, case-sensitive comparison, so "osv" does not match OSV, and a null argument
     * returns false.
     */
    public boolean matches(String other) {
        return this.key.equals(other);
    }

    public ContentIdentifierStoreRegistry getStore() {
        return store;
    }

    public String getKey() {
        return key;
    }

}
