package com.meltelin.mirror.contents.store;

import java.util.HashMap;
import java.util.Map;

/**
 * The ContentIdentifierStoreRegistry is enum to identify the source of a {@link ContentRef}.
 * <p> <br>
 * While the name of the enum literal can be defined freely, the key MUST NOT change once a key has been introduced.
 */
public enum ContentIdentifierStoreRegistry {
    
    /**
     * Keys must be unique: a duplicate would silently replace the earlier entry in BY_KEY.
     */
    ADVISORY("sa"),
    VULNERABILITY("vu"),
    THREAT("th"),
    OTHER("ot");

    /**
     * Filled once in the static initializer, which runs after all constants exist, so values() is
     * complete.
     */
    private static final Map<String, ContentIdentifierStoreRegistry> BY_KEY = new HashMap<>();

    static {
        for (ContentIdentifierStoreRegistry store : values()) {
            BY_KEY.put(store.key, store);
        }
    }

    public static ContentIdentifierStoreRegistry fromKey(String key) {
        // An unknown or null key yields null, not an exception.
        return BY_KEY.get(key);
    }

    private final String key;

    ContentIdentifierStoreRegistry(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

}
