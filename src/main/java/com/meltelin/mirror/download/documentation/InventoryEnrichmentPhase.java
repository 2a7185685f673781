package com.meltelin.mirror.download.documentation;

/**
 * The phases of an inventory enrichment, in the order they run.
 */
public enum InventoryEnrichmentPhase {
    /**
     * With a single constant, every annotated enricher must name this phase.
     */
    VULNERABILITY_PRIORITIZATION
}
