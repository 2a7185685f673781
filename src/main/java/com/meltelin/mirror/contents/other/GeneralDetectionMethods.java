package com.meltelin.mirror.contents.other;

import org.json.JSONObject;

/**
 * A method to detect an attack (for example a data source and component to watch) as given in the
 * mirrored data; its JSON is kept as is.
 */
public class GeneralDetectionMethods {

    private final JSONObject json;

    private GeneralDetectionMethods(JSONObject json) {
        this.json = json;
    }

    public static GeneralDetectionMethods fromJson(JSONObject json) {
        // Both here and in toJson the JSON is rebuilt from its map form, so callers and this
        // instance do not share one JSONObject.
        return new GeneralDetectionMethods(new JSONObject(json.toMap()));
    }

    public JSONObject toJson() {
        return new JSONObject(json.toMap());
    }
}
