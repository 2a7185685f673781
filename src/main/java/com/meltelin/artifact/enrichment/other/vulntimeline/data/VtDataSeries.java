package com.meltelin.artifact.enrichment.other.vulntimeline.data;

import com.meltelin.artifact.analysis.vulnerability.enrichment.VersionComparator;
import com.meltelin.artifact.enrichment.other.vulntimeline.gen.VtVersionsPreprocessorResult.QueryConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.meltelin.core.inventory.processor.model.Artifact;

/**
 * The vulnerability timeline of one product: for each of its versions, from oldest to newest, the
 * vulnerabilities that affect it with their severity.
 */
public class VtDataSeries {

    private final String key;
    private final List<String> artifactIds;
    private final boolean generationTimeoutReached;
    private final Map<String, Map<String, String>> vulnerabilitiesPerVersion;

    private VtDataSeries(String key, List<String> artifactIds, boolean generationTimeoutReached,
                         Map<String, Map<String, String>> vulnerabilitiesPerVersion) {
        this.key = key;
        this.artifactIds = artifactIds;
        this.generationTimeoutReached = generationTimeoutReached;
        this.vulnerabilitiesPerVersion = vulnerabilitiesPerVersion;
    }

    /**
     * @param configuration           the queried configuration
     * @param severities              severity name per vulnerability; vulnerabilities without one
     *                                get a null severity
     * @param relevantVulnerabilities the vulnerabilities to keep; all others are left out
     */
    public static VtDataSeries fromQueryConfiguration(QueryConfiguration configuration, Map<String, String> severities,
                                                      Collection<String> relevantVulnerabilities) {
        final List<String> versions = new ArrayList<>(configuration.getVulnerabilitiesPerVersion().keySet());
        // Sorting here fixes the oldest-first order; the LinkedHashMap below keeps it, whereas a
        // HashMap would lose it.
        versions.sort(VersionComparator.INSTANCE);

        final Map<String, Map<String, String>> vulnerabilitiesPerVersion = new LinkedHashMap<>();
        for (String version : versions) {
            final Map<String, String> vulnerabilities = new LinkedHashMap<>();
            for (String vulnerability : configuration.getVulnerabilitiesPerVersion().get(version)) {
                if (relevantVulnerabilities.contains(vulnerability)) {
                    // A vulnerability is kept only if it is also in the relevant set. A missing
                    // severity is stored as a null value, which LinkedHashMap accepts.
                    vulnerabilities.put(vulnerability, severities.get(vulnerability));
                }
            }
            // Every version is added, even when none of its vulnerabilities is relevant; it then
            // maps to an empty map.
            vulnerabilitiesPerVersion.put(version, vulnerabilities);
        }

        final List<String> artifactIds = new ArrayList<>();
        for (Artifact artifact : configuration.getArtifacts()) {
            artifactIds.add(artifact.getId());
        }

        // The key and timeout flag are read as they stand now, so this must run only after the
        // queries for the configuration have finished.
        return new VtDataSeries(configuration.getKey(), artifactIds, configuration.isGenerationTimeoutReached(),
                vulnerabilitiesPerVersion);
    }

    /**
     * @return the product: a CPE with any version or a purl without version
     */
    public String getKey() {
        return key;
    }

    public List<String> getArtifactIds() {
        return Collections.unmodifiableList(artifactIds);
    }

    /**
     * @return true if the timeline was cut short because it took too long; later versions may
     *         then lack vulnerabilities
     */
    public boolean isGenerationTimeoutReached() {
        return generationTimeoutReached;
    }

    /**
     * @return per version (oldest first) the vulnerability ids with their severity name
     */
    public Map<String, Map<String, String>> getVulnerabilitiesPerVersion() {
        // Only the outer map is read-only; the per-version maps are handed out as they are.
        return Collections.unmodifiableMap(vulnerabilitiesPerVersion);
    }
}
