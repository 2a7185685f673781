/*
 * Turns OSV advisory JSON into OsvAdvisorEntry objects and splits OSV ecosystem strings into their
 * parts. fromOsvDownloadFile reads a file as UTF-8 and hands the parsed object to
 * fromOsvDownloadJson. That method guesses the provider from the document id, then runs the
 * section parsers in a fixed order, each writing into the one shared entry. Affected packages
 * become VulnerableSoftwareConfiguration objects with version ranges built from OSV range events,
 * and a purl is guessed when the package has none. A static map, filled at class load, links
 * advisory types to the CVSS entities named in score sources.
 */
package com.meltelin.mirror.contents.advisory;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.utils.TimeUtils;
import com.meltelin.artifact.analysis.version.Version;
import com.meltelin.artifact.analysis.version.curation.VersionContext;
import com.meltelin.artifact.analysis.vulnerability.CommonEnumerationUtil;
import com.meltelin.artifact.analysis.vulnerability.PurlUtil;
import com.meltelin.mirror.contents.base.DescriptionParagraph;
import com.meltelin.mirror.contents.base.Reference;
import com.meltelin.mirror.contents.store.AdvisoryTypeIdentifier;
import com.meltelin.mirror.contents.store.AdvisoryTypeStore;
import com.meltelin.mirror.contents.store.ContentIdentifierStore;
import com.meltelin.mirror.contents.store.ThreatTypeIdentifier;
import com.meltelin.mirror.contents.store.ThreatTypeStore;
import com.meltelin.mirror.contents.store.VulnerabilityTypeStore;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareConfiguration;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareVersionRange;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareVersionRangeCpe;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.KnownCvssEntities;
import org.meltelin.core.security.cvss.v2.Cvss2;
import org.meltelin.core.security.cvss.v3.Cvss3P1;
import org.meltelin.core.security.cvss.v4P0.Cvss4P0;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.springett.parsers.cpe.Cpe;

public class OsvDataParser {

    private static final Logger log = LoggerFactory.getLogger(OsvDataParser.class);

    /**
     * Exceptions from reading the file and from the JSONObject constructor on malformed text reach
     * the caller unchanged; the origin ecosystem is passed through as given.
     */
    public static OsvAdvisorEntry fromOsvDownloadFile(File file, String originEcosystem) throws IOException {
        // The whole file is read into memory before parsing, so each call handles exactly one OSV
        // document.
        String contents = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        return fromOsvDownloadJson(new JSONObject(contents), originEcosystem);
    }

    /**
     * Public entry point for a document already parsed as JSON; also used by fromOsvDownloadFile.
     */
    public static OsvAdvisorEntry fromOsvDownloadJson(JSONObject json, String originEcosystem) {
        // optString yields an empty string when the id is missing, so the startsWith checks on it
        // below cannot fail on null.
        String id = json.optString("id");

        // Later steps read entry.getSourceIdentifier() to build the URL and to choose the CVSS
        // entity, so the provider guessed from the id shapes both.
        AdvisoryTypeIdentifier<?> foundIdentifier = OsvAdvisorEntry.guessAdvisoryProviderFromId(id);
        // The order of the parse steps below matters: basic info runs first because parseSeverity
        // uses entry.getId() in its log lines and in the Ubuntu prefix check.
        final OsvAdvisorEntry entry = new OsvAdvisorEntry(foundIdentifier);

        // Any origin starting with "GHSA-" collapses to the plain value "GHSA"; anything else,
        // including null or empty, is stored unchanged.
        if (StringUtils.hasText(originEcosystem) && originEcosystem.startsWith("GHSA-")) {
            entry.setOriginEcosystem("GHSA");
        } else {
            entry.setOriginEcosystem(originEcosystem);
        }

        // parse the base information and links
        parseBasicInfo(entry, json);
        // parse identifier entries where the id traverses to other entries
        parseReferencedVulnerabilities(entry, json);
        // parse severity
        parseSeverity(entry, json);
        // parse affected
        parseAffected(entry, json);
        // parse references
        parseReferences(entry, json);
        // parses database specific type
        parseDatabaseSpecific(entry, json);

        // add preset entries
        if (id.startsWith("CVE")) {
            // A CVE-prefixed document also lists its own raw id as a referenced OSV_CVE advisory,
            // while its stored id gets the "OSV-" prefix in parseBasicInfo.
            entry.addReferencedSecurityAdvisory(AdvisoryTypeStore.OSV_CVE, id);
        }

        return entry;
    }

