package com.meltelin.artifact.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.mozilla.universalchardet.UniversalDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers. Delegates to commons-io where it does the work and adds path, pattern scanning,
 * checksum, zip and encoding detection helpers.
 */
public class FileUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Protected so the class can be extended; all members are static.
     */
    protected FileUtils() {
    }

    /**
     * Computes the path of the file relative to the base dir (both made absolute and normalized
     * first). A file outside the base dir yields a path with <code>..</code> segments.
     *
     * @return the relative path using the platform separator; empty if both denote the same path
     */
    public static String asRelativePath(File baseDir, File file) {
        final Path basePath = baseDir.toPath().toAbsolutePath().normalize();
        final Path filePath = file.toPath().toAbsolutePath().normalize();
        // Paths with different roots, such as two Windows drive letters, cannot be relativized and
        // make this throw IllegalArgumentException.
        return basePath.relativize(filePath).toString();
    }

    /**
     * @return the path with every backslash replaced by a slash; null for null
     */
    public static String normalizePathToLinux(String path) {
        if (path == null) {
            return null;
        }
        // Only separators change: "C:\a\b" becomes "C:/a/b", drive letter included.
        return path.replace('\\', '/');
    }

    /**
     * @return the canonical path of the file or, if that cannot be determined, its absolute path;
     * null for null
     */
    public static String canonicalOrAbsolutePath(File file) {
        if (file == null) {
            return null;
        }
        try {
            // The canonical form resolves "..", "." and symbolic links, so two names of one file
            // compare equal; the absolute fallback leaves them as written.
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Validates that the file or directory exists.
     *
     * @throws IllegalStateException if the file is null or does not exist
     */
    public static void validateExists(File file) {
        if (file == null) {
            throw new IllegalStateException("File must not be null.");
        }
        // exists() is true for directories as well, so this does not tell files and directories
        // apart.
        if (!file.exists()) {
            throw new IllegalStateException("File [" + file.getAbsolutePath() + "] does not exist.");
        }
    }

    /**
     * Scans the directory for files whose path relative to the directory matches one of the
     * ant-style include patterns (<code>*</code> and <code>?</code> within a path segment,
     * <code>**</code> for any number of directories; <code>**&#47;*.xlsx</code> also matches files
     * directly in the directory). Only files are returned, not directories.
     *
     * @param dir      the directory to scan
     * @param includes ant-style include patterns, separated with <code>/</code>
     * @return the matching relative paths (separated with <code>/</code>), sorted; empty if the
     * directory does not exist
     */
    public static String[] scanDirectoryForFiles(File dir, String[] includes) {
        // No patterns means no matches, not every file; the directory is then not scanned.
        if (includes == null || includes.length == 0) {
            return new String[0];
        }
        return org.meltelin.core.util.FileUtils.scanDirectoryForFiles(dir, includes);
    }

    /**
     * Lists the files in the directory with one of the given extensions.
     *
     * @see org.apache.commons.io.FileUtils#listFiles(File, String[], boolean)
     */
    public static Collection<File> listFiles(File directory, String[] extensions, boolean recursive) {
        // commons-io takes extensions without a leading dot, e.g. "xlsx", and returns all files
        // when extensions is null.
        return org.apache.commons.io.FileUtils.listFiles(directory, extensions, recursive);
    }

    public static void forceMkdir(File directory) throws IOException {
        org.apache.commons.io.FileUtils.forceMkdir(directory);
    }

    public static void forceMkdirParent(File file) throws IOException {
        org.apache.commons.io.FileUtils.forceMkdirParent(file);
    }

    /**
     * Creates the directory including its parents; failures are logged, not thrown.
     */
    public static void forceMkDirQuietly(File directory) {
        try {
            forceMkdir(directory);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so this method never throws.
            LOG.warn("Cannot create directory [{}]: {}", canonicalOrAbsolutePath(directory), e.getMessage());
        }
    }

    public static void copyDirectory(File sourceDir, File targetDir) throws IOException {
        org.apache.commons.io.FileUtils.copyDirectory(sourceDir, targetDir);
    }

    public static void moveDirectory(File sourceDir, File targetDir) throws IOException {
        org.apache.commons.io.FileUtils.moveDirectory(sourceDir, targetDir);
    }

    public static void deleteDirectory(File directory) throws IOException {
        org.apache.commons.io.FileUtils.deleteDirectory(directory);
    }

    /**
     * Deletes the directory recursively.
     *
     * @throws UncheckedIOException if the directory cannot be deleted
     */
    public static void deleteDir(File directory) {
        try {
            deleteDirectory(directory);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot delete directory [" + canonicalOrAbsolutePath(directory) + "].", e);
        }
    }

    /**
     * Deletes the directory recursively; failures are ignored.
     */
    public static void deleteDirectoryQuietly(File directory) {
        // Unlike deleteQuietly, a plain file at this path is left in place.
        if (directory != null && directory.isDirectory()) {
            org.apache.commons.io.FileUtils.deleteQuietly(directory);
        }
    }

    /**
     * Deletes the file or directory (recursively); failures are ignored.
     */
    public static boolean deleteQuietly(File file) {
        return org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    public static void forceDelete(File file) throws IOException {
        org.apache.commons.io.FileUtils.forceDelete(file);
    }

    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(sourceFile, targetFile);
    }

    public static void moveFile(File sourceFile, File targetFile) throws IOException {
        org.apache.commons.io.FileUtils.moveFile(sourceFile, targetFile);
    }

    public static void moveFileToDirectory(File file, File targetDir, boolean createDir) throws IOException {
        org.apache.commons.io.FileUtils.moveFileToDirectory(file, targetDir, createDir);
    }

    public static void touch(File file) throws IOException {
        org.apache.commons.io.FileUtils.touch(file);
    }

    public static byte[] readFileToByteArray(File file) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToByteArray(file);
    }

    /**
     * Reads the file as UTF-8.
     */
    public static String readFileToString(File file) throws IOException {
        // UTF-8 is fixed here, not the platform default charset.
        return readFileToString(file, StandardCharsets.UTF_8);
    }

    public static String readFileToString(File file, Charset charset) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(file, charset);
    }

    public static String readFileToString(File file, String charsetName) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(file, charsetName);
    }

    public static List<String> readLines(File file, Charset charset) throws IOException {
        return org.apache.commons.io.FileUtils.readLines(file, charset);
    }

    public static void write(File file, CharSequence data, Charset charset) throws IOException {
        org.apache.commons.io.FileUtils.write(file, data, charset);
    }

    public static void writeStringToFile(File file, String data, String charsetName) throws IOException {
        org.apache.commons.io.FileUtils.writeStringToFile(file, data, charsetName);
    }

    public static void writeByteArrayToFile(File file, byte[] data) throws IOException {
        org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data);
    }

    public static void writeLines(File file, String charsetName, Collection<?> lines) throws IOException {
        org.apache.commons.io.FileUtils.writeLines(file, charsetName, lines);
    }

    /**
     * @return the MD5 checksum of the file's content as lower-case hex string
     */
    public static String computeChecksum(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // md5Hex reads the stream to its end; the result is 32 lower-case hex characters.
            return DigestUtils.md5Hex(in);
        }
    }

    /**
     * Zips the content of the directory (entries relative to the directory, in sorted order,
     * directories as entries of their own, modification times kept) into the zip file.
     */
    public static void zipNative(File sourceDir, File zipFile) throws IOException {
        // Fails before the zip file or its parent directory is created.
        validateExists(sourceDir);
        forceMkdirParent(zipFile);
        final Path basePath = sourceDir.toPath();
        final List<Path> paths;
        // Files.walk holds open directory handles until its stream is closed, and the listing is
        // finished before the zip file is opened.
        try (Stream<Path> stream = Files.walk(basePath)) {
            // The base itself is left out, since it would relativize to "" and become the entry
            // "/". Sorting puts a directory before its content, e.g. "a" before "a/b".
            paths = stream.filter(p -> !p.equals(basePath)).sorted().toList();
        }
        try (OutputStream out = Files.newOutputStream(zipFile.toPath());
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path path : paths) {
                // Zip entry names use '/' as separator, so Windows backslashes are replaced.
                String name = normalizePathToLinux(basePath.relativize(path).toString());
                final boolean directory = Files.isDirectory(path);
                if (directory) {
                    // A trailing slash is what marks an entry as a directory.
                    name = name + "/";
                }
                final ZipEntry entry = new ZipEntry(name);
                entry.setTime(Files.getLastModifiedTime(path).toMillis());
                zip.putNextEntry(entry);
                if (!directory) {
                    // Files.copy leaves the target stream open, so the zip can take further
                    // entries.
                    Files.copy(path, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Detects the character encoding of the file's content.
     *
     * @return the name of the detected encoding; UTF-8 if none could be detected
     */
    public static String detectEncoding(File file) throws IOException {
        // A null from the detector means no encoding could be told from the content.
        final String encoding = UniversalDetector.detectCharset(file);
        return encoding != null ? encoding : StandardCharsets.UTF_8.name();
    }

}
