package com.meltelin.artifact.enrichment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of an enrichment run: the inventory read and the one written, the vulnerability
 * mirror, what is kept of the intermediate steps, and the enrichers in the order they run.
 */
public class InventoryEnrichmentPipeline {

    private File inventorySourceFile;
    private File inventoryResultFile;
    private File baseMirrorDirectory;

    /**
     * Both flags default to false, so unless they are set, no intermediate state is written or
     * recorded.
     */
    private boolean writeIntermediateInventories;
    private boolean storeIntermediateStepsInInventoryInfo;
    private File intermediateInventoriesDirectory;

    /** The enricher to start at, skipping those before it; null to run all. */
    private InventoryEnricher resumeAtEnricher;

    /**
     * The list is final and getEnrichers returns it directly rather than a copy, so callers fill
     * this very instance. Its insertion order is the run order.
     */
    private final List<InventoryEnricher> enrichers = new ArrayList<>();

    public File getInventorySourceFile() {
        return inventorySourceFile;
    }

    public void setInventorySourceFile(File inventorySourceFile) {
        this.inventorySourceFile = inventorySourceFile;
    }

    public File getInventoryResultFile() {
        return inventoryResultFile;
    }

    public File getBaseMirrorDirectory() {
        return baseMirrorDirectory;
    }

    public boolean isWriteIntermediateInventories() {
        return writeIntermediateInventories;
    }

    public boolean isStoreIntermediateStepsInInventoryInfo() {
        return storeIntermediateStepsInInventoryInfo;
    }

    public File getIntermediateInventoriesDirectory() {
        return intermediateInventoriesDirectory;
    }

    public InventoryEnricher getResumeAtEnricher() {
        return resumeAtEnricher;
    }

    public void setResumeAtEnricher(InventoryEnricher resumeAtEnricher) {
        this.resumeAtEnricher = resumeAtEnricher;
    }

    /**
     * @return the enrichers in the order they run; the list can be added to
     */
    public List<InventoryEnricher> getEnrichers() {
        return enrichers;
    }
}
