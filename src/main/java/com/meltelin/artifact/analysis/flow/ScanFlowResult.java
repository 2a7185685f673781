package com.meltelin.artifact.analysis.flow;

import com.meltelin.resource.InventoryResource;

import org.meltelin.core.inventory.processor.model.Inventory;

/**
 * Result of a {@link ScanFlow}: the scanned inventory carrying the derived licenses, markers and
 * identified terms.
 */
public class ScanFlowResult extends InventoryResult {

    public ScanFlowResult(InventoryResource inventoryResource) {
        super(inventoryResource);
    }

    /**
     * Reads through the resource the flow scanned, whose artifacts carry the scan columns.
     */
    public Inventory getInventory() {
        return getInventoryResource().getInventory();
    }

}
