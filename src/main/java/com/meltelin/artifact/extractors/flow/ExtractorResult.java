/*
 * Fluent holder for what ExtractorFlow.extract produces: the inventory aggregated from all
 * configurations and the directory archives were extracted into. Each stays null until its
 * from/with method is called.
 */
package com.meltelin.artifact.extractors.flow;

import java.io.File;

import org.meltelin.core.inventory.processor.model.Inventory;

public class ExtractorResult {

    private Inventory aggregatedInventory;
    private File archiveDir;

    public ExtractorResult fromInventory(Inventory aggegatedInventory) {
        this.aggregatedInventory = aggegatedInventory;
        return this;
    }

    public ExtractorResult withArchivesIn(File archiveDir) {
        this.archiveDir = archiveDir;
        return this;
    }

    public Inventory getAggregatedInventory() {
        return aggregatedInventory;
    }

    public File getArchiveDir() {
        return archiveDir;
    }
}
