/*
 * Works out candidate package URLs (purls) for an inventory artifact from its attributes.
 * DetectionDetails captures the artifact's id, group, type attributes, ecosystem names, assigned
 * purls and inapplicable purls in one snapshot. detectArtifactPurls returns assigned purls
 * directly when there are any. Otherwise it builds candidate purl types through a fixed chain:
 * declared ecosystems, then no-purl predicates, then type rules, then Linux vendor inference from
 * the version, then a catch-all over non-excluded ecosystems. Types matching an inapplicable purl
 * are removed last, and each remaining type is passed to the converter, which may yield no purl.
 */
package com.meltelin.artifact.enrichment.type;

import com.github.packageurl.PackageURL;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.vulnerability.PurlUtil;
import com.meltelin.artifact.analysis.vulnerability.enrichment.InventoryAttribute;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.meltelin.core.inventory.processor.model.Artifact;

/**
 * The {@link ArtifactPurlDetection} class is responsible for detecting the PURL for an artifact.
 *<p>
 * Any proposed PURL is not necessarily a valid PURL. The class will attempt to extrapolate the PURL of the artifact
 * from indicating attributes of that artifact.
 *<p>
 * The instances use the {@link PurlUtil.PurlTypeTraits} to detect the applicable PURL types for the artifact.
 * These are then converted to PURLs.
 */
@Slf4j
public class ArtifactPurlDetection {

    /**
     * One converter instance is shared by all calls; it turns each type into an Optional purl
     * using the same details.
     */
    private final ArtifactToPurlConverters converter = new ArtifactToPurlConverters();

    /**
     * Conversion to strings goes through a set, so two purls with the same string form collapse
     * into one entry.
     */
    public Set<String> detectArtifactPurlsAsString(Artifact artifact) {
        return detectArtifactPurls(artifact).stream()
                .map(PackageURL::toString)
                .collect(Collectors.toSet());
    }

    /**
     * The artifact must be non-null, because the DetectionDetails constructor dereferences it
     * immediately.
     */
    public Set<PackageURL> detectArtifactPurls(Artifact artifact) {
        final DetectionDetails details = new DetectionDetails(artifact);

        // short-cut in case purls are already assigned
        if (!details.purls.isEmpty()) {
            // On this short-cut path, inapplicable purls are not applied; assigned purls are
            // returned as a new set, with duplicates collapsed.
            return new HashSet<>(details.purls);
        }

        // Any type whose conversion yields an empty Optional is dropped, so the result can be
        // empty even when types were found.
        return extrapolateArtifactPurlTypes(details).stream()
                .map(traits -> converter.convertPurlTypeToPurl(details, traits))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
    }

    public Set<PurlUtil.PurlTypeTraits> extrapolateArtifactPurlTypes(Artifact artifact) {
        return extrapolateArtifactPurlTypes(new DetectionDetails(artifact));
    }

    /**
     * Removal runs after extrapolation; a type is dropped when its matches method accepts any purl
     * listed as inapplicable.
     */
    public Set<PurlUtil.PurlTypeTraits> extrapolateArtifactPurlTypes(final DetectionDetails details) {
        final Set<PurlUtil.PurlTypeTraits> types = extrapolateArtifactPurlTypesInternal(details);

        // last step is to remove inapplicable purls
        types.removeIf(t -> details.getInapplicablePurls().stream().anyMatch(t::matches));

        return types;
    }

    /**
     * Each stage below returns as soon as it yields a type, so earlier sources take precedence
     * over later guesses; the returned set is mutable, which the removeIf in the caller relies on.
     */
    protected Set<PurlUtil.PurlTypeTraits> extrapolateArtifactPurlTypesInternal(final DetectionDetails details) {
        final Set<PurlUtil.PurlTypeTraits> types = new HashSet<>();

        // An ecosystem entry of exactly "none" turns off detection and yields an empty set.
        if (details.ecosystems.contains("none")) {
            return types;
        }

        // check if ecosystems are already assigned
        if (!details.ecosystems.isEmpty()) {
            // Ecosystem names come from both the ecosystem attribute and the types of assigned
            // purls. If none of the names resolves to a type, detection falls through to the
            // heuristics.
            for (String ecosystem : details.ecosystems) {
                types.addAll(PurlUtil.PurlTypeTraits.fromEcosystemName(ecosystem));
            }
        }

        if (!types.isEmpty()) {
            return types;
        }

        // check if for any predicates indicating that an component does not allow for a purl, fast-fail.
        for (DetailsPredicate predicate : PREDICATES_NO_PURL) {
            if (predicate.test(details)) {
                return types;
            }
        }

        // pattern1: purl allocation for maven artifacts
        if ((("jar-module".equals(details.getSpecificType()) || details.getEcosystems().contains("maven") || details.getId().endsWith(".jar")))
                && StringUtils.hasText(details.namespace)) {
            // Reached only when a group id is present, so an id such as "foo.jar" with no group
            // gets no Maven type.
            types.add(PurlUtil.Ecosystem.MAVEN.inst());
        }

        // The type checks are not exclusive, so one artifact can collect several ecosystem types.
        // Type values are compared case-sensitively, without lower-casing.
        if ("python-module".equals(details.getType())) {
            types.add(PurlUtil.Ecosystem.PYPI.inst());
        }

        if ("web-module".equals(details.getType()) || "npm-module".equals(details.getType()) || "nodejs-module".equals(details.getType()) || "npm-module".equals(details.getSpecificType())) {
            types.add(PurlUtil.Ecosystem.NPM.inst());
        }

        // check linux package types by version
        types.addAll(findLinuxTypes(details));

        // A type from any earlier rule, not only a Linux one, skips the catch-all.
        if (!types.isEmpty()) {
            // linux type found, exit
            return types;
        }

        // as a catch-all approach we assume all of the ecosystems not excluded for the artifact
        for (PurlUtil.Ecosystem candidate : PurlUtil.Ecosystem.values()) {
            // Every ecosystem whose exclude predicates reject none of the details contributes all
            // of its type instances.
            if (!candidate.matchesAnyExcludePredicate(details)) {
                types.addAll(candidate.instAll());
            }
        }

        return types;
    }

