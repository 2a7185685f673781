package com.meltelin.artifact.analysis.asset.descriptor.parsing;

import com.meltelin.artifact.analysis.asset.descriptor.model.AssetDescriptor;
import com.meltelin.artifact.analysis.asset.descriptor.model.ContainerImage;
import com.meltelin.artifact.analysis.asset.descriptor.model.DocumentRef;
import com.meltelin.artifact.analysis.asset.descriptor.model.InventoryCollector;
import com.meltelin.artifact.analysis.asset.descriptor.model.Unit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Reads an asset descriptor from a YAML file. The top level holds three optional maps, each keyed
 * by identifier and kept in file order:
 * <pre>
 * images:
 *   frontend:
 *     label: Web Frontend
 * units:
 *   web:
 *     labels: [public]
 *     images: [frontend]
 * documents:
 *   annex:
 *     type: annex
 *     language: en
 *     params:
 *       document.type: SDA
 *     parts:
 *       components:
 *         type: inventory
 *         inventories:
 *           - inventoryRef: web
 *             assetName: Web
 *             assetVersion: 1.0
 * </pre>
 * Other top-level keys are ignored. Every scalar is read as text (so {@code 1.0} is the string
 * "1.0"); only an empty value or {@code ~} is null.
 */
public final class AssetDescriptorYamlParser {

    private AssetDescriptorYamlParser() {
    }

    /**
     * @param file           The YAML file; an empty file gives an empty descriptor.
     * @param checkIntegrity Whether every inventory a document part refers to must be an image
     *                       (input) or a unit (computed) of the descriptor.
     * @return The descriptor.
     * @throws IOException              If the file cannot be read.
     * @throws IllegalArgumentException If the top level is not a map, or (checking integrity) a
     *                                  document refers to unknown inventories.
     */
    public static AssetDescriptor parse(File file, boolean checkIntegrity) throws IOException {
        final Object document;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            final LoaderOptions loaderOptions = new LoaderOptions();
            final DumperOptions dumperOptions = new DumperOptions();
            // SafeConstructor builds only standard types such as maps, lists and strings. The text
            // resolver makes every plain scalar a string, so 1.0 and 1.10 keep their exact text.
            document = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions,
                    loaderOptions, new TextResolver()).load(in);
        }
        // An empty file loads as null and gives an empty descriptor; a scalar or list at top level
        // is rejected.
        if (document != null && !(document instanceof Map)) {
            throw new IllegalArgumentException("Asset descriptor must be a map at top level: " + file.getAbsolutePath());
        }

        final AssetDescriptor.AssetDescriptorBuilder builder = AssetDescriptor.builder();
        if (document != null) {
            final Map<?, ?> map = (Map<?, ?>) document;
            // Each section is read in file order; a missing section or one that is not a map gives
            // no entries.
            for (Map.Entry<String, Map<String, Object>> entry : entries(map.get("images"))) {
                builder.image(entry.getKey(), ContainerImage.from(entry.getKey(), entry.getValue()));
            }
            for (Map.Entry<String, Map<String, Object>> entry : entries(map.get("units"))) {
                builder.unit(Unit.from(entry.getKey(), entry.getValue()));
            }
            for (Map.Entry<String, Map<String, Object>> entry : entries(map.get("documents"))) {
                builder.document(DocumentRef.from(entry.getKey(), entry.getValue()));
            }
        }
        final AssetDescriptor assetDescriptor = builder.build();

        if (checkIntegrity) {
            // Images and units are collected in full before any document reference is checked,
            // since the check needs both sets complete.
            final InventoryCollector collector = new InventoryCollector();
            assetDescriptor.collect(collector);
            // A TreeSet sorts the unknown references and drops duplicates across all documents, so
            // the message is stable, e.g. [db, web].
            final Set<String> invalidReferences = new TreeSet<>();
            for (DocumentRef documentRef : assetDescriptor.getDocuments()) {
                invalidReferences.addAll(documentRef.checkIntegrity(collector).invalidReferences());
            }
            if (!invalidReferences.isEmpty()) {
                throw new IllegalArgumentException("Asset descriptor " + file.getAbsolutePath()
                        + " refers to unknown inventories: " + invalidReferences);
            }
        }
        return assetDescriptor;
    }

    /**
     * The entries of a map keyed by identifier; anything else (missing, a list) gives none. A value
     * that is not a map throws ClassCastException; an empty value counts as an empty map.
     */
    @SuppressWarnings("unchecked")
    private static Iterable<Map.Entry<String, Map<String, Object>>> entries(Object value) {
        // LinkedHashMap keeps the file order of the entries.
        final Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                final Map<String, Object> entryMap = entry.getValue() == null
                        ? new LinkedHashMap<>() : (Map<String, Object>) entry.getValue();
                // A key that is not a String, such as a map used as a key, throws
                // ClassCastException.
                result.put((String) entry.getKey(), entryMap);
            }
        }
        return result.entrySet();
    }

    /**
     * Resolves plain scalars to strings, except the null forms.
     */
    private static final class TextResolver extends Resolver {
        @Override
        protected void addImplicitResolvers() {
            // Only null resolvers are registered, so there is no bool, int or float resolution:
            // yes, 42 and 1.0 all stay strings.
            addImplicitResolver(Tag.NULL, EMPTY, null);
            // The last argument lists the first characters a null form can start with, which lets
            // the resolver skip other scalars quickly.
            addImplicitResolver(Tag.NULL, NULL, "~nN\0");
        }
    }

}
