package com.meltelin.artifact.analysis.asset.descriptor.model;

/**
 *  Interface for elements capable of gathering references.
 */
interface Collectable {

    /** Collects the references of the present instance into the provided collector. */
    void collect(InventoryCollector collector);

}
