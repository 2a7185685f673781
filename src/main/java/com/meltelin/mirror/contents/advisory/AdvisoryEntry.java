/*
 * Holds the content of a security advisory and converts it both ways between four forms: the
 * AdvisoryMetaData base model, a plain map, a JSON object and a Lucene Document. Each append
 * method first lets the superclass handle its part, then reads or writes the advisory fields. The
 * static factories take an empty subclass instance from a supplier and fill it from one source.
 * appendFromDataClass merges a second entry into this one. Subclasses supply getUrl and getType,
 * which are written to every form but read back by none of the shown append-from methods.
 */
package com.meltelin.mirror.contents.advisory;

import com.meltelin.artifact.analysis.utils.TimeUtils;
import com.meltelin.mirror.contents.base.DescriptionParagraph;
import com.meltelin.mirror.contents.base.MatchableDetailsAmbDataClass;
import com.meltelin.mirror.contents.base.Reference;
import com.meltelin.mirror.contents.store.AdvisoryTypeIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.AdvisoryMetaData;
import org.meltelin.core.security.cvss.CvssVector;
import org.meltelin.core.security.cvss.processor.CvssVectorSet;

/**
 * A security advisory: summary, description paragraphs, references, dates and CVSS vectors, plus the
 * source and referenced ids of every matchable entry.
 */
public abstract class AdvisoryEntry extends MatchableDetailsAmbDataClass<AdvisoryMetaData, AdvisoryEntry> {

    /**
     * The copy of the superclass set gets the advisory keys added in the anonymous subclass's
     * initializer; they are exactly the base-model keys that appendToBaseModel writes.
     */
    protected static final Set<String> CONVERSION_KEYS_AMB = new HashSet<>(MatchableDetailsAmbDataClass.CONVERSION_KEYS_AMB) {{
        addAll(Set.of("Summary", "Description", "Url", "Type", "Create Date", "Update Date"));
    }};

    /**
     * These are the same names appendToJson uses as keys, so the set covers every key this class
     * adds to JSON.
     */
    protected static final Set<String> CONVERSION_KEYS_MAP = new HashSet<>(MatchableDetailsAmbDataClass.CONVERSION_KEYS_MAP) {{
        addAll(Set.of("summary", "description", "references", "url", "type", "createDate", "updateDate", "cvssVectors"));
    }};

    private String summary;
    private final List<DescriptionParagraph> description = new ArrayList<>();
    /**
     * A LinkedHashSet keeps the order in which references were added and drops a reference equal
     * to one already held, while description is a list that can hold duplicates.
     */
    private final Set<Reference> references = new LinkedHashSet<>();
    private Date createDate;
    private Date updateDate;
    /**
     * Starts as an empty set rather than null, so merging and every writer call its methods
     * without a null check.
     */
    private CvssVectorSet cvssVectors = new CvssVectorSet();

    protected AdvisoryEntry() {
    }

    protected AdvisoryEntry(AdvisoryTypeIdentifier<?> source) {
        setSourceIdentifier(source);
    }

    protected AdvisoryEntry(AdvisoryTypeIdentifier<?> source, String id) {
        this(source);
        setId(id);
    }

    /**
     * @return the advisory kind; null when the entry's source is not an advisory kind
     */
    @Override
    public AdvisoryTypeIdentifier<?> getSourceIdentifier() {
        // If the stored source is some other kind of identifier, the pattern match returns null
        // instead of failing with a cast error.
        return super.getSourceIdentifier() instanceof AdvisoryTypeIdentifier<?> advisory ? advisory : null;
    }

    /**
     * @return the web page of the advisory
     */
    public abstract String getUrl();

    /**
     * @return the normalized advisory type, for example "alert" or "notice"
     */
    public abstract String getType();

    @Override
    protected Set<String> conversionKeysAmb() {
        return CONVERSION_KEYS_AMB;
    }

