/*
 * Models a catalog threat as sets of typed pointers into the CWE and CAPEC hierarchies, plus two
 * sets of resolved node trees. appendFromMap adds pointers from the basedOn, relatedTo and
 * excluded arrays, and each pointer looks up its type in ThreatTypeStore. appendToJson writes
 * those three arrays plus the two node arrays, which only setters fill. Pointer sets keep
 * insertion order and drop equal pointers.
 */
package com.meltelin.mirror.contents.threat;

import com.meltelin.mirror.contents.base.NamedMatchableEntry;
import com.meltelin.mirror.contents.store.ContentIdentifier;
import com.meltelin.mirror.contents.store.ContentImplementationType;
import com.meltelin.mirror.contents.store.ThreatTypeIdentifier;
import com.meltelin.mirror.contents.store.ThreatTypeStore;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.ThreatMetaData;

/**
 * A threat of a threat catalog. It points into the CWE/CAPEC hierarchies: what it is based on, what
 * it is related to and what is excluded from both; the enrichment resolves the pointers into node
 * trees.
 * <p>
 * JSON form: {@code {"id": "T-1", "name": ..., "description": ..., "basedOn": [pointer...],
 * "relatedTo": [...], "excluded": [...]}} with pointers {@code {"type": "CAPEC", "id": "CAPEC-66",
 * "scope": "SUBTREE"}} (scope defaults to SUBTREE, a bare number gets the type as prefix).
 */
public class Threat extends NamedMatchableEntry<ThreatMetaData, Threat> {

    /**
     * Copies the parent's keys and adds the five keys this class handles itself; conversionKeysMap
     * hands this set to the base class.
     */
    protected static final Set<String> CONVERSION_KEYS_MAP = new HashSet<>(NamedMatchableEntry.CONVERSION_KEYS_MAP) {{
        addAll(Set.of("basedOn", "relatedTo", "excluded", "basedOnNodes", "relatedToNodes"));
    }};

    /**
     * A pointer to CWE or CAPEC content with the scope it reaches.
     */
    public static class ThreatPointer {
        private final String id;
        private final ThreatTypeIdentifier<?> type;
        private final ReferenceScope scope;

        public ThreatPointer(String id, ThreatTypeIdentifier<?> type, ReferenceScope scope) {
            // String.matches tests the whole id, so "66" with type CAPEC becomes "CAPEC-66", while
            // "CAPEC-66" or "66a" stay as given; a null id throws.
            this.id = id.matches("\\d+") ? type.getName() + "-" + id : id;
            this.type = type;
            this.scope = scope;
        }

        public String getId() {
            return id;
        }

        public ThreatTypeIdentifier<?> getType() {
            return type;
        }

        public ReferenceScope getScope() {
            return scope;
        }

        JSONObject toJson() {
            return new JSONObject().put("type", type.getName()).put("id", id).put("scope", scope.name());
        }

        static ThreatPointer fromJson(JSONObject json) {
            // A missing scope means SUBTREE. valueOf is exact and case-sensitive, so "subtree" or
            // "ALL" end in the JSONException below.
            final String scopeName = json.optString("scope", ReferenceScope.SUBTREE.name());
            final ReferenceScope scope;
            try {
                scope = ReferenceScope.valueOf(scopeName);
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown threat pointer scope: " + scopeName, e);
            }
            // getString throws JSONException when id or type is absent; the type is looked up by
            // name with no implementation key.
            return new ThreatPointer(json.getString("id"), ThreatTypeStore.get().fromNameAndImplementation(json.getString("type"), null),
                    scope);
        }

