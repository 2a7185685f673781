/*
 * Holds an immutable reference to content as an optional id, an origin store, a source name and
 * implementation, and an optional relationship type, keeping the origin strings rather than a
 * resolved identifier, which is looked up from ContentIdentifierStore on each call. Matching
 * treats null on either side, and the strings "any", "all" and "*", as wildcards, while equals and
 * hashCode compare all five fields exactly. toJson writes short keys that fromMap reads back, and
 * fromMap also accepts longer key variants and folds wildcard names to "*". Factories build refs
 * from identifiers, maps, JSON, Lucene documents and metadata models, and the derive methods
 * return copies with one field changed.
 */
package com.meltelin.mirror.contents.store;

import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.mirror.contents.base.MatchableDetailsAmbDataClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.AdvisoryMetaData;
import org.meltelin.core.inventory.processor.model.AttackPatternMetaData;
import org.meltelin.core.inventory.processor.model.ThreatMetaData;
import org.meltelin.core.inventory.processor.model.VulnerabilityMetaData;
import org.meltelin.core.inventory.processor.model.WeaknessMetaData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two refs that match each other can still be unequal, for example a null source name and "*" both
 * match everything, but equals tells them apart.
 */
public class ContentRef {

    private static final Logger log = LoggerFactory.getLogger(ContentRef.class);

    private final String id;

    // NOTE: although the ContentRef represents a reference to a specific content,
    // we do not store the content but its origin (as defined by the identifier
    // class which identifies subtypes of content).

    // origin store
    private final ContentIdentifierStoreRegistry sourceStore;

    // subtype definition within the origin store
    private final String sourceName;
    private final String sourceImplementation;

    // reference type
    private final RelationshipType ref;

    /**
     * A null source leaves store, name and implementation all null, so the type part of such a ref
     * matches any type.
     */
    public ContentRef(String id, ContentIdentifier source, RelationshipType ref) {
        this.id = id;
        if (source != null) {
            this.sourceStore = source.getSourceStore();
            this.sourceName = source.getName();
            this.sourceImplementation = source.getImplementation();
        } else {
            this.sourceStore = null;
            this.sourceName = null;
            this.sourceImplementation = null;
        }
        this.ref = ref;
    }

    /**
     * Yields null rather than an empty Optional when the registry key has no store.
     */
    public ContentIdentifierStore<?> getStore() {
        return ContentIdentifierStore.getStore(sourceStore).orElse(null);
    }

    /**
     * Resolution runs on every call against the current store, so nothing is cached in the ref.
     */
    public ContentIdentifier getType() {
        return ContentIdentifierStore.resolveIdentifier(sourceName, sourceImplementation, getStore());
    }

    public List<ContentIdentifier> getTypes() {
        return ContentIdentifierStore.resolveIdentifiers(sourceName, sourceImplementation, getStore());
    }

    /**
     * Each part treats null on either side as a match, so ofEmpty matches every ref. Unlike the
     * ContentIdentifier overload, a null store on either side matches any store here.
     */
    public boolean matches(ContentRef other) {
        // other must not be null, because the type check reads its fields directly.
        return sourceTypeMatches(other) && idMatches(other.getId()) && refMatches(other.getRef());
    }

    public boolean idMatches(String id) {
        // A null id on this ref matches any id and any ref matches a null id; otherwise the
        // comparison is exact and case-sensitive.
        return this.id == null || id == null || this.id.equals(id);
    }

    public boolean refMatches(RelationshipType ref) {
        return this.ref == null || ref == null || this.ref.equals(ref);
    }

    public boolean sourceTypeMatches(ContentIdentifier contentIdentifier) {
        if (contentIdentifier == null) {
            return true;
        }
        // Only this ref's store acts as a wildcard here; if it is set and the identifier's store
        // is null, equals fails and the match is rejected.
        if (sourceStore != null && !sourceStore.equals(contentIdentifier.getSourceStore())) {
            return false;
        }

        // handle null, "any", "all", "*" as "match everything"
        if (!compareAny(sourceName, contentIdentifier.getName())) {
            return false;
        }

        // handle null, "any", "all", "*" as "match everything"
        if (!compareAny(sourceImplementation, contentIdentifier.getImplementation())) {
            return false;
        }

        return true;
    }

