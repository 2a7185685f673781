package com.meltelin.artifact.enrichment;

import com.meltelin.artifact.enrichment.other.ThreatEnrichment;

/**
 * The id of each enricher as used in the configuration of the enrichment goal: the name of the
 * enricher's configuration element and its entry in the enrichment order.
 */
public enum EnrichmentIds {

    /**
     * The id string is the enricher's configuration element name and its entry in the enrichment
     * order; the class links it back to the enricher for lookups.
     */
    THREAT_ENRICHMENT("threatEnrichment", ThreatEnrichment.class);

    public final String id;

    private final Class<? extends InventoryEnricher> enricherClass;

    EnrichmentIds(String id, Class<? extends InventoryEnricher> enricherClass) {
        this.id = id;
        this.enricherClass = enricherClass;
    }

    /**
     * @return the id of the enricher class, null if the class is not registered
     */
    public static EnrichmentIds fromEnricherClass(Class<?> enricherClass) {
        // Matching uses exact class equality, so a subclass of a registered enricher is not found
        // and yields null.
        for (EnrichmentIds candidate : values()) {
            if (candidate.enricherClass.equals(enricherClass)) {
                return candidate;
            }
        }
        return null;
    }
}
