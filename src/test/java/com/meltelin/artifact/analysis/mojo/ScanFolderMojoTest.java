package com.meltelin.artifact.analysis.mojo;

import com.meltelin.artifact.analysis.maven.AbstractTermsMetaDataBasedMojo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        input.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(input, "mit-lib-1.0.zip")))) {
            zip.putNextEntry(new ZipEntry("LICENSE"));
            zip.write(Files.readAllBytes(Path.of("example/tmd/licenses/MIT/license/MIT.txt")));
        }
        Files.writeString(new File(input, "notes.txt").toPath(), "not an archive");

        final ScanFolderMojo mojo = new ScanFolderMojo();
        final Field tmd = AbstractTermsMetaDataBasedMojo.class.getDeclaredField("termsMetaDataDir");
        tmd.setAccessible(true);
        tmd.set(mojo, new File("example/tmd"));
        for (Map.Entry<String, Object> parameter : Map.<String, Object>of("inputDir", input, "analysisDir", analysis,
                "outputDir", output, "tmpBaseDir", tmp.resolve("work").toFile(), "statusBaseDir", tmp.resolve("states").toFile(),
                "scanControlPropertiesFile", tmp.resolve("none.properties").toFile(),
                "referenceInventoryDir", tmp.resolve("reference").toFile(),
                "referenceInventoryIncludes", "inventory/*.xls*").entrySet()) {
            final Field field = ScanFolderMojo.class.getDeclaredField(parameter.getKey());
            field.setAccessible(true);
            field.set(mojo, parameter.getValue());
        }

        final AtomicReference<Exception> failure = new AtomicReference<>();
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
        while (!(result.isFile() && status.isFile()) && thread.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        thread.interrupt();
        thread.join(30_000);
        Assertions.assertFalse(thread.isAlive(), "scan-folder does not stop on interrupt");
        Assertions.assertNull(failure.get());

        final Properties state = new Properties();
        try (FileInputStream in = new FileInputStream(status)) {
            state.load(in);
        }
        Assertions.assertEquals("failed", state.getProperty("state"));

        final Inventory inventory = new InventoryReader().readInventory(result);
        Assertions.assertTrue(inventory.getArtifacts().get(0).get("Derived Licenses").contains("MIT"),
                inventory.getArtifacts().get(0).toString());
    }
}
