/*
 * Extends a weakness with an ordered set of child weakness ids. The set is written to JSON as an
 * array, and to a Lucene document as the text of a JSON array that appendFromDocument parses back.
 * resolveSource always gives the CWE identifier of ThreatTypeStore.
 */
package com.meltelin.mirror.contents.weakness;

import com.meltelin.mirror.contents.store.ContentIdentifier;
import com.meltelin.mirror.contents.store.ThreatTypeStore;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A CWE weakness. Its id is the bare number ("79"); child weaknesses are named with prefix
 * ("CWE-80").
 */
public class CweEntry extends Weakness {

    private final Set<String> childrenWeaknessIds = new LinkedHashSet<>();

    public static CweEntry fromDocument(Document document) {
        final CweEntry entry = new CweEntry();
        entry.appendFromDocument(document);
        return entry;
    }

    @Override
    public ContentIdentifier resolveSource() {
        return ThreatTypeStore.CWE;
    }

    public Set<String> getChildrenWeaknessIds() {
        return childrenWeaknessIds;
    }

    @Override
    public void appendFromMap(Map<String, Object> map) {
        super.appendFromMap(map);
        final Object children = map.get("childrenWeaknessIds");
        // Accepts any Iterable and stores each element's text form, so a number 80 becomes "80"; a
        // missing or non-iterable value adds nothing.
        if (children instanceof Iterable) {
            ((Iterable<?>) children).forEach(child -> childrenWeaknessIds.add(String.valueOf(child)));
        }
    }

    @Override
    public void appendToJson(JSONObject json) {
        super.appendToJson(json);
        json.put("childrenWeaknessIds", new JSONArray(childrenWeaknessIds));
    }

    @Override
    public void appendFromDocument(Document document) {
        super.appendFromDocument(document);
        final String children = document.get("childrenWeaknessIds");
        if (children != null) {
            // Parses the JSON array text written by appendToDocument; malformed text throws
            // JSONException, and an absent field adds nothing.
            new JSONArray(children).forEach(child -> childrenWeaknessIds.add(String.valueOf(child)));
        }
    }

    @Override
    public void appendToDocument(Document document) {
        super.appendToDocument(document);
        // Stored as one JSON array string because a document field holds a single value here.
        addFieldToDocument(document, "childrenWeaknessIds", new JSONArray(childrenWeaknessIds).toString());
    }
}
