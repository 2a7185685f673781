package com.meltelin.artifact.enrichment;

import com.meltelin.mirror.contents.base.VulnerabilityContextInventory;

import org.meltelin.core.inventory.processor.model.Inventory;

/**
 * The inventory an enrichment run works on, together with the vulnerability content collected for
 * it; every enricher of the run sees the same subject.
 */
public class EnrichmentSubject {

    private final Inventory inventory;

    /**
     * Stays null until the first call to getAsVInventory creates it.
     */
    private VulnerabilityContextInventory vInventory;

    public EnrichmentSubject(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * @return the vulnerability content of the inventory; created on first use, the same instance
     *         afterwards
     */
    public synchronized VulnerabilityContextInventory getAsVInventory() {
        // The method is synchronized, so concurrent first calls create only one instance and all
        // callers share it.
        if (vInventory == null) {
            vInventory = new VulnerabilityContextInventory(inventory);
        }
        return vInventory;
    }
}
