package com.meltelin.artifact.analysis.flow.notice;

import com.meltelin.artifact.analysis.flow.AssetDescriptorExecutionFlowParam;
import com.meltelin.artifact.analysis.flow.ScanFlowParam;
import com.meltelin.artifact.analysis.flow.grpc.worker.ExecuteAssetDescriptorParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.FileInputOutputParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.model.DefaultPropertyProvider;
import com.meltelin.artifact.analysis.workbench.TaskUtils;
import com.meltelin.artifact.analysis.workbench.executors.AssetDescriptorTaskExecutor;
import com.meltelin.artifact.analysis.workbench.executors.ScanTaskExecutor;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.common.notice.model.ComponentDefinition;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.LicenseMetaData;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;
import scancode.stub.ScanCodeServiceStub;

class GenerateNoticeFlowTest {

    private static final String COPYRIGHT = "Copyright (c) 2020 Jane Doe";

    // stands in for the document template: its document is the inventory it is handed
    private static final String TEMPLATE_POM = "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId>"
            + "<artifactId>t</artifactId><version>1</version><packaging>pom</packaging><profiles><profile><id>SDA_en</id>"
            + "<build><plugins><plugin><artifactId>maven-antrun-plugin</artifactId><version>3.1.0</version><executions>"
            + "<execution><phase>package</phase><goals><goal>run</goal></goals><configuration><target>"
            + "<copy file=\"${inventory.file}\" tofile=\"${output.document.file}.xlsx\"/>"
            + "<echo file=\"${output.document.file}.txt\" message=\"${customer}\"/></target></configuration>"
            + "</execution></executions></plugin></plugins></build></profile></profiles></project>";

    @TempDir
    Path tmp;

