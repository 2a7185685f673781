package com.meltelin.artifact.analysis.bom;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads attribute pattern files and decides whether an attribute is left out of a BOM.
 */
public final class PatternHelper {

    private PatternHelper() {
    }

    /**
     * Reads one regular expression per line; blank lines and lines starting with '#' are skipped.
     *
     * @param patternFile the pattern file; null gives an empty list
     * @return the compiled patterns in the order of the file
     */
    public static List<Pattern> readPatternFile(File patternFile) {
        final List<Pattern> patterns = new ArrayList<>();
        if (patternFile == null) {
            return patterns;
        }
        try {
            // Bytes that are not valid UTF-8 make readAllLines throw an IOException, which ends up
            // as the IllegalStateException below.
            for (String line : Files.readAllLines(patternFile.toPath(), StandardCharsets.UTF_8)) {
                final String trimmed = line.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    // Lines are trimmed first, so a pattern cannot start or end with whitespace.
                    // An invalid expression throws PatternSyntaxException, which the IOException
                    // handler does not catch.
                    patterns.add(Pattern.compile(trimmed));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read attribute pattern file [" + patternFile.getAbsolutePath() + "].", e);
        }
        return patterns;
    }

    /**
     * An attribute is excluded when it matches an exclusion pattern, or when inclusion patterns are
     * given and it matches none of them. Without any pattern every attribute is included.
     */
    public static boolean isExcluded(String attribute, List<Pattern> includedAttributePatterns, List<Pattern> excludedAttributePatterns) {
        // Exclusion is checked first, so an attribute matching both lists is excluded.
        if (excludedAttributePatterns != null && matchesAny(attribute, excludedAttributePatterns)) {
            return true;
        }
        return includedAttributePatterns != null && !includedAttributePatterns.isEmpty()
                && !matchesAny(attribute, includedAttributePatterns);
    }

    private static boolean matchesAny(String attribute, List<Pattern> patterns) {
        for (Pattern pattern : patterns) {
            // matches() must cover the whole attribute key, so the pattern "Hash" does not match
            // "Hash (SHA-1)" while "Hash.*" does.
            if (pattern.matcher(attribute).matches()) {
                return true;
            }
        }
        return false;
    }
}
