package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.workbench.ProjectInventoryFilter;
import com.meltelin.flow.common.AbstractFlow;
import com.meltelin.resource.InventoryResource;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.ReportData;

/**
 * Attaches a license overview to an inventory as its report data (sheet {@code Report Data}): one
 * row per license in use ({@code Id} the license, {@value #KEY_ARTIFACTS} the number of artifacts
 * carrying it) and, if any, one row {@value #ID_NO_LICENSE} for the artifacts without a license.
 * The licenses of an artifact are those of its {@code Aggregate Licenses} where set (the report
 * executors fill it), else those of its {@code License}; options ("A + B") count as one entry.
 * Report data attached before is replaced.
 */
public class AttachReportFlow extends AbstractFlow {

    public static final String KEY_ARTIFACTS = "Artifacts";

    public static final String ID_NO_LICENSE = "(no license)";

    public void attachReport(InventoryResource inventoryResource) {
        final Inventory inventory = inventoryResource.getInventory();

        // A TreeMap makes the report rows come out in license order.
        final Map<String, Integer> artifactsPerLicense = new TreeMap<>();
        int artifactsWithoutLicense = 0;
        for (Artifact artifact : inventory.getArtifacts()) {
            // A blank aggregate falls back to the curated license, so artifacts not yet run
            // through the report executors are still counted.
            String licenses = artifact.get(ProjectInventoryFilter.KEY_AGGREGATE_LICENSES);
            if (!StringUtils.hasText(licenses)) {
                licenses = artifact.getLicense();
            }
            // Duplicates are dropped, so an artifact counts at most once per license even if its
            // string names a license twice.
            final LinkedHashSet<String> licenseSet = new LinkedHashSet<>(InventoryUtils.tokenizeLicense(licenses, true, true));
            if (licenseSet.isEmpty()) {
                artifactsWithoutLicense++;
            }
            for (String license : licenseSet) {
                artifactsPerLicense.merge(license, 1, Integer::sum);
            }
        }

        // Clearing first means repeated calls replace the rows instead of adding to them.
        inventory.getReportData().clear();
        artifactsPerLicense.forEach((license, count) -> inventory.getReportData().add(reportData(license, count)));
        // The no-license row is added only when its count is above zero, and always after the
        // sorted license rows.
        if (artifactsWithoutLicense > 0) {
            inventory.getReportData().add(reportData(ID_NO_LICENSE, artifactsWithoutLicense));
        }
    }

    private static ReportData reportData(String id, int artifactCount) {
        final ReportData reportData = new ReportData();
        reportData.set(ReportData.Attribute.ID, id);
        reportData.set(KEY_ARTIFACTS, String.valueOf(artifactCount));
        return reportData;
    }
}
