/*
 * Builds a Maven pom.xml as a string from an enrichment pipeline. toPom assembles a DOM with fixed
 * project and plugin coordinates, then a configuration block holding the pipeline's file and flag
 * settings, the enricher order, and one element per enricher. Each enricher's property map goes
 * through createAndAppendConfigTags, which recurses into nested maps and collections and drops
 * empty containers unless the validation configuration forces them. The createTextContentNodeIfNN
 * overloads turn null values into no tag at all. The finished DOM is serialized to text with a
 * default Transformer.
 */
package com.meltelin.artifact.enrichment.converter;

import com.meltelin.artifact.analysis.vulnerability.enrichment.vulnerabilitystatus.VulnerabilityStatus;
import com.meltelin.artifact.enrichment.EnrichmentIds;
import com.meltelin.artifact.enrichment.InventoryEnricher;
import com.meltelin.artifact.enrichment.InventoryEnrichmentPipeline;
import com.meltelin.artifact.enrichment.configurations.InventoryValidationEnrichmentConfiguration;

import java.io.File;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.meltelin.core.inventory.processor.configuration.ProcessConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper class to export a given {@link InventoryEnrichmentPipeline} to a pom.xml; Explicitly designed
 * to only export <b>non-default/set</b> values. Values that are <b>not set</b> or <b>default</b> are <b>not</b> exported.
 * <br><br><b>Create pom:</b> <br>
 * {@link #toPom(InventoryEnrichmentPipeline)}
 */
public abstract class EnrichmentPipelineConverter {

    /**
     * Used only for warnings: when a space in a tag name is replaced, and when a value of an
     * unsupported type is skipped.
     */
    private static final Logger LOG = LoggerFactory.getLogger(EnrichmentPipelineConverter.class);

    /**
     * Creates a new pom.xml for a given {@link InventoryEnrichmentPipeline}.
     *
     * @param pipeline the pipeline to export
     * @return a string containing the pom.xml code
     */
    public static String toPom(InventoryEnrichmentPipeline pipeline) throws ParserConfigurationException, TransformerException {
        // A new factory and builder are made on each call, so toPom keeps no state between calls.
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // root elements
        Document document = docBuilder.newDocument();
        // The project element is the document root; every later element is appended somewhere
        // below it.
        Element project = document.createElement("project");
        document.appendChild(project);

        // project coordinates
        createTextContentNodeIfNN(document, project, "modelVersion", "4.0.0");
        // These project coordinates are literals and never null, so they are always written; none
        // of them comes from the pipeline.
        createTextContentNodeIfNN(document, project, "groupId", "org.meltelin");
        createTextContentNodeIfNN(document, project, "artifactId", "ae-generated-pom");
        createTextContentNodeIfNN(document, project, "version", "1.0.0-SNAPSHOT");

        // Plugin section
        Element build = document.createElement("build");
        project.appendChild(build);

        Element plugins = document.createElement("plugins");
        build.appendChild(plugins);

        Element plugin = document.createElement("plugin");
        plugins.appendChild(plugin);

        // The plugin coordinates are also fixed, so every generated pom runs the same plugin
        // artifact.
        createTextContentNodeIfNN(document, plugin, "groupId", "com.meltelin.artifact.analysis");
        createTextContentNodeIfNN(document, plugin, "artifactId", "ae-inventory-enrichment-plugin");
        createTextContentNodeIfNN(document, plugin, "version", "HEAD-SNAPSHOT");

        // Executions
        Element executions = document.createElement("executions");
        plugin.appendChild(executions);

        Element execution = document.createElement("execution");
        executions.appendChild(execution);

        createTextContentNodeIfNN(document, execution, "id", "inventory-enrichment");

        Element goals = document.createElement("goals");
        execution.appendChild(goals);

        // A single goal is declared, so this execution runs only enrich-inventory.
        createTextContentNodeIfNN(document, goals, "goal", "enrich-inventory");

        // configuration
        Element configuration = document.createElement("configuration");
        execution.appendChild(configuration);


        // Files go through the converter overload and are written as absolute paths; a null file
        // leaves its tag out.
        createTextContentNodeIfNN(document, configuration, "inventoryInputFile", pipeline.getInventorySourceFile(), File::getAbsolutePath);
        createTextContentNodeIfNN(document, configuration, "inventoryOutputFile", pipeline.getInventoryResultFile(), File::getAbsolutePath);
        createTextContentNodeIfNN(document, configuration, "mirrorDirectory", pipeline.getBaseMirrorDirectory(), File::getAbsolutePath);
        // These flags go through the plain overload, so a null value writes no tag and any other
        // value is written via String.valueOf, for example "true".
        createTextContentNodeIfNN(document, configuration, "writeIntermediateInventories", pipeline.isWriteIntermediateInventories());
        createTextContentNodeIfNN(document, configuration, "storeIntermediateStepsInInventoryInfo", pipeline.isStoreIntermediateStepsInInventoryInfo());
        createTextContentNodeIfNN(document, configuration, "intermediateInventoriesDirectory", pipeline.getIntermediateInventoriesDirectory(), File::getAbsolutePath);
        // The resume point is written as the resume enricher's configuration id, not its
        // registered id; a null enricher writes no tag.
        createTextContentNodeIfNN(document, configuration, "resumeAtEnrichment", pipeline.getResumeAtEnricher(), e -> e.getConfiguration().getId());

        // enrichment order
        Element enrichmentOrder = document.createElement("enrichmentOrder");
        configuration.appendChild(enrichmentOrder);

        // The order list holds each enricher's registered id in the order getEnrichers returns
        // them. An enricher whose class has no EnrichmentIds entry throws IllegalStateException
        // here, before any enricher element is built.
        for (InventoryEnricher enricher : pipeline.getEnrichers()) {
            EnrichmentIds id = EnrichmentIds.fromEnricherClass(enricher.getClass());
            if (id == null) {
                throw new IllegalStateException("Enricher [" + enricher.getClass() + "] is not registered in EnrichmentIds");
            }
            createTextContentNodeIfNN(document, enrichmentOrder, "id", id.id);
        }


        // add enrichers
        for (InventoryEnricher enricher : pipeline.getEnrichers()) {
            EnrichmentIds id = EnrichmentIds.fromEnricherClass(enricher.getClass());
            if (id == null) {
                throw new IllegalStateException("Enricher [" + enricher.getClass() + "] is not registered in EnrichmentIds");
            }
            // The enricher element is named after its registered id and is appended even when the
            // configuration below is null, so such an enricher yields an empty element.
            Element enrichment = document.createElement(id.id);
            configuration.appendChild(enrichment);

            final ProcessConfiguration enricherConfiguration = enricher.getConfiguration();
            if (enricherConfiguration != null) {
                Map<String, Object> configurationMap = enricherConfiguration.getProperties();

                // Only create id if it differs from the default one
                if (!enricher.getConfiguration().getId().equals(enricher.getConfiguration().buildInitialId())) {
                    createTextContentNodeIfNN(document, enrichment, "id", enricher.getConfiguration().getId());
                }

                // if it is false => false should be created. (only create if present and inactive because true is default)
                if (!enricher.getConfiguration().isActive()) {
                    // Because true is the default, active is written only when it is false, and
                    // then always as the text "false".
                    createTextContentNodeIfNN(document, enrichment, "active", enricher.getConfiguration().isActive());
                }

                // special handling for validation since validation has special xml serialisation:
                // In this case, the node needs to always be created properly since subnodes would never be created otherwise.
                boolean isForceAdd =  enricherConfiguration instanceof InventoryValidationEnrichmentConfiguration;
                // isForceAdd is passed down every level of recursion, so for a validation
                // configuration even empty nested maps and lists stay in the output.
                createAndAppendConfigTags(document, enrichment, configurationMap, isForceAdd);
            }
        }

        // turn document into string
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // No output properties are set on the transformer, so its defaults decide indentation and
        // the XML declaration.
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(document);

        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);


        transformer.transform(source, result);
        return writer.toString();
    }

    /**
     * Covers the casts of map values and list elements to Map<String, Object> and
     * Collection<Object> below.
     */
    @SuppressWarnings("unchecked") // not checkable at runtime
    private static void createAndAppendConfigTags(Document document, Element enrichment, Map<String, Object> configurationMap, boolean forceAdd) {
        // A null map adds nothing. Entries with a null value are skipped, so an unset property
        // leaves no tag.
        if (configurationMap != null) {
            for (Map.Entry<String, Object> entry : configurationMap.entrySet()) {
                if (entry.getValue() != null) {
                    if (entry.getValue() instanceof Map) {
                        // nested map becomes a nested element

                        String tagName = entry.getKey();
                        // Only the space character is replaced, with a hyphen, so a key such as
                        // "max age" becomes the tag "max-age".
                        if (tagName.contains(" ")) {
                            // replace whitespace in tag name
                            tagName = tagName.replaceAll(" ", "-");
                            LOG.warn("Replaced whitespace in tag name [{}]", tagName);
                        }
                        final Element mapElement = document.createElement(tagName);

                        final Map<String, Object> map = (Map<String, Object>) entry.getValue();
                        // Children are built before the element is appended, so the emptiness
                        // check on the next line can see whether any child survived.
                        createAndAppendConfigTags(document, mapElement, map, forceAdd);
                        // Unless forceAdd is set, a nested map that produced no children is
                        // dropped; for example, an empty map value writes no tag at all.
                        if (!forceAdd && !mapElement.hasChildNodes()) continue;
                        enrichment.appendChild(mapElement);
                    } else if (entry.getValue() instanceof Collection) {
                        // Handle Collection case by creating one child tag per element
                        String listTagName = entry.getKey();
                        if (listTagName.contains(" ")) {
                            // replace whitespace in tag name
                            listTagName = listTagName.replaceAll(" ", "-");
                            LOG.warn("Replaced whitespace in tag name [{}]", listTagName);
                        }
                        final Element listElement = document.createElement(listTagName);
                        final Collection<Object> list = (Collection<Object>) entry.getValue();

                        // Each element of the collection becomes one child: maps are wrapped in a
                        // "map" element and other values in an "entry" element. A null element
                        // adds nothing, because createTextContentNodeIfNN returns early on null.
                        for (Object listEntry : list) {
                            if (isUnsupportedPomType(listEntry)) {
                                // It is likely that these types may not be supported in a pom.xml
                                LOG.warn("Type is not supported in the pom.xml. Skipping entry [{}]", entry.getKey());
                                continue;
                            }

                            // If a map is inside the list convert the map to a proper map output.
                            if (listEntry instanceof Map) {
                                final Element mapElement = document.createElement("map");
                                final Map<String, Object> map = (Map<String, Object>) listEntry;
                                createAndAppendConfigTags(document, mapElement, map, forceAdd);
                                if (!forceAdd && !mapElement.hasChildNodes()) continue;
                                listElement.appendChild(mapElement);
                            } else {
                                // The text is the element's String.valueOf form, so for example
                                // the Integer 3 becomes "3".
                                createTextContentNodeIfNN(document, listElement, "entry", listEntry);
                            }
                        }

                        // A list whose elements were all skipped, null or empty maps is dropped
                        // unless forceAdd is set.
                        if (!forceAdd && !listElement.hasChildNodes()) continue;
                        enrichment.appendChild(listElement);
                    } else {
                        // Scalar values of an unsupported type are skipped with a warning instead
                        // of being written.
                        if (isUnsupportedPomType(entry.getValue())) {
                            // It is likely that these types may not be supported in a pom.xml
                            LOG.warn("Type is not supported in the pom.xml. Skipping entry [{}]", entry.getKey());
                            continue;
                        }
                        // The key becomes the tag name and the value's String.valueOf form its
                        // text; for example the entry ("threshold", 5) becomes a threshold element
                        // with the text "5".
                        createTextContentNodeIfNN(document, enrichment, entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Only VulnerabilityStatus values count as unsupported; any other type, including null,
     * returns false.
     */
    private static boolean isUnsupportedPomType(Object check) {
        // It is likely that these types may not be supported in a pom.xml
        return check instanceof VulnerabilityStatus;
    }

    /**
     * Returns without any change when the value is null; otherwise appends one element whose only
     * child is the value's String.valueOf text.
     */
    private static <T> void createTextContentNodeIfNN(Document document, Element parent, String tagName, T textContent) {
        if (textContent == null) {
            return;
        }
        if (tagName.contains(" ")) {
            // replace whitespace in tag name
            tagName = tagName.replaceAll(" ", "-");
            LOG.warn("Replaced whitespace in tag name [{}]", tagName);
        }
        Element element = document.createElement(tagName);
        element.appendChild(document.createTextNode(String.valueOf(textContent)));
        parent.appendChild(element);
    }

    /**
     * The converter runs only on a non-null value, and its result also goes through
     * String.valueOf. Unlike the other overload, this one uses the tag name as given, with no
     * space replacement.
     */
    private static <T> void createTextContentNodeIfNN(Document document, Element parent, String tagName, T textContent, Function<T, Object> converter) {
        if (textContent == null) {
            return;
        }
        Element element = document.createElement(tagName);
        element.appendChild(document.createTextNode(String.valueOf(converter.apply(textContent))));
        parent.appendChild(element);
    }
}
