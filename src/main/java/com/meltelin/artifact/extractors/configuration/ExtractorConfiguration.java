package com.meltelin.artifact.extractors.configuration;

import java.io.File;
import java.io.IOException;

import org.meltelin.core.inventory.processor.model.Inventory;

/**
 * One source of artifacts for an extraction run.
 */
public interface ExtractorConfiguration {

    /**
     * Checks that the configuration's inputs are usable. The directory scan, for example, checks
     * that its scan directory exists.
     */
    void validate();

    /**
     * Adds the artifacts of this configuration to the aggregated inventory; archives are placed in
     * archiveTargetDir.
     */
    void contribute(File archiveTargetDir, Inventory aggregatedInventory) throws IOException;
}
