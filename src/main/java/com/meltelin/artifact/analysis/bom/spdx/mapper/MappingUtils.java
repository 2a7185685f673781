package com.meltelin.artifact.analysis.bom.spdx.mapper;

import com.meltelin.artifact.analysis.utils.InventoryUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Inventory;

/**
 * Helpers for mapping inventories to SPDX documents.
 */
public final class MappingUtils {

    private MappingUtils() {
    }

    /**
     * Maps each asset that an artifact of the inventory stands for (the asset id derived from the
     * artifact equals the asset's id) to that artifact; such an asset is exported as the artifact's
     * package.
     */
    public static Map<AssetMetaData, Artifact> getAssetToArtifactMap(Inventory inventory) {
        final Map<String, Artifact> artifactByDerivedAssetId = new LinkedHashMap<>();
        for (Artifact artifact : inventory.getArtifacts()) {
            final String assetId = InventoryUtils.deriveAssetIdFromArtifact(artifact);
            if (assetId != null) {
                // When several artifacts derive the same asset id, the first in inventory order is
                // kept. Artifacts that derive no id are skipped.
                artifactByDerivedAssetId.putIfAbsent(assetId, artifact);
            }
        }
        final Map<AssetMetaData, Artifact> assetToArtifact = new LinkedHashMap<>();
        for (AssetMetaData asset : inventory.getAssetMetaData()) {
            // Assets without a matching artifact are left out. Several assets with the same asset
            // id each map to that one artifact, kept in inventory order.
            final Artifact artifact = artifactByDerivedAssetId.get(asset.get(AssetMetaData.Attribute.ASSET_ID));
            if (artifact != null) {
                assetToArtifact.put(asset, artifact);
            }
        }
        return assetToArtifact;
    }
}
