package com.meltelin.artifact.enrichment.configurations;

import java.util.LinkedHashMap;

import org.meltelin.core.inventory.processor.configuration.ProcessConfiguration;

/**
 * Configuration of the inventory validation step: the validation settings by name. Unlike other
 * configurations, its (nested) settings are exported even when they are empty.
 */
public class InventoryValidationEnrichmentConfiguration extends ProcessConfiguration {

    /**
     * Insertion-ordered, so exported settings keep the order in which they were added.
     */
    private final LinkedHashMap<String, Object> validationSettings = new LinkedHashMap<>();

    /**
     * @return the validation settings; the map is the configuration's own and can be added to
     */
    @Override
    public LinkedHashMap<String, Object> getProperties() {
        // Returns the same instance on every call, so entries added through it persist.
        return validationSettings;
    }
}
