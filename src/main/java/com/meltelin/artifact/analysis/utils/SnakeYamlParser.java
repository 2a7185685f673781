package com.meltelin.artifact.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Reads YAML documents with SnakeYAML into plain maps, lists and scalars.
 */
public abstract class SnakeYamlParser {

    /**
     * A safe Yaml that keeps date-like scalars (2024-01-31) as strings instead of turning them into
     * dates; version strings and identifiers are read as written.
     */
    public static Yaml createNoTimestampYaml() {
        final LoaderOptions loaderOptions = new LoaderOptions();
        final DumperOptions dumperOptions = new DumperOptions();
        // SafeConstructor only builds standard types (maps, lists, scalars), never classes named
        // by YAML tags. The resolver drops the timestamp rule.
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions,
                loaderOptions, new NoTimestampResolver());
    }

    /**
     * Reads a document whose top level is a list and closes the stream. A null stream (a resource
     * that is not there) and an empty document give an empty list.
     *
     * @throws IllegalArgumentException if the top level is not a list
     */
    public static List<Object> parseYamlAsList(Yaml yaml, InputStream stream) {
        if (stream == null) {
            return new ArrayList<>();
        }
        // The stream is closed even if loading throws; a failure to close is wrapped.
        try (InputStream in = stream) {
            return asList(yaml.load(in));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to close YAML stream.", e);
        }
    }

    /**
     * Reads a file whose top level is a list; an empty file gives an empty list.
     *
     * @throws IllegalArgumentException if the top level is not a list
     */
    public static List<Object> parseYamlAsList(Yaml yaml, File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return asList(yaml.load(in));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object document) {
        // An empty document loads as null.
        if (document == null) {
            return new ArrayList<>();
        }
        if (document instanceof List) {
            // The cast checks only the top level; element types are not checked.
            return (List<Object>) document;
        }
        throw new IllegalArgumentException("Expected a YAML list at top level, found: " + document.getClass().getSimpleName());
    }

    /**
     * The Resolver constructor registers its implicit rules through this method, so the override
     * runs before this subclass is initialised and must not use its own fields.
     */
    private static class NoTimestampResolver extends Resolver {
        @Override
        public void addImplicitResolver(Tag tag, Pattern regexp, String first, int limit) {
            // Without the timestamp rule, date-like scalars fall through to plain strings.
            if (!Tag.TIMESTAMP.equals(tag)) {
                super.addImplicitResolver(tag, regexp, first, limit);
            }
        }
    }
}
