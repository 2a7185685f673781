package com.meltelin.artifact.analysis.bom.parameters;

import java.io.File;

import lombok.Builder;
import lombok.Getter;

/**
 * Options of a BOM export.
 */
@Getter
@Builder
public class ExportParameters {

    /**
     * File with the patterns of the attributes to export (one per line); null exports all.
     */
    private final File attributeInclusionFile;

    /**
     * File with the patterns of the attributes to leave out (one per line); null leaves none out.
     */
    private final File attributeExclusionFile;

    /**
     * JSON file mapping license names without terms metadata to the expression to write instead.
     */
    private final File customLicenseMappings;

    /**
     * SPDX identifier of the license of the document's data.
     */
    @Builder.Default
    private final String documentLicense = "CC0-1.0";

    /**
     * Takes version, group and type from the PURL where the inventory has no value.
     */
    private final boolean deriveAttributesFromPurl;

    /**
     * Defaults to true. When false, the exporters remove the assets and their references from the
     * inventory before anything is mapped.
     */
    @Builder.Default
    private final boolean includeAssets = true;

    private final boolean includeLicenseTexts;

    /**
     * Adds the class, type and version of each inventory item as technical properties.
     */
    private final boolean includeTechnicalProperties;

    /**
     * Writes licenses as one expression instead of single licenses.
     */
    private final boolean useLicenseExpressions;

    /**
     * Uses the SPDX license list shipped with the library instead of fetching the current one.
     */
    @Builder.Default
    private final boolean useLocalLicenseStore = true;

    /**
     * Only affects JSON, where it selects the indented format; XML output ignores it.
     */
    private final boolean prettyPrint;
}
