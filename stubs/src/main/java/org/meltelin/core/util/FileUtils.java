package org.meltelin.core.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.springframework.util.AntPathMatcher;

/**
 * Stand-in for the maker's core utilities (outside code that cannot be had): directory scans with
 * ant-style patterns (matched by Spring's {@link AntPathMatcher}) and existence checks.
 */
public class FileUtils {

    private static final AntPathMatcher ANT_PATH_MATCHER = new AntPathMatcher();

    /**
     * The files below the directory whose path relative to it (with '/') matches one of the
     * ant-style patterns, as relative paths, sorted. Empty if the directory does not exist.
     */
    public static String[] scanDirectoryForFiles(File dir, String[] includes) {
        if (dir == null || !dir.isDirectory()) {
            return new String[0];
        }
        final Path base = dir.toPath();
        try (Stream<Path> stream = Files.walk(base)) {
            return stream.filter(Files::isRegularFile)
                    .map(p -> base.relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(relativePath -> Arrays.stream(includes).anyMatch(include -> ANT_PATH_MATCHER.match(include.trim(), relativePath)))
                    .sorted()
                    .toArray(String[]::new);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot scan directory [" + dir.getAbsolutePath() + "].", e);
        }
    }

    /**
     * Throws an {@link IllegalStateException} if the file or directory does not exist.
     */
    public static void validateExists(File file) {
        if (file == null || !file.exists()) {
            throw new IllegalStateException("File or directory does not exist: [" + file + "].");
        }
    }
}
