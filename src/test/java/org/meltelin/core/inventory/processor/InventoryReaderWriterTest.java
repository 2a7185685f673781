package org.meltelin.core.inventory.processor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.InventoryUtils;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.LicenseData;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class InventoryReaderWriterTest {

    @TempDir
    File tempDir;

    private static Artifact artifact(String id, String version, String checksum) {
        final Artifact artifact = new Artifact();
        artifact.setId(id);
        artifact.setVersion(version);
        artifact.set(Artifact.Attribute.CHECKSUM, checksum);
        return artifact;
    }

    @Test
    void roundTripKeepsAttributesAndColumnOrder() throws IOException {
        final Inventory inventory = new Inventory();
        final Artifact a = artifact("a-1.0.jar", "1.0", "c1");
        a.setLicense("Apache License 2.0, MIT License");
        inventory.getArtifacts().add(a);
        final Artifact b = artifact("b-2.0.jar", "2.0", null);
        b.set("Type", "package");
        inventory.getArtifacts().add(b);
        final LicenseData licenseData = new LicenseData();
        licenseData.set(LicenseData.Attribute.CANONICAL_NAME, "MIT License");
        inventory.getLicenseData().add(licenseData);

        for (String fileName : new String[] {"inventory.xls", "inventory.xlsx"}) {
            final File file = new File(tempDir, fileName);
            new InventoryWriter().writeInventory(inventory, file);
            assertRoundTrip(new InventoryReader().readInventory(file));
        }
    }

    private static void assertRoundTrip(Inventory read) {
        assertEquals(2, read.getArtifacts().size());
        assertEquals(Arrays.asList("Id", "Version", "Checksum", "License"),
                List.copyOf(read.getArtifacts().get(0).getAttributes()));
        assertEquals(Arrays.asList("Apache License 2.0", "MIT License"), read.getArtifacts().get(0).getLicenses());
        assertEquals("package", read.getArtifacts().get(1).get("Type"));
        assertNull(read.getArtifacts().get(1).getChecksum());
        assertEquals("MIT License", read.getLicenseData().get(0).get(LicenseData.Attribute.CANONICAL_NAME));
        assertEquals(0, read.getAssetMetaData().size());
    }

    @Test
    void readInventoryMergesMatchingFilesByIdAndChecksum() throws IOException {
        final File inventoryDir = new File(tempDir, "inventory");
        inventoryDir.mkdirs();

        final Inventory first = new Inventory();
        first.getArtifacts().add(artifact("a-1.0.jar", "1.0", "c1"));
        new InventoryWriter().writeInventory(first, new File(inventoryDir, "first.xls"));

        final Inventory second = new Inventory();
        final Artifact same = artifact("a-1.0.jar", "1.0", "c1");
        same.setComponent("a");
        second.getArtifacts().add(same);
        second.getArtifacts().add(artifact("b-2.0.jar", "2.0", "c2"));
        new InventoryWriter().writeInventory(second, new File(inventoryDir, "second.xlsx"));
        // not matched by the include pattern
        new InventoryWriter().writeInventory(second, new File(tempDir, "other.xls"));

        final Inventory merged = InventoryUtils.readInventory(tempDir, "inventory/*.xls*");

        assertEquals(2, merged.getArtifacts().size());
        assertEquals("a", merged.getArtifacts().get(0).getComponent());
        assertEquals("b-2.0.jar", merged.getArtifacts().get(1).getId());
    }
}
