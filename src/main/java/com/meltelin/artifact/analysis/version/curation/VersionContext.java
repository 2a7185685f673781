/*
 * Bundles the facts about one version check (vulnerability IDs, End-Of-Life IDs, GitHub/OSV
 * product names, CPEs and artifacts) so that VersionContextMatcher.matches can test a curation
 * entry against them through the getters. Most static factories fill one collection and set the
 * rest to empty lists, and fromArtifactAndCpe fills two. The matcher iterates a collection
 * whenever it has the matching criterion, so a collection left null here would only be reached in
 * that case. toJson renders just the non-empty collections, and toString reuses it, so log output
 * stays short.
 */
package com.meltelin.artifact.analysis.version.curation;

import com.meltelin.artifact.analysis.vulnerability.CommonEnumerationUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.Artifact;

import us.springett.parsers.cpe.Cpe;

/**
 * A context for a version check. This bundles the parameters required to determine whether a current entry from
 * the version curation database is appropriate for the current use case.
 */
public class VersionContext {

    /**
     * IDs of vulnerabilities to consider while retrieving curation entries.
     */
    private final Collection<String> vulnerabilities;

    /**
     * IDs of End-Of-Life entries to consider while retrieving curation entries.
     */
    private final Collection<String> eolIds;

    /**
     * Names of Github/OSV products to consider while retrieving curation entries.
     */
    private final Collection<String> ghsaProducts;

    /**
     * CPEs to consider while retrieving curation entries.
     */
    private final Collection<Cpe> cpes;

    /**
     * Artifacts to consider while retrieving curation entries.
     */
    private final Collection<Artifact> artifacts;

    /**
     * Stores the given collections as they are, so a caller that later changes one of them changes
     * this context too. Null is accepted for any argument and is skipped by toJson.
     */
    public VersionContext(Collection<String> vulnerabilities, Collection<String> eolIds, Collection<String> ghsaProducts, Collection<Cpe> cpes, Collection<Artifact> artifacts) {
        this.vulnerabilities = vulnerabilities;
        this.eolIds = eolIds;
        this.ghsaProducts = ghsaProducts;
        this.cpes = cpes;
        this.artifacts = artifacts;
    }

    public Collection<String> getVulnerabilities() {
        return vulnerabilities;
    }

    public Collection<String> getEolIds() {
        return eolIds;
    }

    public Collection<String> getGhsaProducts() {
        return ghsaProducts;
    }

    public Collection<Cpe> getCpes() {
        return cpes;
    }

    public Collection<Artifact> getArtifacts() {
        return artifacts;
    }

    /**
     * Each key is written only when its collection is non-null and non-empty. For example,
     * fromVulnerability with one ID yields an object whose only key is vulnerabilities, holding a
     * one-element array.
     */
    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();

        if (vulnerabilities != null && !vulnerabilities.isEmpty()) {
            jsonObject.put("vulnerabilities", vulnerabilities);
        }

        if (cpes != null && !cpes.isEmpty()) {
            // CPEs are rendered through the shared utility as CPE 2.2 URIs, with the 2.3 formatted
            // string as the fallback, rather than as Cpe objects.
            jsonObject.put("cpes", CommonEnumerationUtil.toCpe22UriOrFallbackToCpe23FS(cpes));
        }

        if (artifacts != null && !artifacts.isEmpty()) {
            // Only each artifact's ID is kept, which makes the output smaller and readable.
            jsonObject.put("artifacts", artifacts.stream().map(Artifact::getId).collect(Collectors.toList()));
        }

        if (eolIds != null && !eolIds.isEmpty()) {
            jsonObject.put("eolIds", eolIds);
        }

        if (ghsaProducts != null && !ghsaProducts.isEmpty()) {
            jsonObject.put("ghsaProducts", ghsaProducts);
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Unlike the single-value factories below, a null argument is not turned into an empty list
     * here. It becomes a one-element set holding null.
     */
    public static VersionContext fromVulnerability(String vulnerability) {
        return new VersionContext(Collections.singleton(vulnerability), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    public static VersionContext fromEolId(String eolId) {
        return new VersionContext(Collections.emptyList(), Collections.singleton(eolId), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    /**
     * A null CPE yields an empty CPE list, so the result behaves like EMPTY for the CPE criterion.
     */
    public static VersionContext fromCpe(Cpe cpe) {
        return new VersionContext(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), cpe == null ? Collections.emptyList() : Collections.singleton(cpe), Collections.emptyList());
    }

    public static VersionContext fromArtifact(Artifact artifact) {
        return new VersionContext(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), artifact == null ? Collections.emptyList() : Collections.singleton(artifact));
    }

    public static VersionContext fromGhsaProduct(String ghsaProduct) {
        return new VersionContext(Collections.emptyList(), Collections.emptyList(), ghsaProduct == null ? Collections.emptyList() : Collections.singleton(ghsaProduct), Collections.emptyList(), Collections.emptyList());
    }

    /**
     * OSV product names go into the same collection as GitHub products, so a matcher's
     * ghsaProducts list is compared against both.
     */
    public static VersionContext fromOsvProduct(String osvProduct) {
        return new VersionContext(Collections.emptyList(), Collections.emptyList(), osvProduct == null ? Collections.emptyList() : Collections.singleton(osvProduct), Collections.emptyList(), Collections.emptyList());
    }

    /**
     * The collection is passed through unchanged, including when it is null.
     */
    public static VersionContext fromVulnerabilities(Collection<String> vulnerabilities) {
        return new VersionContext(vulnerabilities, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    public static VersionContext fromCpes(Collection<Cpe> cpes) {
        return new VersionContext(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), cpes, Collections.emptyList());
    }

    public static VersionContext fromArtifacts(Collection<Artifact> artifacts) {
        return new VersionContext(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), artifacts);
    }

    /**
     * Both values are wrapped as given, with no null check. A context built here can satisfy a
     * matcher that has both an artifact and a CPE criterion.
     */
    public static VersionContext fromArtifactAndCpe(Artifact artifact, Cpe cpe) {
        return new VersionContext(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.singleton(cpe), Collections.singleton(artifact));
    }

    /**
     * Shared instance with five empty collections. It satisfies only a matcher whose criteria are
     * all null.
     */
    public static final VersionContext EMPTY = new VersionContext(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
}
