package com.meltelin.artifact.analysis.version.curation;

import com.meltelin.artifact.analysis.dashboard.Dashboard;
import com.meltelin.artifact.analysis.utils.JsonSchemaValidator;
import com.meltelin.artifact.analysis.utils.SnakeYamlParser;
import com.networknt.schema.SpecVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONArray;
import org.meltelin.core.inventory.processor.report.configuration.CentralSecurityPolicyConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionalCuratedVersionPartsExtractorCollection {

    private static final Logger LOG = LoggerFactory.getLogger(ConditionalCuratedVersionPartsExtractorCollection.class);

    /**
     * Insertion order sets lookup priority: the bundled resource is registered first at class
     * load, and later files follow it.
     */
    private static final Map<String, ConditionalCuratedVersionPartsExtractorCollection> GLOBAL_NATIVE_MATCHERS = new LinkedHashMap<>();

    static {
        // If the resource is absent the stream is null; how the parser reacts to a null stream is
        // up to the parser.
        final InputStream stream = getFileFromResourceAsStream("enrichment/version/curated-versions.yaml");
        final List<Object> yamlData = SnakeYamlParser.parseYamlAsList(SnakeYamlParser.createNoTimestampYaml(), stream);
        final ConditionalCuratedVersionPartsExtractorCollection matcher = ConditionalCuratedVersionPartsExtractorCollection.fromYaml(yamlData);
        // Registering again under this name replaces the bundled set while keeping its position
        // first in the order.
        ConditionalCuratedVersionPartsExtractorCollection.registerGlobalMatcher("resources-curated-versions", matcher);
    }

    private final List<ConditionalCuratedVersionPartsExtractor> entries;

    public ConditionalCuratedVersionPartsExtractorCollection(List<ConditionalCuratedVersionPartsExtractor> entries) {
        // The list is kept as given rather than copied, so outside changes to it are visible here.
        this.entries = entries;
    }

    public ConditionalCuratedVersionPartsExtractorCollection() {
        this.entries = new java.util.ArrayList<>();
    }

    public List<ConditionalCuratedVersionPartsExtractor> getEntries() {
        return entries;
    }

    public List<ConditionalCuratedVersionPartsExtractor> getMatchingExtractors(String version, VersionContext context) {
        List<ConditionalCuratedVersionPartsExtractor> matchingExtractors = new ArrayList<>();
        for (ConditionalCuratedVersionPartsExtractor entry : entries) {
            if (entry.matches(version, context)) {
                matchingExtractors.add(entry);
            }
        }
        return matchingExtractors;
    }

    public JSONArray toJson() {
        final JSONArray json = new JSONArray();

        for (ConditionalCuratedVersionPartsExtractor entry : entries) {
            json.put(entry.toJson());
        }

        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @SuppressWarnings({"unchecked"})
    public static ConditionalCuratedVersionPartsExtractorCollection fromYaml(List<Object> yaml) {
        final ConditionalCuratedVersionPartsExtractorCollection matcher = new ConditionalCuratedVersionPartsExtractorCollection();

        if (yaml == null || yaml.isEmpty()) {
            return matcher;
        }

        for (Object entry : yaml) {
            // An entry that is a map but fails to parse is only logged and skipped, while a
            // non-map entry aborts the whole load.
            if (entry instanceof Map) {
                try {
                    matcher.getEntries().add(ConditionalCuratedVersionPartsExtractor.fromYaml((Map<String, Object>) entry));
                } catch (Exception e) {
                    LOG.error("Error while parsing curated version extractor entry: " + entry, e);
                }
            } else {
                throw new IllegalArgumentException("Unexpected entry type: " + entry.getClass() + " (" + entry + ")");
            }
        }
        return matcher;
    }

    @SuppressWarnings({"unchecked"})
    public static ConditionalCuratedVersionPartsExtractorCollection fromYamlFile(File file) throws IOException {
        // Schema validation runs before parsing, so a structurally invalid file fails even if some
        // of its entries would parse.
        assertCuratedVersionsFileValid(file);
        final List<Object> yamlData = SnakeYamlParser.parseYamlAsList(SnakeYamlParser.createNoTimestampYaml(), file);
        return fromYaml(yamlData);
    }

    public static List<ConditionalCuratedVersionPartsExtractor> findExtractors(String version, VersionContext context) {
        final List<ConditionalCuratedVersionPartsExtractor> results = new ArrayList<>();
        for (ConditionalCuratedVersionPartsExtractorCollection matcher : GLOBAL_NATIVE_MATCHERS.values()) {
            results.addAll(matcher.getMatchingExtractors(version, context));
        }
        return results;
    }

    /**
     * finds the first extractor that matches the given version and context.
     * Just like {@code stream().findFirst()} on a list.
     *
     * @param version the version string to match
     * @param context the context to match against
     * @return the first matching extractor, or an empty Optional if none match
     */
    public static Optional<ConditionalCuratedVersionPartsExtractor> findFirstExtractor(String version, VersionContext context) {
        // Collections are searched in registration order and the first match within the first
        // collection that has any wins.
        for (ConditionalCuratedVersionPartsExtractorCollection matcher : GLOBAL_NATIVE_MATCHERS.values()) {
            final List<ConditionalCuratedVersionPartsExtractor> matchingExtractors = matcher.getMatchingExtractors(version, context);
            if (!matchingExtractors.isEmpty()) {
                return Optional.of(matchingExtractors.get(0));
            }
        }
        return Optional.empty();
    }

    public static void assertCuratedVersionsFileValid(File file) {
        JsonSchemaValidator.assertResourceSchemaAppliesToYamlFile(
                file,
                "specification/jsonschema/curated-versions-matching.json",
                SpecVersion.VersionFlag.V201909,
                "Curated versions Matching",
                CentralSecurityPolicyConfiguration.JSON_SCHEMA_VALIDATION_ERRORS_DEFAULT
        );
    }

    public static void registerGlobalMatcher(String name, ConditionalCuratedVersionPartsExtractorCollection matcher) {
        GLOBAL_NATIVE_MATCHERS.put(name, matcher);
    }

    public static void registerGlobalMatcher(File file) {
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error, so requireNonNull turns that case into an
            // NPE; subdirectories are walked recursively.
            for (File child : Objects.requireNonNull(file.listFiles())) {
                registerGlobalMatcher(child);
            }
        } else {
            try {
                final ConditionalCuratedVersionPartsExtractorCollection matcher = fromYamlFile(file);
                // The key is the absolute path, so unregisterGlobalMatcher(File) must be given the
                // same file to remove it.
                registerGlobalMatcher(file.getAbsolutePath(), matcher);
            } catch (IOException e) {
                throw new RuntimeException("Failed to load curated version matcher from file: " + file.getAbsolutePath(), e);
            }
        }
    }

    /**
     * @param name the name of the matcher to unregister
     */
    public static void unregisterGlobalMatcher(String name) {
        if (GLOBAL_NATIVE_MATCHERS.remove(name) != null) {
            LOG.warn("Unregistered the global matcher [{}]", name);
        }
    }

    public static void unregisterGlobalMatcher(File file) {
        unregisterGlobalMatcher(file.getAbsolutePath());
    }

    /**
     * Applies the first step of the curated version extraction and processing.
     * <p>
     * This method takes an optional extractor, a version string, and a version context to perform the first
     * stage of processing. The extractor, if present, is used to extract and parse the curated version information
     * from the version string and context.
     * <p>
     * If the extractor is not present or the input parameters are invalid, an empty Optional is returned.
     *
     * @param extractor An optional ConditionalCuratedVersionPartsExtractor used to process the version information.
     * @param version   The version string to be processed.
     * @param context   The context in which the version is to be processed.
     * @return An Optional containing the processed ExtractedCuratedVersionParts if the extractor is present and
     * processing is successful; otherwise, an empty Optional.
     */
    public static Optional<ExtractedCuratedVersionParts> applyFirstStep(Optional<ConditionalCuratedVersionPartsExtractor> extractor, String version, VersionContext context) {
        // A null Optional is accepted here as well as an empty one.
        if (extractor == null || extractor.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(extractor.get().applyFirstStep(version, context));
    }


    private static InputStream getFileFromResourceAsStream(String filename) {
        return Dashboard.class.getClassLoader().getResourceAsStream(filename);
    }
}
