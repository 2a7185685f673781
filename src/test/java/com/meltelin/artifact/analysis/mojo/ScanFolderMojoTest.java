/*
 * Runs the folder-scanning mojo on a background thread over an input dir that holds one zip with
 * an MIT license text and one plain text file. The test waits until both outcomes appear on disk
 * and then interrupts the thread. It checks that the mojo ends on interrupt without an exception,
 * that the text file's status file records state failed, and that the zip's output inventory lists
 * MIT among its derived licenses.
 */
package com.meltelin.artifact.analysis.mojo;

import com.meltelin.artifact.analysis.utils.PropertyUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;

class ScanFolderMojoTest {

    @TempDir
    Path tmp;

    @Test
    void scansDroppedArchiveAndRecordsNonArchiveAsFailed() throws Exception {
        final File input = tmp.resolve(".input").toFile();
        final File analysis = tmp.resolve(".analysis").toFile();
        final File output = tmp.resolve(".output").toFile();
        // ExtractMojoTest.zip writes an archive whose single LICENSE entry holds the bundled MIT
        // text.
        ExtractMojoTest.zip(new File(input, "mit-lib-1.0.zip"), "LICENSE", Files.readString(Path.of("example/tmd/licenses/MIT/license/MIT.txt")));
        Files.writeString(new File(input, "notes.txt").toPath(), "not an archive");

        final ScanFolderMojo mojo = ScanMojoTest.mojo(new ScanFolderMojo(), Map.of("inputDir", input, "analysisDir", analysis,
                "outputDir", output, "tmpBaseDir", tmp.resolve("work").toFile(), "statusBaseDir", tmp.resolve("states").toFile(),
                "scanControlPropertiesFile", tmp.resolve("none.properties").toFile(),
                "referenceInventoryDir", tmp.resolve("reference").toFile(),
                "referenceInventoryIncludes", "inventory/*.xls*"));

        final AtomicReference<Exception> failure = new AtomicReference<>();
        // execute runs off the test thread because the test must watch for output and then
        // interrupt it; any exception is kept for the assertion below.
        final Thread thread = new Thread(() -> {
            try {
                mojo.execute();
            } catch (Exception e) {
                failure.set(e);
            }
        });
        thread.start();

        final File result = new File(output, "license-scanner-inventory-mit-lib-1.0.xlsx");
        final File status = tmp.resolve("states/notes.txt.status.properties").toFile();
        final long deadline = System.currentTimeMillis() + 60_000;
        // Polls every 200 ms until both files exist, the thread ends on its own, or 60 seconds
        // pass; the assertions after the loop tell these cases apart.
        while (!(result.isFile() && status.isFile()) && thread.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // Interrupting is how the test ends the scan; join waits at most 30 seconds, and a thread
        // still alive fails the test.
        thread.interrupt();
        thread.join(30_000);
        Assertions.assertFalse(thread.isAlive(), "scan-folder does not stop on interrupt");
        Assertions.assertNull(failure.get());

        Assertions.assertEquals("failed", PropertyUtils.loadProperties(status).getProperty("state"));

        final Inventory inventory = new InventoryReader().readInventory(result);
        Assertions.assertTrue(inventory.getArtifacts().get(0).get("Derived Licenses").contains("MIT"),
                inventory.getArtifacts().get(0).toString());
    }
}
