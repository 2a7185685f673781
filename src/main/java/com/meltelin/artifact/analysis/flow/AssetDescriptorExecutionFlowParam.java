/*
 * Holds the settings for an asset descriptor execution flow: a workbench base directory, a
 * reference inventory directory with its include string, and normalization metadata, on top of the
 * state kept by the superclass. Each with/using method sets fields on this same instance and
 * returns it, so calls can be chained while building one parameter object.
 */
package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;

public class AssetDescriptorExecutionFlowParam extends ConfiguredFlowParam<AssetDescriptorExecutionFlowParam> {

    private File workbenchBaseDir;
    private File referenceInventoryDir;
    private String referenceInventoryIncludes;
    private NormalizationMetaData normalizationMetaData;

    public AssetDescriptorExecutionFlowParam() {
        super();
    }

    /**
     * Copies the superclass state first, then the four fields by reference, so the copy and the
     * source share the same metadata object.
     */
    public AssetDescriptorExecutionFlowParam(AssetDescriptorExecutionFlowParam param) {
        super(param);
        this.workbenchBaseDir = param.getWorkbenchBaseDir();
        this.referenceInventoryDir = param.getReferenceInventoryDir();
        this.referenceInventoryIncludes = param.getReferenceInventoryIncludes();
        this.normalizationMetaData = param.getNormalizationMetaData();
    }

    public AssetDescriptorExecutionFlowParam withWorkbenchBaseDir(File workbenchBaseDir) {
        this.workbenchBaseDir = workbenchBaseDir;
        return this;
    }

    @Override
    public AssetDescriptorExecutionFlowParam configuredBy(PropertyProvider propertyProvider) {
        return super.configuredBy(propertyProvider);
    }

    /**
     * Sets the directory and its include string in one call so they stay paired; no value is
     * checked, so nulls are stored as given.
     */
    public AssetDescriptorExecutionFlowParam withReferenceInventory(File referenceInventoryDir, String referenceInventoryIncludes) {
        this.referenceInventoryDir = referenceInventoryDir;
        this.referenceInventoryIncludes = referenceInventoryIncludes;

        return this;
    }

    public AssetDescriptorExecutionFlowParam usingNormalizationMetaData(NormalizationMetaData normalizationMetaData) {
        this.normalizationMetaData = normalizationMetaData;
        return this;
    }

    public File getWorkbenchBaseDir() {
        return workbenchBaseDir;
    }

    public File getReferenceInventoryDir() {
        return referenceInventoryDir;
    }

    public String getReferenceInventoryIncludes() {
        return referenceInventoryIncludes;
    }

    public NormalizationMetaData getNormalizationMetaData() {
        return normalizationMetaData;
    }
}
