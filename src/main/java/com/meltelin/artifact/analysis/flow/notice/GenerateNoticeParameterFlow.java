package com.meltelin.artifact.analysis.flow.notice;

import com.meltelin.artifact.analysis.flow.InventoryResult;
import com.meltelin.resource.InventoryResource;

import org.meltelin.core.inventory.processor.model.Inventory;

/**
 * Derives the notice parameters of the artifacts of an inventory from their scan results
 * (column "Derived Notice Parameter").
 */
public class GenerateNoticeParameterFlow {

    /**
     * Process the input parameter {@link GenerateNoticeParameterFlowParam} and derive the notice parameters of the
     * artifacts of the inventory.
     * @param generateNoticeParameterFlowParam the input parameter
     * @return the resulting inventory
     */
    public InventoryResult process(GenerateNoticeParameterFlowParam generateNoticeParameterFlowParam) {

        // The inventory is changed in place, and the same object is then wrapped for the result.
        final Inventory inventory = generateNoticeParameterFlowParam.getInventoryResource().getInventory();

        final NoticeParameterBuilderAnalysis noticeParameterBuilder = new NoticeParameterBuilderAnalysis(generateNoticeParameterFlowParam.getNormalizationMetaData());
        // A failing artifact is logged and skipped inside, so one bad artifact does not stop this
        // call.
        noticeParameterBuilder.enrichInventoryWithNoticeParameter(inventory, generateNoticeParameterFlowParam.getPropertyProvider());

        return new InventoryResult(InventoryResource.fromInventory(inventory));
    }

}
