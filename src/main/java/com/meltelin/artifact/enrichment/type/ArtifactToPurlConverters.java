package com.meltelin.artifact.enrichment.type;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.vulnerability.PurlUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the purl of an artifact for a given purl type from the artifact's name, namespace and
 * version, following the naming rules of the type (npm scopes, normalised PyPI names, the
 * distribution as namespace of Linux packages).
 */
public class ArtifactToPurlConverters {

    private static final Logger LOG = LoggerFactory.getLogger(ArtifactToPurlConverters.class);

    /** File extensions that are not part of a package name, longest first. */
    private static final List<String> PACKAGE_FILE_EXTENSIONS = Arrays.asList(
            ".tar.gz", ".nupkg", ".crate", ".jar", ".war", ".ear", ".tgz", ".whl", ".gem", ".zip",
            ".deb", ".rpm", ".apk");

    /**
     * @return the purl, empty if the artifact has no name or no valid purl of the type can be built
     */
    public Optional<PackageURL> convertPurlTypeToPurl(ArtifactPurlDetection.DetectionDetails details, PurlUtil.PurlTypeTraits traits) {
        final Artifact artifact = details.getSource();
        // The raw artifact id is preferred over the id. Neither is the lower-cased value held in
        // the details.
        String name = packageName(ObjectUtils.firstNonNull(artifact.getArtifactId(), artifact.getId()));
        if (!StringUtils.hasText(name)) {
            return Optional.empty();
        }
        // A blank version becomes null, so the purl carries no version.
        final String version = StringUtils.hasText(artifact.getVersion()) ? artifact.getVersion() : null;
        String namespace = null;

        switch (traits.getType()) {
            case MAVEN:
                namespace = details.getNamespace();
                if (!StringUtils.hasText(namespace)) {
                    return Optional.empty();
                }
                break;
            case NPM:
                // Lower-casing happens before the split, so "@Types/Node" gives namespace "@types"
                // and name "node".
                name = name.toLowerCase(Locale.ROOT);
                // a scoped package "@scope/name" has the scope as namespace
                if (name.startsWith("@") && name.contains("/")) {
                    namespace = name.substring(0, name.indexOf('/'));
                    name = name.substring(name.indexOf('/') + 1);
                }
                break;
            case PYPI:
                // PyPI names compare lower-cased with runs of '-', '_' and '.' as single '-'
                name = name.toLowerCase(Locale.ROOT).replaceAll("[-_.]+", "-");
                break;
            // For other types, a Linux vendor's name becomes the namespace. Without a vendor,
            // there is no namespace.
            default:
                if (traits.getVendor() != null) {
                    namespace = traits.getVendor().getName();
                }
        }

        try {
            // Qualifiers and subpath are always left out.
            return Optional.of(new PackageURL(traits.getType().getName(), namespace, name, version, null, null));
        } catch (MalformedPackageURLException e) {
            // An invalid combination is logged at debug level only and then skipped.
            LOG.debug("Cannot build purl of type [{}] for [{}]: {}", traits, details, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Strips a package file extension and the separator left between name and version by the
     * artifact id derivation (e.g. "lodash@" from "lodash@4.17.21", "Newtonsoft.Json." from
     * "Newtonsoft.Json.13.0.3.nupkg").
     */
    private static String packageName(String name) {
        if (name == null) {
            return null;
        }
        String result = name.trim();
        // Matching ignores case, and at most one extension is removed, so "foo.JAR" becomes "foo".
        for (String extension : PACKAGE_FILE_EXTENSIONS) {
            if (result.toLowerCase(Locale.ROOT).endsWith(extension)) {
                result = result.substring(0, result.length() - extension.length());
                break;
            }
        }
        // Separators are stripped repeatedly, so "name-_" becomes "name". A name made only of
        // separators becomes empty, which the caller treats as no name.
        while (result.endsWith("@") || result.endsWith("-") || result.endsWith("_") || result.endsWith(".")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