    /**
     * Version-only inference runs first, whatever the type. For example, "1.2-1ubuntu3" maps to
     * UBUNTU even if the type is not "package".
     */
    private List<PurlUtil.PurlTypeTraits> findLinuxTypes(final DetectionDetails details) {
        // attempt to identify linux distro by version format without knowing if it is a package
        List<PurlUtil.LinuxVendor> foundVersionFormatWO = identifyLinuxVersionFormatWithoutKnowingItsALinuxPackage(details.source.getVersion());
        if (!foundVersionFormatWO.isEmpty()) {
            return foundVersionFormatWO.stream()
                    .map(vendor -> new PurlUtil.PurlTypeTraits(vendor.getType(), vendor))
                    .collect(Collectors.toList());
        }

        // check if it is a linux package
        boolean isPackageType = "package".equals(details.getType());

        // attempt to identify linux distro by version format knowing it's a linux package
        if (isPackageType) {
            List<PurlUtil.LinuxVendor> foundVersionFormatW = identifyLinuxVersionFormatKnowingItsALinuxPackage(details.source.getVersion());
            // When the type is "package" but neither package-only version pattern matches, every
            // LinuxVendor is returned as a candidate.
            if (!foundVersionFormatW.isEmpty()) {
                return foundVersionFormatW.stream()
                        .map(vendor -> new PurlUtil.PurlTypeTraits(vendor.getType(), vendor))
                        .collect(Collectors.toList());
            }

            // create all vendor-specific types if no vendor found
            return Arrays.stream(PurlUtil.LinuxVendor.values())
                    .map(vendor -> new PurlUtil.PurlTypeTraits(vendor.getType(), vendor))
                    .collect(Collectors.toList());
        }

        // A non-package artifact whose version matches no distro pattern contributes no Linux
        // types.
        return Collections.emptyList();
    }

    /**
     * Checks run in order and the first match wins, and substring tests are case-sensitive. For
     * example, "1.0-1+deb10ubuntu1" contains "ubuntu", so it gives UBUNTU, not DEBIAN. "dfsg" is
     * tested only when "deb" and "nmu" are absent, and then both vendors are returned.
     */
    public static List<PurlUtil.LinuxVendor> identifyLinuxVersionFormatWithoutKnowingItsALinuxPackage(String version) {
        if (StringUtils.isEmpty(version)) {
            return Collections.emptyList();
        }

        // Linux versions follow specific patterns which help to identify the distro and vendor
        if (version.contains("ubuntu")) {
            return Collections.singletonList(PurlUtil.LinuxVendor.UBUNTU);
        }

        if (version.contains("deb") || version.contains("nmu")) {
            return Collections.singletonList(PurlUtil.LinuxVendor.DEBIAN);
        }

        if (version.contains("dfsg")) {
            return Arrays.asList(PurlUtil.LinuxVendor.DEBIAN, PurlUtil.LinuxVendor.UBUNTU);
        }

        // For example, "2.0-1build2" matches: at least one character, then digits, "build" and
        // more digits.
        if (version.matches(".+\\d+build\\d+.*")) {
            return Collections.singletonList(PurlUtil.LinuxVendor.UBUNTU);
        }

        // For example, "1.0-3.el8" gives REDHAT.
        if (version.contains(".el")) {
            return Collections.singletonList(PurlUtil.LinuxVendor.REDHAT);
        }

        if (version.contains("amzn")) {
            return Collections.singletonList(PurlUtil.LinuxVendor.AMAZONLINUX);
        }

        if (version.contains("mdv")) {
            return Collections.singletonList(PurlUtil.LinuxVendor.MAGEIA);
        }

        if (version.contains(".fc")) {
            return Collections.singletonList(PurlUtil.LinuxVendor.FEDORA);
        }

        if (version.contains("suse")) {
            return Collections.singletonList(PurlUtil.LinuxVendor.OPENSUSE);
        }

        if (version.contains("centos")) {
            return Collections.singletonList(PurlUtil.LinuxVendor.CENTOS);
        }

        // For example, "1.0-2-x86_64.pkg" matches; at least one character must follow the
        // architecture name.
        if (version.matches(".+-\\d+-(x86_64|aarch64|any).+")) {
            return Collections.singletonList(PurlUtil.LinuxVendor.ARCHLINUX);
        }

        return Collections.emptyList();
    }

