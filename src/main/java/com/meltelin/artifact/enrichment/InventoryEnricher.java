package com.meltelin.artifact.enrichment;

import org.meltelin.core.inventory.processor.configuration.ProcessConfiguration;

/**
 * One step of an {@link InventoryEnrichmentPipeline}: adds information to the inventory of an
 * {@link EnrichmentSubject}, configured by its {@link ProcessConfiguration}.
 */
public abstract class InventoryEnricher {

    public abstract ProcessConfiguration getConfiguration();

    /**
     * Called with the run's shared subject. It returns nothing, so every result must be written
     * into the subject.
     */
    protected abstract void performEnrichment(EnrichmentSubject subject);
}
