package com.meltelin.artifact.analysis.bom.parameters;

import java.io.File;

import lombok.Builder;
import lombok.Getter;

/**
 * Options of a BOM import.
 */
@Getter
@Builder
public class ImportParameters {

    /**
     * File with the patterns of the attributes to take over (one per line); null takes all.
     */
    private final File attributeInclusionFile;

    /**
     * File with the patterns of the attributes to leave out (one per line); null leaves none out.
     */
    private final File attributeExclusionFile;

    /**
     * Imports the metadata component of a CycloneDX BOM as the primary asset.
     */
    private final boolean includeMetadataComponent;
}
