package com.meltelin.artifact.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads Java property files.
 */
public class PropertyUtils {

    private static final Logger LOG = LoggerFactory.getLogger(PropertyUtils.class);

    protected PropertyUtils() {
    }

    /**
     * Loads the properties of the given file. The settings files of the goals are optional (their
     * defaults point into the project), so a missing file yields empty properties and a warning.
     *
     * @param file the property file
     * @return the loaded properties; empty if the file is null or does not exist
     * @throws UncheckedIOException if the file exists but cannot be read
     */
    public static Properties loadProperties(File file) {
        final Properties properties = new Properties();
        // isFile is false for a directory too, so a directory path also gives defaults.
        if (file == null || !file.isFile()) {
            LOG.warn("Property file [{}] does not exist. Using defaults.", file == null ? null : file.getAbsolutePath());
            return properties;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read property file [" + file.getAbsolutePath() + "].", e);
        }
        return properties;
    }

}
