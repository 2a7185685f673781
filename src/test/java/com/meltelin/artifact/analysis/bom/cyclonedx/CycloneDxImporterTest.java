package com.meltelin.artifact.analysis.bom.cyclonedx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltelin.artifact.analysis.bom.DocumentSpec;
import com.meltelin.artifact.analysis.bom.LicenseStringConverter;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.analysis.bom.parameters.ImportParameters;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.Property;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;

class CycloneDxImporterTest {

    @TempDir
    Path tmp;

    @Test
    void importsComponentsAndContainment() throws Exception {
        final File bomFile = tmp.resolve("app_initial.json").toFile();
        // no byte-order mark: a leading newline and a non-ASCII name are content
        Files.writeString(bomFile.toPath(), """

                {"bomFormat": "CycloneDX", "specVersion": "1.5", "version": 1,
                 "metadata": {"timestamp": "2024-01-02T03:04:05Z",
                              "component": {"type": "application", "bom-ref": "app", "name": "AID-app"}},
                 "components": [
                   {"type": "library", "bom-ref": "lib-a", "name": "lib-a", "version": "2.0",
                    "purl": "pkg:maven/org.example/lib-a@2.0",
                    "licenses": [{"license": {"id": "MIT"}}],
                    "hashes": [{"alg": "SHA-1", "content": "da39a3ee5e6b4b0d3255bfef95601890afd80709"}],
                    "properties": [{"name": "Component Source Type", "value": "jar"}],
                    "components": [{"type": "library", "bom-ref": "lib-b", "name": "lib-b", "version": "0.1"}]},
                   {"type": "library", "bom-ref": "lib-c", "name": "lib-é"}
                 ],
                 "dependencies": [{"ref": "lib-a", "dependsOn": ["lib-c"]}]}
                """, StandardCharsets.UTF_8);

        // as ObservePortfolioFlow converts an incoming BOM
        final Inventory inventory = new CycloneDxImporter(ImportParameters.builder().build()).importFromFile(bomFile);

        // Three artifacts result: lib-a, then lib-b, which is nested in lib-a and becomes an
        // artifact of its own, then lib-c. The metadata component AID-app yields no asset
        // metadata.
        assertEquals(3, inventory.getArtifacts().size());
        assertTrue(inventory.getAssetMetaData().isEmpty());
        final Artifact libA = inventory.getArtifacts().get(0);
        assertEquals("lib-a", libA.getId());
        assertEquals("2.0", libA.getVersion());
        // The purl, the hash and the custom property all become artifact attributes. The hash
        // column is named after its algorithm, here Hash (SHA-1).
        assertEquals("pkg:maven/org.example/lib-a@2.0", libA.get("PURL"));
        assertEquals("MIT", libA.getLicense());
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", libA.get("Hash (SHA-1)"));
        assertEquals("jar", libA.get("Component Source Type"));
        final Artifact libB = inventory.getArtifacts().get(1);
        assertEquals("lib-b", libB.getId());
        // Containment is recorded on the child in a column named after the parent's id: lib-b
        // carries c under lib-a.
        assertEquals("c", libB.get("lib-a"));
        // lib-a depends on lib-é
        final Artifact libC = inventory.getArtifacts().get(2);
        // The artifact id comes from the component name rather than its bom-ref lib-c, and the
        // non-ASCII name survives the UTF-8 read.
        assertEquals("lib-é", libC.getId());
        // The dependency is stored on its target: lib-é holds r under column lib-a, while lib-a
        // gets no column for lib-é.
        assertEquals("r", libC.get("lib-a"));
        assertNull(libA.get("lib-é"));
    }

    @Test
    void mapsArtifactToComponent() throws Exception {
        final File mappings = tmp.resolve("license-mappings.json").toFile();
        Files.writeString(mappings.toPath(), "{\"Foo License\": \"LicenseRef-foo\"}");
        final NormalizationMetaData nmd = new NormalizationMetaData(new File("example/tmd"));
        final Artifact artifact = new Artifact();
        artifact.setId("x.jar");
        artifact.setLicense("MIT License + Foo License");
        artifact.set("Type", "package");
        // The root paths value holds two entries separated by a pipe and a newline. The mapper
        // must still emit exactly one Root Paths property for it.
        artifact.set(Artifact.Attribute.ROOT_PATHS, "a|\nb");

        final Component component = new CycloneDxComponentMapper(
                new DocumentSpec("demo", "https://example.org/bom/demo", "Example", "https://example.org"), new Inventory(),
                new LicenseStringConverter(nmd, null), nmd, null, List.of(), List.of(),
                ExportParameters.builder().customLicenseMappings(mappings).useLicenseExpressions(true).build()).map(artifact);

        // The bom-ref is built from the last URL of the DocumentSpec joined with Component-1 for
        // this first mapped artifact.
        assertEquals("https://example.org/Component-1", component.getBomRef());
        // MIT License + Foo License becomes an OR expression. MIT comes from the sample metadata
        // and LicenseRef-foo from the custom mappings file, and useLicenseExpressions is on.
        assertEquals("((MIT OR LicenseRef-foo))", component.getLicenses().getExpression().getValue());
        assertEquals(Component.Type.LIBRARY, component.getType());
        final List<String> properties = component.getProperties().stream().map(Property::getName).toList();
        assertEquals(1, Collections.frequency(properties, "Root Paths"));
        // Type is not copied into a property, and the component type is LIBRARY.
        assertFalse(properties.contains("Type"));
    }

    @Test
    void rejectsOtherJsonSoThatTheFlowFallsBackToSpdx() throws Exception {
        final File spdxFile = tmp.resolve("app_initial.json").toFile();
        Files.writeString(spdxFile.toPath(), "{\"spdxVersion\": \"SPDX-2.3\", \"SPDXID\": \"SPDXRef-DOCUMENT\", \"name\": \"app\"}",
                StandardCharsets.UTF_8);

        assertThrows(IOException.class, () -> new CycloneDxImporter(ImportParameters.builder().build()).importFromFile(spdxFile));
    }
}
