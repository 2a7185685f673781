/*
 * Enriches a project inventory in place through a fixed sequence in process: derive component
 * names and versions, merge curated reference artifacts, inherit reference information, fill or
 * clear the Aggregate Licenses attribute, use derived licenses as the license, add matching
 * curated license metadata, and post-process. Every step except the post-processing depends on one
 * of the boolean flags. The inventory is the only data the steps share, so each step sees what the
 * earlier ones wrote.
 */
package com.meltelin.artifact.analysis.workbench;

import com.meltelin.artifact.analysis.utils.InventorySearch;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.LicenseMetaData;

public class ProjectInventoryFilter {

    /**
     * Artifact attribute that aggregateLicenses writes when aggregation is on; when aggregation is
     * off, process sets it to null on every artifact.
     */
    public static final String KEY_AGGREGATE_LICENSES = "Aggregate Licenses";
    /**
     * Written as the Type of each license metadata entry taken over from the reference inventory.
     */
    public static final String TYPE_VALUE_CUSTOM = "custom";

    /**
     * By default only name/version derivation and inheritance are on; aggregation, derived
     * licenses and curation must be enabled through the setters before process is called.
     */
    private boolean enableUseDerivedLicense = false;

    private boolean enableAggregateLicense = false;

    private boolean enableInherit = true;

    private boolean enableAddComponentNameAndVersion = true;

    private boolean enableApplyCurationData = false;

    /**
     * Order matters here: aggregation runs before useDerivedLicenses, so an artifact without a
     * license first gets Aggregate Licenses from its derived-license fields and only then gets the
     * same joined value as its license. Curated license metadata is added once the licenses are
     * settled, and postProcess runs whatever the flags are.
     */
    public void process(Inventory projectInventory, Inventory referenceInventory) {

        if (enableAddComponentNameAndVersion) {
            // ensure component names and versions are known
            InventoryUtils.deriveComponentNamesAndVersions(projectInventory);
        }

        if (enableApplyCurationData) {
            // ensure curation data available
            applyCurationData(projectInventory, referenceInventory);
        }

        if (enableInherit) {
            // ensure all available inherited information added
            InventoryUtils.inheritInformationFromReferenceInventory(projectInventory,
                    new InventorySearch(referenceInventory));
        }

        if (enableAggregateLicense) {
            aggregateLicenses(projectInventory);
        } else {
            // Clearing instead of skipping means no value set earlier, for instance by the merges
            // above, stays on any artifact.
            projectInventory.getArtifacts().forEach(artifact -> artifact.set(KEY_AGGREGATE_LICENSES, null));
        }

        if (enableUseDerivedLicense) {
            useDerivedLicenses(projectInventory);
        }

        if (enableApplyCurationData) {
            applyCurationLicenseData(projectInventory, referenceInventory);
        }

        postProcess(projectInventory);
    }

    /**
     * Merge missing information from the inventory.
     *
     * @param inventory          Inventory for filtering.
     * @param referenceInventory Reference inventory for applying missing information.
     */
    private void applyCurationData(Inventory inventory, Inventory referenceInventory) {
        // Without a reference inventory nothing is merged.
        if (referenceInventory == null) return;

        final InventorySearch referenceInventorySearch = new InventorySearch(referenceInventory);
        for (Artifact artifact : inventory.getArtifacts()) {
            artifact.deriveArtifactId();

            // Lookups go from most to least specific: id plus checksum, then id alone, then a
            // wildcard id match; the first hit is used.
            Artifact referenceMatch = referenceInventorySearch.findArtifactByIdAndChecksum(artifact);
            if (referenceMatch == null) {
                referenceMatch = referenceInventorySearch.findArtifactById(artifact);
            }
            if (referenceMatch == null) {
                referenceMatch = referenceInventorySearch.findArtifactWildcardMatchingId(artifact);
            }
            if (referenceMatch != null) {
                // The clone, not referenceMatch, is blanked and merged; its root paths and Path in
                // Asset are emptied so they are not carried into the project artifact.
                Artifact referenceClone = new Artifact(referenceMatch);

                // Ensure not to inherit some parameters
                referenceClone.setRootPaths(new HashSet<>());
                referenceClone.set("Path in Asset", null);
                // A wildcard version becomes null, so the version check below is false and the
                // artifact keeps its own version: reference "*" gives null, hasText(null) is
                // false, and "1.2.3" stays.
                if ("*".equals(referenceClone.getVersion())) {
                    referenceClone.setVersion(null);
                }

                // For component, version, license and Notice Parameter, the artifact's value is
                // dropped only where the reference has text, so the merge can supply the reference
                // value; blank reference fields leave the artifact as it is.
                if (StringUtils.hasText(referenceClone.getComponent())) {
                    artifact.setComponent(null);
                }
                if (StringUtils.hasText(referenceClone.getVersion())) {
                    artifact.setVersion(null);
                }
                if (StringUtils.hasText(referenceClone.getLicense())) {
                    artifact.setLicense(null);
                }
                if (StringUtils.hasText(referenceClone.get("Notice Parameter"))) {
                    artifact.set("Notice Parameter", null);
                }

                artifact.merge(referenceClone);
            }
        }
    }

