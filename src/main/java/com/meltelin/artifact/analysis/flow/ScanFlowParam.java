package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.terms.model.LicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.resource.InventoryResource;

import java.io.File;

import org.meltelin.core.inventory.processor.model.Inventory;

/**
 * Parameters of a {@link ScanFlow}: terms metadata, license texts, the analysis base dir (where
 * artifacts without archive or analysis path are looked up and where results of unpacked
 * archives are structured), the scan control properties, the directory high-level results are
 * published to and the inventory to scan.
 */
public class ScanFlowParam extends ConfiguredFlowParam<ScanFlowParam> {

    private NormalizationMetaData normalizationMetaData;
    private LicenseTextProvider licenseTextProvider;
    private File analysisBaseDir;
    private File resultTargetDir;
    private InventoryResource inventoryResource;

    /**
     * Instances come from build() or copy().
     */
    protected ScanFlowParam() {
    }

    /**
     * Copies all values; the inventory is shared, not copied.
     */
    protected ScanFlowParam(ScanFlowParam template) {
        super(template);
        this.normalizationMetaData = template.normalizationMetaData;
        this.licenseTextProvider = template.licenseTextProvider;
        this.analysisBaseDir = template.analysisBaseDir;
        this.resultTargetDir = template.resultTargetDir;
        // The inventory is shared, so a copy run without withInventory scans the template's
        // inventory.
        this.inventoryResource = template.inventoryResource;
    }

    public static ScanFlowParam build() {
        return new ScanFlowParam();
    }

    /**
     * A template is copied for each run so that one run's inventory does not leak into another.
     */
    public static ScanFlowParam copy(ScanFlowParam template) {
        return new ScanFlowParam(template);
    }

    @Override
    public ScanFlowParam configuredBy(PropertyProvider propertyProvider) {
        return super.configuredBy(propertyProvider);
    }

    /**
     * The using overloads are picked by argument type, so a bare null literal does not compile;
     * pass a typed null instead.
     */
    public ScanFlowParam using(NormalizationMetaData normalizationMetaData) {
        this.normalizationMetaData = normalizationMetaData;
        return this;
    }

    public ScanFlowParam using(LicenseTextProvider licenseTextProvider) {
        this.licenseTextProvider = licenseTextProvider;
        return this;
    }

    /**
     * @param analysisBaseDir Base dir of the analysis; may be null.
     */
    public ScanFlowParam using(File analysisBaseDir) {
        this.analysisBaseDir = analysisBaseDir;
        return this;
    }

    /**
     * @param resultTargetDir Directory high-level results are written to; null publishes nothing.
     */
    public ScanFlowParam publishResultsTo(File resultTargetDir) {
        this.resultTargetDir = resultTargetDir;
        return this;
    }

    public ScanFlowParam withInventory(Inventory inventory) {
        // The flow returns its result through this resource, so the result and the param refer to
        // the same resource.
        this.inventoryResource = InventoryResource.fromInventory(inventory);
        return this;
    }

    public ScanFlowParam withInventory(InventoryResource inventoryResource) {
        this.inventoryResource = inventoryResource;
        return this;
    }

    public NormalizationMetaData getNormalizationMetaData() {
        return normalizationMetaData;
    }

    public File getAnalysisBaseDir() {
        return analysisBaseDir;
    }

    public File getResultTargetDir() {
        return resultTargetDir;
    }

    public InventoryResource getInventoryResource() {
        return inventoryResource;
    }

}
