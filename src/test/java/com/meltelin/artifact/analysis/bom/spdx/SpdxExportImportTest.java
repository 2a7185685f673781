package com.meltelin.artifact.analysis.bom.spdx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.artifact.analysis.bom.DocumentSpec;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.analysis.bom.spdx.v2.SpdxImporter;
import com.meltelin.artifact.analysis.bom.spdx.v3.SpdxExporterV3;
import com.meltelin.artifact.terms.model.LocalTermsMetaDataLicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.spdx.jacksonstore.MultiFormatStore;
import org.spdx.storage.simple.InMemSpdxStore;
import org.spdx.v3jsonldstore.JsonLDStore;

class SpdxExportImportTest {

    @TempDir
    Path tmp;

    @Test
    void exportedInventoryImportsBack() throws Exception {
        final NormalizationMetaData nmd = new NormalizationMetaData(new File("example/tmd"));
        final File spdxFile = tmp.resolve("out/demo.spdx.json").toFile();
        new SpdxExporter(nmd, new LocalTermsMetaDataLicenseTextProvider(nmd), parameters())
                .exportToSpdxDocument(inventory(), spdxFile, spec(), false);

        // Packages are keyed by name, so the checks do not depend on the order of packages in the
        // file.
        final JsonNode document = new ObjectMapper().readTree(spdxFile);
        final Map<String, JsonNode> packages = new HashMap<>();
        for (JsonNode pkg : document.get("packages")) {
            packages.put(pkg.get("name").asText(), pkg);
        }
        final JsonNode alpha = packages.get("alpha-1.0.jar");
        assertEquals("(MIT AND Apache-2.0)", alpha.path("licenseDeclared").asText());
        assertEquals("vendor-provided", alpha.path("sourceInfo").asText());
        // Primary, set to true, appears as a bare line, and Archive appears as name: value. The
        // [root] entry of the root paths becomes packageFileName.
        assertEquals("Primary\nArchive: lib.zip\n", alpha.path("comment").asText());
        assertEquals("/opt/app", alpha.path("packageFileName").asText());
        final JsonNode beta = packages.get("beta-2.0.jar");
        assertEquals("(LicenseRef-unknown-Some-Unknown-License AND (MIT OR LicenseRef-foo))", beta.path("licenseDeclared").asText());
        // The r that alpha holds under column beta-2.0.jar turns into beta DEPENDS_ON alpha.
        assertTrue(relationships(document, "spdxElementId", "relationshipType", "relatedSpdxElement")
                .contains(beta.get("SPDXID").asText() + " DEPENDS_ON " + alpha.get("SPDXID").asText()));

        final Inventory imported = new SpdxImporter().importFromFile(spdxFile, MultiFormatStore.Format.JSON);

        // The import rebuilds the asset from the document and restores the original licence names
        // and the c containment marker.
        assertEquals(1, imported.getAssetMetaData().size());
        assertEquals("AID-app", imported.getAssetMetaData().get(0).get(AssetMetaData.Attribute.ASSET_ID));
        assertEquals(2, imported.getArtifacts().size());
        final Artifact importedAlpha = imported.getArtifacts().stream()
                .filter(a -> "alpha-1.0.jar".equals(a.getId())).findFirst().orElseThrow();
        assertEquals("1.0", importedAlpha.getVersion());
        assertEquals("MIT License, Apache License 2.0", importedAlpha.getLicense());
        assertEquals("c", importedAlpha.get("AID-app"));
    }

    @Test
    void spdx3DocumentIsValid() throws Exception {
        // the default parameters keep the export to the bundled licence list, also outside surefire
        System.clearProperty("org.spdx.useJARLicenseInfoOnly");
        final NormalizationMetaData nmd = new NormalizationMetaData(new File("example/tmd"));
        final File spdxFile = tmp.resolve("demo.spdx3.json").toFile();
        new SpdxExporterV3(nmd, new LocalTermsMetaDataLicenseTextProvider(nmd), parameters())
                .exportToSpdxDocument(inventory(), spdxFile, spec());
        // The export itself sets this property to true again after it was cleared above.
        assertEquals("true", System.getProperty("org.spdx.useJARLicenseInfoOnly"));

        try (JsonLDStore store = new JsonLDStore(new InMemSpdxStore()); FileInputStream in = new FileInputStream(spdxFile)) {
            assertEquals(List.of(), store.deSerialize(in, false).verify());
        }
        final Map<String, String> ids = new HashMap<>();
        final JsonNode graph = new ObjectMapper().readTree(spdxFile).get("@graph");
        graph.forEach(node -> ids.put(node.path("name").asText(), node.path("spdxId").asText()));
        assertTrue(relationships(graph, "from", "relationshipType", "to")
                .contains(ids.get("beta-2.0.jar") + " dependsOn [\"" + ids.get("alpha-1.0.jar") + "\"]"));
    }

    /**
     * findParents returns every node at any depth that has the type field, so all relationships
     * are collected whatever their nesting. Array targets are kept as JSON text and scalar targets
     * as plain text.
     */
    private static Set<String> relationships(JsonNode nodes, String from, String type, String to) {
        final Set<String> relationships = new HashSet<>();
        nodes.findParents(type).forEach(r -> relationships.add(r.path(from).asText() + " " + r.path(type).asText() + " "
                + (r.get(to).isArray() ? r.get(to).toString() : r.get(to).asText())));
        return relationships;
    }

    /**
     * Maps Foo License to LicenseRef-foo. The file is rewritten in the test's temporary directory
     * on each call.
     */
    private ExportParameters parameters() throws Exception {
        final File mappings = tmp.resolve("license-mappings.json").toFile();
        Files.writeString(mappings.toPath(), "{\"Foo License\": \"LicenseRef-foo\"}");
        return ExportParameters.builder().customLicenseMappings(mappings).build();
    }

    private static DocumentSpec spec() {
        return new DocumentSpec("demo", "https://example.org/spdx/demo", "Example", "https://example.org/");
    }

    /**
     * Asset AID-app contains alpha and beta; beta depends on alpha.
     */
    private static Inventory inventory() {
        final Inventory inventory = new Inventory();
        final AssetMetaData asset = new AssetMetaData();
        asset.set(AssetMetaData.Attribute.ASSET_ID, "AID-app");
        inventory.getAssetMetaData().add(asset);
        final Artifact alpha = new Artifact();
        alpha.setId("alpha-1.0.jar");
        alpha.setVersion("1.0");
        alpha.setLicense("MIT License, Apache License 2.0");
        alpha.set("AID-app", "c");
        alpha.set("beta-2.0.jar", "r");
        alpha.set("Component Source Type", "vendor-provided");
        alpha.set("Primary", "true");
        alpha.set("Archive", "lib.zip");
        // Entries are separated by a pipe and a newline, and only the [root]-marked one is
        // expected as packageFileName.
        alpha.set(Artifact.Attribute.ROOT_PATHS, "[root] /opt/app|\nlib/x.jar");
        final Artifact beta = new Artifact();
        beta.setId("beta-2.0.jar");
        beta.setLicense("Some Unknown License, MIT License + Foo License");
        beta.set("AID-app", "c");
        inventory.getArtifacts().add(alpha);
        inventory.getArtifacts().add(beta);
        return inventory;
    }
}
