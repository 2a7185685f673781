/*
 * Describes one document part, built from a raw key-value map, together with the inventory entries
 * it draws on. Both checks reduce the inventories to the set of their inventoryRef values, so
 * duplicates collapse and an empty list gives an empty set. allValid passes if the whole set
 * passes either the collector's input test or its computed test. checkIntegrity instead chains the
 * collector's two filters and reports whatever remains.
 */
package com.meltelin.artifact.analysis.asset.descriptor.model;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@Builder
@Value
public class DocumentPartRef implements References {

    String type;
    String identifier;

    @Singular
    List<DocumentPartInventory> inventories;

    Map<String, String> params;

    String language;

    @Override
    public boolean allValid(InventoryCollector collector) {
        Set<String> collect = inventories.stream()
                .map(DocumentPartInventory::getInventoryRef)
                .collect(Collectors.toSet());
        return collector.allInputsValid(collect) || collector.allComputedValid(collect);
    }

    @Override
    public CheckResult checkIntegrity(InventoryCollector collector) {
        Set<String> collect = inventories.stream()
                .map(DocumentPartInventory::getInventoryRef)
                .collect(Collectors.toSet());
        Set<String> invalidComputedReferences = collector.invalidComputedReferences(collect);
        // Only the computed filter's output reaches the input filter, so this second call decides
        // the final list of invalid references.
        Set<String> invalidReferences = collector.invalidInputReferences(invalidComputedReferences);
        return new CheckResult(invalidReferences);
    }

    @Builder
    @Value
    public static class DocumentPartInventory {

        String inventoryRef;
        String assetName;
        String assetVersion;
        String referenceInventory;

        private static DocumentPartInventory from(Map<String, Object> map) {
            return DocumentPartInventory
                    .builder()
                    .inventoryRef((String) map.get("inventoryRef"))
                    .assetName((String) map.get("assetName"))
                    .assetVersion((String) map.get("assetVersion"))
                    .referenceInventory((String) map.get("referenceInventory"))
                    .build();
        }

    }

    /**
     * Reads type, params and language by key and casts them, and missing keys leave those fields
     * null. Each map in an "inventories" list becomes one inventory: for example, [{inventoryRef:
     * inv-a}] yields one entry whose other three fields are null. If the key is absent or its
     * value is not a List, inventories stays empty.
     */
    public static DocumentPartRef from(String identifier, Map<String, Object> map) {
        DocumentPartRefBuilder builder = DocumentPartRef.builder();
        builder.identifier(identifier);
        builder.type((String) map.get("type"));
        builder.params((Map<String, String>) map.get("params"));
        builder.language((String) map.get("language"));

        final Object inventoriesObj = map.get("inventories");

        if (inventoriesObj instanceof List) {
            final List<Map<String, Object>> inventories = (List<Map<String, Object>>) inventoriesObj;
            for (Map<String, Object> inventoryMap : inventories) {
                builder.inventory(DocumentPartInventory.from(inventoryMap));
            }
        }

        return builder.build();
    }

}
