package com.meltelin.artifact.enrichment.other.vulntimeline.gen;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;
import com.meltelin.artifact.analysis.vulnerability.CommonEnumerationUtil;
import com.meltelin.artifact.analysis.vulnerability.PurlUtil;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.springett.parsers.cpe.Cpe;

/**
 * The vulnerability queries of a vulnerability timeline run, before and after querying: one
 * configuration per product (a CPE without version, or a purl without version) with the artifacts
 * behind it, the versions to check, and the vulnerabilities found per version. Configurations for
 * the same product are merged, so every version known for a product is checked once for all its
 * artifacts.
 */
public class VtVersionsPreprocessorResult {

    private static final Logger log = LoggerFactory.getLogger(VtVersionsPreprocessorResult.class);

    private final Map<String, CpeQueryConfiguration> cpeQueryConfigurations = new LinkedHashMap<>();
    private final Map<String, OsvQueryConfiguration> osvQueryConfigurations = new LinkedHashMap<>();

    public Map<String, CpeQueryConfiguration> getCpeQueryConfigurations() {
        return cpeQueryConfigurations;
    }

    public Map<String, OsvQueryConfiguration> getOsvQueryConfigurations() {
        return osvQueryConfigurations;
    }

    /**
     * Adds the configuration, merging it into one for the same product.
     */
    public void putCpeConfiguration(CpeQueryConfiguration configuration) {
        // The first configuration for a key stays in the map and absorbs later ones; a passed
        // configuration with a known key is not stored itself.
        final CpeQueryConfiguration existing = cpeQueryConfigurations.putIfAbsent(configuration.getKey(), configuration);
        if (existing != null) {
            existing.merge(configuration);
        }
    }

    /**
     * Adds the configurations, merging each into one for the same product.
     */
    public void putAllOsvConfiguration(Collection<OsvQueryConfiguration> configurations) {
        for (OsvQueryConfiguration configuration : configurations) {
            // Same rule as for CPE: the first configuration per key is kept and the others are
            // merged into it.
            final OsvQueryConfiguration existing = osvQueryConfigurations.putIfAbsent(configuration.getKey(), configuration);
            if (existing != null) {
                existing.merge(configuration);
            }
        }
    }

    /**
     * @return the CPE configurations followed by the OSV configurations
     */
    public List<QueryConfiguration> getAllConfigurations() {
        // The list is new, but its elements are the stored configurations, so changes to them are
        // kept.
        final List<QueryConfiguration> all = new ArrayList<>(cpeQueryConfigurations.values());
        all.addAll(osvQueryConfigurations.values());
        return all;
    }

    /**
     * Gives every configuration the versions of all configurations that share an artifact with it,
     * so that a version known from one source (e.g. the CPE dictionary) is also checked against the
     * others (e.g. OSV).
     */
    public void shareVersionsAmongArtifacts() {
        final List<QueryConfiguration> all = getAllConfigurations();
        // Two passes are needed: a version from a configuration late in the list must also reach
        // earlier ones. Example: a CPE configuration with artifact A and version 1.0, and an OSV
        // configuration with A and 1.1, both end with {1.0, 1.1}.
        final Map<Artifact, Set<String>> versionsPerArtifact = new LinkedHashMap<>();
        for (QueryConfiguration configuration : all) {
            for (Artifact artifact : configuration.getArtifacts()) {
                versionsPerArtifact.computeIfAbsent(artifact, a -> new LinkedHashSet<>()).addAll(configuration.getVersions());
            }
        }
        for (QueryConfiguration configuration : all) {
            for (Artifact artifact : configuration.getArtifacts()) {
                // Never null, because the first pass added every artifact of these configurations.
                versionsPerArtifact.get(artifact).forEach(configuration::addVersion);
            }
        }
    }

    public void logContents(String prefix) {
        for (QueryConfiguration configuration : getAllConfigurations()) {
            log.info("[VT] {} [{}] with [{}] artifacts, [{}] versions, [{}] vulnerabilities{}", prefix,
                    configuration.getKey(), configuration.getArtifacts().size(), configuration.getVersions().size(),
                    configuration.getAllVulnerabilities().size(),
                    configuration.isGenerationTimeoutReached() ? " (generation timed out)" : "");
        }
    }

    /**
     * @return the ids of all vulnerabilities found in any of the configurations
     */
    public static Set<String> collectAllVulnerabilities(List<QueryConfiguration> configurations) {
        final Set<String> vulnerabilities = new LinkedHashSet<>();
        configurations.forEach(configuration -> vulnerabilities.addAll(configuration.getAllVulnerabilities()));
        return vulnerabilities;
    }

    /**
     * The query for one product: its artifacts, the versions to check and the vulnerabilities
     * found per version.
     */
    public abstract static class QueryConfiguration {

        /** The artifacts (compared by reference), in the order added. */
        private final Set<Artifact> artifacts = new LinkedHashSet<>();
        private final Set<String> versions = new LinkedHashSet<>();
        private final Map<String, Set<String>> vulnerabilitiesPerVersion = new LinkedHashMap<>();
        private boolean generationTimeoutReached;

        /**
         * @return the product, independent of version; configurations with equal keys are merged
         */
        public abstract String getKey();

