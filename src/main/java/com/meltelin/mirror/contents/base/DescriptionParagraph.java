/*
 * Holds one header/content pair of a description and converts it to and from a JSON object with
 * "header" and "content" keys. The static list methods turn a whole list into a JSON array and
 * back, element by element, keeping the order. Equality and the hash use both fields, so two
 * paragraphs with the same header and text count as one in hash-based collections.
 */
package com.meltelin.mirror.contents.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One paragraph of a description: a header (for example "details" or "Tag: Windows") and its text.
 */
public class DescriptionParagraph {

    private final String header;
    private final String content;

    public DescriptionParagraph(String header, String content) {
        this.header = header;
        this.content = content;
    }

    public static DescriptionParagraph fromTitleAndContent(String title, String content) {
        return new DescriptionParagraph(title, content);
    }

    public String getHeader() {
        return header;
    }

    public JSONObject toJson() {
        return new JSONObject().put("header", header).put("content", content);
    }

    public static JSONArray toJson(List<DescriptionParagraph> paragraphs) {
        final JSONArray json = new JSONArray();
        // The paragraphs keep their list order in the array.
        paragraphs.forEach(paragraph -> json.put(paragraph.toJson()));
        return json;
    }

    public static List<DescriptionParagraph> fromJson(JSONArray json) {
        final List<DescriptionParagraph> paragraphs = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            // getJSONObject throws a JSONException when an element is not a JSON object, so a
            // malformed element stops the whole read.
            final JSONObject paragraph = json.getJSONObject(i);
            // JSONObject.put drops a key whose value is null, so toJson omits null fields. Reading
            // them back with a null default, rather than optString's empty-string default,
            // restores null and keeps the round trip equal.
            paragraphs.add(new DescriptionParagraph(paragraph.optString("header", null), paragraph.optString("content", null)));
        }
        return paragraphs;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DescriptionParagraph && Objects.equals(header, ((DescriptionParagraph) o).header)
                && Objects.equals(content, ((DescriptionParagraph) o).content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(header, content);
    }
}
