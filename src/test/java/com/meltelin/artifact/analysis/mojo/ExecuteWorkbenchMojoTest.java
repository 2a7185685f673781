package com.meltelin.artifact.analysis.mojo;

import com.meltelin.artifact.analysis.maven.AbstractTermsMetaDataBasedMojo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;

class ExecuteWorkbenchMojoTest {

    @Test
    void workbenchScansFileDroppedIntoScannerInput() throws Exception {
        // not a @TempDir: the workbench threads keep polling their folders after the goal is stopped
        final File base = new File("target/test-workbench");
        FileUtils.deleteDirectory(base);
        final File workbench = new File(base, ".workbench");
        final File properties = new File(base, "workbench.properties");
        Files.createDirectories(base.toPath());
        Files.writeString(properties.toPath(), "analyze.scan.copyright.segmentation.enabled=false\n");

        final ExecuteWorkbenchMojo mojo = new ExecuteWorkbenchMojo();
        final Field tmd = AbstractTermsMetaDataBasedMojo.class.getDeclaredField("termsMetaDataDir");
        tmd.setAccessible(true);
        tmd.set(mojo, new File("example/tmd"));
        for (Map.Entry<String, Object> parameter : Map.<String, Object>of("workbenchBaseDir", workbench,
                "workbenchControlPropertiesFile", properties, "referenceInventoryDir", new File(base, "reference"),
                "referenceInventoryIncludes", "inventory/*.xls*").entrySet()) {
            final Field field = ExecuteWorkbenchMojo.class.getDeclaredField(parameter.getKey());
            field.setAccessible(true);
            field.set(mojo, parameter.getValue());
        }
        final Thread thread = new Thread(() -> {
            try {
                mojo.execute();
            } catch (Exception e) {
                // stopped by interrupt
            }
        });
        thread.start();

        final File input = new File(workbench, "scanner/input");
        Files.createDirectories(input.toPath());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(input, "mit-lib-1.0.zip")))) {
            zip.putNextEntry(new ZipEntry("LICENSE"));
            zip.write(Files.readAllBytes(Path.of("example/tmd/licenses/MIT/license/MIT.txt")));
        }

        final File result = new File(workbench, "scanner/output/license-scanner-inventory-mit-lib-1.0.xlsx");
        // the status is written once the consumer is done with the file
        final File status = new File(workbench, "scanner/status/mit-lib-1.0.zip.status.properties");
        final long deadline = System.currentTimeMillis() + 60_000;
        while (!status.isFile() && thread.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        Assertions.assertTrue(thread.isAlive(), "execute-workbench returned");
        thread.interrupt();
        thread.join(10_000);

        final Inventory inventory = new InventoryReader().readInventory(result);
        Assertions.assertTrue(inventory.getArtifacts().get(0).get("Derived Licenses").contains("MIT"));
        Assertions.assertTrue(new File(workbench, "tasks/waiting").isDirectory());
    }
}
