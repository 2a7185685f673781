/*
 * Reads and writes small key–value state files named <name>.properties inside a directory, using
 * UTF-8. Every call loads the file from disk anew, and set rewrites the whole file. Both methods
 * synchronize on the instance, which serializes calls through one PropertyFiles object only.
 */
package com.meltelin.mirror.download;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.Properties;

/**
 * Small state files of downloads: {@code <directory>/<name>.properties}.
 */
public class PropertyFiles {

    /**
     * Empty when the file or the key is missing.
     */
    public synchronized Optional<String> getString(File directory, String name, String key) {
        return Optional.ofNullable(load(file(directory, name)).getProperty(key));
    }

    /**
     * Stores the value's text form; a null value removes the key.
     */
    public synchronized void set(File directory, String name, String key, Object value) {
        final File file = file(directory, name);
        // Read, modify, write: other keys in the file are kept. A value like a Long is stored as
        // its text and parsed back by callers.
        final Properties properties = load(file);
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value.toString());
        }
        try {
            // Creates the directory first, so the first write into a fresh directory succeeds.
            Files.createDirectories(directory.toPath());
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                properties.store(writer, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    private static File file(File directory, String name) {
        return new File(directory, name + ".properties");
    }

    private static Properties load(File file) {
        final Properties properties = new Properties();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + file, e);
            }
        }
        return properties;
    }
}
