/*
 * Holds the name and result inventory file shared by extractor configurations and gives subclasses
 * two helpers: one returns a file only when it exists, the other appends an inventory's artifacts,
 * licence metadata and licence data to the aggregated inventory.
 */
package com.meltelin.artifact.extractors.configuration;

import java.io.File;

import org.meltelin.core.inventory.processor.model.Inventory;

public abstract class AbstractExtractorConfiguration implements ExtractorConfiguration {

    private final String name;

    private final File resultInventoryFile;

    protected AbstractExtractorConfiguration(String name, File resultInventoryFile) {
        this.name = name;
        this.resultInventoryFile = resultInventoryFile;
    }

    public String getName() {
        return name;
    }

    public File getResultInventoryFile() {
        return resultInventoryFile;
    }

    /**
     * @return the file if it exists, otherwise null.
     */
    protected File exist(File file) {
        return file.exists() ? file : null;
    }

    protected void addToInventory(Inventory inventory, Inventory aggregatedInventory) {
        // Entries are appended with addAll and are not matched against entries already present.
        aggregatedInventory.getArtifacts().addAll(inventory.getArtifacts());
        aggregatedInventory.getLicenseMetaData().addAll(inventory.getLicenseMetaData());
        aggregatedInventory.getLicenseData().addAll(inventory.getLicenseData());
    }
}
