/*
 * Builds the inventory's license data from the licenses of its artifacts. collectArtifactLicenses
 * gathers the license names of one artifact. addLicenseData gathers the names for all artifacts
 * and resolves them against the inherited NORMALIZATION_META_DATA, following represented-as links,
 * and can fail on names it cannot resolve. It then inserts license data for the names and marks
 * each entry with the types and asset columns of the artifacts that use it. Last, it adds derived
 * entries for "or any later version" licenses that have no plain counterpart.
 * NORMALIZATION_META_DATA must be initialised before addLicenseData is called.
 */
package com.meltelin.artifact.analysis.workbench;

import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.LicenseData;

/**
 * Extend {@link InventoryUtils} with workbench related functionality.
 */
public class WorkbenchUtils extends InventoryUtils {

    /**
     * Combines the tokenised license field with the inventory's effective licenses. The derived
     * and mapped license columns are read only when both of those are empty and
     * includeDerivedLicenses is set.
     */
    private static Set<String> collectArtifactLicenses(Inventory projectInventory, Artifact artifact, boolean includeDerivedLicenses) {
        final Set<String> artifactLicenseSet = new HashSet<>();

        final List<String> associatedLicenses = tokenizeLicense(artifact.getLicense(), false, false);
        final List<String> effectiveLicenses = projectInventory.getEffectiveLicenses(artifact);
        artifactLicenseSet.addAll(associatedLicenses);
        artifactLicenseSet.addAll(effectiveLicenses);

        if (associatedLicenses.isEmpty() && effectiveLicenses.isEmpty() && includeDerivedLicenses) {
            artifactLicenseSet.addAll(tokenizeLicense(artifact.get("Derived Licenses"), false, true));
            artifactLicenseSet.addAll(tokenizeLicense(artifact.get("Binary Artifact - Derived Licenses"), false, true));
            artifactLicenseSet.addAll(tokenizeLicense(artifact.get("Source Artifact - Derived Licenses"), false, true));
            artifactLicenseSet.addAll(tokenizeLicense(artifact.get("Source Archive - Derived Licenses"), false, true));
            artifactLicenseSet.addAll(tokenizeLicense(artifact.get("Descriptor - Derived Licenses"), false, true));
            artifactLicenseSet.addAll(tokenizeLicense(artifact.get("Package Specified License (mapped)"), false, true));
            artifactLicenseSet.addAll(tokenizeLicense(artifact.get("Component Specified License (mapped)"), false, true));
        }

        // For any name containing " + ", its tokenised parts are added as well, and the combined
        // name is kept. They go into a separate set because adding to artifactLicenseSet while
        // iterating it would throw a ConcurrentModificationException.
        final Set<String> licenseOptions = new HashSet<>();
        for (String license : artifactLicenseSet) {
            if (license.contains(" + ")) {
                licenseOptions.addAll(tokenizeLicense(license, false, false));
            }
        }
        artifactLicenseSet.addAll(licenseOptions);

        return artifactLicenseSet;
    }

    /**
     * Defaults: missing terms metadata is tolerated and derived license columns are ignored.
     */
    public static void addLicenseData(Inventory projectInventory) {
        addLicenseData(projectInventory, false, false);
    }

    /**
     * Derived license columns are ignored.
     */
    public static void addLicenseData(Inventory projectInventory, boolean failOnMissingLicenseData) {
        addLicenseData(projectInventory, failOnMissingLicenseData, false);
    }

