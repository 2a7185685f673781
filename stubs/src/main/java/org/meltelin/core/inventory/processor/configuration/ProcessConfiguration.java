// Stand-in for the maker's process configuration base class (core inventory library): the id,
// the active flag and the settings of one processing step (for example an inventory enricher),
// as the enrichment pipeline export reads them.
package org.meltelin.core.inventory.processor.configuration;

import java.util.LinkedHashMap;

/**
 * Configuration of one processing step. Nothing here sets an id or switches a step off, so a step
 * is active and its id is the initial id derived from the class name.
 */
public abstract class ProcessConfiguration {

    /**
     * @return the {@link #buildInitialId() initial id}
     */
    public String getId() {
        return buildInitialId();
    }

    public boolean isActive() {
        return true;
    }

    /**
     * The id a configuration has before any is set: the simple class name without a trailing
     * "Configuration", e.g. "ThreatEnrichment" for {@code ThreatEnrichmentConfiguration}.
     */
    public String buildInitialId() {
        final String name = getClass().getSimpleName();
        return name.endsWith("Configuration") && name.length() > "Configuration".length()
                ? name.substring(0, name.length() - "Configuration".length())
                : name;
    }

    /**
     * @return the settings of the step by name; values are texts, numbers, booleans, nested maps
     *         or collections of these; unset settings are null or absent
     */
    public abstract LinkedHashMap<String, Object> getProperties();
}
