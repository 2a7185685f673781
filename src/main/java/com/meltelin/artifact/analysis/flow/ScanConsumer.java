package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.extractors.configuration.DirectoryScanExtractorConfiguration;
import com.meltelin.artifact.extractors.flow.ExtractorFlow;
import com.meltelin.artifact.extractors.flow.ExtractorParam;
import com.meltelin.resource.InventoryResource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.LicenseData;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans one dropped archive: builds an inventory for it against the reference inventory (the
 * archive is unpacked below the tmp dir), runs the scan flow on a copy of the template and writes
 * the result to the output dir as {@code license-scanner-inventory-<name>.xlsx}, name being the
 * file name without extension. A file that cannot be unpacked is rejected with an exception.
 */
public class ScanConsumer implements Consumer<File> {

    private static final Logger LOG = LoggerFactory.getLogger(ScanConsumer.class);

    public static final String RESULT_INVENTORY_PREFIX = "license-scanner-inventory-";

    private final File tmpBaseDir;
    private final File outputDir;
    private final InventoryResource referenceInventoryResource;
    private final ScanFlowParam scanFlowParamTemplate;

    /**
     * @param analysisDir                Analysis base dir; the scan flow template already uses it.
     * @param tmpBaseDir                 Base dir of the temporary files: per file a copy, the extracted
     *                                   content and the detailed scan results beside it (kept until the
     *                                   same name is scanned again or the callers clean the dir).
     * @param outputDir                  Dir the result inventories are written to.
     * @param referenceInventoryResource Reference inventory the artifact is matched against.
     * @param scanFlowParamTemplate      Common scan settings; copied for every file.
     */
    public ScanConsumer(File analysisDir, File tmpBaseDir, File outputDir,
                        InventoryResource referenceInventoryResource, ScanFlowParam scanFlowParamTemplate) {
        this.tmpBaseDir = tmpBaseDir;
        this.outputDir = outputDir;
        this.referenceInventoryResource = referenceInventoryResource;
        this.scanFlowParamTemplate = scanFlowParamTemplate;
    }

    @Override
    public void accept(File file) {
        try {
            scan(file);
        } catch (IOException e) {
            // Consumer.accept cannot throw checked exceptions, so the IOException is wrapped; the
            // message names the file's absolute path.
            throw new UncheckedIOException("Cannot scan [" + file.getAbsolutePath() + "]: " + e.getMessage(), e);
        }
    }

    private void scan(File file) throws IOException {
        // The last extension is stripped: "lib-1.0.jar" gives "lib-1.0". Files differing only in
        // extension ("a.zip", "a.jar") share the work dir and the result file.
        final String name = FilenameUtils.getBaseName(file.getName());
        final File workDir = new File(tmpBaseDir, name);
        final File inputDir = new File(workDir, "input");
        final File extractedDir = new File(workDir, "extracted");
        // Clears what an earlier scan of the same name left, so stale input or extracted files
        // cannot enter this scan.
        FileUtils.deleteDirectory(workDir);
        // The input dir was just emptied, so the extractor sees only this file.
        FileUtils.copyFile(file, new File(inputDir, file.getName()));

        final Inventory referenceInventory = referenceInventoryResource.getInventory();
        final DirectoryScanExtractorConfiguration configuration = new DirectoryScanExtractorConfiguration(
                name, referenceInventory, new File(workDir, "inventory.xlsx"), inputDir);
        final Inventory inventory = new ExtractorFlow().extract(new ExtractorParam()
                .using(configuration)
                .extractArchivesTo(extractedDir)).getAggregatedInventory();

        // After extraction every artifact must have an analysis path. One without it marks content
        // that was not unpacked, and the whole file is rejected before any scan runs. An inventory
        // without artifacts passes.
        for (Artifact artifact : inventory.getArtifacts()) {
            if (!StringUtils.hasText(artifact.get(Artifact.Attribute.ANALYSIS_PATH))) {
                throw new IllegalStateException("File [" + file.getName() + "] is not an archive that can be unpacked.");
            }
        }

        // The template is copied so that it never holds this file's inventory and the consumer can
        // take any number of files.
        final ScanFlowParam scanFlowParam = ScanFlowParam.copy(scanFlowParamTemplate).withInventory(inventory);
        final Inventory result = new ScanFlow().process(scanFlowParam).getInventory();

        // This runs after the scan because the scan adds license data for the terms it found, and
        // those entries are then filled from the reference.
        transferBusinessCaseAssessmentData(referenceInventory, result);

        final File resultFile = new File(outputDir, RESULT_INVENTORY_PREFIX + name + ".xlsx");
        // Creates the output dir if it is missing; existing content is kept.
        FileUtils.forceMkdir(outputDir);
        new InventoryWriter().writeInventory(result, resultFile);
        LOG.info("Scan result of [{}] written to [{}].", file.getName(), resultFile.getAbsolutePath());
    }

    /**
     * Transfers the business case assessment data that the reference inventory keeps per license
     * (the columns of its license data) to the license data of the target inventory: each target
     * entry takes over the values of the reference entry with the same canonical name that it has
     * no value for. Values already set in the target are kept.
     */
    public static void transferBusinessCaseAssessmentData(Inventory referenceInventory, Inventory targetInventory) {
        // With either inventory null, nothing is transferred.
        if (referenceInventory == null || targetInventory == null) {
            return;
        }

        // Only entries with a canonical name are keyed. On duplicate names the first reference
        // entry wins.
        final Map<String, LicenseData> referenceLicenseData = new HashMap<>();
        for (LicenseData licenseData : referenceInventory.getLicenseData()) {
            final String canonicalName = licenseData.get(LicenseData.Attribute.CANONICAL_NAME);
            if (StringUtils.hasText(canonicalName)) {
                referenceLicenseData.putIfAbsent(canonicalName, licenseData);
            }
        }

        for (LicenseData licenseData : targetInventory.getLicenseData()) {
            // Target entries whose canonical name is null or has no reference entry stay
            // unchanged.
            final LicenseData reference = referenceLicenseData.get(licenseData.get(LicenseData.Attribute.CANONICAL_NAME));
            if (reference == null) {
                continue;
            }
            for (String attribute : reference.getAttributes()) {
                // Only attributes without text are filled, so the canonical name, which always
                // matches, is never rewritten.
                if (!StringUtils.hasText(licenseData.get(attribute))) {
                    licenseData.set(attribute, reference.get(attribute));
                }
            }
        }
    }
}
