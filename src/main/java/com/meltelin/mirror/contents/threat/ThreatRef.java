/*
 * References one piece of threat content by id and content kind, serialized as a small JSON
 * object; equality and hashing use both fields and allow nulls.
 */
package com.meltelin.mirror.contents.threat;

import com.meltelin.mirror.contents.store.ContentIdentifier;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A reference to one piece of threat content by id and kind, for example "CWE-79" of kind CWE.
 */
public class ThreatRef {

    private final String id;
    private final ContentIdentifier type;

    public ThreatRef(String id, ContentIdentifier type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public JSONObject toJson() {
        // org.json's put removes a key whose value is null, so a null type leaves "type" out of
        // the object instead of writing null.
        return new JSONObject().put("id", id).put("type", type == null ? null : type.getName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ThreatRef && Objects.equals(id, ((ThreatRef) o).id) && Objects.equals(type, ((ThreatRef) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
