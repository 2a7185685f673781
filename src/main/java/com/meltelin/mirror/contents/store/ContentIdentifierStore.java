package com.meltelin.mirror.contents.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Registry of the identifiers of one store (advisories, vulnerabilities, threats, other). Known
 * identifiers are registered by the store; unknown name/implementation pairs are created on demand
 * by {@link #fromNameAndImplementation(String, String)}.
 *
 * @param <T> the identifier type of the store
 */
public abstract class ContentIdentifierStore<T extends ContentIdentifierStore.ContentIdentifier> {

    /**
     * Base of the identifiers held by a store; the pattern (may be null) recognises ids of the
     * identifier's content, for example {@code GHSA-xxxx-xxxx-xxxx}.
     */
    public abstract static class ContentIdentifier extends com.meltelin.mirror.contents.store.ContentIdentifier {

        private final Pattern idPattern;

        protected ContentIdentifier(String name, String implementation, Pattern idPattern) {
            super(name, implementation);
            this.idPattern = idPattern;
        }

        public boolean patternMatchesId(String id) {
            // False when the kind has no pattern or the id is null. The whole id must match, not
            // just a part of it.
            return idPattern != null && id != null && idPattern.matcher(id).matches();
        }
    }

    private final List<T> identifiers = new ArrayList<>();

    /**
     * Creates an identifier for a name/implementation pair the store does not know yet.
     */
    protected abstract T createIdentifier(String name, String implementation);

    /**
     * Duplicates are not checked. Lookups scan in registration order, so the earliest registration
     * with a given name and implementation wins.
     */
    protected synchronized T register(T identifier) {
        identifiers.add(identifier);
        return identifier;
    }

    public synchronized List<T> values() {
        // Returns a copy, so callers can iterate without holding the lock while other threads
        // register.
        return new ArrayList<>(identifiers);
    }

    /**
     * @return the identifier of that name and implementation; a new one is registered when the store
     * has none. A null implementation matches the first identifier of that name.
     */
    public synchronized T fromNameAndImplementation(String name, String implementation) {
        for (T identifier : identifiers) {
            if (identifier.getName().equals(name) && (implementation == null || implementation.equals(identifier.getImplementation()))) {
                return identifier;
            }
        }
        // A null implementation registers the new kind with its name as implementation. For
        // example, ("ABC", null) creates ABC:ABC.
        return register(createIdentifier(name, implementation != null ? implementation : name));
    }

    /**
     * Reads referenced ids written as {@link ContentRef} JSON objects and groups the ids of this
     * store's identifiers by identifier; references to unknown identifiers or other stores are
     * skipped.
     */
    @SuppressWarnings("unchecked")
    public Map<T, Set<String>> fromJsonMultipleReferencedIds(JSONArray json) {
        final Map<T, Set<String>> result = new LinkedHashMap<>();
        for (ContentRef ref : ContentRef.refsFromJsonArray(json)) {
            // The ref's name and implementation are looked up in this store. A wildcard or unknown
            // name resolves to null and the ref is dropped; unlike fromNameAndImplementation,
            // nothing is registered.
            final com.meltelin.mirror.contents.store.ContentIdentifier type = resolveIdentifier(ref.getSourceName(), ref.getSourceImplementation(), this);
            if (type != null && ref.getId() != null) {
                // The cast holds because resolveIdentifier only returns identifiers taken from
                // this store's values.
                result.computeIfAbsent((T) type, k -> new LinkedHashSet<>()).add(ref.getId());
            }
        }
        return result;
    }

    private static final Map<ContentIdentifierStoreRegistry, Supplier<ContentIdentifierStore<?>>> STORES = Map.of(
            ContentIdentifierStoreRegistry.ADVISORY, AdvisoryTypeStore::get,
            ContentIdentifierStoreRegistry.VULNERABILITY, VulnerabilityTypeStore::get,
            ContentIdentifierStoreRegistry.THREAT, ThreatTypeStore::get,
            ContentIdentifierStoreRegistry.OTHER, OtherTypeStore::get);

    public static Optional<ContentIdentifierStore<?>> getStore(ContentIdentifierStoreRegistry registry) {
        // Every registry constant needs an entry in STORES. Otherwise STORES.get returns null and
        // the call here throws.
        return registry == null ? Optional.empty() : Optional.of(STORES.get(registry).get());
    }

    /**
     * @param name the registry key ("sa", "vu", "th", "ot") or the registry name, in any case
     */
    public static Optional<ContentIdentifierStore<?>> getStoreByName(String name) {
        if (name == null) {
            return Optional.empty();
        }
        // The lowercased key is tried first, then enum names ignoring case. For example, "VU"
        // finds the key "vu".
        final ContentIdentifierStoreRegistry byKey = ContentIdentifierStoreRegistry.fromKey(name.toLowerCase(Locale.ROOT));
        if (byKey != null) {
            return getStore(byKey);
        }
        for (ContentIdentifierStoreRegistry registry : ContentIdentifierStoreRegistry.values()) {
            if (registry.name().equalsIgnoreCase(name)) {
                return getStore(registry);
            }
        }
        return Optional.empty();
    }

    private static boolean isWildcard(String value) {
        // Here "any" and "all" count in any case. ContentRef.compareAny accepts only their
        // lowercase forms.
        return value == null || value.equals("*") || value.equalsIgnoreCase("any") || value.equalsIgnoreCase("all");
    }

    /**
     * @return the identifiers of the store matching name and implementation; a wildcard (null, "*",
     * "any", "all") matches every value. Empty without a store.
     */
    public static List<com.meltelin.mirror.contents.store.ContentIdentifier> resolveIdentifiers(String name, String implementation, ContentIdentifierStore<?> store) {
        if (store == null) {
            return Collections.emptyList();
        }
        final List<com.meltelin.mirror.contents.store.ContentIdentifier> result = new ArrayList<>();
        for (ContentIdentifier identifier : store.values()) {
            // isWildcard covers null, so name.equals and implementation.equals are only reached
            // with non-null values.
            if ((isWildcard(name) || name.equals(identifier.getName()))
                    && (isWildcard(implementation) || implementation.equals(identifier.getImplementation()))) {
                result.add(identifier);
            }
        }
        return result;
    }

    /**
     * @return the single identifier named by a concrete name (and implementation, if given); null
     * for a wildcard name, an unknown name or without a store
     */
    public static com.meltelin.mirror.contents.store.ContentIdentifier resolveIdentifier(String name, String implementation, ContentIdentifierStore<?> store) {
        if (isWildcard(name)) {
            return null;
        }
        final Collection<com.meltelin.mirror.contents.store.ContentIdentifier> candidates = resolveIdentifiers(name, implementation, store);
        // With several matches, for example a concrete name with a wildcard implementation, the
        // first registered kind wins.
        return candidates.isEmpty() ? null : candidates.iterator().next();
    }
}
