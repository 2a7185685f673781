/*
 * Holds an OSV advisory with its ecosystem, severity, GitHub review state, NVD publish date and
 * two lists of affected software: configurations and CPE version ranges. The entry converts these
 * between map, JSON and index document. The lists are stored as JSON array strings in the document
 * and parsed back on reading. appendToDocument also indexes the distinct package keys of the
 * configurations' purls, space-separated, so advisories can be searched by package. Static helpers
 * pick the advisory kind from an id, build the osv.dev url and form package keys. Reading appends
 * to the lists instead of replacing them, so each source should be read into a fresh entry.
 */
package com.meltelin.mirror.contents.advisory;

import com.meltelin.artifact.analysis.utils.TimeUtils;
import com.meltelin.mirror.contents.store.AdvisoryTypeIdentifier;
import com.meltelin.mirror.contents.store.AdvisoryTypeStore;
import com.meltelin.mirror.contents.store.ContentIdentifier;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareConfiguration;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareVersionRangeCpe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.report.model.AdvisoryUtils;

/**
 * An advisory read from an OSV document (see {@link OsvDataParser}): its source is the advisory kind
 * named by the id prefix, the affected packages are kept as vulnerable software configurations.
 */
public class OsvAdvisorEntry extends AdvisoryEntry {

    /**
     * These keys are converted by this class, so AmbDataClass.appendFromMap does not copy them
     * into the additional attributes.
     */
    protected static final Set<String> CONVERSION_KEYS_MAP = new HashSet<>(AdvisoryEntry.CONVERSION_KEYS_MAP) {{
        addAll(Set.of("originEcosystem", "severity", "githubReviewed", "githubReviewedAt", "nvdPublishedAt",
                "vulnerableSoftwareConfigurations", "vulnerableSoftwaresCpe"));
    }};

    private String url;
    private String originEcosystem;
    private String severity;
    private boolean githubReviewed;
    private Date githubReviewedAt;
    private Date nvdPublishedAt;
    /**
     * Both lists are final and their getters return the live lists. Additions made through a
     * getter are therefore written by the append-to methods.
     */
    private final List<VulnerableSoftwareConfiguration> vulnerableSoftwareConfigurations = new ArrayList<>();
    private final List<VulnerableSoftwareVersionRangeCpe> vulnerableSoftwaresCpe = new ArrayList<>();

    /**
     * AmbDataClass.constructDataClass creates instances reflectively through the no-argument
     * constructor.
     */
    public OsvAdvisorEntry() {
    }

    public OsvAdvisorEntry(AdvisoryTypeIdentifier<?> source) {
        super(source);
    }

    /**
     * @return the OSV advisory kind whose id pattern matches the id; for an unknown prefix a kind
     * named by the prefix (the id up to its last dash) is registered
     */
    public static AdvisoryTypeIdentifier<?> guessAdvisoryProviderFromId(String id) {
        // The first kind in osvValues order whose pattern matches wins, so the order of that
        // collection decides between overlapping patterns.
        for (AdvisoryTypeIdentifier<?> identifier : AdvisoryTypeStore.get().osvValues()) {
            if (identifier.patternMatchesId(id)) {
                return identifier;
            }
        }
        // The prefix is the text before the last dash, so "ABC-XYZ-12" gives "ABC-XYZ". An id with
        // no dash, or whose only dash is its first character, is used whole, and a null id becomes
        // the text "null".
        final String prefix = id != null && id.lastIndexOf('-') > 0 ? id.substring(0, id.lastIndexOf('-')) : String.valueOf(id);
        // An unmatched prefix is resolved through the store by name, with the implementation of
        // the generic OSV kind.
        return AdvisoryTypeStore.get().fromNameAndImplementation(prefix, AdvisoryTypeStore.OSV_OSV.getImplementation());
    }

    /**
     * @return the page of the advisory on osv.dev
     */
    public static String constructUrlFromId(String id, ContentIdentifier source) {
        // The url depends only on the id.
        return "https://osv.dev/vulnerability/" + id;
    }