    public boolean sourceTypeMatches(ContentRef otherRef) {
        // The stores decide the result only when both are set and differ.
        if (sourceStore != null && otherRef.sourceStore != null && !sourceStore.equals(otherRef.sourceStore)) {
            return false;
        }
        // handle null, "any", "all", "*" as "match everything"
        if (!compareAny(sourceName, otherRef.sourceName)) {
            return false;
        }
        // handle null, "any", "all", "*" as "match everything"
        if (!compareAny(sourceImplementation, otherRef.sourceImplementation)) {
            return false;
        }
        return true;
    }

    /**
     * The wildcard strings are compared case-sensitively here, so "ANY" counts as a concrete name,
     * although fromMap turns it into "*"; for example ("a", "*") gives true, ("a", "a") true and
     * ("a", "b") false.
     */
    private boolean compareAny(String own, String other) {
        boolean ownIsAny = own == null || own.equals("any") || own.equals("all") || own.equals("*");
        boolean otherIsAny = other == null || other.equals("any") || other.equals("all") || other.equals("*");
        if (ownIsAny || otherIsAny) {
            return true;
        }
        return own.equals(other);
    }

    public boolean sourceTypeMatches(MatchableDetailsAmbDataClass<?, ?> entry) {
        // A null source identifier on the entry reaches the identifier overload as null and
        // therefore matches.
        return sourceTypeMatches(entry.getSourceIdentifier());
    }

    public boolean sourceTypeMatches(Optional<? extends MatchableDetailsAmbDataClass<?, ?>> entry) {
        // An empty Optional gives false, unlike a null identifier, which gives true.
        return entry.filter(this::sourceTypeMatches).isPresent();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject()
            .put("id", id)
            .put("src", sourceName)
            .put("impl", sourceImplementation)
            .put("st", sourceStore != null ? sourceStore.getKey() : null);
        // org.json drops keys whose value is null, so unset id, name, implementation and store are
        // left out of the output, and ref is written only by its name.
        if (ref != null) {
            json.put("ref", ref.getName());
        }
        return json;
    }

    public static ContentRef ofEmpty() {
        // All five fields are null, so this ref matches every other ref but equals only another
        // all-null ref.
        return new ContentRef(null, null, null, null, null);
    }

    public static ContentRef ofFull(ContentIdentifier type, String id, RelationshipType ref) {
        return new ContentRef(id, type, ref);
    }

    public static ContentRef ofTypeAndId(ContentIdentifier type, String id) {
        return new ContentRef(id, type, null);
    }

    public static ContentRef ofType(ContentIdentifier type) {
        return new ContentRef(null, type, null);
    }

    public static ContentRef ofType(ContentIdentifierStoreRegistry store, String name, String implementation) {
        // Takes the store key and strings as given, with no identifier resolution.
        return new ContentRef(null, store, name, implementation, null);
    }

    public static ContentRef ofId(String id) {
        return new ContentRef(id, null, null);
    }

    public static List<ContentRef> ofTypeAndIds(ContentIdentifier type, Collection<String> ids) {
        // One ref per id in the collection's iteration order; the returned list is unmodifiable.
        return ids.stream()
            .map(i -> ofTypeAndId(type, i))
            .toList();
    }

