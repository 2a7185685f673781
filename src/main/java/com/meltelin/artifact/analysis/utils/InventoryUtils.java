package com.meltelin.artifact.analysis.utils;

import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.LicenseData;

/**
 * Inventory helpers of the analysis. License lists are written as <code>A, B</code> (all apply);
 * alternatives are combined as <code>A + B</code>. Methods that need the terms metadata use the
 * one passed to {@link #initialize(NormalizationMetaData)}.
 */
public class InventoryUtils {

    /** Separator of licenses in a license list. */
    public static final String LICENSE_SEPARATOR = ", ";

    /** Separator of alternative licenses (options) within one license entry. */
    public static final String OPTION_SEPARATOR = " + ";

    /** Prefixes of the artifact attributes that refer to an asset (column per asset). */
    private static final List<String> ASSET_ID_PREFIXES = Arrays.asList("AID-", "EID-", "CID-", "IID-");

    /** Attributes that identify or locate an artifact; they are never taken over from a reference. */
    private static final Set<String> NON_INHERITED_ATTRIBUTES = new HashSet<>(Arrays.asList(
            Artifact.Attribute.ID.getKey(),
            Artifact.Attribute.CHECKSUM.getKey(),
            Artifact.Attribute.ROOT_PATHS.getKey(),
            Artifact.Attribute.ARCHIVE_PATH.getKey(),
            Artifact.Attribute.ANALYSIS_PATH.getKey(),
            "Path in Asset"));

    /** A version in an id: after '-', '_' or '@', starting with a digit, before file extensions. */
    private static final Pattern ID_VERSION_PATTERN =
            Pattern.compile("^(.*?)[-_@](\\d[\\w.+-]*?)((\\.[A-Za-z][A-Za-z0-9]*)*)$");

    /**
     * Static and shared by every caller in the JVM, and null until initialize is called.
     * insertLicenseDataForCanonicalNames treats null as no metadata, while removeMarkers takes its
     * metadata as a parameter instead.
     */
    protected static NormalizationMetaData NORMALIZATION_META_DATA;

    /**
     * Only static members. The protected constructor still lets subclasses exist.
     */
    protected InventoryUtils() {
    }

    public static void initialize(NormalizationMetaData normalizationMetaData) {
        NORMALIZATION_META_DATA = normalizationMetaData;
    }

    public static NormalizationMetaData getNormalizationMetaData() {
        return NORMALIZATION_META_DATA;
    }

    /**
     * Reads every inventory file below the directory matching the include pattern(s) (ant-style,
     * comma-separated) and merges them into one inventory.
     */
    public static Inventory readInventory(File baseDir, String includes) throws IOException {
        // Fully qualified because the core class with the same simple name would otherwise clash
        // with this one.
        return org.meltelin.core.inventory.InventoryUtils.readInventory(baseDir, includes);
    }

    /**
     * Splits a license list into its licenses. Licenses are separated by ',' outside of brackets
     * (so <code>GPL (or any later version, with exceptions)</code> stays one license); parts are
     * trimmed, empty parts dropped.
     *
     * @param license     the license list; null gives an empty list
     * @param reorder     order the options of each entry combined with " + " alphabetically (so
     *                    "B + A" and "A + B" give the same entry)
     * @param keepOptions keep entries combined with " + " as one entry; otherwise each option is an
     *                    entry of its own
     * @return the licenses in the order of the list
     */
    public static List<String> tokenizeLicense(String license, boolean reorder, boolean keepOptions) {
        final List<String> result = new ArrayList<>();
        if (license == null) {
            return result;
        }

        // Entries are split on "," alone, so "A,B" splits like "A, B". Each entry is then split on
        // " + ", which needs the spaces, so "A+B" stays one option.
        for (String entry : splitOutsideBrackets(license, ",")) {
            final List<String> options = splitOutsideBrackets(entry, OPTION_SEPARATOR);
            if (options.isEmpty()) {
                continue;
            }
            if (keepOptions) {
                if (reorder && options.size() > 1) {
                    // String order is case-sensitive and uppercase sorts before lowercase, so "b +
                    // A" becomes "A + b".
                    options.sort(String::compareTo);
                    result.add(String.join(OPTION_SEPARATOR, options));
                } else {
                    // With reorder, "B  +  A" is rebuilt as "A + B". Without reorder, or with a
                    // single option, the trimmed original text is kept, extra spaces included.
                    result.add(entry.trim());
                }
            } else {
                // Each option becomes its own entry: "A + B, C" gives ["A", "B", "C"].
                result.addAll(options);
            }
        }
        return result;
    }

