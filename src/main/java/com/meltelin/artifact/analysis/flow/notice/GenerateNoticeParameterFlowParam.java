/*
 * Holds the inventory resource and normalization metadata, and is built through the Lombok builder
 * on its public constructor. It extends ConfiguredFlowParam with its own type as the type
 * argument, so configuredBy returns this parameter type and can be chained. The override only
 * delegates to the superclass. Both fields are set once in the constructor and are read through
 * getters.
 */
package com.meltelin.artifact.analysis.flow.notice;

import com.meltelin.artifact.analysis.flow.ConfiguredFlowParam;
import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.resource.InventoryResource;

public class GenerateNoticeParameterFlowParam extends ConfiguredFlowParam<GenerateNoticeParameterFlowParam> {

    private InventoryResource inventoryResource;
    private NormalizationMetaData normalizationMetaData;

    @lombok.Builder
    public GenerateNoticeParameterFlowParam(InventoryResource inventoryResource, NormalizationMetaData normalizationMetaData) {
        this.inventoryResource = inventoryResource;
        this.normalizationMetaData = normalizationMetaData;
    }

    @Override
    public GenerateNoticeParameterFlowParam configuredBy(PropertyProvider propertyProvider) {
        return super.configuredBy(propertyProvider);
    }

    public InventoryResource getInventoryResource() {
        return inventoryResource;
    }

    public NormalizationMetaData getNormalizationMetaData() {
        return normalizationMetaData;
    }

}
