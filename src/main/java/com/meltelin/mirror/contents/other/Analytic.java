package com.meltelin.mirror.contents.other;

import org.json.JSONObject;

/**
 * A MITRE analytic (a way to detect a technique) as given in the mirrored data; its JSON is kept as
 * is.
 */
public class Analytic {

    private final JSONObject json;

    private Analytic(JSONObject json) {
        this.json = json;
    }

    public static Analytic fromJson(JSONObject json) {
        // Both here and in toJson the JSON is rebuilt from its map form, so the kept object is not
        // shared with callers.
        return new Analytic(new JSONObject(json.toMap()));
    }

    public JSONObject toJson() {
        return new JSONObject(json.toMap());
    }
}
