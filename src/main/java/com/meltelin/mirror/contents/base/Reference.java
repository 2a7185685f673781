/*
 * Holds a URL and an insertion-ordered, duplicate-free set of tags. It is built from a comma
 * separated string or from JSON with "url" and "tags" keys, and written back to the same JSON
 * shape. Equality compares the URL and the tag sets, and Set.equals ignores order, so two
 * references with the same tags in a different order are equal.
 */
package com.meltelin.mirror.contents.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A link from an entry to further information, with tags that say what it is (for example
 * "ADVISORY", "FIX", "WEB").
 */
public class Reference {

    private final String url;
    private final Set<String> tags = new LinkedHashSet<>();

    public Reference(String url, Collection<String> tags) {
        this.url = url;
        // A null collection throws a NullPointerException here, and duplicate tags collapse into
        // one.
        this.tags.addAll(tags);
    }

    /**
     * @param tags comma separated tags; blank parts are dropped
     */
    public static Reference fromUrlAndTags(String url, String tags) {
        final List<String> tagList = new ArrayList<>();
        if (tags != null) {
            // For example, " FIX, ,WEB" splits into " FIX", " " and "WEB". The blank middle part
            // is skipped and the others are trimmed, giving FIX and WEB.
            for (String tag : tags.split(",")) {
                if (!tag.isBlank()) {
                    tagList.add(tag.trim());
                }
            }
        }
        return new Reference(url, tagList);
    }

    public JSONObject toJson() {
        return new JSONObject().put("url", url).put("tags", new JSONArray(tags));
    }

    public static Reference fromJson(JSONObject json) {
        final List<String> tags = new ArrayList<>();
        final JSONArray tagsJson = json.optJSONArray("tags");
        if (tagsJson != null) {
            // Each element is stored as its text, so a non-string tag is converted rather than
            // rejected.
            tagsJson.forEach(tag -> tags.add(String.valueOf(tag)));
        }
        return new Reference(json.optString("url", null), tags);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Reference && Objects.equals(url, ((Reference) o).url) && tags.equals(((Reference) o).tags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, tags);
    }
}
