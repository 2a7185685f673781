/*
 * Describes a document as an ordered list of parts, built from a raw map, and checks it by
 * delegating to each part. allValid needs every part to pass, which holds trivially when there are
 * no parts. checkIntegrity merges the invalid references of all parts into one result.
 */
package com.meltelin.artifact.analysis.asset.descriptor.model;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@Builder
@Value
public class DocumentRef implements References {

    String type;
    String identifier;

    @Singular
    List<DocumentPartRef> parts;

    Map<String, String> params;

    String language;

    @Override
    public boolean allValid(InventoryCollector collector) {
        return parts.stream().allMatch(part -> part.allValid(collector));
    }

    @Override
    public CheckResult checkIntegrity(InventoryCollector collector) {
        List<CheckResult> results = parts.stream()
                .map(part -> part.checkIntegrity(collector))
                .collect(Collectors.toList());
        // Collected into a set, so a reference flagged by several parts is reported once.
        Set<String> invalidReferences = results.stream()
                .flatMap(result -> result.invalidReferences().stream())
                .collect(Collectors.toSet());
        return new CheckResult(invalidReferences);
    }

    public static DocumentRef from(String identifier, Map<String, Object> map) {
        DocumentRefBuilder builder = DocumentRef.builder();
        builder.identifier(identifier);
        builder.type((String) map.get("type"));
        builder.language((String) map.get("language"));
        builder.params((Map<String, String>) map.get("params"));

        final Object partsObj = map.get("parts");

        if (partsObj instanceof Map) {
            // Parts come from a map keyed by part identifier. Copying into a LinkedHashMap keeps
            // the source map's iteration order, so the parts list follows it. A missing or non-Map
            // "parts" value leaves the document with no parts.
            final Map<String, Object> partsMap = new LinkedHashMap<>((Map<String, Object>) partsObj);
            for (final Map.Entry<String, Object> entry : partsMap.entrySet()) {
                final String partIdentifier = entry.getKey();
                final Map<String, Object> partMap = (Map<String, Object>) entry.getValue();
                builder.part(DocumentPartRef.from(partIdentifier, partMap));
            }
        }

        return builder.build();
    }

}
