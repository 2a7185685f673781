package com.meltelin.artifact.analysis.workbench.executors;

import com.meltelin.artifact.analysis.flow.grpc.worker.FileInputOutputParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.workbench.TaskUtils;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.resource.InventoryResource;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.LicenseData;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

class ReportTaskExecutorTest {

    @TempDir
    Path tmp;

    @Test
    void reportCuratesAggregatesAndFormatsTheScannedInventory() throws Exception {
        // Normalization metadata is set up before the executor runs; the assertions rely on
        // Apache-2.0 being rendered as Apache License 2.0.
        InventoryUtils.initialize(new NormalizationMetaData(new File("example/tmd")));

        // alpha: what the scan derived; beta: curated in the reference inventory by its SPDX id
        final Inventory scanned = new Inventory();
        scanned.getArtifacts().add(artifact("alpha-1.0.jar", "Derived Licenses", "MIT License"));
        scanned.getArtifacts().add(artifact("beta-2.0.jar", "Analysis Path", "/scanner/analysis/beta"));
        // The nested path matters: the report is expected to carry a column
        // "AID-proj-group:1.0-app:2.0", built from the directories proj, group and 1.0 and from
        // app and 2.0 in the file name before "_scanned".
        new InventoryWriter().writeInventory(scanned, tmp.resolve("proj/group/1.0/app_2.0_scanned.xlsx").toFile());
        final Inventory reference = new Inventory();
        reference.getArtifacts().add(artifact("beta-2.0.jar", "License", "Apache-2.0"));
        final File referenceFile = tmp.resolve("reference.xlsx").toFile();
        new InventoryWriter().writeInventory(reference, referenceFile);

        final Task task = Task.newBuilder().setId("1").setType(TaskType.REPORT)
                .setInputOutput(FileInputOutputParams.newBuilder()
                        .setInFile(TaskUtils.createFileLocation(tmp.toString(), "proj/group/1.0/app_2.0_scanned.xlsx"))
                        .setOutFile(TaskUtils.createFileLocation(tmp.toString(), "proj/group/1.0/app_2.0_report.xlsx")))
                .build();

        // execute returns true once the report has been written to the task's out file.
        Assertions.assertTrue(new ReportTaskExecutor(InventoryResource.attachFile(referenceFile)).execute(task));

        final Inventory report = new InventoryReader().readInventory(tmp.resolve("proj/group/1.0/app_2.0_report.xlsx").toFile());
        final Map<String, Artifact> artifacts = new HashMap<>();
        // Artifacts are indexed by id so that the assertions do not depend on the row order in the
        // report.
        report.getArtifacts().forEach(a -> artifacts.put(a.getId(), a));
        Assertions.assertEquals("Apache License 2.0", artifacts.get("beta-2.0.jar").getLicense());
        Assertions.assertEquals("Apache License 2.0", artifacts.get("beta-2.0.jar").get("Aggregate Licenses"));
        Assertions.assertNull(artifacts.get("alpha-1.0.jar").getLicense());
        Assertions.assertEquals("MIT License", artifacts.get("alpha-1.0.jar").get("Aggregate Licenses"));
        // Alpha is marked "c" in the project column derived from the input path.
        Assertions.assertEquals("c", artifacts.get("alpha-1.0.jar").get("AID-proj-group:1.0-app:2.0"));
        // the portfolio report drops paths into the scanning workbench
        Assertions.assertNull(artifacts.get("beta-2.0.jar").get("Analysis Path"));

        Assertions.assertTrue(report.getLicenseData().stream()
                .anyMatch(l -> "Apache License 2.0".equals(l.get(LicenseData.Attribute.CANONICAL_NAME))));
        final Map<String, String> reportData = new HashMap<>();
        // Each report-data row is keyed by its Id, a license name, and carries the number of
        // artifacts under that license; here each license occurs once.
        report.getReportData().forEach(r -> reportData.put(r.get("Id"), r.get("Artifacts")));
        Assertions.assertEquals(Map.of("Apache License 2.0", "1", "MIT License", "1"), reportData);
    }

    private static Artifact artifact(String id, String key, String value) {
        final Artifact artifact = new Artifact();
        artifact.setId(id);
        artifact.set(key, value);
        return artifact;
    }
}
