/*
 * Adds a name and a description to a matchable entry. Map, JSON and document conversions read and
 * write them as plain keys. The base model instead gets the entry's whole JSON form as text in a
 * single Content attribute, which appendFromBaseModel parses back through appendFromJson.
 */
package com.meltelin.mirror.contents.base;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;

/**
 * A matchable entry with name and description (weaknesses, attack patterns, threats). In an
 * inventory row the whole entry is kept as JSON in the {@code Content} attribute.
 */
public abstract class NamedMatchableEntry<B extends AbstractModelBase, DC extends NamedMatchableEntry<B, DC>> extends MatchableDetailsAmbDataClass<B, DC> {

    private static final String CONTENT = "Content";

    /**
     * Content is the only added model attribute, because name and description travel inside it.
     */
    protected static final Set<String> CONVERSION_KEYS_AMB = new HashSet<>(MatchableDetailsAmbDataClass.CONVERSION_KEYS_AMB) {{
        add(CONTENT);
    }};

    protected static final Set<String> CONVERSION_KEYS_MAP = new HashSet<>(MatchableDetailsAmbDataClass.CONVERSION_KEYS_MAP) {{
        add("name");
        add("description");
    }};

    private String name;
    private String description;

    @Override
    protected Set<String> conversionKeysAmb() {
        return CONVERSION_KEYS_AMB;
    }

    @Override
    protected Set<String> conversionKeysMap() {
        return CONVERSION_KEYS_MAP;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void appendFromBaseModel(B model) {
        super.appendFromBaseModel(model);
        final String content = model.get(CONTENT);
        if (content != null && !content.isBlank()) {
            // The JSON is applied after the superclass has read the model's own attributes. A
            // missing or blank Content leaves the entry as the superclass built it.
            appendFromJson(new JSONObject(content));
        }
    }

    @Override
    public void appendToBaseModel(B model) {
        super.appendToBaseModel(model);
        // Stored as JSON text, which appendFromBaseModel parses back with new JSONObject.
        model.set(CONTENT, toJson().toString());
    }

    @Override
    public void appendFromMap(Map<String, Object> map) {
        super.appendFromMap(map);
        // Only keys that are present overwrite a field. String.valueOf turns a non-string value
        // into its text.
        if (map.get("name") != null) {
            name = String.valueOf(map.get("name"));
        }
        if (map.get("description") != null) {
            description = String.valueOf(map.get("description"));
        }
    }

    @Override
    public void appendToJson(JSONObject json) {
        super.appendToJson(json);
        // JSONObject.put removes the key for a null value, so a null name or description is simply
        // absent from the JSON.
        json.put("name", name);
        json.put("description", description);
    }

    @Override
    public void appendFromDocument(Document document) {
        super.appendFromDocument(document);
        // Unlike appendFromMap, a field missing from the document sets the value to null, because
        // Document.get returns null for an absent field.
        name = document.get("name");
        description = document.get("description");
    }

    @Override
    public void appendToDocument(Document document) {
        super.appendToDocument(document);
        addFieldToDocument(document, "name", name);
        addFieldToDocument(document, "description", description);
    }
}
