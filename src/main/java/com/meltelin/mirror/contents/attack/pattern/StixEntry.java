/*
 * Models a STIX attack pattern entry and moves its data between four forms: the base metadata
 * model, a Lucene document, a JSON object and a generic map. Each appendTo/appendFrom pair first
 * delegates to the superclass for the shared fields, then handles the extra fields here. The
 * appendFrom methods add to the existing lists rather than clearing them, so calling one twice on
 * the same entry duplicates list items. In documents, list fields are stored as JSON array
 * strings, and detection methods are written only when there are any.
 */
package com.meltelin.mirror.contents.attack.pattern;

import com.meltelin.mirror.contents.other.Analytic;
import com.meltelin.mirror.contents.other.GeneralDetectionMethods;
import com.meltelin.mirror.contents.store.ContentIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.json.JSONArray;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.AttackPatternMetaData;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class StixEntry extends AttackPattern {

    private String externalId;
    private String type;

    /**
     * Lombok derives isSubtechnique() and setSubtechnique(boolean) from this name, which is why
     * the code below calls setSubtechnique.
     */
    private boolean isSubtechnique;
    /**
     * The list fields are final, so Lombok generates getters only, and callers fill them through
     * the returned lists.
     */
    private final List<String> platforms = new ArrayList<>();
    private final List<String> killChainPhases = new ArrayList<>();
    private final List<String> domains = new ArrayList<>();
    private final List<Analytic> analytics = new ArrayList<>();
    private final List<GeneralDetectionMethods> detectionMethods = new ArrayList<>();
    private final List<String> analyticRefs = new ArrayList<>();
    /**
     * A LinkedHashSet, so a repeated reference is kept once, in first-seen order.
     */
    private final Set<String> dataComponentRefs = new LinkedHashSet<>();

    public StixEntry(String id) {
        super.setId(id);
    }

    public StixEntry(ContentIdentifier sourceIdentifier) {
        setSourceIdentifier(sourceIdentifier);
    }

    /**
     * Detection methods are always written as a JSON array string, which is [] when the list is
     * empty.
     */
    @Override
    public void appendToBaseModel(AttackPatternMetaData atmd) {
        super.appendToBaseModel(atmd);

        // add detection methods
        JSONArray detectionMethodsJsonArray = new JSONArray();
        detectionMethods.forEach(detectionMethod -> detectionMethodsJsonArray.put(detectionMethod.toJson()));
        atmd.set(AttackPatternMetaData.Attribute.DETECTION_METHODS, detectionMethodsJsonArray.toString());
    }

    @Override
    public void appendFromBaseModel(AttackPatternMetaData atmd) {
        super.appendFromBaseModel(atmd);

        String contentString = atmd.get(AttackPatternMetaData.Attribute.CONTENT);
        // detection methods are only read from their own attribute when no content is present
        if (contentString == null || contentString.trim().isEmpty()) {
            String detectionMethodsString = atmd.get(AttackPatternMetaData.Attribute.DETECTION_METHODS);
            if (detectionMethodsString != null && !detectionMethodsString.trim().isEmpty()) {
                // Each array element must be a JSON object, since getJSONObject throws otherwise,
                // and the parsed methods are appended to the current list.
                JSONArray detectionMethodsJsonArray = new JSONArray(detectionMethodsString);
                for (int i = 0; i < detectionMethodsJsonArray.length(); i++) {
                    detectionMethods.add(GeneralDetectionMethods.fromJson(detectionMethodsJsonArray.getJSONObject(i)));
                }
            }
        }
    }

    @Override
    public void appendToDocument(Document document) {
        super.appendToDocument(document);

        addFieldToDocument(document, "externalId", externalId);
        addFieldToDocument(document, "type", type);

        // Add boolean field 'isSubtechnique'
        document.add(new StringField("isSubtechnique", String.valueOf(isSubtechnique), Field.Store.YES));

        // Add lists as JSON arrays
        addFieldToDocument(document, "platforms", new JSONArray(platforms).toString());
        addFieldToDocument(document, "killChainPhases", new JSONArray(killChainPhases).toString());
        // Analytics are always written, even as [], whereas detectionMethods below is omitted when
        // empty; appendFromDocument reads a missing field as no methods, so both shapes
        // round-trip.
        addFieldToDocument(document, "analytics", new JSONArray(analytics.stream().map(Analytic::toJson).toList()).toString());
        if (!detectionMethods.isEmpty()) {
            final JSONArray detectionMethodsJsonArray = new JSONArray();
            detectionMethods.forEach(detectionMethod -> detectionMethodsJsonArray.put(detectionMethod.toJson()));
            addFieldToDocument(document, "detectionMethods", detectionMethodsJsonArray.toString());
        }
    }

    @Override
    public void appendFromDocument(Document document) {
        super.appendFromDocument(document);

        // String fields
        setExternalId(document.get("externalId"));
        // Missing string fields come back as null, and Boolean.parseBoolean below turns a missing
        // or non-"true" isSubtechnique into false.
        setType(document.get("type"));

        // Boolean field
        setSubtechnique(Boolean.parseBoolean(document.get("isSubtechnique")));

        // List fields
        parseAndAppendFromJsonList(document.get("platforms"), this.getPlatforms());
        parseAndAppendFromJsonList(document.get("killChainPhases"), this.getKillChainPhases());

        String analyticsString = document.get("analytics");
        if (analyticsString!= null && !analyticsString.isEmpty()) {
            // Every analytics element must be a JSON object, as getJSONObject throws on anything
            // else.
            JSONArray analyticsArray = new JSONArray(analyticsString);
            for (int i = 0; i < analyticsArray.length(); i++) {
                getAnalytics().add(Analytic.fromJson(analyticsArray.getJSONObject(i)));
            }
        }

        String detectionMethodsStr = document.get("detectionMethods");
        if (detectionMethodsStr != null && !detectionMethodsStr.isEmpty()) {
            final JSONArray detectionMethodsJSONArray = new JSONArray(detectionMethodsStr);
            for (int i = 0; i < detectionMethodsJSONArray.length(); i++) {
                // Unlike analytics, non-object elements are skipped here through optJSONObject, so
                // an array holding one object and one number yields a single detection method.
                final JSONObject obj = detectionMethodsJSONArray.optJSONObject(i);
                if (obj != null) {
                    detectionMethods.add(GeneralDetectionMethods.fromJson(obj));
                }
            }
        }
    }

    @Override
    public void appendToJson(JSONObject json) {
        super.appendToJson(json);

        // The JSON form mirrors the document fields but keeps lists as real arrays and
        // isSubtechnique as a boolean; detectionMethods is again left out when empty.
        json.put("externalId", externalId);
        json.put("type", type);
        json.put("isSubtechnique", isSubtechnique);
        json.put("platforms", new JSONArray(platforms));
        json.put("killChainPhases", new JSONArray(killChainPhases));
        final JSONArray analyticsJson = new JSONArray();
        analytics.forEach(analytic -> analyticsJson.put(analytic.toJson()));
        json.put("analytics", analyticsJson);
        if (!detectionMethods.isEmpty()) {
            final JSONArray detectionMethodsJSONArray = new JSONArray();
            detectionMethods.forEach(detectionMethod -> detectionMethodsJSONArray.put(detectionMethod.toJson()));
            json.put("detectionMethods", detectionMethodsJSONArray);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void appendFromMap(Map<String, Object> input) {
        super.appendFromMap(input);

        // Absent keys default to an empty string or false, and a value of another type fails the
        // cast with ClassCastException.
        setExternalId((String) input.getOrDefault("externalId", ""));
        setType((String) input.getOrDefault("type", ""));
        setSubtechnique((Boolean) input.getOrDefault("isSubtechnique", false));

        // Platforms
        final Iterable<Object> platformsIterable = (Iterable<Object>) input.get("platforms");
        // Items are converted with String.valueOf, so a platforms list of 1 and "Linux" becomes
        // the strings "1" and "Linux".
        if (platformsIterable != null) {
            platformsIterable.forEach(item -> getPlatforms().add(String.valueOf(item)));
        }

        // Kill Chain Phases
        final Iterable<Object> killChainPhasesIterable = (Iterable<Object>) input.get("killChainPhases");
        if (killChainPhasesIterable != null) {
            killChainPhasesIterable.forEach(item -> getKillChainPhases().add(String.valueOf(item)));
        }

        // Each analytics and detection-method item must be a map, which is wrapped in a JSONObject
        // and passed to the same fromJson used for documents.
        final Iterable<Map<String, Object>> analyticsIterable = (Iterable<Map<String, Object>>) input.get("analytics");
        if (analyticsIterable != null) {
            analyticsIterable.forEach(analyticMap -> getAnalytics().add(Analytic.fromJson(new JSONObject(analyticMap))));
        }

        final Iterable<Map<String, Object>> detectionMethodsIterable = (Iterable<Map<String, Object>>) input.get("detectionMethods");
        if (detectionMethodsIterable != null) {
            detectionMethodsIterable.forEach(detectionMethodData ->
                    detectionMethods.add(GeneralDetectionMethods.fromJson(new JSONObject(detectionMethodData))));
        }
    }

    /**
     * Null or blank input adds nothing; otherwise every array element is cast to String, so a
     * number or object element throws ClassCastException.
     */
    private static void parseAndAppendFromJsonList(String jsonString, Collection<String> targetList) {
        if (jsonString == null || jsonString.trim().isEmpty()) return;
        new JSONArray(jsonString).forEach(item -> targetList.add((String) item));
    }
}
