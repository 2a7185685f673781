/*
 * Holds an inventory bound to an optional file and an optional ready-made instance, resolves it
 * once on the first getInventory call, and writes it back with InventoryWriter. A provided
 * instance wins over the file; otherwise reloadInventory reads the file or falls back to an empty
 * inventory, and subclasses may override that step. The static factories choose which of file and
 * instance are set, and buildQualifierArtifactMap indexes the resolved inventory by a composite
 * key.
 */
package com.meltelin.resource;

import com.meltelin.artifact.analysis.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryResource extends Resource {

    private static final Logger LOG = LoggerFactory.getLogger(InventoryResource.class);

    private final File file;

    private final Inventory providedInventory;
    /**
     * Cached result of the first getInventory call; it stays null until then.
     */
    private Inventory loadedInventory;

    public InventoryResource(File file, Inventory inventory) {
        this.file = file;
        this.providedInventory = inventory;
    }

    public Inventory getInventory() {
        // The lock keeps concurrent first calls from reading the file more than once; later calls
        // reuse the cached instance.
        synchronized (this) {
            if (loadedInventory == null) {
                if (providedInventory != null) {
                    loadedInventory = providedInventory;
                } else {
                    loadedInventory = reloadInventory();
                }
            }
        }

        return loadedInventory;
    }

    @Override
    public void sync() throws IOException {
        // Parent directories are created only when the file itself is missing.
        if (!file.exists()) {
            FileUtils.forceMkdirParent(file);
        }
        new InventoryWriter().writeInventory(getInventory(), file);
    }

    @Override
    public void sync(File targetFile) throws IOException {
        // A target with no parent, such as a bare file name, skips directory creation.
        if (targetFile.getParentFile() != null && !targetFile.getParentFile().exists()) {
            FileUtils.forceMkdirParent(targetFile);
        }
        new InventoryWriter().writeInventory(getInventory(), targetFile);
    }

    public Map<String, Artifact> buildQualifierArtifactMap() {
        final Inventory inventory = getInventory();
        final Map<String, Artifact> qualifierArtifactMap = new LinkedHashMap<>();
        // Keys keep inventory order; a second artifact with the same qualifier aborts the build
        // with an exception instead of overwriting the first.
        for (Artifact artifact : inventory.getArtifacts()) {
            final String artifactQualifier = qualifierOf(artifact);
            if (!qualifierArtifactMap.containsKey(artifactQualifier)) {
                qualifierArtifactMap.put(artifactQualifier, artifact);
            } else {
                throw new IllegalStateException(String.format("Duplicate artifact qualifier detected in inventory [%s]. Qualifier: [%s]",
                        getFile(), artifactQualifier));
            }
        }
        return qualifierArtifactMap;
    }

    public String qualifierOf(Artifact artifact) {
        // For id a.jar, checksum c1, group g and version 1 the key is [a.jar-c1-g-1]; null parts
        // appear as the text null.
        return "[" + artifact.getId() + "-"
                + artifact.getChecksum() + "-"
                + artifact.getGroupId() + "-"
                + artifact.getVersion() + "]";
    }

    public Inventory reloadInventory() {
        if (file != null && file.exists()) {
            try {
                return new InventoryReader().readInventory(file);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot load inventory from file: [" + file.getAbsolutePath() + "]", e);
            }
        } else {
            // A null or nonexistent file gives an empty inventory, which is what attachFile and
            // create rely on.
            return new Inventory();
        }
    }

    public static InventoryResource attachFile(File inventoryFile) {
        return new InventoryResource(inventoryFile, null);
    }

    /**
     * Creates a new InventoryResource based on the specified inventoryFile, validating its existence.
     *
     * @param inventoryFile The modelInventory file to be bound.
     *
     * @return A new InventoryResource based on the specified modelInventory file.
     */
    public static InventoryResource fromFile(File inventoryFile) {
        validateInventoryFile(inventoryFile);
        return new InventoryResource(inventoryFile, null);
    }

    private static void validateInventoryFile(File inventoryFile) {
        if (!inventoryFile.exists()) {
            throw new IllegalStateException(String.format("Inventory file [%s] does not exist.", inventoryFile));
        }
    }

    public static InventoryResource fromInventory(Inventory inventory) {
        return new InventoryResource(null, inventory);
    }

    public static InventoryResource create() {
        return new InventoryResource(null, null);
    }

    public void syncIfPossible(File inventoryFile) {
        try {
            // An IOException is logged as a warning and swallowed, so callers continue without the
            // written file.
            sync(inventoryFile);
        } catch (IOException e) {
            LOG.warn(String.format("Cannot write inventory from [%s].", inventoryFile));
        }
    }

    public File getFile() {
        return file;
    }
}
