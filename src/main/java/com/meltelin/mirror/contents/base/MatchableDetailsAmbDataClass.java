/*
 * Adds a source kind and sets of referenced ids, grouped per kind, to an AmbDataClass entry, and
 * carries both through the superclass conversions: base model, map, JSON and Lucene document. Each
 * append method calls the superclass first, then reads or writes the source name, implementation
 * and store, plus one JSON array of references per store under the keys in REFERENCE_KEYS. When
 * reading, a source name that its store does not know is registered in that store. The two
 * conversion key sets extend the parent's sets with the keys this class reads and writes.
 */
package com.meltelin.mirror.contents.base;

import com.meltelin.mirror.contents.store.AdvisoryTypeIdentifier;
import com.meltelin.mirror.contents.store.ContentIdentifier;
import com.meltelin.mirror.contents.store.ContentIdentifierStore;
import com.meltelin.mirror.contents.store.ContentIdentifierStoreRegistry;
import com.meltelin.mirror.contents.store.ContentRef;
import com.meltelin.mirror.contents.store.OtherTypeIdentifier;
import com.meltelin.mirror.contents.store.ThreatTypeIdentifier;
import com.meltelin.mirror.contents.store.VulnerabilityTypeIdentifier;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;

/**
 * An entry with a source (the kind of content it is, see {@link ContentIdentifier}) and the ids
 * of other content it references (vulnerabilities, advisories, threats and other ids), by which
 * entries are matched with each other.
 */
public abstract class MatchableDetailsAmbDataClass<B extends AbstractModelBase, DC extends MatchableDetailsAmbDataClass<B, DC>> extends AmbDataClass<B, DC> {

    /**
     * Double-brace initialisation builds an anonymous HashSet subclass. It is seeded with the
     * parent's keys and then given the two model attributes written in appendToBaseModel.
     */
    protected static final Set<String> CONVERSION_KEYS_AMB = new HashSet<>(AmbDataClass.CONVERSION_KEYS_AMB) {{
        add("Source");
        add("Source-Implementation");
    }};

    /**
     * Referenced ids are written per store under these keys, as {@link ContentRef} JSON arrays.
     */
    private static final Map<ContentIdentifierStoreRegistry, String> REFERENCE_KEYS = Map.of(
            ContentIdentifierStoreRegistry.VULNERABILITY, "referencedVulnerabilities",
            ContentIdentifierStoreRegistry.ADVISORY, "referencedSecurityAdvisories",
            ContentIdentifierStoreRegistry.THREAT, "referencedThreatIds",
            ContentIdentifierStoreRegistry.OTHER, "referencedOtherIds");

    /**
     * REFERENCE_KEYS must stay declared above this field, because static fields initialise in
     * textual order. Declared below, it would still be null here and class initialisation would
     * fail.
     */
    protected static final Set<String> CONVERSION_KEYS_MAP = new HashSet<>(AmbDataClass.CONVERSION_KEYS_MAP) {{
        add("source");
        add("sourceImplementation");
        add("sourceStore");
        addAll(REFERENCE_KEYS.values());
    }};

    /**
     * Null means unset, and getSourceIdentifier then falls back to resolveSource.
     */
    private ContentIdentifier sourceIdentifier;

    /**
     * Insertion-ordered by kind and, through LinkedHashSet, by id, so the written arrays follow
     * the order in which ids were added. A repeated id for the same kind is stored only once.
     */
    private final Map<ContentIdentifier, Set<String>> referencedIds = new LinkedHashMap<>();

    @Override
    protected Set<String> conversionKeysAmb() {
        return CONVERSION_KEYS_AMB;
    }

    @Override
    protected Set<String> conversionKeysMap() {
        return CONVERSION_KEYS_MAP;
    }

    /**
     * @return the source set on the entry, else the class's fallback from {@link #resolveSource()}
     */
    public ContentIdentifier getSourceIdentifier() {
        return sourceIdentifier != null ? sourceIdentifier : resolveSource();
    }

    public void setSourceIdentifier(ContentIdentifier sourceIdentifier) {
        this.sourceIdentifier = sourceIdentifier;
    }

    /**
     * Unlike readSource, which replaces the source whenever the input resolves to one, this only
     * fills an empty field.
     */
    public void setSourceIdentifierIfAbsent(ContentIdentifier sourceIdentifier) {
        if (this.sourceIdentifier == null) {
            this.sourceIdentifier = sourceIdentifier;
        }
    }

    /**
     * @return the source of entries that have none set; null by default
     */
    public ContentIdentifier resolveSource() {
        return null;
    }

    public void addReferencedVulnerability(VulnerabilityTypeIdentifier<?> type, String id) {
        addReferencedId(type, id);
    }

    public void addReferencedSecurityAdvisory(AdvisoryTypeIdentifier<?> type, String id) {
        addReferencedId(type, id);
    }

    public void addReferencedThreatId(ThreatTypeIdentifier<?> type, String id) {
        addReferencedId(type, id);
    }

    public void addOtherReferencedId(OtherTypeIdentifier type, String id) {
        addReferencedId(type, id);
    }

    private void addReferencedId(ContentIdentifier type, String id) {
        // A null kind from an unresolvable reference, or a null id, is dropped without error, so
        // readReferences can pass unresolved references straight through.
        if (type != null && id != null) {
            referencedIds.computeIfAbsent(type, k -> new LinkedHashSet<>()).add(id);
        }
    }

