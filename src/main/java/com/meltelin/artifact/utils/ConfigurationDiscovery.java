package com.meltelin.artifact.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers the settings of the local machine (e.g. "ae.terms.metadata.path").
 */
public final class ConfigurationDiscovery {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationDiscovery.class);

    private ConfigurationDiscovery() {
    }

    /**
     * Reads {@code ~/.ae/local.properties} if it exists; system properties whose name starts with
     * "ae." override its values.
     *
     * @return The local properties; empty when nothing is configured.
     * @throws IOException if the file exists but cannot be read.
     */
    public static Properties discoverLocalProperties() throws IOException {
        final Properties properties = new Properties();

        // "~" is taken from the user.home system property.
        final File localPropertiesFile = new File(System.getProperty("user.home"), ".ae/local.properties");
        // A missing file is not an error; only system properties apply then.
        if (localPropertiesFile.isFile()) {
            LOG.debug("Reading local properties from [{}].", localPropertiesFile);
            try (InputStream in = Files.newInputStream(localPropertiesFile.toPath())) {
                properties.load(in);
            }
        }

        // Copied after the file is loaded, so a system property overrides the same key in the
        // file.
        for (String name : System.getProperties().stringPropertyNames()) {
            // Other system properties are not taken over.
            if (name.startsWith("ae.")) {
                properties.setProperty(name, System.getProperty(name));
            }
        }
        return properties;
    }
}
