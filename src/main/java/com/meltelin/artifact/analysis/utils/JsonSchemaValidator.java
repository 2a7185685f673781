package com.meltelin.artifact.analysis.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;

import org.meltelin.core.inventory.processor.report.configuration.CentralSecurityPolicyConfiguration.JsonSchemaValidationErrorsHandling;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates configuration files against JSON schemas shipped as classpath resources.
 */
public abstract class JsonSchemaValidator {

    private static final Logger LOG = LoggerFactory.getLogger(JsonSchemaValidator.class);

    /**
     * Validates a YAML file (read like its users read it, timestamps kept as strings) against the
     * schema at the given classpath resource path.
     *
     * @param yamlFile       file to validate
     * @param schemaResource classpath path of the JSON schema
     * @param specVersion    schema draft used when the schema does not name one
     * @param fileKind       name of the kind of file, for the message
     * @param errorsHandling STRICT throws on a violation, LENIENT only logs it
     * @throws IllegalArgumentException listing the validator's messages, if the file breaks the
     *                                  schema and errors are handled strictly
     */
    public static void assertResourceSchemaAppliesToYamlFile(File yamlFile, String schemaResource,
                                                             SpecVersion.VersionFlag specVersion, String fileKind,
                                                             JsonSchemaValidationErrorsHandling errorsHandling) {
        final Object document;
        // The file is read before the schema is loaded, so a read failure is reported before a
        // missing schema.
        try (InputStream in = Files.newInputStream(yamlFile.toPath())) {
            // Timestamps stay strings. Otherwise 2024-01-31 would become a date, Jackson would
            // write it as a number, and it would fail a "string" type in the schema.
            document = SnakeYamlParser.createNoTimestampYaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read " + fileKind + " file [" + yamlFile.getAbsolutePath() + "]", e);
        }
        final JsonNode json = new ObjectMapper().valueToTree(document);

        // The schema is loaded again on every call; nothing is cached.
        final Set<ValidationMessage> messages = loadSchema(schemaResource, specVersion).validate(json);
        if (messages.isEmpty()) {
            return;
        }

        // Each validator message goes on its own line, prefixed with " - ".
        final String message = fileKind + " file [" + yamlFile.getAbsolutePath() + "] does not conform to schema ["
                + schemaResource + "]:" + messages.stream()
                .map(m -> System.lineSeparator() + " - " + m.getMessage())
                .collect(Collectors.joining());
        // Only LENIENT just logs; every other value, including null, throws.
        if (errorsHandling == JsonSchemaValidationErrorsHandling.LENIENT) {
            LOG.warn(message);
        } else {
            throw new IllegalArgumentException(message);
        }
    }

    private static JsonSchema loadSchema(String schemaResource, SpecVersion.VersionFlag specVersion) {
        // The class loader resolves the path from the classpath root, so it must not start with
        // "/".
        try (InputStream schema = JsonSchemaValidator.class.getClassLoader().getResourceAsStream(schemaResource)) {
            if (schema == null) {
                throw new IllegalStateException("JSON schema resource not found: " + schemaResource);
            }
            return JsonSchemaFactory.getInstance(specVersion).getSchema(schema);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read JSON schema resource: " + schemaResource, e);
        }
    }
}