    /**
     * @return the text under which a package (a purl without version) is indexed in
     * {@code vulnerableSoftwarePurls}: {@code type/namespace/name}, or {@code type/name} without namespace
     */
    public static String packageKey(String type, String namespace, String name) {
        // For example, ("maven", "org.example", "lib") gives "maven/org.example/lib" and ("npm",
        // null, "left") gives "npm/left". An empty namespace gives a double slash.
        return type + "/" + (namespace == null ? "" : namespace + "/") + name;
    }

    /**
     * @param parser reads one configuration object, for example {@link VulnerableSoftwareConfiguration#fromJson}
     */
    public static <T> List<T> createVulnerableSoftwareConfigurationsFromJson(JSONArray json, Function<JSONObject, T> parser) {
        final List<T> result = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            // optJSONObject returns null for elements that are not objects, so those elements are
            // skipped instead of failing the parse.
            final JSONObject object = json.optJSONObject(i);
            if (object != null) {
                result.add(parser.apply(object));
            }
        }
        return result;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getType() {
        return AdvisoryUtils.normalizeType("alert");
    }

    public String getOriginEcosystem() {
        return originEcosystem;
    }

    public void setOriginEcosystem(String originEcosystem) {
        this.originEcosystem = originEcosystem;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public void setGithubReviewed(boolean githubReviewed) {
        this.githubReviewed = githubReviewed;
    }

    public void setGithubReviewedAt(Date githubReviewedAt) {
        this.githubReviewedAt = githubReviewedAt;
    }

    public void setNvdPublishedAt(Date nvdPublishedAt) {
        this.nvdPublishedAt = nvdPublishedAt;
    }

    public List<VulnerableSoftwareConfiguration> getVulnerableSoftwareConfigurations() {
        return vulnerableSoftwareConfigurations;
    }

    public List<VulnerableSoftwareVersionRangeCpe> getVulnerableSoftwaresCpe() {
        return vulnerableSoftwaresCpe;
    }

    @Override
    protected Set<String> conversionKeysMap() {
        return CONVERSION_KEYS_MAP;
    }

    @Override
    public void appendFromMap(Map<String, Object> map) {
        super.appendFromMap(map);
        // The map is wrapped in a JSONObject to use its opt accessors. Missing string keys give
        // null through the explicit default, and a missing githubReviewed gives false.
        final JSONObject json = new JSONObject(map);
        url = json.optString("url", null);
        originEcosystem = json.optString("originEcosystem", null);
        severity = json.optString("severity", null);
        githubReviewed = json.optBoolean("githubReviewed", false);
        // The dates are taken from the raw map values rather than the wrapped JSON and passed to
        // TimeUtils.tryParse as they are.
        githubReviewedAt = TimeUtils.tryParse(map.get("githubReviewedAt"));
        nvdPublishedAt = TimeUtils.tryParse(map.get("nvdPublishedAt"));
        readSoftware(json.optJSONArray("vulnerableSoftwareConfigurations"), json.optJSONArray("vulnerableSoftwaresCpe"));
    }

    private void readSoftware(JSONArray configurations, JSONArray cpes) {
        // A missing or non-array value leaves the matching list unchanged. A present array is
        // appended to what the list already holds.
        if (configurations != null) {
            vulnerableSoftwareConfigurations.addAll(createVulnerableSoftwareConfigurationsFromJson(configurations, VulnerableSoftwareConfiguration::fromJson));
        }
        if (cpes != null) {
            vulnerableSoftwaresCpe.addAll(createVulnerableSoftwareConfigurationsFromJson(cpes, VulnerableSoftwareVersionRangeCpe::fromJson));
        }
    }

    private JSONArray configurationsToJson() {
        final JSONArray json = new JSONArray();
        vulnerableSoftwareConfigurations.forEach(configuration -> json.put(configuration.toJson()));
        return json;
    }

    private JSONArray cpesToJson() {
        final JSONArray json = new JSONArray();
        vulnerableSoftwaresCpe.forEach(cpe -> json.put(cpe.toJson()));
        return json;
    }

    @Override
    public void appendToJson(JSONObject json) {
        super.appendToJson(json);
        // org.json removes the key when put is given null, so null fields are left out of the JSON
        // instead of written as null.
        json.put("originEcosystem", originEcosystem);
        json.put("severity", severity);
        json.put("githubReviewed", githubReviewed);
        // Dates are written as epoch milliseconds.
        json.put("githubReviewedAt", githubReviewedAt == null ? null : githubReviewedAt.getTime());
        json.put("nvdPublishedAt", nvdPublishedAt == null ? null : nvdPublishedAt.getTime());
        // Both lists are always written, an empty list as an empty array.
        json.put("vulnerableSoftwareConfigurations", configurationsToJson());
        json.put("vulnerableSoftwaresCpe", cpesToJson());
    }

    @Override
    public void appendFromDocument(Document document) {
        super.appendFromDocument(document);
        url = document.get("url");
        originEcosystem = document.get("originEcosystem");
        severity = document.get("severity");
        // A missing field gives parseBoolean(null), which is false.
        githubReviewed = Boolean.parseBoolean(document.get("githubReviewed"));
        githubReviewedAt = TimeUtils.tryParse(document.get("githubReviewedAt"));
        nvdPublishedAt = TimeUtils.tryParse(document.get("nvdPublishedAt"));
        // Each list field holds the JSON array string written by appendToDocument; a missing field
        // passes null, and the list is left unchanged.
        readSoftware(document.get("vulnerableSoftwareConfigurations") == null ? null : new JSONArray(document.get("vulnerableSoftwareConfigurations")),
                document.get("vulnerableSoftwaresCpe") == null ? null : new JSONArray(document.get("vulnerableSoftwaresCpe")));
    }

    /**
     * Besides the fields, the purls of the affected packages (without version) are indexed under
     * {@code vulnerableSoftwarePurls} so that advisories can be searched by package.
     */
    @Override
    public void appendToDocument(Document document) {
        super.appendToDocument(document);
        addToDocumentAsTextFieldIfNotEmpty(document, "originEcosystem", originEcosystem);
        addToDocumentAsTextFieldIfNotEmpty(document, "severity", severity);
        // The flag is always written as "true" or "false", so a stored document never lacks it.
        addFieldToDocument(document, "githubReviewed", String.valueOf(githubReviewed));
        if (githubReviewedAt != null) {
            // Milliseconds are written as a decimal string, the form that appendFromDocument
            // passes to TimeUtils.tryParse.
            addFieldToDocument(document, "githubReviewedAt", Long.toString(githubReviewedAt.getTime()));
        }
        if (nvdPublishedAt != null) {
            addFieldToDocument(document, "nvdPublishedAt", Long.toString(nvdPublishedAt.getTime()));
        }
        // An empty list writes no field, which appendFromDocument reads as a missing field, so an
        // empty list stays empty after a round trip.
        if (!vulnerableSoftwareConfigurations.isEmpty()) {
            addFieldToDocument(document, "vulnerableSoftwareConfigurations", configurationsToJson().toString());
            // Configurations without a purl are skipped and repeated package keys collapse. Two
            // configurations for maven/org.example/lib and one for npm/left give
            // "maven/org.example/lib npm/left". If no configuration has a purl, the joined string
            // is empty and no field is added.
            addToDocumentAsTextFieldIfNotEmpty(document, "vulnerableSoftwarePurls", vulnerableSoftwareConfigurations.stream()
                    .map(VulnerableSoftwareConfiguration::getPurl).filter(Objects::nonNull)
                    .map(purl -> packageKey(purl.getType(), purl.getNamespace(), purl.getName()))
                    .distinct().collect(Collectors.joining(" ")));
        }
        if (!vulnerableSoftwaresCpe.isEmpty()) {
            // Stored as a JSON array string and parsed back by appendFromDocument.
            addFieldToDocument(document, "vulnerableSoftwaresCpe", cpesToJson().toString());
        }
    }
}