    private static void parseBasicInfo(OsvAdvisorEntry entry, JSONObject json) {
        // getString throws a JSONException when "id" is absent or not a string, so a document
        // without an id aborts the whole parse.
        String documentId = json.getString("id");
        if (documentId != null) {
            // Example: "CVE-2021-1234" is stored as "OSV-CVE-2021-1234", but the URL below is
            // still built from the raw id.
            entry.setId(documentId.startsWith("CVE") ? "OSV-" + documentId : documentId);
            entry.setUrl(OsvAdvisorEntry.constructUrlFromId(documentId, entry.getSourceIdentifier()));
        }

        // Both dates go through tryParse with null as the fallback for absent keys.
        entry.setUpdateDate(TimeUtils.tryParse(json.optString("modified", null)));
        entry.setCreateDate(TimeUtils.tryParse(json.optString("published", null)));

        entry.setSummary(json.optString("summary", null));
        // The description is set only when "details" is present and not JSON null; it is wrapped
        // as a paragraph titled "details".
        if (!json.isNull("details")) {
            entry.setDescription(DescriptionParagraph.fromTitleAndContent("details", json.optString("details")));
        }
    }

    /**
     * Reads "aliases" and "upstream" the same way: ids starting with "CVE-" become referenced
     * vulnerabilities. Any other id is tested against every OSV advisory type and added once for
     * each pattern that matches it. An id matching no pattern is dropped.
     */
    private static void parseReferencedVulnerabilities(OsvAdvisorEntry entry, JSONObject json) {
        JSONArray aliases = json.optJSONArray("aliases");
        if (aliases != null) {
            for (int i = 0; i < aliases.length(); i++) {
                final String alias = aliases.optString(i, null);
                if (alias != null) {
                    if (alias.startsWith("CVE-")) {
                        entry.addReferencedVulnerability(VulnerabilityTypeStore.CVE, alias);
                    } else {
                        // search for advisory ID
                        final Iterator<AdvisoryTypeIdentifier<?>> it = AdvisoryTypeStore.get().osvValues().iterator();
                        while (it.hasNext()) {
                            final AdvisoryTypeIdentifier<?> identifier = it.next();
                            if (identifier.patternMatchesId(alias)) {
                                entry.addReferencedSecurityAdvisory(identifier, alias);
                            }
                        }
                    }
                }
            }
        }

        // Same handling as aliases, applied to the upstream list.
        JSONArray upstream = json.optJSONArray("upstream");
        if (upstream != null) {
            for (int i = 0; i < upstream.length(); i++) {
                final String alias = upstream.optString(i, null);

                if (alias != null) {
                    if (alias.startsWith("CVE-")) {
                        entry.addReferencedVulnerability(VulnerabilityTypeStore.CVE, alias);
                    } else {
                        // search for advisory ID
                        final Iterator<AdvisoryTypeIdentifier<?>> it = AdvisoryTypeStore.get().osvValues().iterator();
                        while (it.hasNext()) {
                            final AdvisoryTypeIdentifier<?> identifier = it.next();
                            if (identifier.patternMatchesId(alias)) {
                                entry.addReferencedSecurityAdvisory(identifier, alias);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each reference becomes a Reference from its url and type; a missing url or type becomes an
     * empty string, and an array element that is not an object makes getJSONObject throw.
     */
    private static void parseReferences(OsvAdvisorEntry entry, JSONObject json) {
        JSONArray references = json.optJSONArray("references");
        if (references == null) {
            return;
        }

        for (int i = 0; i < references.length(); i++) {
            JSONObject refEntry = references.getJSONObject(i);
            String type = refEntry.optString("type");
            String url = refEntry.optString("url");

            entry.addReference(Reference.fromUrlAndTags(url, type));
        }
    }

    /**
     * Maps every listed advisory type to the same entity; registering a type twice keeps the last
     * entity.
     */
    private static void registerKnownCvssEntity(CvssSource.CvssEntity entity, AdvisoryTypeIdentifier<?>... identifiers) {
        for (AdvisoryTypeIdentifier<?> identifier : identifiers) {
            KNOWN_CVSS_ENTITIES.put(identifier, entity);
        }
    }

    /**
     * This field has to stay above the static block: Java runs static initializers in text order,
     * and the block writes into this map.
     */
    private static final Map<AdvisoryTypeIdentifier<?>, CvssSource.CvssEntity> KNOWN_CVSS_ENTITIES = new HashMap<>();

    static {
        // Each line groups the OSV advisory types of one publisher under that publisher's known
        // CVSS entity.
        registerKnownCvssEntity(KnownCvssEntities.ANDROID, AdvisoryTypeStore.OSV_ASB_A, AdvisoryTypeStore.OSV_PUB_A);
        registerKnownCvssEntity(KnownCvssEntities.ALMA, AdvisoryTypeStore.OSV_ALSA, AdvisoryTypeStore.OSV_ALBA, AdvisoryTypeStore.OSV_ALEA);
        registerKnownCvssEntity(KnownCvssEntities.OSS_FUZZ, AdvisoryTypeStore.OSV_CVE, AdvisoryTypeStore.OSV_OSV);
        registerKnownCvssEntity(KnownCvssEntities.DEBIAN, AdvisoryTypeStore.OSV_DSA, AdvisoryTypeStore.OSV_DLA, AdvisoryTypeStore.OSV_DTSA);
        registerKnownCvssEntity(KnownCvssEntities.ROCKY, AdvisoryTypeStore.OSV_RLSA, AdvisoryTypeStore.OSV_RXSA);
        registerKnownCvssEntity(KnownCvssEntities.SUSE, AdvisoryTypeStore.OSV_SUSE_SU, AdvisoryTypeStore.OSV_SUSE_RU,
                AdvisoryTypeStore.OSV_SUSE_FU, AdvisoryTypeStore.OSV_SUSE_OU, AdvisoryTypeStore.OSV_OPENSUSE_SU);
        registerKnownCvssEntity(KnownCvssEntities.RHEL, AdvisoryTypeStore.OSV_RHBA, AdvisoryTypeStore.OSV_RHEA, AdvisoryTypeStore.OSV_RHSA);
        registerKnownCvssEntity(KnownCvssEntities.PSF, AdvisoryTypeStore.OSV_PSF, AdvisoryTypeStore.OSV_PSF_CVE);
        registerKnownCvssEntity(KnownCvssEntities.GHSA, AdvisoryTypeStore.OSV_GHSA);
    }

    /**
     * All known advisory types as provided by the database should be configured explicitly, this method
     * is a safety fallback for unknown advisory types.
     *
     * @param sourceIdentifier The source entry for which the entity should be determined.
     * @return CvssEntity object.
     */
    private static CvssSource.CvssEntity findOsvCvssEntity(AdvisoryTypeIdentifier<?> sourceIdentifier) {
        final CvssSource.CvssEntity knownCvssEntity = KNOWN_CVSS_ENTITIES.get(sourceIdentifier);
        if (knownCvssEntity != null) {
            return knownCvssEntity;
        }
        // Unmapped types get an entity looked up or created by the name "OSV_" plus the type name,
        // so an unmapped type named "XYZ" resolves to "OSV_XYZ".
        return KnownCvssEntities.findByNameOrMailOrCreateNew("OSV_" + sourceIdentifier.getName());
    }

    /**
     * Severity entries become CVSS vectors whose source pairs the OSV entity with the provider's
     * entity. The V2 and V4 sources are derived from the V3 source, so all three versions share
     * the same entities. The score text comes from "value" or, failing that, "score". Entries with
     * neither are skipped with a warning.
     */
    private static void parseSeverity(OsvAdvisorEntry entry, JSONObject json) {
        JSONArray severityArray = json.optJSONArray("severity");
        if (severityArray == null) {
            return;
        }

        // Built once per document, before the loop, because every severity entry shares the same
        // provider.
        final CvssSource baseSourceV3 = new CvssSource(KnownCvssEntities.OSV, findOsvCvssEntity(entry.getSourceIdentifier()), Cvss3P1.class);

        for (int i = 0; i < severityArray.length(); i++) {
            JSONObject severityEntry = severityArray.getJSONObject(i);
            String type = severityEntry.optString("type");
            String value = ObjectUtils.firstNonNull(
                    severityEntry.optString("value", null),
                    severityEntry.optString("score", null));

            if (value == null) {
                log.warn("Severity value is null for type: [{}] in advisory [{}]", type, entry.getId());
                continue;
            }

            // optString returns "" for a missing type, so the switch never sees null; an entry
            // without a type lands in the "" case.
            switch (type) {
                case "CVSS_V3":
                    entry.getCvssVectors().addCvssVector(new Cvss3P1(value, baseSourceV3));
                    break;
                case "CVSS_V2":
                    entry.getCvssVectors().addCvssVector(new Cvss2(value, baseSourceV3.deriveSource(Cvss2.class)));
                    break;
                case "CVSS_V4":
                    entry.getCvssVectors().addCvssVector(new Cvss4P0(value, baseSourceV3.deriveSource(Cvss4P0.class)));
                    break;
                // Ubuntu-typed and untyped severities are not stored; they are logged at debug
                // level unless the advisory id starts with "UBUNTU-CVE", in which case nothing is
                // logged.
                case "Ubuntu":
                case "":
                    if (!entry.getId().startsWith("UBUNTU-CVE")) {
                        log.debug("Unknown severity type: [{}] with value [{}] in advisory [{}]", type, value, entry.getId());
                    }
                    break;
                default:
                    log.warn("Unknown severity type: [{}] with value [{}] in advisory [{}]", type, value, entry.getId());
                    break;
            }
        }
    }

    /**
     * Copies the provider-specific block: severity text (empty string when absent), GitHub review
     * flag (false when absent), review and NVD publish dates, CWE ids and CPE entries.
     */
    private static void parseDatabaseSpecific(OsvAdvisorEntry entry, JSONObject json) {
        JSONObject dbSpecific = json.optJSONObject("database_specific");
        if (dbSpecific == null) {
            return;
        }

        entry.setSeverity(dbSpecific.optString("severity"));
        entry.setGithubReviewed(dbSpecific.optBoolean("github_reviewed", false));
        entry.setGithubReviewedAt(TimeUtils.tryParse(dbSpecific.optString("github_reviewed_at")));
        entry.setNvdPublishedAt(TimeUtils.tryParse(dbSpecific.optString("nvd_published_at")));

        parseThreatSpecificReferencedIdsEntries(dbSpecific, "cwe_ids", entry, ThreatTypeStore.CWE);

        parseDbSpecificCpeEntries(dbSpecific, entry);
    }

    /**
     * Each CPE string is parsed on its own: strings that parse to nothing are skipped silently,
     * and strings that throw are logged while the loop moves on. Each parsed CPE becomes an
     * unbounded range node with a version context taken from the CPE.
     */
    private static void parseDbSpecificCpeEntries(JSONObject dbSpecific, OsvAdvisorEntry entry) {
        JSONArray cpeIds = dbSpecific.optJSONArray("cpes");
        if (cpeIds == null) {
            return;
        }

        for (int i = 0; i < cpeIds.length(); i++) {
            try {
                Optional<Cpe> cpe = CommonEnumerationUtil.parseCpe(cpeIds.optString(i));
                if (cpe.isPresent()) {
                    // wrap cpe and version context (checked) into VulnerableSoftwareVersionRangeCpe
                    VulnerableSoftwareVersionRangeCpe node = new VulnerableSoftwareVersionRangeCpe(cpe.get(), null, null,
                            null, null, VersionContext.fromCpe(cpe.get()), true);
                    entry.getVulnerableSoftwaresCpe().add(node);
                }
            } catch (Exception e) {
                log.error("Failed to parse CPE URI on vulnerable software [{}]", cpeIds.optString(i), e);
            }
        }
    }

    /**
     * Adds every string in the array under the key as a referenced threat id, but only when the
     * given type is a ThreatTypeIdentifier; for any other type nothing is added.
     */
    private static void parseThreatSpecificReferencedIdsEntries(JSONObject dbSpecific, String key, OsvAdvisorEntry entry, ContentIdentifierStore.ContentIdentifier type) {
        JSONArray refIds = dbSpecific.optJSONArray(key);
        if (refIds == null) {
            return;
        }

        for (int i = 0; i < refIds.length(); i++) {
            if (type instanceof ThreatTypeIdentifier) {
                entry.addReferencedThreatId((ThreatTypeIdentifier) type, refIds.optString(i));
            }
        }
    }

    /**
     * Affected entries are appended to whatever configurations the entry already has.
     */
    private static void parseAffected(OsvAdvisorEntry entry, JSONObject json) {
        JSONArray affected = json.optJSONArray("affected");
        if (affected != null) {
            entry.getVulnerableSoftwareConfigurations().addAll(parseVulnerableSoftwaresFromAffected(affected));
        }
    }

    /**
     * Public so other callers can parse an affected array directly; entries without a package
     * object come back as null and are left out, so the result can be shorter than the input.
     */
    public static List<VulnerableSoftwareConfiguration> parseVulnerableSoftwaresFromAffected(JSONArray affected) {
        final List<VulnerableSoftwareConfiguration> configurations = new ArrayList<>();

        for (int i = 0; i < affected.length(); i++) {
            final VulnerableSoftwareConfiguration vsc = parseVulnerableSoftwaresFromAffected(affected.getJSONObject(i));
            if (vsc != null) {
                configurations.add(vsc);
            }
        }

        return configurations;
    }

    /**
     * Builds one configuration from one affected object. Affected ranges come from range events,
     * fixed versions are collected on their own, and exact versions from the purl and the
     * "versions" list are added only when no range already covers them. Returns null when
     * "package" is missing.
     */
    public static VulnerableSoftwareConfiguration parseVulnerableSoftwaresFromAffected(JSONObject affected) {
        final List<VulnerableSoftwareVersionRange> versionRanges = new ArrayList<>();
        final List<VulnerableSoftwareVersionRange> fixedVersionRanges = new ArrayList<>();
        final Set<String> exactVersionMatches = new HashSet<>();

        JSONObject packageInformation = affected.optJSONObject("package");
        JSONArray ranges = affected.optJSONArray("ranges");
        JSONArray versions = affected.optJSONArray("versions");
        JSONObject databaseSpecific = affected.optJSONObject("database_specific");

        if (packageInformation == null) {
            return null;
        }

        final String ecosystem = packageInformation.optString("ecosystem");
        // Splits at the first colon only: "Debian:11" gives ecosystem "Debian" with details "11",
        // "npm" gives just "npm", and an empty string still yields one empty element.
        final String[] splitEcosystem = ecosystem.split(":", 2);
        final String packageName = packageInformation.optString("name");
        // A purl in the data wins; only when it is absent or unparseable is one guessed from the
        // ecosystem name and package name.
        Optional<PackageURL> purl = PurlUtil.parsePurl(packageInformation.optString("purl"));
        if (!purl.isPresent()) {
            purl = guessPurlFromEcosystemAndPackageName(splitEcosystem[0], packageName);
        }
        // A versioned purl contributes its version as an exact match; a purl without a version
        // adds nothing.
        purl.map(PackageURL::getVersion).ifPresent(exactVersionMatches::add);

        if (versions != null) {
            for (int i = 0; i < versions.length(); i++) {
                String version = versions.optString(i);
                if (StringUtils.hasText(version)) {
                    exactVersionMatches.add(version);
                }
            }
        }

        // last_known_affected_version_range supplies an upper bound for ranges whose events lack
        // one. Example: "< 2.0" sets the exclusive limit to "2.0" and "<= 1.9" sets the inclusive
        // limit to "1.9". Other operators, or text without a space, set neither.
        String additionalUpperVersionLimitLowerEqual = null;
        String additionalUpperVersionLimitLower = null;
        if (databaseSpecific != null) {
            final String lastKnownAffectedVersionRange = databaseSpecific.optString("last_known_affected_version_range", null);
            if (StringUtils.hasText(lastKnownAffectedVersionRange)) {
                final String[] parts = lastKnownAffectedVersionRange.split(" ", 2);
                if (parts.length == 2) {
                    final String operator = parts[0];
                    final String version = parts[1];

                    if (operator.equals("<")) {
                        additionalUpperVersionLimitLower = version;
                    }
                    if (operator.equals("<=")) {
                        additionalUpperVersionLimitLowerEqual = version;
                    }
                }
            }
        }

        if (ranges != null) {
            for (int i = 0; i < ranges.length(); i++) {
                JSONObject range = ranges.getJSONObject(i);
                String type = range.optString("type");
                // Only ECOSYSTEM and SEMVER ranges are turned into version ranges, matched
                // case-insensitively; GIT ranges hold commit hashes, not versions. Other types are
                // logged and skipped, but the package's exact versions are still kept.
                if ("GIT".equalsIgnoreCase(type)) {
                    continue;
                }
                if (!("ECOSYSTEM".equalsIgnoreCase(type) || "SEMVER".equalsIgnoreCase(type))) {
                    // unknown
                    log.warn("Unknown range type [{}]", type);
                    continue;
                }
                JSONArray events = range.optJSONArray("events");
                String introducedVersion = null;
                String fixedVersion = null;
                String lastAffected = null;
                String limit = null;

                // Events are read in order; each fixed or last_affected event closes a range, and
                // what is still open after the last event forms one more. An event with more than
                // one key is classified by the first matching key in the order introduced, fixed,
                // last_affected, limit.
                for (int j = 0; j < events.length(); j++) {
                    JSONObject event = events.getJSONObject(j);
                    if (event.has("introduced")) {
                        introducedVersion = event.optString("introduced");
                    } else if (event.has("fixed")) {
                        fixedVersion = event.optString("fixed");
                    } else if (event.has("last_affected")) {
                        lastAffected = event.optString("last_affected");
                    } else if (event.has("limit")) {
                        limit = event.optString("limit");
                    } else {
                        log.warn("Unknown event type [{}]", event.keySet());
                    }

                    // FIXME: what is the limit property used for?

                    if (fixedVersion == null && lastAffected == null && j < events.length() - 1) {
                        continue;
                    }

                    // Fallback limits from database_specific fill whichever bound is still empty.
                    // With a "< 1.5" limit, events holding only introduced 0 give a range 0 up to
                    // 1.5 (exclusive), and 1.5 is also recorded as fixed.
                    if (StringUtils.isEmpty(lastAffected) && StringUtils.hasText(additionalUpperVersionLimitLowerEqual)) {
                        lastAffected = additionalUpperVersionLimitLowerEqual;
                    }
                    if (StringUtils.isEmpty(fixedVersion) && StringUtils.hasText(additionalUpperVersionLimitLower)) {
                        fixedVersion = additionalUpperVersionLimitLower;
                    }

                    final String versionStartIncluding = introducedVersion;
                    final String versionEndExcluding = fixedVersion;
                    final String versionEndIncluding = lastAffected;

                    if (StringUtils.hasText(fixedVersion)) {
                        // A fixed version is stored as a single-version entry, in the same
                        // position the exact matches use below, but with the final flag false,
                        // unlike affected ranges.
                        fixedVersionRanges.add(new VulnerableSoftwareVersionRange(fixedVersion, null, null, null, null, null, null, false));
                    }

                    // a range starting at version 0 is only added when it has an upper bound
                    final boolean hasZeroVersionLowerBound = StringUtils.hasText(versionStartIncluding) && versionStartIncluding.equals("0");
                    final boolean hasUpperBound = StringUtils.hasText(versionEndIncluding) || StringUtils.hasText(versionEndExcluding);
                    if (hasZeroVersionLowerBound && hasUpperBound) {
                        // 0 to fixed, 0 to last_affected
                        versionRanges.add(new VulnerableSoftwareVersionRange(null, null, null, versionStartIncluding, versionEndIncluding, versionEndExcluding, null, true));
                    } else if (!hasZeroVersionLowerBound) {
                        versionRanges.add(new VulnerableSoftwareVersionRange(null, null, null, versionStartIncluding, versionEndIncluding, versionEndExcluding, null, true));
                    }
                    // Clearing all three values makes each later range start fresh, so one range's
                    // bounds never leak into the next.
                    introducedVersion = null;
                    fixedVersion = null;
                    lastAffected = null;
                }
            }
        }

        // Exact versions are turned into single-version entries only when no range's matches()
        // accepts them, which avoids double-listing a version a range already covers.
        versionRanges.addAll(exactVersionMatches.stream().filter(version -> {
            final Version enumeratedVersion = Version.of(version);

            // check that there is no range match for this version
            return versionRanges.stream().noneMatch(vs -> vs.matches(enumeratedVersion));
        }).map(version -> new VulnerableSoftwareVersionRange(version, null, null, null, null, null, null, true)).collect(Collectors.toList()));

        // Ecosystem details are the text after the first colon, or null when there is none; the
        // purl is stored even when it was only guessed.
        return new VulnerableSoftwareConfiguration()
                .setName(packageName)
                .setEcosystem(splitEcosystem[0])
                .setEcosystemDetails(splitEcosystem.length > 1 ? splitEcosystem[1] : null)
                .setPurl(purl.orElse(null))
                .setVersions(versionRanges)
                .setFixedVersions(fixedVersionRanges);
    }

    /**
     * Builds a purl without a version from an OSV ecosystem name and package name. Returns empty
     * when either is empty, the ecosystem is unknown, the name lacks a required separator, or the
     * PackageURL constructor rejects its arguments.
     */
    private static Optional<PackageURL> guessPurlFromEcosystemAndPackageName(String ecosystem, String packageName) {
        if (StringUtils.isEmpty(ecosystem) || StringUtils.isEmpty(packageName)) {
            return Optional.empty();
        }
        try {
            // Linux distribution ecosystems are checked before the switch; when fromOsvName
            // returns a vendor, its type name and vendor name become the purl type and namespace.
            final PurlUtil.LinuxVendor linuxVendor = PurlUtil.LinuxVendor.fromOsvName(ecosystem);
            if (linuxVendor != null) {
                final String type = linuxVendor.getType().getName();
                final String namespace = linuxVendor.getName();
                return Optional.of(new PackageURL(type, namespace, packageName, null, null, null));
            }

            switch (ecosystem) {
                case "CRAN":
                    return Optional.of(new PackageURL("cran", null, packageName, null, null, null));
                case "RubyGems":
                    return Optional.of(new PackageURL("gem", null, packageName, null, null, null));
                case "Hex":
                    return Optional.of(new PackageURL("hex", null, packageName, null, null, null));
                case "Hackage":
                    return Optional.of(new PackageURL("hackage", null, packageName, null, null, null));
                case "PyPI":
                    return Optional.of(new PackageURL("pypi", null, packageName, null, null, null));
                case "NuGet":
                    return Optional.of(new PackageURL("nuget", null, packageName, null, null, null));
                case "crates.io":
                    return Optional.of(new PackageURL("cargo", null, packageName, null, null, null));
                case "Pub":
                    return Optional.of(new PackageURL("pub", null, packageName, null, null, null));
                case "npm":
                    // check if it is scoped
                    if (packageName.startsWith("@") && packageName.contains("/")) {
                        final String[] parts = packageName.split("/", 2);
                        if (parts.length == 2) {
                            return Optional.of(new PackageURL("npm", parts[0], parts[1], null, null, null));
                        }
                    }
                    return Optional.of(new PackageURL("npm", null, packageName, null, null, null));
                case "Go":
                case "SwiftURL":
                    final String type = "Go".equals(ecosystem) ? "golang" : "swift";
                    String namespace = null;
                    String name = packageName;
                    int lastSlash = packageName.lastIndexOf('/');
                    // The path is split at the last slash: "golang.org/x/net" gives namespace
                    // "golang.org/x" and name "net". A name with no slash, one that starts with a
                    // slash, or one that ends with a slash is kept whole without a namespace.
                    if (lastSlash > 0 && lastSlash < packageName.length() - 1) {
                        namespace = packageName.substring(0, lastSlash);
                        name = packageName.substring(lastSlash + 1);
                    }
                    return Optional.of(new PackageURL(type, namespace, name, null, null, null));
                case "Bitnami":
                    return Optional.of(new PackageURL("bitnami", null, packageName, null, null, null));
                case "Maven":
                    // Maven names must be "group:artifact", e.g. "org.example:lib" gives namespace
                    // "org.example" and name "lib"; a name without a colon gives no purl.
                    final String[] parts = packageName.split(":", 2);
                    if (parts.length == 2) {
                        return Optional.of(new PackageURL("maven", parts[0], parts[1], null, null, null));
                    }
                    return Optional.empty();
                case "Packagist":
                case "GitHub Actions":
                    final String purlType = "Packagist".equals(ecosystem) ? "composer" : "github";
                    // The name must hold a slash: "vendor/pkg" gives namespace "vendor" and name
                    // "pkg"; otherwise no purl is built.
                    final String[] parts2 = packageName.split("/", 2);
                    if (parts2.length == 2) {
                        return Optional.of(new PackageURL(purlType, parts2[0], parts2[1], null, null, null));
                    }
                    return Optional.empty();
                case "Linux":
                    // Only the package named "Kernel", in any letter case, maps to a generic
                    // kernel purl; every other Linux package gets none.
                    if ("Kernel".equalsIgnoreCase(packageName)) {
                        return Optional.of(new PackageURL("generic", null, "kernel", null, null, null));
                    } else {
                        return Optional.empty();
                    }
                default:
                    return Optional.empty();
            }
        } catch (MalformedPackageURLException e) {
            log.warn("Failed to construct PURL for ecosystem [{}], package [{}]: {}", ecosystem, packageName, e.getMessage());
            return Optional.empty();
        }
    }

    @Data
    public static class EcosystemInfo {

        private final String ecosystem;
        private final String product;
        private final String version;
        private final String variant;

        /**
         * Matches version-like parts such as "22.04" (two digits, a dot, two to four digits) but
         * not code names such as "bionic".
         */
        private static final Pattern UBUNTU_VERSION_PATTERN = Pattern.compile("^\\d{2}\\.\\d{2,4}$");

        // The ecoSystemString can have different structures:
        // A. "Ubuntu:Pro:Version:Product:Variant"
        // B. "Product:Version:Variant"
        // C. "Ubuntu:Version:Product:Variant"
        // D. "Product"
        // Additionally, some vendors, like Debian, provide only a special version name, e.g. "Debian:bookworm".
        // If these special version names are found in [Vendor]:[VersionName], we consider VersionName to be the version and not the product.
        private static final Set<String> VENDORS_WITH_IMPLICIT_VERSION = new HashSet<>(Arrays.asList(
                "Rocky Linux",
                "AlmaLinux",
                "Debian",
                "Alpine",
                "Mageia",
                "openEuler",
                "Alpaquita",
                "BellSoft Hardened Containers"
        ));
        // This method parses the different variants of ecosystem strings into an EcoSystemInfo object.
        public static EcosystemInfo parse(String ecosystemString) {
            // Null or blank input yields an EcosystemInfo with all four fields null rather than
            // null itself.
            if (ecosystemString == null || ecosystemString.trim().isEmpty()) {
                return new EcosystemInfo(null, null, null, null);
            }

            // Only the prefix "Ubuntu:" with its colon takes the Ubuntu path; a bare "Ubuntu" goes
            // to the generic parser and becomes just an ecosystem.
            if (ecosystemString.startsWith("Ubuntu:")) {
                return parseUbuntu(ecosystemString);
            } else {
                return parseGeneric(ecosystemString);
            }
        }

        // This method handles the parsing of ecosystem strings specific to Ubuntu.
        // Because of the differing structure specific Ubuntu parsing is required.
        private static EcosystemInfo parseUbuntu(String ecosystemString) {
            // Unlike the generic parser, empty segments between colons are kept here and can end
            // up in the version or the variant.
            List<String> parts = new ArrayList<>(Arrays.asList(ecosystemString.split(":")));
            String ecosystem = parts.remove(0);
            String product = null;
            String version = null;

            // "Pro" is recognised only directly after "Ubuntu" and is stored as the product.
            if (!parts.isEmpty() && "Pro".equals(parts.get(0))) {
                product = parts.remove(0);
            }

            // Find and remove the version
            Iterator<String> it = parts.iterator();
            // The first part that looks like a version is taken from anywhere in the list.
            // Example: "Ubuntu:Pro:FIPS:20.04:LTS" gives product "Pro", version "20.04" and
            // variant "FIPS:LTS".
            while (it.hasNext()) {
                String part = it.next();
                if (UBUNTU_VERSION_PATTERN.matcher(part).matches()) {
                    version = part;
                    it.remove();
                    break;
                }
            }

            // If no version was found, assume the first remaining part is the version
            if (version == null && !parts.isEmpty()) {
                version = parts.remove(0);
            }

            // All remaining parts are joined back with colons into the variant, so no segment is
            // lost.
            String variant = parts.isEmpty() ? null : String.join(":", parts);

            return new EcosystemInfo(ecosystem, product, version, variant);
        }

        // This method handles the parsing of other ecosystem strings.
        private static EcosystemInfo parseGeneric(String ecosystemString) {
            // The limit -1 keeps trailing empty segments, which the filter then drops along with
            // inner ones: "Debian::11" becomes ["Debian", "11"].
            String[] parts = Arrays.stream(ecosystemString.split(":", -1))
                    .filter(s -> !s.isEmpty())
                    .toArray(String[]::new);

            // When every segment is empty, such as ":::", the raw input string becomes the
            // ecosystem.
            String ecosystem = parts.length > 0 ? parts[0] : ecosystemString;

            // If the ecosystem is one of the VENDORS_WITH_IMPLICIT_VERSION...
            if (parts.length == 2 && VENDORS_WITH_IMPLICIT_VERSION.contains(ecosystem)) {
                // ...we treat the second entry as the version (and not the product).
                return new EcosystemInfo(ecosystem, null, parts[1], null);
            } else {
                // Example: "Foo:Bar:1:x:y" gives ecosystem "Foo", product "Bar", version "1" and
                // variant "x:y"; any missing position stays null.
                return new EcosystemInfo(
                        ecosystem,
                        parts.length > 1 ? parts[1] : null,
                        parts.length > 2 ? parts[2] : null,
                        parts.length > 3 ? String.join(":", Arrays.copyOfRange(parts, 3, parts.length)) : null
                );
            }
        }
    }

}
