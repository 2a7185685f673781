package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.terms.model.LicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;

/**
 * Parameters of a {@link DocumentFlow}: the document control file, where the scanner output
 * inventories lie and which file names they carry, the temporary dir documents are written to
 * before they are published, the dir they are published to, terms metadata and license texts,
 * and the reference inventory (dir and ant-style include pattern).
 */
public class DocumentFlowParam extends ConfiguredFlowParam<DocumentFlowParam> {

    private File documentControlFile;
    private File scannerOutputDir;
    private String scannerInventoryOutputPattern;
    private File tempBaseDir;
    private File resultTargetDir;
    private NormalizationMetaData normalizationMetaData;
    private LicenseTextProvider licenseTextProvider;
    private File referenceInventoryDir;
    private String referenceInventoryIncludes;

    /**
     * A null or absent file makes DocumentFlow do nothing.
     */
    public DocumentFlowParam withDocumentControl(File documentControlFile) {
        this.documentControlFile = documentControlFile;
        return this;
    }

    /**
     * Used both as the scan root and as the base the matched relative paths are resolved against.
     */
    public DocumentFlowParam useScannerOutputDir(File scannerOutputDir) {
        this.scannerOutputDir = scannerOutputDir;
        return this;
    }

    /**
     * @param scannerInventoryOutputPattern File name pattern ({@code *} and {@code ?}) of the
     *                                      scanner output inventories.
     */
    public DocumentFlowParam useScannerInventoryOutputPattern(String scannerInventoryOutputPattern) {
        // Selects the files considered at all; the control file pattern then narrows them per
        // document.
        this.scannerInventoryOutputPattern = scannerInventoryOutputPattern;
        return this;
    }

    /**
     * Optional. If null, documents are written directly into the publish dir instead of being
     * moved there.
     */
    public DocumentFlowParam useTempBaseDir(File tempBaseDir) {
        this.tempBaseDir = tempBaseDir;
        return this;
    }

    public DocumentFlowParam publishResultsTo(File resultTargetDir) {
        this.resultTargetDir = resultTargetDir;
        return this;
    }

    /**
     * The two using overloads differ only in parameter type, so a bare null argument does not
     * compile without a cast.
     */
    public DocumentFlowParam using(NormalizationMetaData normalizationMetaData) {
        this.normalizationMetaData = normalizationMetaData;
        return this;
    }

    /**
     * If null, every license in a document gets the placeholder text.
     */
    public DocumentFlowParam using(LicenseTextProvider licenseTextProvider) {
        this.licenseTextProvider = licenseTextProvider;
        return this;
    }

    /**
     * @param referenceInventoryDir      Base dir of the reference inventory; may be null.
     * @param referenceInventoryIncludes Ant-style include pattern(s) below that dir.
     */
    public DocumentFlowParam withReferenceInventory(File referenceInventoryDir, String referenceInventoryIncludes) {
        // If either value is null, DocumentFlow works with an empty reference inventory.
        this.referenceInventoryDir = referenceInventoryDir;
        this.referenceInventoryIncludes = referenceInventoryIncludes;
        return this;
    }

    public File getDocumentControlFile() {
        return documentControlFile;
    }

    public File getScannerOutputDir() {
        return scannerOutputDir;
    }

    public String getScannerInventoryOutputPattern() {
        return scannerInventoryOutputPattern;
    }

    public File getTempBaseDir() {
        return tempBaseDir;
    }

    public File getResultTargetDir() {
        return resultTargetDir;
    }

    public NormalizationMetaData getNormalizationMetaData() {
        return normalizationMetaData;
    }

    public LicenseTextProvider getLicenseTextProvider() {
        return licenseTextProvider;
    }

    public File getReferenceInventoryDir() {
        return referenceInventoryDir;
    }

    public String getReferenceInventoryIncludes() {
        return referenceInventoryIncludes;
    }

}
