package com.meltelin.artifact.analysis.asset.descriptor.model;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A unit of the asset (a deployable part) built from container images. Its identifier names the
 * inventory merged from the inventories of its images, so it counts as a computed inventory.
 */
@Builder
@Value
public class Unit implements Collectable {

    String identifier;

    /**
     * A repeated label collapses into one entry; images is a list, so a repeated image stays
     * twice.
     */
    @Singular
    Set<String> labels;

    /** Identifiers of the container images the unit consists of. */
    @Singular
    List<String> images;

    @Override
    public void collect(InventoryCollector collector) {
        // Only the unit's identifier is collected; its image list is not checked against the
        // images of the descriptor here.
        collector.addComputedReference(identifier);
    }

    /**
     * Missing or non-list {@code labels}/{@code images} stay empty. An element that is not a String
     * throws ClassCastException.
     */
    public static Unit from(String identifier, Map<String, Object> map) {
        final UnitBuilder builder = Unit.builder().identifier(identifier);
        // A missing or scalar value is skipped silently, while a list element of the wrong type
        // fails.
        if (map.get("labels") instanceof List) {
            for (Object label : (List<?>) map.get("labels")) {
                builder.label((String) label);
            }
        }
        if (map.get("images") instanceof List) {
            for (Object image : (List<?>) map.get("images")) {
                builder.image((String) image);
            }
        }
        return builder.build();
    }

}
