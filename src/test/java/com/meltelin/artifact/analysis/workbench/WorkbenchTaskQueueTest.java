/*
 * Builds a one-artifact inventory whose analysis folder holds an MIT license text, then drives it
 * through a WorkbenchTaskQueue that has a scan executor and a report executor registered.
 * Processing starts first, then a scan task and two report tasks that read the scan's output are
 * scheduled. The test polls the completed directory until the newer report has finished. It then
 * checks that scan-1 and report-2 completed, that the placeholder file for report-1 in the skipped
 * directory now parses as a REPORT task, that no task is left waiting, and that the scan derived
 * "MIT License" for the artifact.
 */
package com.meltelin.artifact.analysis.workbench;

import com.meltelin.artifact.analysis.flow.ScanFlowParam;
import com.meltelin.artifact.analysis.flow.grpc.worker.FileInputOutputParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.model.DefaultPropertyProvider;
import com.meltelin.artifact.analysis.workbench.executors.ReportTaskExecutor;
import com.meltelin.artifact.analysis.workbench.executors.ScanTaskExecutor;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.resource.InventoryResource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

class WorkbenchTaskQueueTest {

    @TempDir
    Path tmp;

    @Test
    void waitingScanTaskIsExecutedAndMovedToCompleted() throws Exception {
        final File analysis = tmp.resolve("analysis").toFile();
        // The subfolder is named after the artifact id "alpha"; the final assertion expects the
        // scan to derive "MIT License" from the license text copied into it.
        Files.createDirectories(analysis.toPath().resolve("alpha"));
        Files.copy(Path.of("example/tmd/licenses/MIT/license/MIT.txt"), analysis.toPath().resolve("alpha/LICENSE"));
        final Artifact artifact = new Artifact();
        artifact.setId("alpha");
        final Inventory inventory = new Inventory();
        inventory.getArtifacts().add(artifact);
        final File in = tmp.resolve("a_resolved.xlsx").toFile();
        new InventoryWriter().writeInventory(inventory, in);

        // The queue gets tasks/ as its working directory; its waiting, completed and skipped
        // directories are read back through getters further down.
        final WorkbenchTaskQueue queue = new WorkbenchTaskQueue(tmp.resolve("tasks").toFile());
        queue.add(new ScanTaskExecutor(ScanFlowParam.build().using(new NormalizationMetaData(new File("example/tmd")))
                .using(analysis).configuredBy(new DefaultPropertyProvider())));
        queue.add(new ReportTaskExecutor(InventoryResource.attachFile(tmp.resolve("reference.xlsx").toFile())));
        // Processing starts before anything is scheduled, so every step below runs concurrently
        // with the queue; this is why the result is polled for rather than read at once.
        queue.startProcessing();
        queue.schedule(Task.newBuilder().setType(TaskType.SCAN).setId("scan-1").setCreated(TaskUtils.createIsoTimestamp())
                .setInputOutput(FileInputOutputParams.newBuilder()
                        .setInFile(TaskUtils.createFileLocation(tmp.toString(), "a_resolved.xlsx"))
                        .setOutFile(TaskUtils.createFileLocation(tmp.toString(), "out/a_scanned.xlsx"))).build());
        // report-1 is redundant to the newer report-2; a file of its name is in skipped/ already
        final File skipped = new File(queue.getWorkbenchSkippedTasksDir(), "report-1.task.json");
        // The placeholder holds only "{}", so the later assertion that it parses as a REPORT task
        // shows the queue wrote report-1 over it.
        Files.writeString(skipped.toPath(), "{}");
        // One builder serves both reports; both read out/a_scanned.xlsx, the file scan-1 writes,
        // and differ only in id and creation time.
        final Task.Builder report = Task.newBuilder().setType(TaskType.REPORT).setInputOutput(FileInputOutputParams.newBuilder()
                .setInFile(TaskUtils.createFileLocation(tmp.toString(), "out/a_scanned.xlsx"))
                .setOutFile(TaskUtils.createFileLocation(tmp.toString(), "out/a_report.xlsx")));
        queue.schedule(report.setId("report-1").setCreated(TaskUtils.createIsoTimestamp()).build());
        // The 10 ms pause separates the two creation timestamps so that report-2 is strictly the
        // newer report.
        Thread.sleep(10);
        queue.schedule(report.setId("report-2").setCreated(TaskUtils.createIsoTimestamp()).build());

        final File completed = new File(queue.getWorkbenchCompletedTasksDir(), "report-2.task.json");
        // Waits at most 30 s, checking every 200 ms, for report-2's file to exist and carry a
        // completion time.
        final long deadline = System.currentTimeMillis() + 30_000;
        while (!(completed.isFile() && TaskUtils.parseTask(completed).hasCompleted()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // If the deadline passed first, this assertion fails rather than the loop hanging.
        Assertions.assertTrue(TaskUtils.parseTask(completed).hasCompleted());
        Assertions.assertTrue(TaskUtils.parseTask(new File(queue.getWorkbenchCompletedTasksDir(), "scan-1.task.json")).hasCompleted());
        Assertions.assertEquals(TaskType.REPORT, TaskUtils.parseTask(skipped).getType());
        // An empty waiting directory means neither report-1 nor any other task is still queued.
        Assertions.assertEquals(0, queue.getWorkbenchWaitingTasksDir().list().length);
        final Inventory scanned = new InventoryReader().readInventory(tmp.resolve("out/a_scanned.xlsx").toFile());
        Assertions.assertEquals("MIT License", scanned.getArtifacts().get(0).get("Derived Licenses"));
    }
}
