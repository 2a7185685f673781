package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.resource.InventoryResource;

/**
 * Holds the inputs of {@link ResolverFlow}: the inventory to resolve and the property provider
 * naming the download dir, the proxy config and the resolver config.
 */
public class ResolverFlowParam extends ConfiguredFlowParam<ResolverFlowParam> {

    private InventoryResource inventoryResource;

    public ResolverFlowParam() {
    }

    /**
     * Copies the template: property provider and inventory (the workbench replaces the inventory
     * of its copy with {@link #withInventory(InventoryResource)}).
     */
    public ResolverFlowParam(ResolverFlowParam template) {
        super(template);
        // The inventory reference is shared with the template, not copied, so withInventory on the
        // copy replaces only the copy's reference.
        this.inventoryResource = template.inventoryResource;
    }

    /**
     * Returns this param for chaining; the last call before the flow runs decides the inventory.
     */
    public ResolverFlowParam withInventory(InventoryResource inventoryResource) {
        this.inventoryResource = inventoryResource;
        return this;
    }

    @Override
    public ResolverFlowParam configuredBy(PropertyProvider propertyProvider) {
        return super.configuredBy(propertyProvider);
    }

    public InventoryResource getInventoryResource() {
        return inventoryResource;
    }

}
