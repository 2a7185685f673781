package com.meltelin.artifact.analysis.asset.descriptor.model;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import java.util.List;
import java.util.Map;

/**
 * Describes an asset: its container images (keyed by identifier, in file order), the units built
 * from them and the documents to generate. Collections are never null.
 */
@Builder
@Value
public class AssetDescriptor implements Collectable {

    @Singular
    Map<String, ContainerImage> images;

    @Singular
    List<Unit> units;

    @Singular
    List<DocumentRef> documents;

    /** Collects the inventories of all images (inputs) and units (computed). */
    @Override
    public void collect(InventoryCollector collector) {
        // Images add input references and units add computed ones; the two sets are separate, so
        // this order only fixes the order within each set.
        images.values().forEach(image -> image.collect(collector));
        units.forEach(unit -> unit.collect(collector));
    }

}
