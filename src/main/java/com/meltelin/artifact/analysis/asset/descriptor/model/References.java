package com.meltelin.artifact.analysis.asset.descriptor.model;

/**
 * An element of an asset descriptor that refers to inventories by their identifiers; the
 * references are checked against the inventories gathered in an {@link InventoryCollector}.
 */
public interface References {

    /** True when every referenced inventory is known to the collector. */
    boolean allValid(InventoryCollector collector);

    /** Checks the references and names those the collector does not know. */
    CheckResult checkIntegrity(InventoryCollector collector);

}
