package org.meltelin.core.inventory;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's inventory library (outside code that cannot be had): merging
 * inventories into a target inventory.
 */
public class InventoryMergeUtils {

    /**
     * Merges the inventories into the target, in list order. An artifact with the id and checksum
     * of a target artifact fills that artifact's empty attributes (see
     * {@link Artifact#merge(Artifact)}); any other artifact is added as a copy. The rows of the
     * further sheets are added as they are.
     */
    public void mergeInventories(List<Inventory> sourceInventories, Inventory targetInventory) {
        final Map<List<String>, Artifact> targetArtifacts = new HashMap<>();
        for (Artifact artifact : targetInventory.getArtifacts()) {
            targetArtifacts.putIfAbsent(keyOf(artifact), artifact);
        }
        for (Inventory source : sourceInventories) {
            if (source == null) {
                continue;
            }
            for (Artifact artifact : source.getArtifacts()) {
                final Artifact match = targetArtifacts.get(keyOf(artifact));
                if (match != null) {
                    match.merge(artifact);
                } else {
                    final Artifact copy = new Artifact(artifact);
                    targetInventory.getArtifacts().add(copy);
                    targetArtifacts.put(keyOf(copy), copy);
                }
            }
            targetInventory.getLicenseData().addAll(source.getLicenseData());
            targetInventory.getLicenseMetaData().addAll(source.getLicenseMetaData());
            targetInventory.getAssetMetaData().addAll(source.getAssetMetaData());
            targetInventory.getInventoryInfo().addAll(source.getInventoryInfo());
            targetInventory.getReportData().addAll(source.getReportData());
            targetInventory.getAdvisoryMetaData().addAll(source.getAdvisoryMetaData());
            for (String context : source.getVulnerabilityMetaDataContexts()) {
                targetInventory.getVulnerabilityMetaData(context).addAll(source.getVulnerabilityMetaData(context));
            }
        }
    }

    private static List<String> keyOf(Artifact artifact) {
        return Arrays.asList(artifact.getId(), artifact.getChecksum());
    }
}