    @Test
    void assetDescriptorDocumentsNoticeWhatTheScanFound() throws Exception {
        final NormalizationMetaData nmd = new NormalizationMetaData(new File("example/tmd"));
        final File archive = tmp.resolve("lib-1.0.zip").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("LICENSE"));
            zip.write(Files.readString(Path.of("example/tmd/licenses/MIT/license/MIT.txt"))
                    .replace("Copyright (c) <year> <copyright holders>", COPYRIGHT).getBytes(StandardCharsets.UTF_8));
        }
        // the same archive once more, its license curated otherwise
        final Inventory inventory = new Inventory();
        // Both artifacts point at the same Archive Path, so the scan finds the same content for
        // each. They differ only in the curated license set on the second one below.
        for (String id : List.of("lib", "curated")) {
            final Artifact artifact = new Artifact();
            artifact.setId(id + "-1.0.zip");
            artifact.setComponent(id);
            artifact.setVersion("1.0");
            artifact.set("Archive Path", archive.getPath());
            inventory.getArtifacts().add(artifact);
        }
        // Index 1 is curated-1.0.zip, following the loop order.
        inventory.getArtifacts().get(1).setLicense("Apache License 2.0");
        final Path release = tmp.resolve("portfolio/P-1/proj/app/1.0");
        // The validated inventory is written into the release folder, which both tasks below use
        // as their input base.
        new InventoryWriter().writeInventory(inventory, release.resolve("app_1.0_validated.xlsx").toFile());

        // The ScanCode service is created with port 0, and its port is read back after start. The
        // scan properties then point the scanner at that port.
        final ScanCodeServiceStub scanCode = new ScanCodeServiceStub(0);
        scanCode.start();
        final DefaultPropertyProvider properties = new DefaultPropertyProvider();
        properties.setProperty("analyze.scan.scancode.enabled", "true");
        properties.setProperty("analyze.scan.scancode.service.url", "http://127.0.0.1:" + scanCode.getPort() + "/");
        // The scan task reads app_1.0_validated.xlsx from the release folder and writes
        // app_1.0_scanned.xlsx beside it. The test expects execute to return true.
        Assertions.assertTrue(new ScanTaskExecutor(ScanFlowParam.build().using(nmd).using(tmp.resolve("analysis").toFile())
                .configuredBy(properties)).execute(Task.newBuilder().setId("1").setType(TaskType.SCAN)
                .setInputOutput(FileInputOutputParams.newBuilder().setInFile(TaskUtils.createFileLocation(release.toString(), "app_1.0_validated.xlsx"))
                        .setOutFile(TaskUtils.createFileLocation(release.toString(), "app_1.0_scanned.xlsx"))).build()));

        // The asset descriptor defines one document, annex, in English with document.type SDA,
        // which matches the template's profile id SDA_en. It also sets a customer parameter whose
        // value contains spaces.
        Files.writeString(tmp.resolve("notice.yaml"), "documents:\n  annex:\n    language: en\n    params:\n      document.type: SDA\n      customer: Wb Check Ltd\n");
        Files.writeString(Files.createDirectories(tmp.resolve("template")).resolve("pom.xml"), TEMPLATE_POM);
        Files.createDirectories(tmp.resolve("resources"));
        // The template directory holding TEMPLATE_POM is set through this property before the
        // asset descriptor executor is built.
        properties.setProperty("workbench.documentation.template", tmp.resolve("template").toString());
        Assertions.assertTrue(new AssetDescriptorTaskExecutor(new AssetDescriptorExecutionFlowParam()
                .withWorkbenchBaseDir(tmp.resolve("workbench").toFile()).withReferenceInventory(tmp.toFile(), "reference/*.xlsx")
                .usingNormalizationMetaData(nmd).configuredBy(properties)).execute(Task.newBuilder().setId("2")
                .setType(TaskType.ASSET_DESCRIPTOR_EXECUTION).setExecuteAssetDescriptor(ExecuteAssetDescriptorParams.newBuilder()
                        .setAssetDescriptor(TaskUtils.createFileLocation(tmp.toString(), "notice.yaml")).setInBaseDir(release.toString())
                        .setOutBaseDir(tmp.resolve("out").toString())).build()));

        // a parameter value with a space reaches the template build whole
        Assertions.assertEquals("Wb Check Ltd", Files.readString(tmp.resolve("out/app-1.0-SDA_en.pdf.txt")));
        // The template copied its input inventory to this path, so reading it shows the inventory
        // the document step handed over.
        final Inventory document = new InventoryReader().readInventory(tmp.resolve("out/app-1.0-SDA_en.pdf.xlsx").toFile());
        final Map<String, Artifact> artifacts = new HashMap<>();
        document.getArtifacts().forEach(a -> artifacts.put(a.getId(), a));
        final Artifact lib = artifacts.get("lib-1.0.zip");
        Assertions.assertEquals("MIT License", lib.getLicense());
        // For the artifact whose license agrees with the scan, the scan's Derived Notice Parameter
        // is taken over as its Notice Parameter.
        Assertions.assertEquals(lib.get("Derived Notice Parameter"), lib.get("Notice Parameter"));
        final ComponentDefinition component = NoticeParameters.readYaml(lib.get("Notice Parameter")).allComponents().get(0);
        Assertions.assertEquals(List.of("MIT License"), component.getAssociatedLicenses());
        Assertions.assertEquals(List.of(COPYRIGHT), component.getCopyrights());
        final String notice = document.findMatchingLicenseMetaData(lib).get(LicenseMetaData.Attribute.NOTICE);
        Assertions.assertTrue(notice.contains("MIT License") && notice.contains(COPYRIGHT), notice);

        // a curated license that contradicts the scan keeps the artifact as it is
        Assertions.assertEquals("Apache License 2.0", artifacts.get("curated-1.0.zip").getLicense());
        Assertions.assertNull(artifacts.get("curated-1.0.zip").get("Notice Parameter"));
        // Only one license metadata entry exists, which is lib's, so the curated artifact gets
        // none.
        Assertions.assertEquals(1, document.getLicenseMetaData().size());
    }

    @Test
    void segmentsNeedingCopyrightsAreSplitAndSimpleSetsKeepTheirCopyrights() throws Exception {
        // three scanned files, each with two licenses; only the last one holds a copyright
        final Path analysis = Files.createDirectories(tmp.resolve("lib-analysis"));
        // Each file pairs two licenses, and every license appears in exactly two files, so no pair
        // repeats.
        Files.writeString(analysis.resolve("lib_metascan.json"), "{\"files\": ["
                + "{\"path\": \"/a\", \"licenses\": [\"MIT License\", \"BSD 3-Clause License\"]},"
                + "{\"path\": \"/b\", \"licenses\": [\"BSD 3-Clause License\", \"Apache License 2.0\"]},"
                + "{\"path\": \"/c\", \"licenses\": [\"Apache License 2.0\", \"MIT License\"]}]}");
        Files.writeString(analysis.resolve("lib_scancode.json"), "{\"files\": [{\"path\": \"lib-intermediate/c.txt\","
                + " \"copyrights\": [{\"copyright\": \"" + COPYRIGHT + "\"}]}]}");
        final Artifact artifact = new Artifact();
        artifact.setId("lib");
        // The Analysis Path ends in lib, while both results are written into the sibling
        // lib-analysis folder with the lib_ prefix.
        artifact.set("Analysis Path", tmp.resolve("lib").toString());

        final List<ComponentDefinition> components = NoticeParameters.readYaml(new NoticeParameterBuilderAnalysis(
                new NormalizationMetaData(new File("example/tmd")))
                .buildNoticeParameter(artifact, new DefaultPropertyProvider())).allComponents();

        Assertions.assertEquals(List.of(List.of("Apache License 2.0", "MIT License"), List.of("MIT License"),
                        List.of("BSD 3-Clause License"), List.of("BSD 3-Clause License"), List.of("Apache License 2.0")),
                components.stream().map(ComponentDefinition::getAssociatedLicenses).collect(Collectors.toList()));
        Assertions.assertEquals(List.of(COPYRIGHT), components.get(0).getCopyrights());
    }
}
