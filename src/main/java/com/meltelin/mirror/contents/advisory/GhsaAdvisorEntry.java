/*
 * Models a GitHub security advisory entry on top of the shared advisory fields. It adds a severity
 * label, a reviewed flag, review and NVD publication dates, and a list of vulnerable package
 * version ranges. Each of these extra fields is converted to and from a map, JSON and a Lucene
 * Document, alongside the parent class's own conversions. fromGitRepoJson builds an entry from an
 * advisory record found in a git repository: aliases, references, CWE ids, CVSS vectors and
 * affected version ranges. Every reader appends to the shared vulnerableSoftwares list rather than
 * replacing it, so reading into the same instance twice duplicates the ranges.
 */
package com.meltelin.mirror.contents.advisory;

import com.meltelin.artifact.analysis.utils.TimeUtils;
import com.meltelin.artifact.analysis.version.curation.VersionContext;
import com.meltelin.mirror.contents.base.DescriptionParagraph;
import com.meltelin.mirror.contents.base.Reference;
import com.meltelin.mirror.contents.store.AdvisoryTypeStore;
import com.meltelin.mirror.contents.store.OtherTypeStore;
import com.meltelin.mirror.contents.store.VulnerabilityTypeStore;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareVersionRange;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareVersionRangeEcosystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.json.JSONArray;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.AdvisoryMetaData;
import org.meltelin.core.inventory.processor.report.model.AdvisoryUtils;
import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.KnownCvssEntities;
import org.meltelin.core.security.cvss.v2.Cvss2;
import org.meltelin.core.security.cvss.v3.Cvss3P1;
import org.meltelin.core.security.cvss.v4P0.Cvss4P0;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class GhsaAdvisorEntry extends AdvisoryEntry {

    private static final Logger LOG = LoggerFactory.getLogger(GhsaAdvisorEntry.class);

    // ===============================================================================
    // CONVERSION KEYS

    protected static final Set<String> CONVERSION_KEYS_AMB = new HashSet<String>(AdvisoryEntry.CONVERSION_KEYS_AMB) {{
    }};

    /**
     * Starts from a copy of the parent's key set and adds, in an instance initializer, the five
     * keys that appendFromMap reads; the set is handed to the parent through conversionKeysMap.
     */
    protected static final Set<String> CONVERSION_KEYS_MAP = new HashSet<String>(AdvisoryEntry.CONVERSION_KEYS_MAP) {{
        add("severity");
        add("githubReviewed");
        add("githubReviewedAt");
        add("nvdPublishedAt");
        add("vulnerableSoftware");
    }};

    // ===============================================================================
    // AUXILIARY STRUCTURES

    private String severity;

    /**
     * A primitive, so an entry that never had the flag set reads as false; appendFromMap,
     * appendFromDocument and fromGitRepoJson also fall back to false.
     */
    private boolean githubReviewed;
    /**
     * Both dates are written out as epoch milliseconds by appendToJson and appendToDocument, and
     * read back through TimeUtils.tryParse.
     */
    private Date githubReviewedAt;
    private Date nvdPublishedAt;

    /**
     * Final and never cleared: appendFromMap, appendFromDocument and fromGitRepoJson only add to
     * it.
     */
    private final List<VulnerableSoftwareVersionRangeEcosystem> vulnerableSoftwares = new ArrayList<>();

    // ===============================================================================
    // AUXILIARY DEFINITIONS

    private static final String CVSS_4_KEY = "CVSS_V4";
    /**
     * Compared against the "type" of each severity entry in fromGitRepoJson; any other type is
     * logged and no vector is added.
     */
    private static final String CVSS_3_KEY = "CVSS_V3";
    private static final String CVSS_2_KEY = "CVSS_V2";

    // ===============================================================================
    // BEHAVIOR

    public GhsaAdvisorEntry() {
        // Passes the GHSA advisory type to the parent, so every entry of this class carries that
        // type whatever data is read into it later.
        super(AdvisoryTypeStore.GHSA);
    }

    public GhsaAdvisorEntry(String id) {
        super(AdvisoryTypeStore.GHSA, id);
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public boolean isGithubReviewed() {
        return githubReviewed;
    }

    /**
     * Returns the list itself, not a copy, so changes a caller makes show up in this entry and in
     * every later serialization.
     */
    public List<VulnerableSoftwareVersionRangeEcosystem> getVulnerableSoftwares() {
        return vulnerableSoftwares;
    }

    public void setGithubReviewed(boolean githubReviewed) {
        this.githubReviewed = githubReviewed;
    }

    public Date getGithubReviewedAt() {
        return githubReviewedAt;
    }

    public void setGithubReviewedAt(Date githubReviewedAt) {
        this.githubReviewedAt = githubReviewedAt;
    }

    public Date getNvdPublishedAt() {
        return nvdPublishedAt;
    }

    public void setNvdPublishedAt(Date nvdPublishedAt) {
        this.nvdPublishedAt = nvdPublishedAt;
    }

    // ===============================================================================
    // ABSTRACT METHOD IMPLEMENTATIONS

    @Override
    public String getUrl() {
        // The id is appended as is; if no id has been set, string concatenation makes the URL end
        // in the text "null".
        return "https://github.com/advisories/" + getId();
    }

    @Override
    public String getType() {
        // Fixed to the normalized form of "alert" for every entry, whatever the advisory contains.
        return AdvisoryUtils.normalizeType("alert");
    }

    // ===============================================================================
    // ABSTRACT HOOK IMPLEMENTATIONS

    @Override
    protected Set<String> conversionKeysAmb() {
        return CONVERSION_KEYS_AMB;
    }

    @Override
    protected Set<String> conversionKeysMap() {
        return CONVERSION_KEYS_MAP;
    }

    // ===============================================================================
    // REQUIRED FACTORY DEFINITIONS

    @Override
    public GhsaAdvisorEntry constructDataClass() {
        // Gives an empty instance of this subclass, with only the GHSA type set by the
        // constructor.
        return new GhsaAdvisorEntry();
    }

    /**
     * Each static factory hands the matching generic parent factory a constructor reference, so
     * the parent's conversion logic returns an instance typed as this subclass.
     */
    public static GhsaAdvisorEntry fromAdvisoryMetaData(AdvisoryMetaData amd) {
        return AdvisoryEntry.fromAdvisoryMetaData(amd, GhsaAdvisorEntry::new);
    }

    public static GhsaAdvisorEntry fromInputMap(Map<String,Object> map) {
        return AdvisoryEntry.fromInputMap(map, GhsaAdvisorEntry::new);
    }

    public static GhsaAdvisorEntry fromJson(JSONObject json) {
        return AdvisoryEntry.fromJson(json, GhsaAdvisorEntry::new);
    }

    public static GhsaAdvisorEntry fromDocument(Document document) {
        return AdvisoryEntry.fromDocument(document, GhsaAdvisorEntry::new);
    }

    // ===============================================================================
    // BASE MODEL

    @Override
    public void appendFromBaseModel(AdvisoryMetaData amd) {
        // Only delegates, so severity, the review fields and the vulnerable software ranges are
        // not copied from AdvisoryMetaData here.
        super.appendFromBaseModel(amd);
    }

    @Override
    public void appendToBaseModel(AdvisoryMetaData amd) {
        // Likewise only delegates; none of the GHSA-specific fields are written into
        // AdvisoryMetaData.
        super.appendToBaseModel(amd);
    }

    // ===============================================================================
    // MAP

    @Override
    public void appendFromMap(Map<String,Object> map) {
        super.appendFromMap(map);

        // The casts expect a String severity and a Boolean flag; a missing githubReviewed key
        // becomes false.
        this.setSeverity((String)map.getOrDefault("severity", null));
        this.setGithubReviewed((Boolean)map.getOrDefault("githubReviewed", false));
        this.setGithubReviewedAt(TimeUtils.tryParse(map.getOrDefault("githubReviewedAt", null)));
        this.setNvdPublishedAt(TimeUtils.tryParse(map.getOrDefault("nvdPublishedAt", null)));

        // A missing key gives null, which the helper turns into an empty list; the parsed ranges
        // are added after any already held.
        final List<Object> vulnerableSoftwareArray = (List<Object>)map.getOrDefault("vulnerableSoftware", null);
        vulnerableSoftwares.addAll(createVulnerableSoftwareConfigurationsFromJson(vulnerableSoftwareArray));
    }

    // ===============================================================================
    // JSON

    @Override
    public void appendToJson(JSONObject json) {
        super.appendToJson(json);

        // Putting a null severity into org.json removes the key, while the two dates below use
        // JSONObject.NULL so their keys are always present.
        json.put("severity", getSeverity());
        json.put("githubReviewed", isGithubReviewed());
        // A date is stored as epoch milliseconds, for example a Date with getTime() 1000 is
        // written as 1000; a null date becomes an explicit JSON null.
        json.put("githubReviewedAt", ObjectUtils.defaultIfNull(githubReviewedAt == null ? null : githubReviewedAt.getTime(), JSONObject.NULL));
        json.put("nvdPublishedAt", ObjectUtils.defaultIfNull(nvdPublishedAt == null ? null : nvdPublishedAt.getTime(), JSONObject.NULL));

        // The array is always written, empty when there are no ranges, so readers find a
        // "vulnerableSoftware" key.
        final JSONArray vulnerableSoftwareArray = new JSONArray();
        for (VulnerableSoftwareVersionRange vulnerableSoftware : vulnerableSoftwares) {
            vulnerableSoftwareArray.put(vulnerableSoftware.toJson());
        }
        json.put("vulnerableSoftware", vulnerableSoftwareArray);
    }

    // ===============================================================================
    // DOCUMENT

    @Override
    public void appendFromDocument(Document document) {
        super.appendFromDocument(document);

        // Document.get returns null for an absent field, and Boolean.parseBoolean(null) is false,
        // so a missing reviewed field reads as not reviewed.
        setSeverity(document.get("severity"));
        setGithubReviewed(Boolean.parseBoolean(document.get("githubReviewed")));
        setGithubReviewedAt(TimeUtils.tryParse(document.get("githubReviewedAt")));
        setNvdPublishedAt(TimeUtils.tryParse(document.get("nvdPublishedAt")));

        // The ranges are stored as one JSON array string; an absent field leaves the list as it
        // was.
        final String vulnerableSoftwareJson = document.get("vulnerableSoftware");
        if (vulnerableSoftwareJson != null) {
            vulnerableSoftwares.addAll(createVulnerableSoftwareConfigurationsFromJson(new JSONArray(vulnerableSoftwareJson)));
        }
    }

    @Override
    public void appendToDocument(Document document) {
        super.appendToDocument(document);

        super.addToDocumentAsTextFieldIfNotEmpty(document, "severity", getSeverity());
        // A StringField is indexed as one untokenized term and stored, so the flag can be matched
        // exactly as "true" or "false".
        document.add(new StringField("githubReviewed", String.valueOf(isGithubReviewed()), Field.Store.YES));
        // Dates are stored as decimal epoch millisecond strings, the same form appendFromDocument
        // passes to TimeUtils.tryParse.
        super.addToDocumentAsTextFieldIfNotEmpty(document, "githubReviewedAt", githubReviewedAt == null ? null : Long.toString(githubReviewedAt.getTime()));
        super.addToDocumentAsTextFieldIfNotEmpty(document, "nvdPublishedAt", nvdPublishedAt == null ? null : Long.toString(nvdPublishedAt.getTime()));

        final JSONArray vulnerableSoftwareArray = new JSONArray();
        final List<String> vulnerableSoftwareNamePhrases = new ArrayList<>();
        for (VulnerableSoftwareVersionRangeEcosystem vulnerableSoftware : vulnerableSoftwares) {
            vulnerableSoftwareArray.put(vulnerableSoftware.toJson());
            // Splits each package name on dots, colons and hyphens to make searchable words; for
            // example "org.example:core-lib" yields org, example, core and lib.
            vulnerableSoftwareNamePhrases.addAll(Arrays.asList(vulnerableSoftware.getName().split("[.:-]")));
        }
        super.addToDocumentAsTextFieldIfNotEmpty(document, "vulnerableSoftware", vulnerableSoftwareArray.toString());
        // The words of all packages are joined with single spaces into one text field, apart from
        // the JSON field that holds the full ranges.
        super.addToDocumentAsTextFieldIfNotEmpty(document, "vulnerableSoftwareNamePhrases", String.join(" ", vulnerableSoftwareNamePhrases));
    }

    // ===============================================================================
    // AUXILIARY METHODS

    private static List<VulnerableSoftwareVersionRangeEcosystem> createVulnerableSoftwareConfigurationsFromJson(JSONArray vulnerableSoftwareArray) {
        // Elements that are not JSON objects make optJSONObject return null and are skipped
        // without a log line; a null array gives an empty list.
        final List<VulnerableSoftwareVersionRangeEcosystem> entries = new ArrayList<>();

        if (vulnerableSoftwareArray != null) {
            for (int i = 0; i < vulnerableSoftwareArray.length(); i++) {
                JSONObject vulnerableSoftwareJson = vulnerableSoftwareArray.optJSONObject(i);
                if (vulnerableSoftwareJson != null) {
                    entries.add(VulnerableSoftwareVersionRangeEcosystem.fromJson(vulnerableSoftwareJson));
                }
            }
        }

        return entries;
    }

    /**
     * Map input can hold nested maps or ready JSONObjects; a Map is wrapped in a new JSONObject
     * first, and any other element type is logged and skipped.
     */
    private static List<VulnerableSoftwareVersionRangeEcosystem> createVulnerableSoftwareConfigurationsFromJson(List<Object> vulnerableSoftwareArray) {
        final List<VulnerableSoftwareVersionRangeEcosystem> entries = new ArrayList<>();

        if (vulnerableSoftwareArray != null) {
            for (Object vulnerableSoftwareJson : vulnerableSoftwareArray) {
                if (vulnerableSoftwareJson instanceof Map) {
                    entries.add(VulnerableSoftwareVersionRangeEcosystem.fromJson(new JSONObject(vulnerableSoftwareJson)));
                } else if (vulnerableSoftwareJson instanceof JSONObject) {
                    entries.add(VulnerableSoftwareVersionRangeEcosystem.fromJson((JSONObject) vulnerableSoftwareJson));
                } else {
                    LOG.warn("Unknown vulnerable software type: [{}]", vulnerableSoftwareJson.getClass());
                }
            }
        }

        return entries;
    }

    // ===============================================================================
    // GIT REPOSITORY PARSING

    public static GhsaAdvisorEntry fromGitRepoJson(JSONObject json) {
        // The id is required: getString throws a JSONException if it is missing, while the other
        // top-level fields are read with opt methods and may be absent.
        GhsaAdvisorEntry entry = new GhsaAdvisorEntry();
        entry.setId(json.getString("id"));

        // The record's "modified" time becomes the update date and "published" becomes the
        // creation date.
        entry.setUpdateDate(TimeUtils.tryParse(json.optString("modified", null)));
        entry.setCreateDate(TimeUtils.tryParse(json.optString("published", null)));

        entry.setSummary(json.optString("summary", null));

        // isNull is true both for a missing key and for an explicit JSON null, so only a real
        // value becomes a description paragraph titled "details".
        if (!json.isNull("details")) {
            entry.setDescription(DescriptionParagraph.fromTitleAndContent("details", json.getString("details")));
        }

        final JSONArray aliases = json.optJSONArray("aliases");
        if (aliases != null) {
            for (int i = 0; i < aliases.length(); i++) {
                String alias = aliases.optString(i, null);
                // Only aliases beginning with "CVE-" become referenced vulnerabilities; other
                // aliases and non-string entries are dropped.
                if (alias != null && alias.startsWith("CVE-")) {
                    entry.addReferencedVulnerability(VulnerabilityTypeStore.CVE, alias);
                }
            }
        }

        final JSONArray ref = json.optJSONArray("references");
        if (ref != null) {
            for (int i = 0; i < ref.length(); i++) {
                // Each reference must be an object with both "type" and "url"; a missing one
                // throws and stops the whole parse.
                final JSONObject refEntry = ref.getJSONObject(i);
                String type = refEntry.getString("type");
                String url = refEntry.getString("url");
                entry.addReference(Reference.fromUrlAndTags(url, type));
            }
        }

        final JSONObject dbSpecific = json.optJSONObject("database_specific");
        if (dbSpecific != null) {
            // Once database_specific is present, cwe_ids is required, and each id is added as a
            // CWE reference.
            JSONArray cweIds = dbSpecific.getJSONArray("cwe_ids");
            for (int i = 0; i < cweIds.length(); i++) {
                entry.addOtherReferencedId(OtherTypeStore.CWE, cweIds.getString(i));
            }

            entry.setSeverity(dbSpecific.optString("severity", null));
            entry.setGithubReviewed(dbSpecific.optBoolean("github_reviewed", false));
            entry.setGithubReviewedAt(TimeUtils.tryParse(dbSpecific.optString("github_reviewed_at", null)));
            entry.setNvdPublishedAt(TimeUtils.tryParse(dbSpecific.optString("nvd_published_at", null)));
        }

        final JSONArray severity = json.optJSONArray("severity");
        if (severity != null) {
            // One GHSA source is built for CVSS 3.1, and the v2 and v4 vectors get sources derived
            // from it for their own vector classes.
            final CvssSource baseSourceV3 = new CvssSource(KnownCvssEntities.GHSA, Cvss3P1.class);

            for (int i = 0; i < severity.length(); i++) {
                final JSONObject severityEntry = severity.getJSONObject(i);
                String type = severityEntry.getString("type");
                // The vector string is taken from "value", or from "score" when "value" is absent;
                // with neither, the entry is logged and skipped.
                String value = ObjectUtils.firstNonNull(severityEntry.optString("value", null), severityEntry.optString("score", null));

                if (value == null) {
                    LOG.warn("Severity value is null for type: [{}]", type);
                } else {
                    switch (type) {
                        case CVSS_3_KEY:
                            entry.getCvssVectors().addCvssVector(new Cvss3P1(value, baseSourceV3));
                            break;
                        case CVSS_2_KEY:
                            entry.getCvssVectors().addCvssVector(new Cvss2(value, baseSourceV3.deriveSource(Cvss2.class)));
                            break;
                        case CVSS_4_KEY:
                            entry.getCvssVectors().addCvssVector(new Cvss4P0(value, baseSourceV3.deriveSource(Cvss4P0.class)));
                            break;
                        default:
                            LOG.warn("Unknown severity type: [{}] with value [{}]", type, value);
                            break;
                    }
                }
            }
        }

        final JSONArray affected = json.optJSONArray("affected");
        if (affected != null) {
            for (int i = 0; i < affected.length(); i++) {
                final JSONObject affectedEntry = affected.getJSONObject(i);
                // Each affected entry must carry a package with both name and ecosystem, or
                // getString throws.
                final JSONObject packageJson = affectedEntry.getJSONObject("package");
                final String name = packageJson.getString("name");
                final String ecosystem = packageJson.getString("ecosystem");

                final JSONArray ranges = affectedEntry.optJSONArray("ranges");
                if (ranges != null) {
                    for (int j = 0; j < ranges.length(); j++) {
                        final JSONObject range = ranges.getJSONObject(j);
                        final String type = range.getString("type");

                        // Only ECOSYSTEM ranges are turned into version ranges; other range types
                        // are logged and contribute nothing.
                        if (type.equals("ECOSYSTEM")) {
                            final JSONArray events = range.getJSONArray("events");
                            String introducedVersion = null;
                            String fixedVersion = null;
                            String lastAffected = null;

                            // Each event sets one bound; every fixed or last_affected event
                            // closes a version range, and what is still open after the last event
                            // forms one more.
                            for (int k = 0; k < events.length(); k++) {
                                final JSONObject event = events.getJSONObject(k);

                                if (event.has("introduced")) {
                                    introducedVersion = event.getString("introduced");
                                } else if (event.has("fixed")) {
                                    fixedVersion = event.getString("fixed");
                                } else if (event.has("last_affected")) {
                                    lastAffected = event.getString("last_affected");
                                } else {
                                    LOG.warn("Unknown event type: [{}] on [{}]", event.keySet(), entry.getId());
                                }

                                // Trace for events introduced 0, fixed 1.2, introduced 2.0: the
                                // first event is skipped by continue, the second emits the range
                                // from 0 to before 1.2, and the third, being last, emits a range
                                // from 2.0 with no end.
                                if (fixedVersion == null && lastAffected == null && k < events.length() - 1) {
                                    continue;
                                }

                                // The introduced version is the inclusive start, fixed is the
                                // exclusive end and last_affected is the inclusive end; bounds
                                // never set stay null.
                                String versionStartIncluding = introducedVersion;
                                String versionEndExcluding = fixedVersion;
                                String versionEndIncluding = lastAffected;

                                // The version context is derived from the package name, so ranges
                                // of the same package share how their versions are interpreted.
                                VulnerableSoftwareVersionRangeEcosystem vs = new VulnerableSoftwareVersionRangeEcosystem(
                                        ecosystem, name, null, null, null, versionStartIncluding,
                                        versionEndIncluding, versionEndExcluding, VersionContext.fromGhsaProduct(name), true);

                                entry.vulnerableSoftwares.add(vs);
                                // Clearing all three bounds keeps the next range from inheriting a
                                // start or end from the one just emitted.
                                introducedVersion = null;
                                fixedVersion = null;
                                lastAffected = null;
                            }
                        } else {
                            LOG.warn("Unknown range type: [{}]", type);
                        }
                    }
                }
            }
        }

        // No duplicate checks are made, so repeated aliases, references or ranges in the record
        // appear repeatedly in the entry.
        return entry;
    }
}
