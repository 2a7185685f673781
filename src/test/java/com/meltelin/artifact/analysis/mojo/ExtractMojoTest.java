/*
 * Tests ExtractMojo, configured through the helper shared with ScanMojoTest. The first test puts a
 * jar in a subfolder, a zip and a plain file under the scan directory, and adds a reference
 * inventory that curates the jar's license. It checks the resulting inventory: one artifact per
 * file, the curated license and a checksum on the jar, and the jar's contents unpacked below the
 * archive target directory. The second test checks that a missing scan directory fails the goal
 * before any inventory is written.
 */
package com.meltelin.artifact.analysis.mojo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

class ExtractMojoTest {

    @TempDir
    Path tmp;

    /**
     * Sets the named parameters on a new mojo through ScanMojoTest.configure and returns the
     * configured mojo.
     */
    static ExtractMojo mojo(Map<String, Object> parameters) throws Exception {
        return ScanMojoTest.configure(new ExtractMojo(), parameters);
    }

    /**
     * Creates the parent folders and writes a zip with one UTF-8 entry. Closing the stream through
     * try-with-resources finishes the archive.
     */
    static void zip(File file, String entry, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the first artifact with the given id, and throws NoSuchElementException when none
     * matches.
     */
    static Artifact find(Inventory inventory, String id) {
        return inventory.getArtifacts().stream().filter(a -> id.equals(a.getId())).findFirst().orElseThrow();
    }

    @Test
    void extractsArchivesIntoAnInventoryWithReferenceData() throws Exception {
        final File scan = tmp.resolve("scan").toFile();
        zip(new File(scan, "lib/alpha-1.0.jar"), "META-INF/LICENSE.txt", "alpha licence");
        zip(new File(scan, "beta-2.0.zip"), "README", "beta");
        Files.writeString(new File(scan, "notes.txt").toPath(), "plain file");

        final Inventory reference = new Inventory();
        final Artifact known = new Artifact();
        known.setId("alpha-1.0.jar");
        known.setLicense("Apache License 2.0");
        reference.getArtifacts().add(known);
        final File referenceDir = tmp.resolve("reference").toFile();
        new InventoryWriter().writeInventory(reference, new File(referenceDir, "inventory/reference.xls"));

        final File targetDir = tmp.resolve("inventory").toFile();
        final File archives = tmp.resolve(".archives").toFile();
        mojo(Map.of("id", "test", "scanBaseDir", scan, "referenceInventoryDir", referenceDir,
                "referenceInventoryIncludes", "inventory/*.xls*", "targetInventoryDir", targetDir,
                "targetInventoryPath", "test-inventory.xls", "archiveTargetDir", archives)).execute();

        final Inventory result = new InventoryReader().readInventory(new File(targetDir, "test-inventory.xls"));
        // The three artifacts are the jar, the zip and notes.txt, so the plain file is listed too.
        Assertions.assertEquals(3, result.getArtifacts().size());

        final Artifact alpha = find(result, "alpha-1.0.jar");
        Assertions.assertEquals("Apache License 2.0", alpha.getLicense());
        Assertions.assertNotNull(alpha.getChecksum());
        // The jar is unpacked under archiveTargetDir at its path relative to the scan directory,
        // lib/alpha-1.0.jar, and that folder's absolute path becomes its Analysis Path.
        Assertions.assertTrue(new File(archives, "lib/alpha-1.0.jar/META-INF/LICENSE.txt").isFile());
        Assertions.assertEquals(new File(archives, "lib/alpha-1.0.jar").getAbsolutePath(), alpha.get("Analysis Path"));

        // The zip has no entry in the reference, so no license is set on it.
        Assertions.assertNull(find(result, "beta-2.0.zip").getLicense());
        // A plain file is not unpacked, so it gets no Analysis Path.
        Assertions.assertNull(find(result, "notes.txt").get("Analysis Path"));
    }

    @Test
    void missingScanDirectoryFailsWithoutWritingTheInventory() throws Exception {
        final File targetDir = tmp.resolve("inventory").toFile();
        final ExtractMojo mojo = mojo(Map.of("id", "test", "scanBaseDir", tmp.resolve("none").toFile(),
                "referenceInventoryDir", tmp.toFile(), "referenceInventoryIncludes", "inventory/*.xls*",
                "targetInventoryDir", targetDir, "targetInventoryPath", "test-inventory.xls",
                "archiveTargetDir", tmp.resolve(".archives").toFile()));
        Assertions.assertThrows(MojoFailureException.class, mojo::execute);
        Assertions.assertFalse(new File(targetDir, "test-inventory.xls").exists());
    }
}