        @Override
        public boolean equals(Object o) {
            // Types are compared by identity, which relies on the store handing out one shared
            // identifier per name.
            return o instanceof ThreatPointer && id.equals(((ThreatPointer) o).id) && type == ((ThreatPointer) o).type
                    && scope == ((ThreatPointer) o).scope;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, type, scope);
        }
    }

    /**
     * LinkedHashSets keep the order pointers were read in and drop a pointer equal to one already
     * present.
     */
    private final Set<ThreatPointer> basedOnRelationships = new LinkedHashSet<>();
    private final Set<ThreatPointer> relatedToRelationships = new LinkedHashSet<>();
    private final Set<ThreatPointer> excludedRelationships = new LinkedHashSet<>();
    /**
     * Not final: setters replace these sets wholesale with resolved trees.
     */
    private Set<ThreatNodeRef> basedOnNodes = new LinkedHashSet<>();
    private Set<ThreatNodeRef> relatedToNodes = new LinkedHashSet<>();

    /**
     * Catalog threats are of the kind "THREAT" unless their source says otherwise.
     */
    @Override
    public ContentIdentifier resolveSource() {
        // Always the identifier named THREAT with the THREAT implementation key, whatever the
        // threat holds.
        return ThreatTypeStore.get().fromNameAndImplementation("THREAT", ContentImplementationType.THREAT.getKey());
    }

    @Override
    protected Set<String> conversionKeysMap() {
        return CONVERSION_KEYS_MAP;
    }

    public Set<ThreatPointer> getBasedOnRelationships() {
        return basedOnRelationships;
    }

    public Set<ThreatPointer> getRelatedToRelationships() {
        return relatedToRelationships;
    }

    public Set<ThreatPointer> getExcludedRelationships() {
        return excludedRelationships;
    }

    public Set<ThreatNodeRef> getBasedOnNodes() {
        return basedOnNodes;
    }

    public void setBasedOnNodes(Set<ThreatNodeRef> basedOnNodes) {
        this.basedOnNodes = basedOnNodes;
    }

    public Set<ThreatNodeRef> getRelatedToNodes() {
        return relatedToNodes;
    }

    public void setRelatedToNodes(Set<ThreatNodeRef> relatedToNodes) {
        this.relatedToNodes = relatedToNodes;
    }

    @Override
    public void appendFromMap(Map<String, Object> map) {
        super.appendFromMap(map);
        // Wrapping the map lets the arrays be read with optJSONArray. Pointers are added to the
        // existing sets, so a second call accumulates rather than replaces.
        final JSONObject json = new JSONObject(map);
        readPointers(json.optJSONArray("basedOn"), basedOnRelationships);
        readPointers(json.optJSONArray("relatedTo"), relatedToRelationships);
        readPointers(json.optJSONArray("excluded"), excludedRelationships);
    }

    private static void readPointers(JSONArray json, Set<ThreatPointer> target) {
        // An absent array leaves the set unchanged; an element that is not an object throws
        // JSONException from getJSONObject.
        if (json == null) {
            return;
        }
        for (int i = 0; i < json.length(); i++) target.add(ThreatPointer.fromJson(json.getJSONObject(i)));
    }

    private static JSONArray pointersToJson(Set<ThreatPointer> pointers) {
        final JSONArray json = new JSONArray();
        pointers.forEach(pointer -> json.put(pointer.toJson()));
        return json;
    }

    private static JSONArray nodesToJson(Set<ThreatNodeRef> nodes) {
        final JSONArray json = new JSONArray();
        nodes.forEach(node -> json.put(node.toJson()));
        return json;
    }

    /**
     * Writes the resolved nodes as well ({@code basedOnNodes}, {@code relatedToNodes}); they are
     * not read back, the enrichment resolves them again.
     */
    @Override
    public void appendToJson(JSONObject json) {
        super.appendToJson(json);
        json.put("basedOn", pointersToJson(basedOnRelationships));
        json.put("relatedTo", pointersToJson(relatedToRelationships));
        json.put("excluded", pointersToJson(excludedRelationships));
        // Empty node sets are written as empty arrays rather than left out.
        json.put("basedOnNodes", nodesToJson(basedOnNodes));
        json.put("relatedToNodes", nodesToJson(relatedToNodes));
    }
}
