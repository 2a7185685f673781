package com.meltelin.mirror.contents.threat;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node of a threat's resolved tree: the content it stands for and the content below it.
 */
public class ThreatNodeRef {

    private final ThreatRef ref;
    /**
     * A linked set keeps children in insertion order and drops duplicates by ThreatRef equality.
     */
    private final Set<ThreatRef> children = new LinkedHashSet<>();

    public ThreatNodeRef(ThreatRef ref) {
        this.ref = ref;
    }

    public void addChild(ThreatRef child) {
        children.add(child);
    }

    public JSONObject toJson() {
        final JSONArray childrenJson = new JSONArray();
        children.forEach(child -> childrenJson.put(child.toJson()));
        // ref.toJson() builds a fresh object on each call, so adding children leaves the reference
        // untouched.
        return ref.toJson().put("children", childrenJson);
    }
}
