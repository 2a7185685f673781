package com.meltelin.artifact.analysis.bom.spdx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.artifact.analysis.bom.DocumentSpec;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.analysis.bom.spdx.v2.SpdxImporter;
import com.meltelin.artifact.terms.model.LocalTermsMetaDataLicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.spdx.jacksonstore.MultiFormatStore;

class SpdxExportImportTest {

    @TempDir
    Path tmp;

    @Test
    void exportedInventoryImportsBack() throws Exception {
        final NormalizationMetaData nmd = new NormalizationMetaData(new File("example/tmd"));
        final Inventory inventory = new Inventory();
        final AssetMetaData asset = new AssetMetaData();
        asset.set(AssetMetaData.Attribute.ASSET_ID, "AID-app");
        inventory.getAssetMetaData().add(asset);
        final Artifact alpha = new Artifact();
        alpha.setId("alpha-1.0.jar");
        alpha.setVersion("1.0");
        alpha.setLicense("MIT License, Apache License 2.0");
        alpha.set("AID-app", "c");
        final Artifact beta = new Artifact();
        beta.setId("beta-2.0.jar");
        beta.setLicense("Some Unknown License");
        beta.set("AID-app", "c");
        inventory.getArtifacts().add(alpha);
        inventory.getArtifacts().add(beta);

        final File spdxFile = tmp.resolve("out/demo.spdx.json").toFile();
        new SpdxExporter(nmd, new LocalTermsMetaDataLicenseTextProvider(nmd), ExportParameters.builder().build())
                .exportToSpdxDocument(inventory, spdxFile,
                        new DocumentSpec("demo", "https://example.org/spdx/demo", "Example", "https://example.org/"), false);

        final Map<String, String> declared = new HashMap<>();
        for (JsonNode pkg : new ObjectMapper().readTree(spdxFile).get("packages")) {
            declared.put(pkg.get("name").asText(), pkg.path("licenseDeclared").asText());
        }
        assertEquals("(MIT AND Apache-2.0)", declared.get("alpha-1.0.jar"));
        assertEquals("LicenseRef-unknown-Some-Unknown-License", declared.get("beta-2.0.jar"));

        final Inventory imported = new SpdxImporter().importFromFile(spdxFile, MultiFormatStore.Format.JSON);

        assertEquals(1, imported.getAssetMetaData().size());
        assertEquals("AID-app", imported.getAssetMetaData().get(0).get(AssetMetaData.Attribute.ASSET_ID));
        assertEquals(2, imported.getArtifacts().size());
        final Artifact importedAlpha = imported.getArtifacts().stream()
                .filter(a -> "alpha-1.0.jar".equals(a.getId())).findFirst().orElseThrow();
        assertEquals("1.0", importedAlpha.getVersion());
        assertEquals("MIT License, Apache License 2.0", importedAlpha.getLicense());
        assertEquals("c", importedAlpha.get("AID-app"));
    }
}