    /**
     * Both patterns are anchored at the end of the version. "1.2.3-4" gives DEBIAN, but
     * "1.2.3-1234" does not, because the revision may have only one to three digits.
     */
    public static List<PurlUtil.LinuxVendor> identifyLinuxVersionFormatKnowingItsALinuxPackage(String version) {
        if (StringUtils.isEmpty(version)) {
            return Collections.emptyList();
        }

        // a trailing numeric revision on a known package is taken as a debian revision
        if (version.matches("^\\d+\\.\\d+(\\.\\d+)?-\\d{1,3}$")) {
            return Collections.singletonList(PurlUtil.LinuxVendor.DEBIAN);
        }

        // alpine package versions end with -r<revision>
        if (version.matches(".+-r\\d{1,3}$")) {
            // For example, "3.1.4-r12" gives ALPINE; the "r" keeps it from matching the DEBIAN
            // pattern above.
            return Collections.singletonList(PurlUtil.LinuxVendor.ALPINE);
        }

        return Collections.emptyList();
    }

    /**
     * Evaluated in list order by the detection loop, which stops at the first predicate that
     * matches.
     */
    private static final List<DetailsPredicate> PREDICATES_NO_PURL = Arrays.asList(
            d -> SpecificTypeOtherFiles.detect(d) != null,
            d -> "operating system".equals(d.getType()),
            d -> "hardware".equals(d.getType())
    );

    /**
     * A named predicate type, so the list above can hold lambdas over DetectionDetails.
     */
    public interface DetailsPredicate extends Predicate<DetectionDetails> {

    }

    @Getter
    public enum SpecificTypeOtherFiles {
        PHP("php"),
        HTML("html"),
        CSS("css")
        ;

        private final String[] extensions;

        SpecificTypeOtherFiles(String... extensions) {
            this.extensions = extensions;
        }

        /**
         * The extension is taken from the lower-cased id, so "Index.HTML" gives "html" and HTML.
         * Returns the first constant listing that extension, or null when none does.
         */
        public static SpecificTypeOtherFiles detect(DetectionDetails artifact) {
            String extension = FilenameUtils.getExtension(artifact.getId());

            for (SpecificTypeOtherFiles type : values()) {
                for (String candidate : type.getExtensions()) {
                    if (candidate.equals(extension)) {
                        return type;
                    }
                }
            }

            return null;
        }

    }

    /**
     * Lombok generates getters from the fields, and the detection logic above reads through them;
     * toString is overridden below.
     */
    @Data
    public static class DetectionDetails {
        private final Artifact source;

        final String id;
        final String artifactId;

        final String namespace;
        final String type;
        final String specificType;

        final List<PackageURL> purls;

        final Set<String> ecosystems;

        final List<PackageURL> inapplicablePurls;

        /**
         * deriveArtifactId is called on the artifact before getArtifactId is read, so the derived
         * value is seen. This also changes the passed artifact.
         */
        public DetectionDetails(final Artifact artifact) {
            artifact.deriveArtifactId();

            this.source = artifact;
            this.id = ObjectUtils.firstNonNull(artifact.getId(), "").toLowerCase();
            // Falls back to the raw id when no artifact id is set; both values are lower-cased for
            // comparison.
            this.artifactId = ObjectUtils.firstNonNull(artifact.getArtifactId(), artifact.getId(), "").toLowerCase();
            this.namespace = artifact.getGroupId();
            this.type = artifact.get(Artifact.Attribute.TYPE);
            this.specificType = artifact.get(Artifact.Attribute.COMPONENT_SOURCE_TYPE);

            this.ecosystems = new HashSet<>();
            if (artifact.get(InventoryAttribute.ECOSYSTEM) != null) {
                // The split is on exactly ", ", so "maven, npm" gives two names, while "maven,npm"
                // stays a single name.
                ecosystems.addAll(Arrays.asList(artifact.get(InventoryAttribute.ECOSYSTEM).split(", ")));
            }

            this.purls = PurlUtil.parsePurls(artifact.get(Artifact.Attribute.PURL));

            for (PackageURL purl : purls) {
                // Assigned purl types are also recorded as ecosystems. For example, a
                // "pkg:maven/..." purl adds "maven". This has an effect when
                // extrapolateArtifactPurlTypes is called directly, since detectArtifactPurls
                // returns early whenever purls exist.
                this.ecosystems.add(purl.getType());
            }

            this.inapplicablePurls = PurlUtil.parsePurls(artifact.get(InventoryAttribute.INAPPLICABLE_PURLS));
        }

        @Override
        public String toString() {
            return artifactId + "@" + source.getVersion();
        }
    }
}
