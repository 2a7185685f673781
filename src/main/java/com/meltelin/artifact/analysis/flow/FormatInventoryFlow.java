package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.analysis.utils.InventoryFormattingUtils;
import com.meltelin.flow.common.AbstractFlow;
import com.meltelin.resource.InventoryResource;

import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.SheetSerializationContext;

/**
 * Prepares an inventory for export. Only the column layout the inventory is written with and a
 * few consolidated values change; call it after the last change of the data, right before the
 * inventory is synced.
 */
public class FormatInventoryFlow extends AbstractFlow {

    /**
     * Filters and formats the sheets as {@link InventoryFormattingUtils} lays them out: CPE
     * placeholders and EOL flags are consolidated first, then columns are dropped, merged, renamed
     * and ordered; asset columns go to the end of the artifact sheet.
     */
    public void filterAndFormat(InventoryResource inventoryResource) {
        final Inventory inventory = inventoryResource.getInventory();

        // Consolidation runs before the sheet processing, which drops, merges and renames the
        // columns these values live in.
        InventoryFormattingUtils.consolidateMatchedCpes(inventory);
        InventoryFormattingUtils.consolidateEolAttributes(inventory);
        InventoryFormattingUtils.processArtifactsSheet(inventory);
        InventoryFormattingUtils.moveAssetAttributes(inventory);
        InventoryFormattingUtils.processAssetSheet(inventory);
        InventoryFormattingUtils.processAdvisoriesSheet(inventory);
        InventoryFormattingUtils.processVulnerabilitiesSheet(inventory);
    }

    /**
     * Drops the scan details from the artifact sheet of a report: the identified terms and
     * markers, the per-part columns ({@code <part> - ...}) and the paths into the analysis folders
     * of the workbench that scanned (they point to files of that machine). The license picture
     * stays in {@code License}, {@code Aggregate Licenses} and {@code Derived Licenses}.
     */
    public void filterAndFormatPortfolioReport(InventoryResource inventoryResource) {
        final Inventory inventory = inventoryResource.getInventory();
        // With no artifacts there is nothing to drop, and no serialization context is created.
        if (inventory.getArtifacts() == null || inventory.getArtifacts().isEmpty()) {
            return;
        }

        // Removals act on this context, which governs the columns written for the artifact sheet.
        final SheetSerializationContext serializationContext =
                inventory.getSerializationContext().createArtifactSerializationContext(inventory);

        serializationContext.removeAttribute("Identified Terms");
        serializationContext.removeAttribute("Derived Markers");
        serializationContext.removeAttribute("Archive Path");
        serializationContext.removeAttribute("Analysis Path");
        // Driven by ScanFlow.PART_PREFIXES, so a part added there has its columns dropped here as
        // well.
        for (String partPrefix : ScanFlow.PART_PREFIXES) {
            serializationContext.removeAttributeStartingWith(partPrefix);
        }
    }
}
