package com.meltelin.artifact.extractors.configuration;

import com.meltelin.artifact.analysis.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.meltelin.core.inventory.processor.model.Artifact;

public class PackageExtractorConfiguration {

    /**
     * Zips the aggregation folder of a package artifact into targetDir as
     * {@code <id>-<checksum>.zip} and records it as the artifact's archive. The zip is first written
     * to tmpFolder, as its final name depends on the checksum of its content.
     */
    public static void createArchiveFromAggregationFolder(Artifact artifact, File aggregationFolder, File targetDir, File tmpFolder) throws IOException {
        // The aggregation folder is created if absent, so a missing folder still produces a zip.
        FileUtils.forceMkdir(aggregationFolder);
        FileUtils.forceMkdir(targetDir);

        // Slashes become underscores so the id stays a single file name, e.g. "org/lib" gives
        // "org_lib".
        final String zipName = artifact.getId().replace("/", "_");
        final File tmpZipFile = new File(tmpFolder, zipName + ".zip_tmp");
        FileUtils.zipNative(aggregationFolder, tmpZipFile);

        final String checksum = FileUtils.computeChecksum(tmpZipFile);
        final File targetZipFile = new File(targetDir, String.format("%s-%s.zip", zipName, checksum));
        // The same name means the same content checksum, so an existing zip is reused and the
        // temporary one discarded.
        if (targetZipFile.exists()) {
            tmpZipFile.delete();
        } else {
            FileUtils.moveFile(tmpZipFile, targetZipFile);
        }

        artifact.set("Archive Path", targetZipFile.getAbsolutePath());
        // Analysis Path is cleared, and Archive Path now points at the zip.
        artifact.set("Analysis Path", null);
        artifact.set(Artifact.Attribute.CHECKSUM, checksum);
    }
}
