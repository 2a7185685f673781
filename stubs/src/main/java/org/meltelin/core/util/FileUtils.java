package org.meltelin.core.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the maker's core utilities (outside code that cannot be had): directory scans with
 * ant-style patterns and existence checks.
 */
public class FileUtils {

    /**
     * The files below the directory whose path relative to it (with '/') matches one of the
     * ant-style patterns, as relative paths, sorted. Empty if the directory does not exist.
     */
    public static String[] scanDirectoryForFiles(File dir, String[] includes) {
        if (dir == null || !dir.isDirectory()) return new String[0];
        final Path base = dir.toPath();
        try (Stream<Path> stream = Files.walk(base)) {
            return stream.filter(Files::isRegularFile)
                    .map(p -> base.relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(relativePath -> matchesAny(relativePath, includes))
                    .sorted()
                    .toArray(String[]::new);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot scan directory [" + dir.getAbsolutePath() + "].", e);
        }
    }

    /**
     * Whether the relative path (with '/') matches one of the ant-style patterns: '*' and '?'
     * within a path segment, '**' for any number of directories (also none).
     */
    public static boolean matchesAny(String relativePath, String[] antPatterns) {
        for (String antPattern : antPatterns) {
            if (antPatternToRegex(antPattern.trim()).matcher(relativePath).matches()) return true;
        }
        return false;
    }

    private static Pattern antPatternToRegex(String antPattern) {
        final String pattern = antPattern.replace('\\', '/');
        final StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            final char c = pattern.charAt(i);
            if (pattern.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 2;
            } else if (pattern.startsWith("**", i)) {
                regex.append(".*");
                i += 1;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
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
