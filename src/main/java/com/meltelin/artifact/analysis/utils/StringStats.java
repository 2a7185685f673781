package com.meltelin.artifact.analysis.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The normalized form of a text, used to match terms metadata phrases independent of
 * case, punctuation and line breaks.
 * <p>
 * The normalized form holds the lower-cased words (letters and digits) of the text, each word
 * followed by a single space; runs of other characters collapse into that space. Leading
 * separators are dropped. For example, "Apache License,\n Version 2.0" becomes
 * "apache license version 2 0".
 */
public class StringStats {

    private String normalizedString;

    private StringStats(String normalizedString) {
        this.normalizedString = normalizedString;
    }

    /**
     * Normalizes the given text.
     *
     * @param text The text to normalize; null is treated as empty.
     * @param trim Whether the trailing space (left by trailing separators) is removed. Patterns are
     *             normalized trimmed, so that they match in the middle of a text.
     * @return The stats holding the normalized text.
     */
    public static StringStats normalize(String text, boolean trim) {
        final String original = text == null ? "" : text;
        final StringBuilder sb = new StringBuilder(original.length());
        // For example, "--GPL-2.0+" becomes "gpl 2 0 ", or "gpl 2 0" when trimmed.
        original.codePoints().forEach(cp -> {
            if (Character.isLetterOrDigit(cp)) {
                // The ROOT locale makes lower-casing independent of the default locale.
                sb.append(new String(Character.toChars(cp)).toLowerCase(Locale.ROOT));
            } else if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                sb.append(' ');
            }
        });
        // At most one trailing space can exist, so removing one char is enough.
        if (trim && sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
            sb.setLength(sb.length() - 1);
        }
        return new StringStats(sb.toString());
    }

    /**
     * Finds all whole-word occurrences of the pattern's normalized string in this normalized
     * string.
     *
     * @param pattern The normalized pattern.
     * @return The start positions of the occurrences in ascending order; empty if the pattern is
     * empty or not found.
     */
    public int[] allMatches(StringStats pattern) {
        final String p = pattern.getNormalizedString();
        final List<Integer> positions = new ArrayList<>();
        if (!p.isEmpty()) {
            int index = normalizedString.indexOf(p);
            while (index >= 0) {
                final int end = index + p.length();
                // A match must start at the beginning or right after a space, so "gpl" is not
                // found inside "lgpl".
                final boolean startsAtWord = index == 0 || normalizedString.charAt(index - 1) == ' ';
                final boolean endsAtWord = end == normalizedString.length()
                        || normalizedString.charAt(end) == ' ' || p.charAt(p.length() - 1) == ' ';
                if (startsAtWord && endsAtWord) {
                    positions.add(index);
                }
                // The search continues one position on, so overlapping matches count: "a a" in "a
                // a a" gives 0 and 2.
                index = normalizedString.indexOf(p, index + 1);
            }
        }
        return positions.stream().mapToInt(Integer::intValue).toArray();
    }

    public String getNormalizedString() {
        return normalizedString;
    }

    /**
     * Replaces the normalized string, for example after masking or after merging segments.
     */
    public void update(String normalizedString) {
        // The string is stored as given; the caller must pass an already normalized form.
        this.normalizedString = normalizedString;
    }
}
