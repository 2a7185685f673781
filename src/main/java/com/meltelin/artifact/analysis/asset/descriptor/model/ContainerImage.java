package com.meltelin.artifact.analysis.asset.descriptor.model;

import lombok.Builder;
import lombok.Value;

import java.util.Map;

/**
 * A container image of the asset. Its identifier names the inventory produced by scanning the
 * image, so it counts as an input inventory.
 */
@Builder
@Value
public class ContainerImage implements Collectable {

    String identifier;

    /** Optional display label; may be null. */
    String label;

    @Override
    public void collect(InventoryCollector collector) {
        // Only the identifier is collected; the label plays no part in reference checks.
        collector.addInputReference(identifier);
    }

    /**
     * Missing keys become null fields. A value that is not a String throws ClassCastException.
     */
    public static ContainerImage from(String identifier, Map<String, Object> map) {
        // The map must not be null; the parser passes an empty map for an entry with no value.
        return ContainerImage.builder()
                .identifier(identifier)
                .label((String) map.get("label"))
                .build();
    }

}
