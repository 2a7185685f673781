package org.meltelin.core.inventory.processor.tracker;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): the kinds
 * of processing whose time is recorded in an inventory.
 */
public enum ProcessType {
    /** The inventory was imported from a CycloneDX BOM. */
    CYCLONEDX_IMPORTER,
    /** The BOM the inventory was imported from was created. */
    SBOM_CREATION
}
