/*
 * Unpacks zip-format archives into a target directory, skips entries whose paths would end up
 * outside it and reports failures through a caller-supplied issues list instead of throwing.
 */
package com.meltelin.artifact.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ArchiveUtils.class);

    /**
     * Unpacks a zip-format archive (zip, jar, war, ear and alike) into targetDir. A file that is not
     * such an archive is left alone; problems are logged and added to issues.
     *
     * @return true if the archive was unpacked.
     */
    public static boolean unpackIfPossible(File archive, File targetDir, List<? super String> issues) {
        if (archive == null || !archive.isFile()) {
            return false;
        }
        // A file that is not a zip archive fails here with an IOException and ends in the catch
        // below.
        try (ZipFile zipFile = new ZipFile(archive)) {
            final Path target = targetDir.toPath().toAbsolutePath().normalize();
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final Path entryPath = target.resolve(entry.getName()).normalize();
                // For example, an entry named ../a.txt normalizes to the parent of target, fails
                // this check and is recorded and skipped.
                if (!entryPath.startsWith(target)) {
                    issues.add("Entry outside target skipped: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                } else {
                    // File entries can come without a preceding directory entry, so their parent
                    // folders are created here.
                    Files.createDirectories(entryPath.getParent());
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        Files.copy(in, entryPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            LOG.debug("Cannot unpack [{}]: {}", archive, e.getMessage());
            issues.add("Cannot unpack " + archive.getName() + ": " + e.getMessage());
            return false;
        }
    }
}
