package com.meltelin.mirror.contents.base;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;

/**
 * Base of the mirror's content entries, which move between four forms: an inventory model row
 * (AMB, {@code B}), a Lucene index document, JSON and a plain map. Each class converts the keys it
 * knows (its conversion keys) itself; any other attribute of a base model or map is kept as an
 * additional attribute and written back unchanged.
 *
 * @param <B>  the inventory model row type
 * @param <DC> the entry type itself
 */
public abstract class AmbDataClass<B extends AbstractModelBase, DC extends AmbDataClass<B, DC>> {

    /**
     * Mutable and shared by every subclass that does not override conversionKeysAmb. Adding a key
     * here changes it for all of them.
     */
    protected static final Set<String> CONVERSION_KEYS_AMB = new HashSet<>(Set.of("Name"));
    /**
     * Shared in the same way as the set above, for map and JSON keys.
     */
    protected static final Set<String> CONVERSION_KEYS_MAP = new HashSet<>(Set.of("id", "additionalAttributes"));

    private String id;
    private final Map<String, String> additionalAttributes = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the base model attribute names this class converts itself
     */
    protected Set<String> conversionKeysAmb() {
        return CONVERSION_KEYS_AMB;
    }

    /**
     * @return the map/JSON keys this class converts itself
     */
    protected Set<String> conversionKeysMap() {
        return CONVERSION_KEYS_MAP;
    }

    /**
     * @return a new blank entry of the same class
     */
    @SuppressWarnings("unchecked")
    public DC constructDataClass() {
        try {
            // Needs a no-argument constructor. A subclass without one fails here with
            // IllegalStateException.
            return (DC) getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + getClass().getName(), e);
        }
    }

    // base model

    public void appendFromBaseModel(B model) {
        // "Name" is a conversion key, so it sets the id and is not also copied into the additional
        // attributes.
        if (model.get("Name") != null) {
            setId(model.get("Name"));
        }
        for (String attribute : model.getAttributes()) {
            if (!conversionKeysAmb().contains(attribute)) {
                additionalAttributes.put(attribute, model.get(attribute));
            }
        }
    }

    public void appendToBaseModel(B model) {
        additionalAttributes.forEach(model::set);
        // Written after the additional attributes, so the id wins over an additional attribute
        // also called "Name". Such an attribute can arrive through appendFromMap.
        model.set("Name", id);
    }

    // map and JSON

    public void appendFromMap(Map<String, Object> map) {
        if (map.get("id") != null) {
            setId(String.valueOf(map.get("id")));
        }
        map.forEach((key, value) -> {
            // Null values are dropped. Other values are stored as String.valueOf, so nested maps
            // or lists keep only their text form.
            if (value != null && !conversionKeysMap().contains(key)) {
                additionalAttributes.put(key, String.valueOf(value));
            }
        });
    }

    public void appendFromJson(JSONObject json) {
        appendFromMap(json.toMap());
    }

    public void appendToJson(JSONObject json) {
        additionalAttributes.forEach(json::put);
        // Put last, so the id overrides an additional attribute named "id". A null id removes the
        // key instead.
        json.put("id", id);
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        appendToJson(json);
        return json;
    }

    // index document

    public void appendFromDocument(Document document) {
        if (document.get("id") != null) {
            setId(document.get("id"));
        }
        final String additional = document.get("additionalAttributes");
        if (additional != null) {
            // Malformed JSON in the stored field throws. Values are stringified as in
            // appendFromMap.
            new JSONObject(additional).toMap().forEach((key, value) -> additionalAttributes.put(key, String.valueOf(value)));
        }
    }

    /**
     * The id is indexed as one exact term so that it can be looked up; other fields are written as
     * analysed text.
     */
    public void appendToDocument(Document document) {
        if (id != null) {
            document.add(new StringField("id", id, Field.Store.YES));
        }
        if (!additionalAttributes.isEmpty()) {
            // Stored only, not indexed, so additional attributes cannot be searched.
            document.add(new StoredField("additionalAttributes", new JSONObject(additionalAttributes).toString()));
        }
    }

    public Document toDocument() {
        final Document document = new Document();
        appendToDocument(document);
        return document;
    }

    /**
     * Adds a stored, analysed text field; a null value adds nothing.
     */
    protected void addFieldToDocument(Document document, String name, String value) {
        if (value != null) {
            document.add(new TextField(name, value, Field.Store.YES));
        }
    }

    /**
     * Adds a stored, analysed text field; a null or empty value adds nothing.
     */
    protected void addToDocumentAsTextFieldIfNotEmpty(Document document, String name, String value) {
        if (value != null && !value.isEmpty()) {
            addFieldToDocument(document, name, value);
        }
    }

    @Override
    public String toString() {
        // Runs the full appendToJson chain, so every call costs a complete JSON conversion.
        return getClass().getSimpleName() + toJson();
    }
}
