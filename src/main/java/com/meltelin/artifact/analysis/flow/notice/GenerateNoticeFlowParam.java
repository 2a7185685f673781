/*
 * Holds the three inputs of GenerateNoticeFlow.process: the inventory resource, the normalization
 * metadata and the project context. It is built through the Lombok builder on the constructor and
 * read through getters only. A missing inventory resource fails with a NullPointerException when
 * the flow reads the inventory.
 */
package com.meltelin.artifact.analysis.flow.notice;

import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.resource.InventoryResource;

import org.meltelin.common.notice.model.ProjectContext;

public class GenerateNoticeFlowParam {

    private InventoryResource inventoryResource;
    private NormalizationMetaData normalizationMetaData;
    private ProjectContext projectContext;

    @lombok.Builder
    GenerateNoticeFlowParam(InventoryResource inventoryResource, NormalizationMetaData normalizationMetaData, ProjectContext projectContext) {
        this.inventoryResource = inventoryResource;
        this.normalizationMetaData = normalizationMetaData;
        this.projectContext = projectContext;
    }

    public InventoryResource getInventoryResource() {
        return inventoryResource;
    }

    public NormalizationMetaData getNormalizationMetaData() {
        return normalizationMetaData;
    }

    public ProjectContext getProjectContext() {
        return projectContext;
    }

}
