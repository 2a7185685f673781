package com.meltelin.artifact.analysis.utils;

import java.util.Map;

/**
 * String helpers shared by the analysis code.
 */
public class StringUtils {

    protected StringUtils() {
    }

    /**
     * @return true if the string is not null and contains at least one non-whitespace character
     */
    public static boolean hasText(String string) {
        if (string == null) {
            return false;
        }
        for (int i = 0; i < string.length(); i++) {
            // Character.isWhitespace is false for a non-breaking space, so a string of only U+00A0
            // counts as text.
            if (!Character.isWhitespace(string.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the string is null or has length 0
     */
    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * @return true if the string is neither null nor of length 0
     */
    public static boolean notEmpty(String string) {
        return !isEmpty(string);
    }

    /**
     * @return the given string or an empty string, if null
     */
    public static String notNull(String string) {
        return string == null ? "" : string;
    }

    /**
     * @return the first of the given strings that is not null; null if all are null
     */
    public static String nonNull(String... strings) {
        // An explicit null array, as opposed to null elements, also yields null.
        if (strings == null) {
            return null;
        }
        for (String string : strings) {
            if (string != null) {
                return string;
            }
        }
        return null;
    }

    /**
     * Replaces each placeholder <code>[key]</code> in the string with the value of the key in the map
     * (null values are replaced by an empty string). Placeholders without key stay as they are.
     */
    public static String replaceSquare(String string, Map<String, String> replacements) {
        if (string == null || replacements == null) {
            return string;
        }
        String result = string;
        // Entries are applied one after another in map order. A value holding another placeholder
        // can be replaced by a later entry: with a="[b]" applied before b="x", "[a]" ends as "x".
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            // String.replace replaces every occurrence, literally and not as a regex.
            result = result.replace("[" + entry.getKey() + "]", notNull(entry.getValue()));
        }
        return result;
    }

    /**
     * Strips a leading <code>[</code> and a trailing <code>]</code> (as in <code>[a, b]</code>) from the
     * trimmed string.
     */
    public static String stripArrayBoundaries(String string) {
        if (string == null) {
            return null;
        }
        // Only the outer string is trimmed, and each bracket is removed on its own: " [a, b] "
        // gives "a, b", "[ a ]" gives " a ", "[a" gives "a".
        String result = string.trim();
        if (result.startsWith("[")) {
            result = result.substring(1);
        }
        if (result.endsWith("]")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

}
