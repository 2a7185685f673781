/*
 * Converts an enrichment pipeline holding one ThreatEnrichment, which is also the resume point,
 * into a Maven POM string with EnrichmentPipelineConverter.toPom. The string is parsed with DOM
 * and queried with XPath for the plugin execution's goal and configuration. The expected rules are
 * that files appear as absolute paths, unset files and default values are left out, booleans are
 * always written, and enrichers are listed by id in enrichmentOrder.
 */
package com.meltelin.artifact.enrichment.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltelin.artifact.enrichment.InventoryEnrichmentPipeline;
import com.meltelin.artifact.enrichment.configurations.ThreatEnrichmentConfiguration;
import com.meltelin.artifact.enrichment.other.ThreatEnrichment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class EnrichmentPipelineConverterTest {

    @Test
    void pipelineBecomesPluginExecutionWithOnlySetValues() throws Exception {
        final ThreatEnrichment threat = new ThreatEnrichment(new File("mirror"));
        // The catalog file is the only value set apart from defaults, so it is the one child
        // expected under threatEnrichment, while id and active must be absent.
        threat.setConfiguration(new ThreatEnrichmentConfiguration().setCatalogFile(new File("threats.json")));

        final InventoryEnrichmentPipeline pipeline = new InventoryEnrichmentPipeline();
        pipeline.setInventorySourceFile(new File("in.xlsx"));
        // The same instance serves as resume point and as the single enricher; the POM names it by
        // class name for resumeAtEnrichment and by the lower-camel id in enrichmentOrder.
        pipeline.setResumeAtEnricher(threat);
        pipeline.getEnrichers().add(threat);

        final Document pom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(EnrichmentPipelineConverter.toPom(pipeline).getBytes(StandardCharsets.UTF_8)));
        final XPath xpath = XPathFactory.newInstance().newXPath();
        // Common XPath prefix for every configuration element checked below.
        final String config = "/project/build/plugins/plugin/executions/execution/configuration/";

        assertEquals("enrich-inventory", xpath.evaluate("/project/build/plugins/plugin/executions/execution/goals/goal", pom));
        // The relative in.xlsx is expected as an absolute path, resolved against the current
        // working directory.
        assertEquals(new File("in.xlsx").getAbsolutePath(), xpath.evaluate(config + "inventoryInputFile", pom));
        // unset files are left out, booleans are always written
        assertEquals(0.0, xpath.evaluate("count(" + config + "inventoryOutputFile)", pom, XPathConstants.NUMBER));
        assertEquals("false", xpath.evaluate(config + "writeIntermediateInventories", pom));
        assertEquals("ThreatEnrichment", xpath.evaluate(config + "resumeAtEnrichment", pom));
        assertEquals("threatEnrichment", xpath.evaluate(config + "enrichmentOrder/id", pom));
        // the initial id and the active flag are defaults, hence left out
        assertEquals(0.0, xpath.evaluate("count(" + config + "threatEnrichment/*[self::id or self::active])", pom, XPathConstants.NUMBER));
        assertEquals(new File("threats.json").getAbsolutePath(), xpath.evaluate(config + "threatEnrichment/catalogFile", pom));
    }
}
