package com.meltelin.artifact.analysis.flow.notice;

import com.meltelin.artifact.analysis.model.DefaultPropertyProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.resource.InventoryResource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.common.notice.model.ComponentDefinition;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.common.notice.model.ProjectContext;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.LicenseMetaData;

class GenerateNoticeFlowTest {

    @TempDir
    Path tmp;

    @Test
    void derivedNoticeParameterBecomesLicenseAndNotice() throws Exception {
        final NormalizationMetaData nmd = new NormalizationMetaData(new File("example/tmd"));
        // scan results of two artifacts as the scan leaves them: MIT found, copyright from ScanCode
        final Artifact lib = scanned("lib");
        final Artifact curated = scanned("curated");
        curated.setLicense("Apache License 2.0");
        final Inventory inventory = new Inventory();
        inventory.getArtifacts().add(lib);
        inventory.getArtifacts().add(curated);

        new NoticeParameterBuilderAnalysis(nmd).enrichInventoryWithNoticeParameter(inventory, new DefaultPropertyProvider());
        final ProjectContext projectContext = new ProjectContext();
        projectContext.setSourceMode(ProjectContext.SourceMode.ON_DEMAND);
        new GenerateNoticeFlow().process(GenerateNoticeFlowParam.builder()
                .inventoryResource(InventoryResource.fromInventory(inventory))
                .normalizationMetaData(nmd).projectContext(projectContext).build());

        Assertions.assertEquals("MIT License", lib.getLicense());
        Assertions.assertTrue(lib.get("Notice Parameter").contains("Copyright (c) 2020 Jane Doe"), lib.get("Notice Parameter"));
        final LicenseMetaData notice = inventory.findMatchingLicenseMetaData(lib);
        Assertions.assertEquals("MIT License", notice.get(LicenseMetaData.Attribute.LICENSE_IN_EFFECT));
        Assertions.assertEquals("lib is licensed under: MIT License.\nCopyright (c) 2020 Jane Doe\n\n"
                + "The source code is available on demand.", notice.get(LicenseMetaData.Attribute.NOTICE));

        // a curated license that contradicts the scan keeps the artifact as it is
        Assertions.assertEquals("Apache License 2.0", curated.getLicense());
        Assertions.assertNull(curated.get("Notice Parameter"));
        Assertions.assertEquals(1, inventory.getLicenseMetaData().size());
    }

    @Test
    void segmentsNeedingCopyrightsAreSplitAndSimpleSetsKeepTheirCopyrights() throws Exception {
        // three scanned files, each with two licenses; only the last one holds a copyright
        final Path analysis = Files.createDirectories(tmp.resolve("lib-analysis"));
        Files.writeString(analysis.resolve("lib_metascan.json"), "{\"files\": ["
                + "{\"path\": \"/a\", \"licenses\": [\"MIT License\", \"BSD 3-Clause License\"]},"
                + "{\"path\": \"/b\", \"licenses\": [\"BSD 3-Clause License\", \"Apache License 2.0\"]},"
                + "{\"path\": \"/c\", \"licenses\": [\"Apache License 2.0\", \"MIT License\"]}]}");
        Files.writeString(analysis.resolve("lib_scancode.json"), "{\"files\": [{\"path\": \"lib-intermediate/c.txt\","
                + " \"copyrights\": [{\"copyright\": \"Copyright (c) 2020 Jane Doe\"}]}]}");
        final Artifact artifact = new Artifact();
        artifact.setId("lib");
        artifact.set("Analysis Path", tmp.resolve("lib").toString());

        final List<ComponentDefinition> components = NoticeParameters.readYaml(new NoticeParameterBuilderAnalysis(
                new NormalizationMetaData(new File("example/tmd")))
                .buildNoticeParameter(artifact, new DefaultPropertyProvider())).allComponents();

        Assertions.assertEquals(List.of(List.of("Apache License 2.0", "MIT License"), List.of("MIT License"),
                        List.of("BSD 3-Clause License"), List.of("BSD 3-Clause License"), List.of("Apache License 2.0")),
                components.stream().map(ComponentDefinition::getAssociatedLicenses).collect(Collectors.toList()));
        Assertions.assertEquals(List.of("Copyright (c) 2020 Jane Doe"), components.get(0).getCopyrights());
    }

    private Artifact scanned(String id) throws Exception {
        final Path analysis = Files.createDirectories(tmp.resolve(id + "-analysis"));
        Files.writeString(analysis.resolve(id + "_metascan.json"),
                "{\"files\": [{\"path\": \"/LICENSE\", \"licenses\": [\"MIT License\"]}]}");
        Files.writeString(analysis.resolve(id + "_scancode.json"), "{\"files\": [{\"path\": \"" + id
                + "-intermediate/LICENSE.txt\", \"copyrights\": [{\"copyright\": \"Copyright (c) 2020 Jane Doe\"}]}]}");
        final Artifact artifact = new Artifact();
        artifact.setId(id);
        artifact.setComponent(id);
        artifact.setVersion("1.0");
        artifact.set("Analysis Path", tmp.resolve(id).toString());
        return artifact;
    }
}
