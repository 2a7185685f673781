/*
 * Runs the simple scan mojo on an inventory whose one artifact has its files in a folder named
 * after its id, and checks the marker it derives. A second run with the same parameters must fail
 * because the target file already exists, and the test pins the exact failure message.
 */
package com.meltelin.artifact.analysis.mojo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

class ScanSimpleMojoTest {

    @TempDir
    Path tmp;

    @Test
    void scansIntoANewTargetFileAndRefusesToOverwriteIt() throws Exception {
        // the artifact's files are found by its id below the analysis dir
        final File analysis = tmp.resolve("analysis").toFile();
        Files.createDirectories(tmp.resolve("analysis/notes"));
        // A public domain marker text as README, which the scan must report as a marker and not as
        // a license.
        Files.copy(Path.of("example/tmd/markers/Public-Domain-Marker/license/Public-Domain-Marker.txt"), tmp.resolve("analysis/notes/README"));
        final Artifact artifact = new Artifact();
        artifact.setId("notes");
        final Inventory inventory = new Inventory();
        inventory.getArtifacts().add(artifact);
        final File input = tmp.resolve("input.xls").toFile();
        new InventoryWriter().writeInventory(inventory, input);

        final File target = tmp.resolve("out/scanned.xls").toFile();
        // The same map is reused for the second run so that it targets the identical file.
        final Map<String, Object> parameters = Map.of("inputInventory", input, "targetFile", target,
                "analysisBaseDir", analysis, "propertiesFile", new File("src/test/resources/scanner-test/test-control.properties"));
        ScanMojoTest.mojo(new ScanSimpleMojo(), parameters).execute();

        final Artifact scanned = new InventoryReader().readInventory(target).getArtifacts().get(0);
        Assertions.assertEquals("Public Domain Marker", scanned.get("Derived Markers"));
        Assertions.assertNull(scanned.get("Derived Licenses"));

        // The mojo is configured while the method reference is built, before assertThrows, so only
        // execute sits inside the asserted call.
        final MojoFailureException e = Assertions.assertThrows(MojoFailureException.class,
                ScanMojoTest.mojo(new ScanSimpleMojo(), parameters)::execute);
        Assertions.assertEquals("Failed to create output file: " + target.getAbsolutePath(), e.getMessage());
    }
}
