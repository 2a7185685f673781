/*
 * Supplies an inventory read from a directory, filtered by an includes pattern, through the lazy
 * loading of InventoryResource; it has no file of its own, so writing to a target file is refused.
 */
package com.meltelin.resource;

import com.meltelin.artifact.analysis.utils.InventoryUtils;

import java.io.File;
import java.io.IOException;

import org.meltelin.core.inventory.processor.model.Inventory;

public class InventoryDirResource extends InventoryResource {

    private final File baseDir;
    private final String includes;

    InventoryDirResource(File baseDir, String includes) throws IOException {
        // Passing null file and null inventory makes getInventory fall through to the
        // reloadInventory override below.
        super(null, null);
        this.baseDir = baseDir;
        this.includes = includes;
    }

    @Override
    public Inventory reloadInventory() {
        try {
            // A null directory yields an empty inventory rather than a failure.
            if (baseDir == null) {
                return new Inventory();
            }
            return InventoryUtils.readInventory(baseDir, includes);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load inventories from [" + baseDir.getAbsolutePath() + "]");
        }
    }

    @Override
    public void sync(File targetFile) throws IOException {
        throw new IllegalStateException("Cannot sync inventories from [" + baseDir.getAbsolutePath() + "]");
    }

    public static InventoryDirResource attach(File baseDir, String includes) throws IOException {
        return new InventoryDirResource(baseDir, includes);
    }
}