    private static List<String> splitOutsideBrackets(String string, String separator) {
        final List<String> parts = new ArrayList<>();
        // Separators count only at bracket depth 0, so "A (x, y), B" gives ["A (x, y)", "B"]. An
        // unclosed "(" keeps the rest of the string as one part.
        int depth = 0;
        int start = 0;
        for (int i = 0; i < string.length(); i++) {
            final char c = string.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                // Clamped at 0 so that a stray ")" does not make later separators count as
                // bracketed.
                depth = Math.max(0, depth - 1);
            } else if (depth == 0 && string.startsWith(separator, i)) {
                addTrimmed(parts, string.substring(start, i));
                start = i + separator.length();
                // Resumes right after the separator, because the loop's i++ moves i from start - 1
                // to start.
                i = start - 1;
            }
        }
        // This is the tail after the last separator, or the whole string when none was found.
        // addTrimmed drops blank parts.
        addTrimmed(parts, string.substring(start));
        return parts;
    }

    private static void addTrimmed(List<String> parts, String part) {
        final String trimmed = part.trim();
        if (!trimmed.isEmpty()) {
            parts.add(trimmed);
        }
    }

    /**
     * Joins the licenses into a license list (", " separated) in the order given.
     *
     * @return the license list; null if there is no license
     */
    public static String joinLicenses(Collection<String> licenses) {
        if (licenses == null) {
            return null;
        }
        final String joined = licenses.stream()
                .filter(StringUtils::hasText)
                .map(String::trim)
                .collect(Collectors.joining(LICENSE_SEPARATOR));
        // Empty input, or input with only blank names, gives null rather than an empty string.
        return joined.isEmpty() ? null : joined;
    }

    /**
     * Removes the markers (terms of type "marker") from the list.
     */
    public static void removeMarkers(List<String> licenses, NormalizationMetaData normalizationMetaData) {
        if (licenses == null || normalizationMetaData == null) {
            return;
        }
        // Removes in place, so the list must be mutable. A name without terms metadata is kept.
        licenses.removeIf(name -> {
            final TermsMetaData termsMetaData = normalizationMetaData.getTermsMetaData(name);
            return termsMetaData != null && "marker".equalsIgnoreCase(termsMetaData.getType());
        });
    }

    /**
     * Adds a license data entry for each name that has none yet in the inventory. With terms
     * metadata for the name the entry takes its canonical name, SPDX identifier (as id),
     * represented-as name and type; a name without terms metadata is added with the name as
     * canonical name only.
     */
    public static void insertLicenseDataForCanonicalNames(Set<String> canonicalNames, Inventory inventory) {
        // Existing entries are matched by canonical name only.
        final Set<String> existing = new HashSet<>();
        for (LicenseData licenseData : inventory.getLicenseData()) {
            existing.add(licenseData.get(LicenseData.Attribute.CANONICAL_NAME));
        }

        // sorted, so that the entries are added in a stable order
        final Set<String> names = canonicalNames.stream().filter(StringUtils::hasText)
                .collect(Collectors.toCollection(TreeSet::new));
        for (String name : names) {
            final TermsMetaData termsMetaData = NORMALIZATION_META_DATA == null ? null : NORMALIZATION_META_DATA.getTermsMetaData(name);
            // An input name may be an alias. The duplicate check uses the canonical name, so two
            // aliases of one license add a single entry.
            final String canonicalName = termsMetaData != null && termsMetaData.getCanonicalName() != null
                    ? termsMetaData.getCanonicalName() : name;
            if (existing.contains(canonicalName)) {
                continue;
            }

            final LicenseData licenseData = new LicenseData();
            licenseData.set(LicenseData.Attribute.CANONICAL_NAME, canonicalName);
            if (termsMetaData != null) {
                licenseData.set(LicenseData.Attribute.ID, termsMetaData.getSpdxIdentifier());
                licenseData.set(LicenseData.Attribute.REPRESENTED_AS, termsMetaData.getRepresentedAs());
                licenseData.set("Type", termsMetaData.getType());
            }
            inventory.getLicenseData().add(licenseData);
            // Recorded right away, so a later name that maps to the same canonical name is
            // skipped.
            existing.add(canonicalName);
        }
    }

    /**
     * Fills missing versions and component names of the artifacts from their ids: a version is
     * taken from an id such as <code>name-1.2.3.jar</code>; the component name is the artifact id
     * (the id up to the version).
     */
    public static void deriveComponentNamesAndVersions(Inventory inventory) {
        for (Artifact artifact : inventory.getArtifacts()) {
            final String id = artifact.getId();
            if (!StringUtils.hasText(id)) {
                continue;
            }

            if (!StringUtils.hasText(artifact.getVersion())) {
                final Matcher matcher = ID_VERSION_PATTERN.matcher(id);
                // The lazy first group takes the shortest prefix whose separator is followed by a
                // digit and whose remainder ends in extensions. So "commons-io-2.11.0.jar" gives
                // "2.11.0", "x-1.0.tar.gz" gives "1.0" and "lib-1.0-SNAPSHOT.jar" gives
                // "1.0-SNAPSHOT". A non-empty name is required, so "-1.0.jar" yields no version.
                if (matcher.matches() && !matcher.group(1).isEmpty()) {
                    artifact.setVersion(matcher.group(2));
                }
            }

            if (!StringUtils.hasText(artifact.getComponent())) {
                artifact.deriveArtifactId();
                String component = artifact.getArtifactId();
                if (StringUtils.hasText(component)) {
                    // an artifact id keeps the separator before the version (e.g. "lodash@")
                    while (component.endsWith("-") || component.endsWith("_") || component.endsWith("@")) {
                        // Strips every trailing separator, so "name-_" becomes "name".
                        component = component.substring(0, component.length() - 1);
                    }
                    if (!component.isEmpty()) {
                        artifact.setComponent(component);
                    }
                }
            }
        }
    }

    /**
     * Takes over the information of the matching reference artifact (by id and checksum, else by
     * id, else by wildcard id) for every attribute the artifact has no value for. Identifying and
     * locating attributes, asset columns and a wildcard version "*" are not taken over.
     */
    public static void inheritInformationFromReferenceInventory(Inventory inventory, InventorySearch referenceInventorySearch) {
        for (Artifact artifact : inventory.getArtifacts()) {
            // Strictest lookup first: id with checksum, then plain id, then the longest matching
            // wildcard id.
            Artifact reference = referenceInventorySearch.findArtifactByIdAndChecksum(artifact);
            if (reference == null) {
                reference = referenceInventorySearch.findArtifactById(artifact);
            }
            if (reference == null) {
                reference = referenceInventorySearch.findArtifactWildcardMatchingId(artifact);
            }
            // Skips an artifact that is found as its own reference, as when an inventory is
            // searched against itself.
            if (reference == null || reference == artifact) {
                continue;
            }

            for (String attribute : reference.getAttributes()) {
                if (NON_INHERITED_ATTRIBUTES.contains(attribute) || isAssetId(attribute)) {
                    continue;
                }
                // Existing values win, and only blank attributes are filled.
                if (StringUtils.hasText(artifact.get(attribute))) {
                    continue;
                }

                final String value = reference.get(attribute);
                if (!StringUtils.hasText(value)) {
                    continue;
                }
                // "*" marks a wildcard reference version. Without this check it would be copied as
                // if it were a real version.
                if (Artifact.Attribute.VERSION.getKey().equals(attribute) && "*".equals(value.trim())) {
                    continue;
                }

                // The value is copied untrimmed. Only the "*" check above trims it.
                artifact.set(attribute, value);
            }
        }
    }

    /**
     * @return the names of all attributes of the artifacts
     */
    public static Set<String> collectArtifactAttributes(Inventory inventory) {
        // Insertion order keeps the attributes in the order they are first seen.
        final Set<String> attributes = new LinkedHashSet<>();
        for (Artifact artifact : inventory.getArtifacts()) {
            attributes.addAll(artifact.getAttributes());
        }
        return attributes;
    }

    /**
     * Removes every artifact attribute whose name starts with the prefix.
     */
    public static void removeArtifactAttributeStartingWith(Inventory inventory, String prefix) {
        for (Artifact artifact : inventory.getArtifacts()) {
            for (String attribute : artifact.getAttributes()) {
                if (attribute.startsWith(prefix)) {
                    artifact.set(attribute, null);
                }
            }
        }
    }

    /**
     * @return true if the attribute name is an asset id (asset column in the artifacts sheet)
     */
    public static boolean isAssetId(String attribute) {
        if (attribute == null) {
            return false;
        }
        // The prefix match is case-sensitive, so "aid-x" is not an asset id.
        for (String prefix : ASSET_ID_PREFIXES) {
            if (attribute.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the asset ids used as attribute names by the artifacts
     */
    public static Set<String> collectAssetIdsFromArtifacts(Inventory inventory) {
        final Set<String> assetIds = new LinkedHashSet<>();
        for (String attribute : collectArtifactAttributes(inventory)) {
            if (isAssetId(attribute)) {
                assetIds.add(attribute);
            }
        }
        return assetIds;
    }

    /**
     * @return the asset ids of the asset metadata entries
     */
    public static Set<String> collectAssetIdsFromAssetMetaData(Inventory inventory) {
        final Set<String> assetIds = new LinkedHashSet<>();
        for (AssetMetaData assetMetaData : inventory.getAssetMetaData()) {
            final String assetId = assetMetaData.get(AssetMetaData.Attribute.ASSET_ID);
            if (StringUtils.hasText(assetId)) {
                assetIds.add(assetId);
            }
        }
        return assetIds;
    }

    /**
     * Removes the asset column of the given asset from the artifacts, license data and asset
     * metadata of the inventory.
     */
    public static void removeAssetAttribute(String assetId, Inventory inventory) {
        removeAttribute(assetId, inventory.getArtifacts());
        removeAttribute(assetId, inventory.getLicenseData());
        removeAttribute(assetId, inventory.getAssetMetaData());
    }

    private static void removeAttribute(String attribute, Collection<? extends AbstractModelBase> items) {
        for (AbstractModelBase item : items) {
            item.set(attribute, null);
        }
    }

    /**
     * Removes the assets (asset metadata) and every asset column referring to an asset.
     */
    public static void removeAssetsAndReferences(Inventory inventory) {
        final Set<String> assetIds = collectAssetIdsFromAssetMetaData(inventory);
        // Union of both sources, so asset columns that have no metadata entry are removed too.
        assetIds.addAll(collectAssetIdsFromArtifacts(inventory));
        for (String assetId : assetIds) {
            removeAttribute(assetId, inventory.getArtifacts());
            removeAttribute(assetId, inventory.getLicenseData());
        }
        // Cleared last, because the ids above are read from it.
        inventory.getAssetMetaData().clear();
    }

    /**
     * Derives the asset id of an artifact that stands for an asset: <code>AID-</code> followed by
     * the id and, where known, <code>-</code> and the checksum.
     *
     * @return the asset id; null if the artifact has no id
     */
    public static String deriveAssetIdFromArtifact(Artifact artifact) {
        final String id = artifact.getId();
        if (!StringUtils.hasText(id)) {
            return null;
        }
        final String checksum = artifact.getChecksum();
        if (StringUtils.hasText(checksum)) {
            // Uses getChecksum only, without the "Checksum (MD5)" fallback used in
            // InventorySearch: id "lib.jar" with checksum "c1" gives "AID-lib.jar-c1".
            return "AID-" + id + "-" + checksum;
        }
        return "AID-" + id;
    }

}