    /**
     * Each artifact that the reference inventory matches brings its license metadata entry into
     * the project inventory, marked with Type custom; without a reference inventory nothing
     * happens.
     */
    private void applyCurationLicenseData(Inventory inventory, Inventory referenceInventory) {
        if (referenceInventory == null) return;

        for (Artifact artifact : inventory.getArtifacts()) {
            artifact.deriveArtifactId();
            LicenseMetaData licenseMetaData = referenceInventory.findMatchingLicenseMetaData(artifact);
            if (licenseMetaData != null) {
                licenseMetaData.set("Type", TYPE_VALUE_CUSTOM);

                inventory.getLicenseMetaData().add(licenseMetaData);
            }
        }
    }

    /**
     * The transformer runs on the finished fields. Licenses are then shared within package groups,
     * and WorkbenchUtils adds its license data last, on top of the shared licenses.
     */
    private void postProcess(Inventory projectInventory) {
        final InventoryTransformer transformer = new InventoryTransformer(InventoryUtils.getNormalizationMetaData());
        transformer.updateCanonicalNamesInInventory(projectInventory);

        shareLicenseInPackageGroup(projectInventory);

        WorkbenchUtils.addLicenseData(projectInventory, false, true);
    }

    /**
     * Shares the license within a package group. Artifacts without license receive the license of an artifact
     * with the same package group (or the same component, if no package group is set). If several artifacts of
     * a group carry a license, the last one encountered is used.
     *
     * @param filteredInventory Inventory for filtering.
     */
    private void shareLicenseInPackageGroup(Inventory filteredInventory) {
        // The first pass maps each package group, or the component when no group is set, to a
        // license, and a later licensed artifact overwrites an earlier one. Example: A(g, MIT),
        // B(g, Apache-2.0) and C(g, none) give g the value Apache-2.0, which C receives in the
        // second pass.
        Map<String, String> packageGroupToLicenseMap = new HashMap<>();
        for (Artifact artifact : filteredInventory.getArtifacts()) {
            String packageGroup = artifact.get("Package Group");
            // fall back to the component if no package group is maintained
            if (StringUtils.isEmpty(packageGroup)) {
                packageGroup = artifact.getComponent();
            }

            final String license = artifact.getLicense();
            if (StringUtils.hasText(packageGroup) && StringUtils.hasText(license)) {
                packageGroupToLicenseMap.put(packageGroup, license);
            }
        }
        // This pass runs only after the map is complete, so an unlicensed artifact can also take a
        // license from artifacts listed after it; a group without any licensed member yields null
        // from the map.
        for (Artifact artifact : filteredInventory.getArtifacts()) {
            String packageGroup = artifact.get("Package Group");
            // fall back to the component if no package group is maintained
            if (StringUtils.isEmpty(packageGroup)) {
                packageGroup = artifact.getComponent();
            }

            final String license = artifact.getLicense();
            if (StringUtils.hasText(packageGroup) && !StringUtils.hasText(license)) {
                artifact.setLicense(packageGroupToLicenseMap.get(packageGroup));
            }
        }
    }