        public Set<Artifact> getArtifacts() {
            return artifacts;
        }

        public void addArtifact(Artifact artifact) {
            artifacts.add(artifact);
        }

        public Set<String> getVersions() {
            return versions;
        }

        /**
         * Adds a version to check; null and empty versions are ignored.
         */
        public void addVersion(String version) {
            // Range bounds from the OSV constructor and artifact versions may be null or empty;
            // they end here.
            if (version != null && !version.isEmpty()) {
                versions.add(version);
            }
        }

        public void putVulnerability(String version, String vulnerability) {
            // The version need not be among the versions to check; it gets an entry anyway.
            vulnerabilitiesPerVersion.computeIfAbsent(version, v -> new LinkedHashSet<>()).add(vulnerability);
        }

        public void putVulnerabilities(String version, Set<String> vulnerabilities) {
            vulnerabilitiesPerVersion.computeIfAbsent(version, v -> new LinkedHashSet<>()).addAll(vulnerabilities);
        }

        /**
         * Gives every version without a finding an empty entry, so that all versions to check
         * appear in the result.
         */
        public void fillMissingVersions() {
            // Call this after querying; otherwise versions without findings are missing from the
            // result.
            versions.forEach(version -> vulnerabilitiesPerVersion.computeIfAbsent(version, v -> new LinkedHashSet<>()));
        }

        /**
         * @return the vulnerabilities found per version
         */
        public Map<String, Set<String>> getVulnerabilitiesPerVersion() {
            return vulnerabilitiesPerVersion;
        }

        /**
         * A new set on each call; adding to it does not change the configuration.
         */
        public Set<String> getAllVulnerabilities() {
            final Set<String> all = new LinkedHashSet<>();
            vulnerabilitiesPerVersion.values().forEach(all::addAll);
            return all;
        }

        public boolean isGenerationTimeoutReached() {
            return generationTimeoutReached;
        }

        public void setGenerationTimeoutReached(boolean generationTimeoutReached) {
            this.generationTimeoutReached = generationTimeoutReached;
        }

        /**
         * The caller merges only configurations with equal keys; the key is not checked here.
         */
        void merge(QueryConfiguration other) {
            artifacts.addAll(other.artifacts);
            versions.addAll(other.versions);
            // Vulnerabilities of the other configuration are kept even for versions not in this
            // one's versions.
            other.vulnerabilitiesPerVersion.forEach(this::putVulnerabilities);
            // Once any merged part timed out, the flag stays true.
            generationTimeoutReached |= other.generationTimeoutReached;
        }
    }

    /**
     * Query by CPE against the NVD data; the key is the CPE with any version.
     */
    public static class CpeQueryConfiguration extends QueryConfiguration {

        private final Cpe cpe;

        public CpeQueryConfiguration(Cpe cpe) {
            this.cpe = cpe;
        }

        /**
         * @return a builder for the CPE of the configuration with any version, to set the version
         *         to check
         */
        public CommonEnumerationUtil.CpeBuilder constructBaseCpeBuilder() {
            // Setting the version to "*" makes the key the same for every version of the product.
            return new CommonEnumerationUtil.CpeBuilder(cpe).version("*");
        }

        @Override
        public String getKey() {
            // If the base CPE cannot be built, the full CPE with its version is the key, so other
            // versions of the product are not merged into it.
            return constructBaseCpeBuilder().buildOptional().map(Cpe::toCpe23FS).orElse(cpe.toCpe23FS());
        }
    }

    /**
     * Query by purl against the OSV advisories; the key is the purl without version.
     */
    public static class OsvQueryConfiguration extends QueryConfiguration {

        private final PackageURL purl;

        /**
         * @param configuration an affected package of an advisory, which carries the purl; the
         *                      bounds of its vulnerable and fixed versions are versions to check
         *                      (except the "0" that opens a range from the first version on)
         */
        public OsvQueryConfiguration(VulnerableSoftwareConfiguration configuration) {
            this.purl = configuration.getPurl();
            // Bounds that are not set come out as null, and addVersion drops them.
            Stream.concat(configuration.getVersions().stream(), configuration.getFixedVersions().stream())
                    .flatMap(range -> Stream.of(range.getVersion(), range.getVersionStartIncluding(), range.getVersionStartExcluding(),
                            range.getVersionEndIncluding(), range.getVersionEndExcluding()))
                    .filter(version -> !"0".equals(version))
                    .forEach(this::addVersion);
        }

        /**
         * Adds the artifact and its own version to check.
         */
        @Override
        public void addArtifact(Artifact artifact) {
            super.addArtifact(artifact);
            // Only OSV configurations take the artifact's own version; CPE configurations get
            // versions only from elsewhere.
            addVersion(artifact.getVersion());
        }

        public PackageURL getPurl() {
            return purl;
        }

        @Override
        public String getKey() {
            try {
                return PurlUtil.keepOnlyTypeNamespaceName(purl).canonicalize();
            } catch (MalformedPackageURLException e) {
                // The fallback keeps any version in the key, so configurations for other versions
                // of the package stay separate.
                return purl.canonicalize();
            }
        }
    }
}
