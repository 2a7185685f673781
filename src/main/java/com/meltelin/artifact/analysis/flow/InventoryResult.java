/*
 * Holds the inventory resource a flow produced; it is set once at construction and handed back
 * unchanged.
 */
package com.meltelin.artifact.analysis.flow;

import com.meltelin.resource.InventoryResource;

/**
 * Result of a flow that produces an inventory.
 */
public class InventoryResult {

    private final InventoryResource inventoryResource;

    public InventoryResult(InventoryResource inventoryResource) {
        this.inventoryResource = inventoryResource;
    }

    public InventoryResource getInventoryResource() {
        return inventoryResource;
    }

}