    public static List<ContentRef> ofTypesAndIds(Map<ContentIdentifier, Set<String>> ids) {
        // Order follows the map's entry iteration, with each entry's ids kept together.
        return ids.entrySet().stream()
            .flatMap(k -> ofTypeAndIds(k.getKey(), k.getValue()).stream())
            .toList();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContentRef that)) return false;
        return Objects.equals(id, that.id) &&
            Objects.equals(sourceStore, that.sourceStore) &&
            Objects.equals(sourceName, that.sourceName) &&
            Objects.equals(sourceImplementation, that.sourceImplementation) &&
            Objects.equals(ref, that.ref);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, sourceStore, sourceName, sourceImplementation, ref);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Reads name, implementation, id, store key and relationship from the map, resolves an
     * identifier when the store and names allow it, and otherwise keeps the raw strings. For
     * example {"src":"any","impl":"x"} gives sourceName "*" and sourceImplementation "x".
     */
    public static ContentRef fromMap(Map<String, Object> map) {
        String name = extractName(map);
        String impl = extractImpl(map);
        String id = optString(map.get("id"));
        // "st" takes precedence over "sourceStore", matching the key toJson writes.
        String storeName = ObjectUtils.firstNonNull(optString(map.get("st")), optString(map.get("sourceStore")));
        String refName = optString(map.get("ref"));

        // register adds a name it has not seen to the shared relationship table for good and logs
        // a warning.
        RelationshipType rel = refName != null ? RelationshipTypeStore.register(refName) : null;

        // explicitly declare the generic type
        final ContentIdentifierStore<?> storeInstance = ContentIdentifierStore.getStoreByName(storeName).orElse(null);

        // A missing name or implementation also becomes "*", so a round trip through fromMap turns
        // null into "*": still a wildcard in matching, but no longer equal to the original.
        String normalizedName = normalizeWildcard(name);
        String normalizedImpl = normalizeWildcard(impl);

        ContentIdentifier identifier = ContentIdentifierStore.resolveIdentifier(normalizedName, normalizedImpl, storeInstance);

        // When resolution succeeds, store, name and implementation come from the identifier rather
        // than from the map's strings.
        if (identifier != null) {
            return new ContentRef(id, identifier, rel);
        } else {
            return new ContentRef(
                    id,
                    ContentIdentifierStoreRegistry.fromKey(storeName),
                    normalizedName,
                    normalizedImpl,
                    rel
            );
        }
    }

    private static String normalizeWildcard(String value) {
        // Unlike compareAny, this check ignores case, so "ALL" and "Any" both become "*".
        if (value == null || value.equalsIgnoreCase("all") || value.equalsIgnoreCase("any")) {
            return "*";
        }
        return value;
    }

    public static ContentRef fromJson(JSONObject json) {
        // Values of any type in the JSON pass through toString in fromMap, so a numeric id becomes
        // its string form.
        return fromMap(json.toMap());
    }

    /**
     * Only the type is taken from the document; id and ref stay null, and any missing field gives
     * null.
     */
    public static ContentRef fromDocument(Document doc) {
        String storeKey = doc.get("sourceStore");
        String source = doc.get("source");
        String sourceImpl = doc.get("sourceImplementation");
        ContentIdentifierStoreRegistry store = ContentIdentifierStoreRegistry.fromKey(storeKey);
        return ofType(store, source, sourceImpl);
    }

    public static ContentRef fromBaseModel(AbstractModelBase model) {
        // Vulnerability and advisory models give a name and implementation, threat models a name
        // only, and weakness and attack-pattern models carry a serialized ref in their content
        // attribute; any other model type yields an empty ref.
        if (model instanceof VulnerabilityMetaData vmd) {
            String source = vmd.get(VulnerabilityMetaData.Attribute.SOURCE);
            String sourceImpl = vmd.get(VulnerabilityMetaData.Attribute.SOURCE_IMPLEMENTATION);
            return ofType(ContentIdentifierStoreRegistry.VULNERABILITY, source, sourceImpl);
        }
        if (model instanceof AdvisoryMetaData amd) {
            String source = amd.get(AdvisoryMetaData.Attribute.SOURCE);
            String sourceImpl = amd.get(AdvisoryMetaData.Attribute.SOURCE_IMPLEMENTATION);
            return ofType(ContentIdentifierStoreRegistry.ADVISORY, source, sourceImpl);
        }
        if (model instanceof ThreatMetaData tmd) {
            String source = tmd.get(ThreatMetaData.Attribute.SOURCE);
            return ofType(ContentIdentifierStoreRegistry.THREAT, source, null);
        }
        if (model instanceof WeaknessMetaData wmd) {
            String content = wmd.get(WeaknessMetaData.Attribute.CONTENT);
            // Content that is not valid JSON makes the JSONObject constructor throw.
            return content != null ? fromJson(new JSONObject(content)) : ofEmpty();
        }
        if (model instanceof AttackPatternMetaData atmd) {
            String content = atmd.get(AttackPatternMetaData.Attribute.CONTENT);
            ContentRef fromJsonRef = content != null ? fromJson(new JSONObject(content)) : ofEmpty();

            // A "*" name means the stored content named no concrete source, so a threat-store ref
            // built from the model's own attributes replaces it, but only when both attributes
            // have text.
            if ("*".equals(fromJsonRef.getSourceName())) {
                String source = atmd.get("Source");
                String sourceImpl = atmd.get("Source-Implementation");

                if (StringUtils.hasText(source) && StringUtils.hasText(sourceImpl)) {
                    return ofType(ContentIdentifierStoreRegistry.THREAT, source, sourceImpl);
                }
            }

            return fromJsonRef;
        }
        return ofEmpty();
    }

    public static List<ContentRef> refsFromJsonArray(JSONArray array) {
        List<ContentRef> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for entries that are not objects, so those entries are
            // skipped without error.
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                result.add(fromJson(obj));
            }
        }
        return result;
    }

    public static JSONArray refsToJsonArray(Collection<? extends ContentRef> refs) {
        // Each ref is written in the collection's iteration order.
        JSONArray array = new JSONArray();
        for (ContentRef ref : refs) {
            array.put(ref.toJson());
        }
        return array;
    }

    public static boolean anyFilterMatches(Collection<ContentRef> filters, ContentIdentifier type) {
        // An empty filter collection gives false, and a null type gives true as soon as one filter
        // exists.
        return filters.stream().anyMatch(ref -> ref.sourceTypeMatches(type));
    }

    public static List<ContentRef> refsFromMapList(List<Map<String, Object>> maps) {
        List<ContentRef> result = new ArrayList<>();
        for (Map<String, Object> map : maps) {
            result.add(fromMap(map));
        }
        return result;
    }

    // accepts several key variants for the source name
    private static String extractName(Map<String, Object> map) {
        String src = optString(map.get("src"));
        if (src != null) return src;
        String source = optString(map.get("source"));
        if (source != null) return source;
        String name = optString(map.get("name"));
        if (name != null && map.get("implementation") != null) return name;
        return null;
    }

    private static String extractImpl(Map<String, Object> map) {
        // The first non-null of "impl", "implementation" and "sourceImplementation" wins; if all
        // are absent the result is null.
        return ObjectUtils.firstNonNull(
                optString(map.get("impl")),
                optString(map.get("implementation")),
                optString(map.get("sourceImplementation")));
    }

    private static String optString(Object o) {
        return o == null ? null : o.toString();
    }

    public ContentRef deriveWithId(String id) {
        // Each derive method returns a new ref with just one field replaced, leaving this instance
        // unchanged.
        return new ContentRef(id, this.sourceStore, this.sourceName, this.sourceImplementation, this.ref);
    }

    public ContentRef deriveWithSourceType(ContentIdentifier type) {
        // type must not be null; its store, name and implementation replace all three of this
        // ref's origin fields.
        return new ContentRef(this.id, type.getSourceStore(), type.getName(), type.getImplementation(), this.ref);
    }

    public ContentRef deriveWithRef(RelationshipType ref) {
        return new ContentRef(this.id, this.sourceStore, this.sourceName, this.sourceImplementation, ref);
    }

    public ContentRef deriveWithRefIfAbsent(RelationshipType ref) {
        // Returns this same instance when a relationship is already set.
        if (this.ref == null) {
            return new ContentRef(this.id, this.sourceStore, this.sourceName, this.sourceImplementation, ref);
        }
        return this;
    }

    public ContentRef deriveWithStoreIfAbsent(ContentIdentifierStoreRegistry store) {
        // Returns this same instance when a store is already set.
        return this.sourceStore == null
                ? new ContentRef(this.id, store, this.sourceName, this.sourceImplementation, this.ref)
                : this;
    }

    public String getId() {
        return id;
    }

    public ContentIdentifierStoreRegistry getSourceStore() {
        return sourceStore;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getSourceImplementation() {
        return sourceImplementation;
    }

    public RelationshipType getRef() {
        return ref;
    }

    /**
     * Stores the fields exactly as given, without resolution or wildcard normalization.
     */
    public ContentRef(String id, ContentIdentifierStoreRegistry sourceStore, String sourceName, String sourceImplementation, RelationshipType ref) {
        this.id = id;
        this.sourceStore = sourceStore;
        this.sourceName = sourceName;
        this.sourceImplementation = sourceImplementation;
        this.ref = ref;
    }
}