    public static void addLicenseData(Inventory projectInventory, boolean failOnMissingLicenseData, boolean includeDerivedLicenses) {
        if (NORMALIZATION_META_DATA == null) {
            throw new IllegalStateException("Method addLicenseData requires TermsMetaData to be initialized.");
        }

        // collect all artifact / license associations
        final Set<String> canonicalNames = new HashSet<>();
        // Keeps each artifact's set so the assignment step below reuses it instead of collecting
        // again.
        final Map<Artifact, Set<String>> artifactLicenseSetMap = new HashMap<>();
        for (Artifact artifact : projectInventory.getArtifacts()) {
            final Set<String> artifactLicenseSet = collectArtifactLicenses(projectInventory, artifact, includeDerivedLicenses);
            artifactLicenseSetMap.put(artifact, artifactLicenseSet);
            canonicalNames.addAll(artifactLicenseSet);
        }

        // remove invalid canonical names
        canonicalNames.remove("ANY");
        // The parenthesis tokens are dropped together with ANY so they never become license data
        // entries.
        canonicalNames.remove("(");
        canonicalNames.remove(")");

        final Set<String> licenseWithoutTermsMetadata = new HashSet<>();

        // Iterates over a copy because the loop adds represented-as names to canonicalNames; names
        // added this way are not resolved again in this pass. Example: X whose metadata is
        // represented as Y adds Y's canonical name.
        for (String canonicalName : new HashSet<>(canonicalNames)) {
            // check whether for a given canonical name there is a normalized metadata object
            final TermsMetaData termsMetaData = NORMALIZATION_META_DATA.getTermsMetaData(canonicalName);

            // we skip collapsing if the terms metadata object is not provided
            if (termsMetaData == null) {
                licenseWithoutTermsMetadata.add(canonicalName);
                continue;
            }

            final String representedAs = termsMetaData.getRepresentedAs();
            if (representedAs != null) {
                final TermsMetaData representedAsTermsMetaData = NORMALIZATION_META_DATA.getTermsMetaData(representedAs);
                if (representedAsTermsMetaData != null) {
                    canonicalNames.add(representedAsTermsMetaData.getCanonicalName());
                } else {
                    // A represented-as name without metadata counts as unresolved, just like an
                    // unknown canonical name.
                    licenseWithoutTermsMetadata.add(representedAs);
                }
            }
        }

        // Without the flag, unresolved names are still passed on to the insert step.
        if (!licenseWithoutTermsMetadata.isEmpty() && failOnMissingLicenseData) {
            throw new IllegalStateException("No terms metadata resolved for canonical names " + licenseWithoutTermsMetadata + ".");
        }

        // insert missing license data object here
        insertLicenseDataForCanonicalNames(canonicalNames, projectInventory);

        // Each asset id is also the name of an artifact column that holds the artifact's
        // membership value for that asset.
        final Set<String> assetIds = collectAssetIdsFromAssetMetaData(projectInventory);
        assetIds.addAll(collectAssetIdsFromArtifacts(projectInventory));

        // build map with license data
        final Map<String, LicenseData> licenseDataMap = new HashMap<>();
        // Keyed by canonical name; if two entries share a name, the later one wins.
        for (LicenseData licenseData : projectInventory.getLicenseData()) {
            String canonicalName = licenseData.get(LicenseData.Attribute.CANONICAL_NAME);
            licenseDataMap.put(canonicalName, licenseData);
        }


        // assign license properties according to license name
        for (Artifact artifact : projectInventory.getArtifacts()) {
            final Set<String> licenses = artifactLicenseSetMap.get(artifact);

            // non-empty licenses
            if (licenses != null && !licenses.isEmpty()) {

                // An artifact with an empty Type marks the column "T-generic". Example: Type
                // "module" with license L sets "T-module" to "x" on L's entry.
                final String artifactAssetId = deriveAssetIdFromArtifact(artifact);

                String type = artifact.get("Type");
                if (StringUtils.isEmpty(type)) {
                    type = "generic";
                }

                for (String license : licenses) {
                    final LicenseData ld = licenseDataMap.get(license);
                    if (ld != null) {
                        ld.set("T-" + type, "x");
                        // The artifact's value in each asset column is copied onto the license
                        // entry, so a later artifact overwrites an earlier one for the same
                        // license and asset. For the artifact's own asset, the "x" is written
                        // after the copy and so wins.
                        for (String assetId : assetIds) {
                            final String artifactInAsset = artifact.get(assetId);
                            if (StringUtils.hasText(artifactInAsset)) {
                                ld.set(assetId, artifactInAsset);
                            }

                            // set x for artifact asset
                            if (artifactAssetId != null && artifactAssetId.equals(assetId)) {
                                ld.set(artifactAssetId, "x");
                            }
                        }
                    }
                }
            }
        }

        // build a map of all existing license data with their represented as information
        final Map<String, String> licenseMap = new HashMap<>();
        // Only the keys of this map are used below, to test whether a canonical name already
        // exists.
        for (LicenseData ld : projectInventory.getLicenseData()) {
            String name = ld.get(LicenseData.Attribute.CANONICAL_NAME);
            String representedAs = ld.get(LicenseData.Attribute.REPRESENTED_AS);
            licenseMap.put(name, representedAs);
        }

        // enrich with licenses that are marked as license variant but not represented in license data yet
        List<LicenseData> addOnLicenseDataList = new ArrayList<>();
        for (LicenseData ld : projectInventory.getLicenseData()) {
            String name = ld.get(LicenseData.Attribute.CANONICAL_NAME);
            String id = ld.get(LicenseData.Attribute.ID);
            String representedAs = ld.get(LicenseData.Attribute.REPRESENTED_AS);

            // skip the ones without id; they are defined just for internal use
            if (id == null) continue;

            // Removes the phrase in each of four positions. Example: "L (or any later version)"
            // becomes "L", and "L (or any later version; x)" becomes "L (x)".
            if (name.contains("or any later version")) {

                String modifiedName = name
                        .replace(" (or any later version)", "")
                        .replace("(or any later version; ", "(")
                        .replace("; or any later version; ", "; ")
                        .replace("; or any later version)", ")");

                // A derived entry is created only when no entry with the plain name exists.
                if (!licenseMap.keySet().contains(modifiedName)) {

                    String modifiedRepresentedAs = null;
                    if (StringUtils.hasText(representedAs)) {
                        modifiedRepresentedAs = representedAs
                                .replace(" (or any later version)", "")
                                .replace("(or any later version; ", "(")
                                .replace("; or any later version; ", "; ")
                                .replace("; or any later version)", ")");
                    }

                    // Example: id "L-2.0+" gives "L-2.0". An id without "+" is left unchanged and
                    // produces no derived entry.
                    String modifiedId = id.replace("+", "");

                    if (modifiedId.equals(id)) {
                        continue;
                    }

                    // generate an add-on license data entry
                    if (!licenseDataMap.containsKey(modifiedName)) {
                        // The derived entry copies canonical name, id, represented-as and Type,
                        // and is marked "C-derived". Non-empty M-, C- and T- attributes are copied
                        // in parentheses, so a copied "x" reads "(x)".
                        final LicenseData addonLicenseData = new LicenseData();

                        addonLicenseData.set(LicenseData.Attribute.CANONICAL_NAME, modifiedName);
                        addonLicenseData.set(LicenseData.Attribute.ID, modifiedId);
                        addonLicenseData.set(LicenseData.Attribute.REPRESENTED_AS, modifiedRepresentedAs);
                        addonLicenseData.set("Type", ld.get("Type"));

                        // indicate that the entry has been derived
                        addonLicenseData.set("C-derived", "x");

                        for (String attribute : ld.getAttributes()) {
                            if (attribute.startsWith("M-")
                                    || attribute.startsWith("C-")
                                    || attribute.startsWith("T-")) {
                                final String value = ld.get(attribute);
                                if (StringUtils.notEmpty(value)) {
                                    addonLicenseData.set(attribute, "(" + value + ")");
                                }
                            }
                        }

                        // Collected separately and added after the loop, because adding to
                        // getLicenseData while iterating over it would modify the list being
                        // iterated.
                        addOnLicenseDataList.add(addonLicenseData);
                    }
                }

            }
        }
        projectInventory.getLicenseData().addAll(addOnLicenseDataList);
    }

}