    /**
     * @return the referenced ids of that kind; empty when there are none
     */
    public Set<String> getReferencedIds(ContentIdentifier type) {
        // When the kind is present this returns the set held in the map, so changing it changes
        // the entry. The empty fallback is immutable.
        return referencedIds.getOrDefault(type, Collections.emptySet());
    }

    public Map<ContentIdentifier, Set<String>> getReferencedIds() {
        // The live map is returned, not a copy.
        return referencedIds;
    }

    /**
     * Resolves the kind named by a reference; a name unknown to its store is registered there.
     */
    private static ContentIdentifier resolveOrRegister(ContentRef ref) {
        final ContentIdentifier type = ref.getType();
        // A reference that already carries a kind is used as is. A missing name or the name "*" is
        // never registered, and the method returns null for it.
        if (type != null || ref.getSourceName() == null || "*".equals(ref.getSourceName())) {
            return type;
        }
        // Without a store getStore is empty and the result is null. Otherwise
        // fromNameAndImplementation returns the matching kind or registers a new one, so an
        // unknown source read from stored data adds a kind to that store.
        return ContentIdentifierStore.getStore(ref.getSourceStore())
                .map(store -> (ContentIdentifier) store.fromNameAndImplementation(ref.getSourceName(), ref.getSourceImplementation()))
                .orElse(null);
    }

    private void readSource(ContentRef ref) {
        final ContentIdentifier type = resolveOrRegister(ref);
        // A reference that resolves to nothing keeps the current source instead of clearing it.
        if (type != null) {
            sourceIdentifier = type;
        }
    }

    private void readReferences(JSONArray refs) {
        for (ContentRef ref : ContentRef.refsFromJsonArray(refs)) {
            addReferencedId(resolveOrRegister(ref), ref.getId());
        }
    }

    private Map<String, JSONArray> writeReferences() {
        final Map<String, JSONArray> result = new LinkedHashMap<>();
        // Groups the kinds by their store so that each store's ids go under that store's key. Key
        // order follows the iteration order of Map.of, which is unspecified. A store with no
        // referenced kinds writes no key at all.
        REFERENCE_KEYS.forEach((store, key) -> {
            final Map<ContentIdentifier, Set<String>> ofStore = new LinkedHashMap<>();
            referencedIds.forEach((type, ids) -> {
                if (type.getSourceStore() == store) {
                    ofStore.put(type, ids);
                }
            });
            if (!ofStore.isEmpty()) {
                result.put(key, ContentRef.refsToJsonArray(ContentRef.ofTypesAndIds(ofStore)));
            }
        });
        return result;
    }

    @Override
    public void appendFromBaseModel(B model) {
        super.appendFromBaseModel(model);
        // Only the source is read from the model. References are not restored here, matching
        // appendToBaseModel, which writes none.
        readSource(ContentRef.fromBaseModel(model));
    }

    @Override
    public void appendToBaseModel(B model) {
        super.appendToBaseModel(model);
        // The getter is used so that the resolveSource fallback is written too. Unlike JSON and
        // documents, the model gets no store key.
        final ContentIdentifier source = getSourceIdentifier();
        if (source != null) {
            model.set("Source", source.getName());
            model.set("Source-Implementation", source.getImplementation());
        }
    }

    @Override
    public void appendFromMap(Map<String, Object> map) {
        super.appendFromMap(map);
        readSource(ContentRef.fromMap(map));
        REFERENCE_KEYS.values().forEach(key -> {
            final Object value = map.get(key);
            // A map may hold the references either as a parsed list or as JSON text, and both
            // become a JSONArray. Any other non-null value is parsed from its toString, which
            // throws a JSONException if it is not JSON array text.
            if (value instanceof List) {
                readReferences(new JSONArray((List<?>) value));
            } else if (value != null) {
                readReferences(new JSONArray(value.toString()));
            }
        });
    }

    @Override
    public void appendToJson(JSONObject json) {
        super.appendToJson(json);
        final ContentIdentifier source = getSourceIdentifier();
        // The store key is written with the name and implementation because a name alone does not
        // say which store to look it up in.
        if (source != null) {
            json.put("source", source.getName());
            json.put("sourceImplementation", source.getImplementation());
            json.put("sourceStore", source.getSourceStore().getKey());
        }
        writeReferences().forEach(json::put);
    }

    @Override
    public void appendFromDocument(Document document) {
        super.appendFromDocument(document);
        readSource(ContentRef.fromDocument(document));
        REFERENCE_KEYS.values().forEach(key -> {
            // Documents hold each array as JSON text, in the form appendToDocument writes with
            // refs.toString().
            if (document.get(key) != null) {
                readReferences(new JSONArray(document.get(key)));
            }
        });
    }

    @Override
    public void appendToDocument(Document document) {
        super.appendToDocument(document);
        final ContentIdentifier source = getSourceIdentifier();
        if (source != null) {
            addFieldToDocument(document, "source", source.getName());
            addFieldToDocument(document, "sourceImplementation", source.getImplementation());
            addFieldToDocument(document, "sourceStore", source.getSourceStore().getKey());
        }
        writeReferences().forEach((key, refs) -> addFieldToDocument(document, key, refs.toString()));
    }
}
