/*
 * Tests AssetDescriptorYamlParser on one YAML descriptor template whose inventory reference each
 * test fills in. One test checks the parsed images, units and documents and the labels derived
 * from them. The other checks that an unknown inventory reference passes with the integrity check
 * off and fails with it on.
 */
package com.meltelin.artifact.analysis.asset.descriptor.parsing;

import com.meltelin.artifact.analysis.asset.descriptor.model.AssetDescriptor;
import com.meltelin.artifact.analysis.asset.descriptor.model.DescriptorRepository;
import com.meltelin.artifact.analysis.asset.descriptor.model.DocumentPartRef;
import com.meltelin.artifact.analysis.asset.descriptor.model.DocumentRef;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetDescriptorYamlParserTest {

    /**
     * The %s is the only format slot, and write fills it. Image backend has no label, and unit web
     * lists both images, so label resolution can be compared between a labelled and an unlabelled
     * image.
     */
    private static final String DESCRIPTOR = String.join("\n",
            "images:",
            "  frontend:",
            "    label: Web Frontend",
            "  backend:",
            "units:",
            "  web:",
            "    labels: [public]",
            "    images: [frontend, backend]",
            "documents:",
            "  annex:",
            "    type: annex",
            "    language: en",
            "    params:",
            "      document.type: SDA",
            "    parts:",
            "      components:",
            "        type: inventory",
            "        inventories:",
            "          - inventoryRef: %s",
            "            assetVersion: 1.0",
            "");

    @TempDir
    Path tmp;

    @Test
    void parsesImagesUnitsAndDocuments() throws Exception {
        // web names the unit defined in the descriptor, so parsing succeeds with the check turned
        // on.
        final AssetDescriptor descriptor = AssetDescriptorYamlParser.parse(write("web"), true);

        // Images keep the order in which they are declared, frontend before backend.
        Assertions.assertEquals(List.of("frontend", "backend"), List.copyOf(descriptor.getImages().keySet()));
        Assertions.assertEquals(List.of("frontend", "backend"), descriptor.getUnits().get(0).getImages());

        final DocumentRef document = descriptor.getDocuments().get(0);
        Assertions.assertEquals("annex", document.getIdentifier());
        Assertions.assertEquals("en", document.getLanguage());
        Assertions.assertEquals(Map.of("document.type", "SDA"), document.getParams());
        final DocumentPartRef.DocumentPartInventory inventory = document.getParts().get(0).getInventories().get(0);
        Assertions.assertEquals("web", inventory.getInventoryRef());
        // assetVersion is written unquoted as 1.0, yet it comes back as the string 1.0.
        Assertions.assertEquals("1.0", inventory.getAssetVersion());

        final DescriptorRepository repository = DescriptorRepository.createFrom(descriptor);
        // frontend gets the unit's label public plus its own label Web Frontend. backend has no
        // label of its own, so it gets only public.
        Assertions.assertEquals(Set.of("public", "Web Frontend"), Set.copyOf(repository.getLabelsFor("frontend")));
        Assertions.assertEquals(Set.of("public"), Set.copyOf(repository.getLabelsFor("backend")));
    }

    @Test
    void unknownInventoryReferenceFailsOnlyTheIntegrityCheck() throws Exception {
        final File file = write("mobile");

        // With the check off, the unknown reference mobile is kept and the one document still
        // parses. With it on, the message names the reference in brackets.
        Assertions.assertEquals(1, AssetDescriptorYamlParser.parse(file, false).getDocuments().size());
        final IllegalArgumentException e = Assertions.assertThrows(IllegalArgumentException.class,
                () -> AssetDescriptorYamlParser.parse(file, true));
        Assertions.assertTrue(e.getMessage().contains("[mobile]"), e.getMessage());
    }

    private File write(String inventoryRef) throws Exception {
        final Path file = tmp.resolve("asset-descriptor.yaml");
        Files.writeString(file, String.format(DESCRIPTOR, inventoryRef));
        return file.toFile();
    }
}
