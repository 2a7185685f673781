package com.meltelin.artifact.enrichment.configurations;

import java.io.File;
import java.util.LinkedHashMap;

import org.meltelin.core.inventory.processor.configuration.ProcessConfiguration;

/**
 * Configuration of the threat enrichment: the threat catalog whose threats are resolved against
 * the CWE and CAPEC data of the mirror.
 */
public class ThreatEnrichmentConfiguration extends ProcessConfiguration {

    private File catalogFile;

    /**
     * @return the threat catalog file, null if none is configured (the enrichment is then skipped)
     */
    public File getCatalogFile() {
        return catalogFile;
    }

    /**
     * Returns this so that setter calls can be chained.
     */
    public ThreatEnrichmentConfiguration setCatalogFile(File catalogFile) {
        this.catalogFile = catalogFile;
        return this;
    }

    @Override
    public LinkedHashMap<String, Object> getProperties() {
        // A new map is built on every call. The key is always present and holds null when no
        // catalog is set. Otherwise it holds the absolute path, not the canonical one.
        final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        properties.put("catalogFile", catalogFile == null ? null : catalogFile.getAbsolutePath());
        return properties;
    }
}