    /**
     * Uses the derived license as license if no license is maintained.
     *
     * @param filteredInventory Inventory for filtering.
     */
    private void useDerivedLicenses(Inventory filteredInventory) {
        // Only artifacts with an empty license change; they get the joined tokens of their
        // derived-license fields, the same value aggregation writes when it is enabled.
        for (Artifact artifact : filteredInventory.getArtifacts()) {
            if (StringUtils.isEmpty(artifact.getLicense())) {
                final Collection<String> aggregatedLicenses = aggregateLicenses(artifact);

                artifact.setLicense(InventoryUtils.joinLicenses(aggregatedLicenses));
            }
        }
    }

    private void aggregateLicenses(Inventory filteredInventory) {
        for (Artifact artifact : filteredInventory.getArtifacts()) {
            if (StringUtils.isEmpty(artifact.getLicense())) {
                final Collection<String> aggregatedLicenses = aggregateLicenses(artifact);

                artifact.set(KEY_AGGREGATE_LICENSES, InventoryUtils.joinLicenses(aggregatedLicenses));
            } else {
                artifact.set(KEY_AGGREGATE_LICENSES, artifact.getLicense());
            }
        }
    }

    private Collection<String> aggregateLicenses(Artifact artifact) {
        // A LinkedHashSet keeps first-seen order and drops repeats, so the key order below sets
        // the order of the result; a token found under Derived Licenses and again under a later
        // key appears once, at its first position.
        final LinkedHashSet<String> aggregatedLicenses = new LinkedHashSet<>();

        aggregateLicenses(artifact, "Derived Licenses", aggregatedLicenses);
        aggregateLicenses(artifact, "Package Specified License (mapped)", aggregatedLicenses);
        aggregateLicenses(artifact, "Component Specified License (mapped)", aggregatedLicenses);
        aggregateLicenses(artifact, "Binary Artifact - Derived Licenses", aggregatedLicenses);
        aggregateLicenses(artifact, "Source Artifact - Derived Licenses", aggregatedLicenses);
        aggregateLicenses(artifact, "Source Archive - Derived Licenses", aggregatedLicenses);
        aggregateLicenses(artifact, "Descriptor - Derived Licenses", aggregatedLicenses);
        return aggregatedLicenses;
    }

    private void aggregateLicenses(Artifact artifact, String key, Collection<String> aggregatedLicenses) {
        final String derivedLicense = artifact.get(key);
        // Empty or missing values add nothing; otherwise every token of the split value is added.
        if (!StringUtils.isEmpty(derivedLicense)) {
            aggregatedLicenses.addAll(InventoryUtils.tokenizeLicense(derivedLicense, true, true));
        }
    }

    /**
     * The flags are read only inside process, so a change takes effect on the next call.
     */
    public boolean isEnableUseDerivedLicense() {
        return enableUseDerivedLicense;
    }

    public void setEnableUseDerivedLicense(boolean enableUseDerivedLicense) {
        this.enableUseDerivedLicense = enableUseDerivedLicense;
    }

    public boolean isEnableAggregateLicense() {
        return enableAggregateLicense;
    }

    public void setEnableAggregateLicense(boolean enableAggregateLicense) {
        this.enableAggregateLicense = enableAggregateLicense;
    }

    public boolean isEnableInherit() {
        return enableInherit;
    }

    public void setEnableInherit(boolean enableInherit) {
        this.enableInherit = enableInherit;
    }

    public boolean isEnableAddComponentNameAndVersion() {
        return enableAddComponentNameAndVersion;
    }

    public void setEnableAddComponentNameAndVersion(boolean enableAddComponentNameAndVersion) {
        this.enableAddComponentNameAndVersion = enableAddComponentNameAndVersion;
    }

    public boolean isEnableApplyCurationData() {
        return enableApplyCurationData;
    }

    public void setEnableApplyCurationData(boolean enableApplyCurationData) {
        this.enableApplyCurationData = enableApplyCurationData;
    }
}
