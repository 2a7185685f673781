/*
 * Walks the scan directory and builds one artifact per regular file, with the file name as id, its
 * checksum and its path relative to the directory. Missing attributes are filled from a matching
 * reference artifact, and the file is unpacked when possible. The collected inventory is then
 * passed to addToInventory. validate checks that the scan directory exists, which the walk in
 * contribute relies on.
 */
package com.meltelin.artifact.extractors.configuration;

import com.meltelin.artifact.analysis.utils.ArchiveUtils;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.InventorySearch;
import com.meltelin.artifact.analysis.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the files found below a scan directory into artifacts. Each file is matched against the
 * reference inventory, whose data the artifact takes over; archives are unpacked below the archive
 * target directory.
 */
public class DirectoryScanExtractorConfiguration extends AbstractExtractorConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(DirectoryScanExtractorConfiguration.class);

    private final Inventory referenceInventory;

    private final File scanBaseDir;

    public DirectoryScanExtractorConfiguration(String id, Inventory referenceInventory, File targetInventoryFile, File scanBaseDir) {
        super(id, targetInventoryFile);
        this.referenceInventory = referenceInventory;
        this.scanBaseDir = scanBaseDir;
    }

    @Override
    public void validate() {
        FileUtils.validateExists(scanBaseDir);
    }

    @Override
    public void contribute(File archiveTargetDir, Inventory aggregatedInventory) throws IOException {
        final InventorySearch referenceSearch = new InventorySearch(referenceInventory);
        final Inventory inventory = new Inventory();

        final List<Path> files;
        try (Stream<Path> paths = Files.walk(scanBaseDir.toPath())) {
            // Sorting makes the artifact order independent of the file system's walk order. The
            // walk stream is closed by try-with-resources before any file is processed.
            files = paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }

        for (Path path : files) {
            final File file = path.toFile();
            final String relativePath = FileUtils.asRelativePath(scanBaseDir, file);

            final Artifact artifact = new Artifact();
            artifact.setId(file.getName());
            // The checksum must be set before findReference, because its first lookup matches on
            // both id and checksum.
            artifact.set(Artifact.Attribute.CHECKSUM, FileUtils.computeChecksum(file));
            artifact.set("Path in Asset", relativePath);

            final Artifact reference = findReference(referenceSearch, artifact);
            if (reference != null) {
                // Only attributes the scanned artifact lacks are copied, so its own id, checksum
                // and path are kept even when the reference holds other values.
                for (String attribute : reference.getAttributes()) {
                    if (artifact.get(attribute) == null) {
                        artifact.set(attribute, reference.get(attribute));
                    }
                }
            }

            // Without an archive target directory nothing is unpacked. The unpack directory
            // mirrors the relative path: for example, lib/a.zip goes to the directory lib/a.zip
            // below the target.
            if (archiveTargetDir != null) {
                final File unpackDir = new File(archiveTargetDir, relativePath);
                final List<String> issues = new ArrayList<>();
                if (ArchiveUtils.unpackIfPossible(file, unpackDir, issues)) {
                    LOG.info("Extracted [{}] to [{}]", relativePath, unpackDir);
                    // Both paths are recorded only when unpacking succeeded.
                    artifact.set("Archive Path", file.getAbsolutePath());
                    artifact.set("Analysis Path", unpackDir.getAbsolutePath());
                }
            }
            inventory.getArtifacts().add(artifact);
        }

        addToInventory(inventory, aggregatedInventory);
    }

    /**
     * Id and checksum first; a reference artifact without checksum matches on its id, with a
     * wildcard id as the last resort.
     */
    private Artifact findReference(InventorySearch referenceSearch, Artifact artifact) {
        final Artifact byIdAndChecksum = referenceSearch.findArtifactByIdAndChecksum(artifact);
        if (byIdAndChecksum != null) {
            return byIdAndChecksum;
        }

        final Artifact byId = referenceSearch.findArtifactById(artifact);
        // A reference with the same id and a checksum has already failed the id-and-checksum
        // lookup, so it is not accepted here with a differing checksum.
        if (byId != null && !StringUtils.hasText(byId.getChecksum())) {
            return byId;
        }

        return referenceSearch.findArtifactWildcardMatchingId(artifact);
    }
}
