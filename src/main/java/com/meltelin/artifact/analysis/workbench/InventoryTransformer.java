package com.meltelin.artifact.analysis.workbench;

import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.util.ArrayList;
import java.util.List;

import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.LicenseMetaData;

/**
 * Brings license names to the current canonical names of the terms metadata. A name is looked up
 * as canonical name, then as any other name of a term (SPDX identifier, alternative name), then as
 * a former canonical name. Names no term knows are kept as they are.
 */
public class InventoryTransformer {

    /**
     * A null value is accepted; every method then leaves all names as they are.
     */
    private final NormalizationMetaData normalizationMetaData;

    public InventoryTransformer(NormalizationMetaData normalizationMetaData) {
        this.normalizationMetaData = normalizationMetaData;
    }

    /**
     * Updates the license names of the artifacts ({@code License}, {@code Aggregate Licenses})
     * and of the license notices ({@code License}, {@code License in Effect}), so that artifacts
     * and their notices keep matching. Lists and options ("A, B + C") keep their structure; a
     * value is only rewritten if a name in it changes.
     */
    public void updateCanonicalNamesInInventory(Inventory inventory) {
        if (normalizationMetaData == null) {
            return;
        }

        for (Artifact artifact : inventory.getArtifacts()) {
            updateLicenseAttribute(artifact, Artifact.Attribute.LICENSE.getKey());
            updateLicenseAttribute(artifact, ProjectInventoryFilter.KEY_AGGREGATE_LICENSES);
        }
        for (LicenseMetaData licenseMetaData : inventory.getLicenseMetaData()) {
            updateLicenseAttribute(licenseMetaData, LicenseMetaData.Attribute.LICENSE.getKey());
            updateLicenseAttribute(licenseMetaData, LicenseMetaData.Attribute.LICENSE_IN_EFFECT.getKey());
        }
    }

    /**
     * Maps every license of the list to its current canonical name.
     *
     * @return a new, modifiable list in the order of the given one
     */
    public List<String> transformLicenses(List<String> licenses) {
        final List<String> transformed = new ArrayList<>();
        // A null list gives an empty list, not null.
        if (licenses == null) {
            return transformed;
        }
        for (String license : licenses) {
            transformed.add(toCanonicalName(license));
        }
        return transformed;
    }

    private void updateLicenseAttribute(AbstractModelBase model, String key) {
        final String value = model.get(key);
        if (value == null) {
            return;
        }

        boolean changed = false;
        final List<String> entries = new ArrayList<>();
        // The value is split twice, first into list entries and then each entry into its options.
        // So "A, B + C" maps A, B and C one by one and is rejoined with the same separators.
        for (String entry : InventoryUtils.tokenizeLicense(value, false, true)) {
            final List<String> options = InventoryUtils.tokenizeLicense(entry, false, false);
            final List<String> canonicalOptions = transformLicenses(options);
            // Token lists are compared rather than strings, so a value whose names are all current
            // is never rewritten, even if rejoining would alter its spacing.
            changed |= !options.equals(canonicalOptions);
            entries.add(String.join(InventoryUtils.OPTION_SEPARATOR, canonicalOptions));
        }
        if (changed) {
            model.set(key, InventoryUtils.joinLicenses(entries));
        }
    }

    private String toCanonicalName(String name) {
        if (normalizationMetaData == null || name == null) {
            return name;
        }

        // The first hit wins. Former canonical names are tried last, so a name a term uses now
        // wins over a name another term used before.
        TermsMetaData termsMetaData = normalizationMetaData.getTermsMetaData(name);
        if (termsMetaData == null) {
            termsMetaData = normalizationMetaData.findTermsMetaData(name);
        }
        if (termsMetaData == null) {
            termsMetaData = normalizationMetaData.findUsingCanonicalNameInHistory(name);
        }
        return termsMetaData == null ? name : termsMetaData.getCanonicalName();
    }
}