    @Override
    protected Set<String> conversionKeysMap() {
        return CONVERSION_KEYS_MAP;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<DescriptionParagraph> getDescription() {
        return description;
    }

    /**
     * Replaces the description by the single paragraph.
     */
    public void setDescription(DescriptionParagraph paragraph) {
        description.clear();
        description.add(paragraph);
    }

    public void addDescription(DescriptionParagraph paragraph) {
        description.add(paragraph);
    }

    public void addReference(Reference reference) {
        references.add(reference);
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public CvssVectorSet getCvssVectors() {
        return cvssVectors;
    }

    /**
     * Merges another entry of the same advisory into this one: values this entry lacks are taken
     * from the other one, paragraphs, references, referenced ids and CVSS vectors are united.
     */
    public void appendFromDataClass(AdvisoryEntry other) {
        // The merge keeps this entry's own values; only null fields are filled. If this summary is
        // "A" and the other's is "B", the result stays "A".
        if (summary == null) {
            summary = other.summary;
        }
        if (createDate == null) {
            createDate = other.createDate;
        }
        if (updateDate == null) {
            updateDate = other.updateDate;
        }
        // contains relies on DescriptionParagraph equality; new paragraphs are appended after the
        // existing ones, in the other entry's order.
        other.description.stream().filter(paragraph -> !description.contains(paragraph)).forEach(description::add);
        references.addAll(other.references);
        // A type that has no ids here gets a new insertion-ordered set, which then receives all of
        // the other entry's ids of that type.
        other.getReferencedIds().forEach((type, ids) -> getReferencedIds().computeIfAbsent(type, k -> new LinkedHashSet<>()).addAll(ids));
        // Vectors are deduplicated by their string form, not by equals. If this entry holds X and
        // the other holds X and Y, only Y is added. A repeat inside the other entry is skipped
        // too, because known.add then returns false.
        final Set<String> known = new HashSet<>();
        cvssVectors.getCvssVectors().forEach(vector -> known.add(vector.toString()));
        for (CvssVector vector : other.cvssVectors.getCvssVectors()) {
            if (known.add(vector.toString())) {
                cvssVectors.addCvssVector(vector);
            }
        }
    }

    // factories used by the subclasses

    protected static <T extends AdvisoryEntry> T fromAdvisoryMetaData(AdvisoryMetaData amd, Supplier<T> factory) {
        // The supplier must return a new, empty instance; each factory runs exactly one append
        // method on it.
        final T entry = factory.get();
        entry.appendFromBaseModel(amd);
        return entry;
    }

    protected static <T extends AdvisoryEntry> T fromInputMap(Map<String, Object> map, Supplier<T> factory) {
        final T entry = factory.get();
        entry.appendFromMap(map);
        return entry;
    }

    protected static <T extends AdvisoryEntry> T fromJson(JSONObject json, Supplier<T> factory) {
        final T entry = factory.get();
        entry.appendFromJson(json);
        return entry;
    }

    protected static <T extends AdvisoryEntry> T fromDocument(Document document, Supplier<T> factory) {
        final T entry = factory.get();
        entry.appendFromDocument(document);
        return entry;
    }

    // base model

    @Override
    public void appendFromBaseModel(AdvisoryMetaData amd) {
        super.appendFromBaseModel(amd);
        // Summary and both dates are overwritten even when the key is missing. Parsed description
        // paragraphs are added to those already held, because the base model stores the
        // description as a JSON array string.
        summary = amd.get("Summary");
        if (amd.get("Description") != null) {
            description.addAll(DescriptionParagraph.fromJson(new JSONArray(amd.get("Description"))));
        }
        createDate = TimeUtils.tryParse(amd.get("Create Date"));
        updateDate = TimeUtils.tryParse(amd.get("Update Date"));
    }

    @Override
    public void appendToBaseModel(AdvisoryMetaData amd) {
        super.appendToBaseModel(amd);
        amd.set("Summary", summary);
        // An empty description is written as null rather than an empty array. Dates are written as
        // ISO-8601 instant text.
        amd.set("Description", description.isEmpty() ? null : DescriptionParagraph.toJson(description).toString());
        amd.set("Url", getUrl());
        amd.set("Type", getType());
        amd.set("Create Date", createDate == null ? null : createDate.toInstant().toString());
        amd.set("Update Date", updateDate == null ? null : updateDate.toInstant().toString());
    }

    // map and JSON

    @Override
    public void appendFromMap(Map<String, Object> map) {
        super.appendFromMap(map);
        // Unlike the base model, the summary changes only when the key is present; a non-string
        // value is turned into text.
        if (map.get("summary") != null) {
            summary = String.valueOf(map.get("summary"));
        }
        // Wrapping the map lets readJsonParts read description, references and cvssVectors as JSON
        // arrays. A missing key, or one whose value is not an array, yields null and is skipped.
        readJsonParts(new JSONObject(map));
        createDate = TimeUtils.tryParse(map.get("createDate"));
        updateDate = TimeUtils.tryParse(map.get("updateDate"));
    }

    /**
     * Shared by the map and document readers. It only appends to the existing collections;
     * references equal to one already held are dropped by the set.
     */
    private void readJsonParts(JSONObject json) {
        final JSONArray descriptionJson = json.optJSONArray("description");
        if (descriptionJson != null) {
            description.addAll(DescriptionParagraph.fromJson(descriptionJson));
        }
        final JSONArray referencesJson = json.optJSONArray("references");
        if (referencesJson != null) {
            for (int i = 0; i < referencesJson.length(); i++) references.add(Reference.fromJson(referencesJson.getJSONObject(i)));
        }
        final JSONArray cvssJson = json.optJSONArray("cvssVectors");
        if (cvssJson != null) {
            CvssVectorSet.fromJson(cvssJson).getCvssVectors().forEach(cvssVectors::addCvssVector);
        }
    }

    private JSONArray referencesToJson() {
        final JSONArray json = new JSONArray();
        references.forEach(reference -> json.put(reference.toJson()));
        return json;
    }

    @Override
    public void appendToJson(JSONObject json) {
        super.appendToJson(json);
        json.put("summary", summary);
        json.put("description", DescriptionParagraph.toJson(description));
        json.put("references", referencesToJson());
        json.put("url", getUrl());
        json.put("type", getType());
        // JSON carries dates as epoch milliseconds. org.json's put with a null value removes the
        // key, so a null summary or date leaves no key.
        json.put("createDate", createDate == null ? null : createDate.getTime());
        json.put("updateDate", updateDate == null ? null : updateDate.getTime());
        json.put("cvssVectors", cvssVectors.toJson());
    }

    // index document

    @Override
    public void appendFromDocument(Document document) {
        super.appendFromDocument(document);
        summary = document.get("summary");
        // appendToDocument stores these three parts as JSON array strings. Collecting them into
        // one object lets readJsonParts parse them exactly as it parses map input.
        final JSONObject parts = new JSONObject();
        for (String key : new String[]{"description", "references", "cvssVectors"}) {
            if (document.get(key) != null) {
                parts.put(key, new JSONArray(document.get(key)));
            }
        }
        readJsonParts(parts);
        // Document dates are epoch-millisecond strings, written by appendToDocument.
        createDate = TimeUtils.tryParse(document.get("createDate"));
        updateDate = TimeUtils.tryParse(document.get("updateDate"));
    }

    @Override
    public void appendToDocument(Document document) {
        super.appendToDocument(document);
        // Empty collections and null values add no field. Reading such a document back then leaves
        // the collections unchanged and sets summary and dates from null.
        addToDocumentAsTextFieldIfNotEmpty(document, "summary", summary);
        if (!description.isEmpty()) {
            addFieldToDocument(document, "description", DescriptionParagraph.toJson(description).toString());
        }
        if (!references.isEmpty()) {
            addFieldToDocument(document, "references", referencesToJson().toString());
        }
        addToDocumentAsTextFieldIfNotEmpty(document, "url", getUrl());
        addToDocumentAsTextFieldIfNotEmpty(document, "type", getType());
        if (createDate != null) {
            addFieldToDocument(document, "createDate", Long.toString(createDate.getTime()));
        }
        if (updateDate != null) {
            addFieldToDocument(document, "updateDate", Long.toString(updateDate.getTime()));
        }
        if (!cvssVectors.isEmpty()) {
            addFieldToDocument(document, "cvssVectors", cvssVectors.toJson().toString());
        }
    }
}
