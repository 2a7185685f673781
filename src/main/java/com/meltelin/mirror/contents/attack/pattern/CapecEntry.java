/*
 * A CAPEC attack pattern entry that adds an ordered set of child pattern ids to the inherited
 * conversions. The set is written as a JSON array to both JSON and the index document, and read
 * back from a map or a document. resolveSource always reports the CAPEC source. fromDocument fills
 * a fresh entry, so reading starts from an empty set.
 */
package com.meltelin.mirror.contents.attack.pattern;

import com.meltelin.mirror.contents.store.ContentIdentifier;
import com.meltelin.mirror.contents.store.ThreatTypeStore;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A CAPEC attack pattern. Its id is the bare number ("66"); child patterns are named with prefix
 * ("CAPEC-7"), as are the weaknesses it references ("CWE-89", see {@link #getReferencedIds}).
 */
public class CapecEntry extends AttackPattern {

    /**
     * LinkedHashSet keeps the first-seen order and drops repeated ids. Reading adds to the
     * existing contents.
     */
    private final Set<String> childrenAttackPatternIds = new LinkedHashSet<>();

    public static CapecEntry fromDocument(Document document) {
        final CapecEntry entry = new CapecEntry();
        entry.appendFromDocument(document);
        return entry;
    }

    @Override
    public ContentIdentifier resolveSource() {
        return ThreatTypeStore.CAPEC;
    }

    public Set<String> getChildrenAttackPatternIds() {
        return childrenAttackPatternIds;
    }

    @Override
    public void appendFromMap(Map<String, Object> map) {
        super.appendFromMap(map);
        final Object children = map.get("childrenAttackPatternIds");
        // A value that is not Iterable, such as a single string, is ignored. Elements go through
        // String.valueOf, so a number 7 is stored as "7".
        if (children instanceof Iterable) {
            ((Iterable<?>) children).forEach(child -> childrenAttackPatternIds.add(String.valueOf(child)));
        }
    }

    @Override
    public void appendToJson(JSONObject json) {
        super.appendToJson(json);
        json.put("childrenAttackPatternIds", new JSONArray(childrenAttackPatternIds));
    }

    @Override
    public void appendFromDocument(Document document) {
        super.appendFromDocument(document);
        final String children = document.get("childrenAttackPatternIds");
        if (children != null) {
            // The field holds the JSON array text written by appendToDocument; a missing field
            // leaves the set unchanged.
            new JSONArray(children).forEach(child -> childrenAttackPatternIds.add(String.valueOf(child)));
        }
    }

    @Override
    public void appendToDocument(Document document) {
        super.appendToDocument(document);
        // The set is always written, an empty set as "[]", so the field is present in every
        // document this class writes.
        addFieldToDocument(document, "childrenAttackPatternIds", new JSONArray(childrenAttackPatternIds).toString());
    }
}
