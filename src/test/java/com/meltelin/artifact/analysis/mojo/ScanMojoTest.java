/*
 * Provides the reflective helpers that other mojo tests use to set parameter fields without a
 * Maven runtime, and runs the scan mojo over a one-artifact inventory. mojo adds the shared terms
 * metadata dir, then configure writes each map entry into the field of that name, searching up the
 * class chain. The test zips an MIT license into a jar and points an inventory at it. It checks
 * the derived license written back into the same inventory file, along with the analysis and
 * result files.
 */
package com.meltelin.artifact.analysis.mojo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

class ScanMojoTest {

    @TempDir
    Path tmp;

    /**
     * Sets the parameter fields as Maven would, including the inherited terms metadata dir.
     */
    static <T extends AbstractMojo> T mojo(T mojo, Map<String, Object> parameters) throws Exception {
        // Copied because callers pass immutable Map.of maps; a caller's own termsMetaDataDir entry
        // is overwritten.
        parameters = new HashMap<>(parameters);
        parameters.put("termsMetaDataDir", new File("example/tmd"));
        return configure(mojo, parameters);
    }

    /**
     * Sets the parameter fields as Maven would, declared on the mojo's class or inherited.
     */
    static <T extends AbstractMojo> T configure(T mojo, Map<String, Object> parameters) throws Exception {
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            // Starts at the runtime class and walks up until some class declares a field of that
            // name, so inherited parameters are found. A key no class declares ends in a
            // NullPointerException once the walk passes Object.
            Class<?> type = mojo.getClass();
            while (!hasField(type, parameter.getKey())) type = type.getSuperclass();
            final Field field = type.getDeclaredField(parameter.getKey());
            // Lets private and protected parameter fields be written, as Maven's injection does.
            field.setAccessible(true);
            field.set(mojo, parameter.getValue());
        }
        return mojo;
    }

    private static boolean hasField(Class<?> type, String name) {
        // getDeclaredFields sees only fields of this exact class, which is why configure walks the
        // superclasses itself.
        return Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name));
    }

    @Test
    void scansTheArchiveAndWritesTheDerivedLicenseBack() throws Exception {
        final File archive = tmp.resolve("alpha-1.0.jar").toFile();
        ExtractMojoTest.zip(archive, "META-INF/LICENSE", Files.readString(Path.of("example/tmd/licenses/MIT/license/MIT.txt")));
        final Artifact artifact = new Artifact();
        artifact.setId("alpha-1.0.jar");
        artifact.set("Archive Path", archive.getAbsolutePath());
        final Inventory inventory = new Inventory();
        inventory.getArtifacts().add(artifact);
        final File inventoryFile = tmp.resolve("inventory/test-inventory.xls").toFile();
        new InventoryWriter().writeInventory(inventory, inventoryFile);

        final File analysis = tmp.resolve(".analysis").toFile();
        // The directory and file name together name the inventory that the mojo both reads and
        // rewrites in place.
        mojo(new ScanMojo(), Map.of("targetInventoryDir", inventoryFile.getParentFile(),
                "targetInventoryPath", inventoryFile.getName(), "archiveTargetDir", tmp.resolve(".archives").toFile(),
                "analysisBaseDir", analysis, "resultTargetDir", tmp.resolve(".results").toFile(),
                "scanControlPropertiesFile", new File("src/test/resources/scanner-test/test-control.properties"))).execute();

        // Reads the same file again, so the derived license must have been written back into it.
        final Artifact scanned = new InventoryReader().readInventory(inventoryFile).getArtifacts().get(0);
        Assertions.assertEquals("MIT License", scanned.get("Derived Licenses"));
        Assertions.assertTrue(new File(analysis, "alpha-1.0.jar-analysis/alpha-1.0.jar_metascan.json").isFile());
        Assertions.assertTrue(tmp.resolve(".results/scan-inventory.xls").toFile().isFile());
    }
}
