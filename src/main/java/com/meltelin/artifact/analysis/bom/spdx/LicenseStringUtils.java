package com.meltelin.artifact.analysis.bom.spdx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for finding top-level brackets in license expressions and for turning license names into
 * LicenseRef ids and back.
 */
public class LicenseStringUtils {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseStringUtils.class);

    /**
     * Each escaped codepoint is written as start + lower-case hex + end, so '_' (95) becomes
     * "-.H0x5f-". unescapeFromLicenseRef splits on these same constants.
     */
    protected static final String escapeSequenceStart = "-.H0x";
    protected static final String escapeSequenceEnd = "-";
    protected static final String hexFormatter = "%x";

    protected static final String escapeFormatter = escapeSequenceStart + hexFormatter + escapeSequenceEnd;

    public static final String PREFIX_LICENSE_REF_COMMON = "LicenseRef-";
    protected static final String[] supportedNamespaces = new String[]{"ae", "scancode", "spdx", "unknown"};
    protected static final Set<String> supportedNamespacesSet = new HashSet<>(Arrays.asList(supportedNamespaces));
    /**
     * Insertion order is kept and unwrapLicenseRef stops at the first matching prefix, e.g.
     * "LicenseRef-scancode-". The namespaces hold only letters, so escaping leaves them unchanged.
     * This initializer can call escapeForLicenseRef because the escape strings above are
     * compile-time constants.
     */
    protected static final Set<String> supportedLicenseRefPrefixes = Collections.unmodifiableSet(Arrays.stream(supportedNamespaces)
            .map(namespaceString -> PREFIX_LICENSE_REF_COMMON + escapeForLicenseRef(namespaceString) + "-")
            .collect(LinkedHashSet::new, Set::add, Set::addAll));

    /**
     * Specifies whether the license string contains a ',' (AND operator) at the top level, outside of brackets.
     *
     * @param licensesString the license string to check
     *
     * @return true if the license string contains a ',' at the top level
     */
    public static boolean containsTopAnd(String licensesString) {
        // Throws IllegalArgumentException on unbalanced brackets and NullPointerException on null.
        final NavigableMap<Integer, Integer> mapOfSkippableBrackets = findTopBrackets(licensesString);
        for (int i = 0; i < licensesString.length(); i++) {
            final Integer queryResult = mapOfSkippableBrackets.get(i);
            if (queryResult != null) {
                // Jump to the matching closing bracket; the loop's i++ then moves past it, so
                // commas inside brackets are never seen. For example, "MIT,(A,B)" gives true and
                // "(A,B)" gives false.
                i = queryResult;
            }
            if (licensesString.charAt(i) == ',') {
                return true;
            }
        }
        return false;
    }

    /**
     * Only finds and gives back the non-nested brackets.
     *
     * @param string the string to search
     *
     * @return map of opening to closing bracket index
     *
     * @throws IllegalArgumentException if the brackets are imbalanced
     */
    public static NavigableMap<Integer, Integer> findTopBrackets(String string) throws IllegalArgumentException {
        return findTopBrackets(string, '(', ')');
    }

    /**
     * Only finds and gives back the non-nested brackets.
     *
     * @param string the string to search
     * @param openingBracket the opening bracket character
     * @param closingBracket the closing bracket character
     *
     * @return map of opening to closing bracket index
     *
     * @throws IllegalArgumentException if the brackets are imbalanced
     */
    public static NavigableMap<Integer, Integer> findTopBrackets(String string, char openingBracket, char closingBracket) throws IllegalArgumentException {
        // algorithm DOESN'T produce overlaps
        // algorithm doesn't go inside nested brackets
        Objects.requireNonNull(string);

        final NavigableMap<Integer, Integer> beginToEndBracketIndex = new TreeMap<>();
        // Each pass takes the leftmost remaining top-level pair and overwrites it, content
        // included, with the same number of '*'. Indices therefore keep matching the input, and
        // nested brackets are gone before the next pass. For example, "(a(b))(c)" gives {0=5,
        // 6=8}.
        while (string.contains(Character.toString(openingBracket)) || string.contains(Character.toString(closingBracket))) {
            int openBracketPos = string.indexOf(openingBracket);
            // A closing bracket is left with no opening bracket, as in ")" or "())".
            if (openBracketPos == -1) {
                throw new IllegalArgumentException("Imbalanced brackets in string '" + string + "'.");
            }
            final int closeBracketPos = findClosingBracket(string, openBracketPos, openingBracket, closingBracket);
            if (closeBracketPos == -1) {
                throw new IllegalArgumentException("Imbalanced brackets in string '" + string + "'.");
            }
            string = string.substring(0, openBracketPos) + StringUtils.repeat('*', closeBracketPos - openBracketPos + 1) + string.substring(closeBracketPos + 1); // mask the bracket pair and its content with '*'s, so nested brackets are skipped
            beginToEndBracketIndex.put(openBracketPos, closeBracketPos);
        }
        return beginToEndBracketIndex;
    }

    /**
     * Returns the index of the bracket that matches the one at openingBracketIndex, or -1 if the
     * string ends while still open. For example, "(a(b))" from 0 gives 5. An index out of range
     * throws StringIndexOutOfBoundsException.
     */
    public static int findClosingBracket(String stringToSearch, int openingBracketIndex, char openingBracket, char closingBracket) {
        if (stringToSearch.charAt(openingBracketIndex) != openingBracket) {
            throw new IllegalArgumentException("Didn't find opening bracket at specified index.");
        }

        int depth = 0;
        int searchIndex = openingBracketIndex;
        do {
            if (searchIndex >= stringToSearch.length()) {
                return -1;
            }
            final char foundChar = stringToSearch.charAt(searchIndex);

            if (foundChar == openingBracket) {
                depth++;
            } else if (foundChar == closingBracket) {
                depth--;
            }

            searchIndex++;
        } while (depth > 0);

        // searchIndex has already moved one past the closing bracket.
        return searchIndex - 1;
    }

    /**
     * Escapes a license name so that it can be used in a LicenseRef. Characters other than ASCII letters, digits,
     * '-' and '.' are replaced by escape sequences holding their hex codepoint.
     *
     * @param licenseName text with special chars to be escaped
     *
     * @return the escaped string
     */
    public static String escapeForLicenseRef(String licenseName) {
        // Replace whitespace with "-"
        licenseName = licenseName.replaceAll("\\s+", "-");

        // Remove invalid character "!"
        licenseName = licenseName.replaceAll("!", "");

        // Replace invalid character "+" with "-or-later"
        licenseName = licenseName.replaceAll("\\+", "-or-later");

        // Remove "-?"
        if (licenseName.endsWith("-?")) {
            // This runs after the whitespace rewrite, so "GPL-2.0 ?" also becomes "GPL-2.0".
            licenseName = licenseName.substring(0, licenseName.length() - 2);
        }

        // If a String contains our escape sequence, the sequence itself is escaped codepoint by codepoint.
        // This must be done beforehand to avoid confusion with the escape sequences used to escape other characters!
        if (licenseName.contains(escapeSequenceStart)) {
            // Each codepoint of the start sequence becomes its own escape, so "-.H0x" turns into
            // "-.H0x2d--.H0x2e--.H0x48--.H0x30--.H0x78-". All of those characters pass the loop
            // below unchanged, and unescaping yields "-.H0x" again.
            StringBuilder escapeSequenceReplacementBuilder = new StringBuilder();

            for (int codepoint : escapeSequenceStart.codePoints().toArray()) {
                escapeSequenceReplacementBuilder.append(String.format(escapeFormatter, codepoint));
            }

            licenseName = licenseName.replace(escapeSequenceStart, escapeSequenceReplacementBuilder.toString());
        }

        // Escape invalid characters via the escapeFormatter
        StringBuilder licenseRef = new StringBuilder();
        for (int codepoint : licenseName.codePoints().toArray()) {
            // Below 123 ('z') these tests accept only A-Z, a-z and 0-9, so '_' and every non-ASCII
            // letter are escaped. Empty input gives an empty result.
            if (codepoint < 123 &&
                    (Character.isAlphabetic(codepoint) ||
                            Character.isDigit(codepoint) ||
                            (codepoint == 45) ||  // "-" codepoint
                            (codepoint == 46))) { // "." codepoint
                // Only ASCII characters are kept as they are; this prevents issues with multi-byte codepoints
                licenseRef.appendCodePoint(codepoint);
            } else {
                licenseRef.append(String.format(escapeFormatter, codepoint));
            }
        }

        return licenseRef.toString();
    }

    /**
     * The reverse of the operation performed by escapeForLicenseRef.
     *
     * @param escapedLicenseId an escaped (LicenseRef) license id
     *
     * @return the unescaped license id
     */
    public static String unescapeFromLicenseRef(String escapedLicenseId) {
        // Only hex escapes are reversed. The whitespace, '!', '+' and "-?" rewrites stay, so an id
        // made from "GPL 2.0+" comes back as "GPL-2.0-or-later".
        String escapeSequenceStart = LicenseStringUtils.escapeSequenceStart;
        String escapeSequenceEnd = LicenseStringUtils.escapeSequenceEnd;

        final Pattern escapeSequenceBeginPattern = Pattern.compile(Pattern.quote(escapeSequenceStart));
        // The first element is the text before any escape sequence, or "" when the input starts
        // with one. Input without sequences comes back as a single element.
        List<String> split = new ArrayList<>(Arrays.asList(escapeSequenceBeginPattern.split(escapedLicenseId)));

        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append(split.remove(0)); // this part didn't have any escape sequence

        for (String sub : split) {
            // Every fragment after a start sequence needs an end "-"; without one, substring
            // throws StringIndexOutOfBoundsException.
            int endIndex = sub.indexOf(escapeSequenceEnd);
            String hex = sub.substring(0, endIndex); // the part up to the escape sequence end is the hex codepoint
            String rest = sub.substring(endIndex + escapeSequenceEnd.length());

            // hex is now in format: "61"
            int resultCodepoint;
            try {
                // Hex that does not parse raises RuntimeException, and a value that is no valid
                // codepoint makes appendCodePoint throw IllegalArgumentException. For example,
                // "BSD-.H0x5f-3" gives "BSD_3".
                resultCodepoint = (int) Long.parseUnsignedLong(hex, 16);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Invalid escaped hex codepoint in input string: " + e);
            }
            resultBuilder.appendCodePoint(resultCodepoint);
            resultBuilder.append(rest);
        }

        return resultBuilder.toString();
    }


    /**
     * "LicenseRef-" + namespace + "-" + escaped <code>licenseID</code>
     *
     * @param namespaceId a namespace suitable for the licenseID, like "scancode", "spdx" or "unknown"
     * @param licenseName the ID of the license, e.g. "Apache-2.0"
     *
     * @return a license ID representing the provided input
     */
    protected static String createLicenseRef(String namespaceId, String licenseName) {
        // An unsupported namespace is only logged and the ref is still built, but unwrapLicenseRef
        // will reject it.
        if (!supportedNamespacesSet.contains(namespaceId)) {
            LOG.warn("Unsupported namespace [{}].", namespaceId);
        }

        String escapedNamespaceId = escapeForLicenseRef(namespaceId);
        if (!namespaceId.equals(escapedNamespaceId)) {
            LOG.warn("The namespaceId [{}] will be escaped to [{}]. Namespaces shouldn't need escaping!", namespaceId, escapedNamespaceId);
        }

        StringBuilder licenseRef = new StringBuilder();
        licenseRef.append(PREFIX_LICENSE_REF_COMMON);
        licenseRef.append(escapedNamespaceId);
        licenseRef.append("-");
        // For example, ("scancode", "GPL 2.0+") gives "LicenseRef-scancode-GPL-2.0-or-later".
        licenseRef.append(escapeForLicenseRef(licenseName));

        return licenseRef.toString();
    }

    public static String createAeLicenseRef(String licenseName) {
        return createLicenseRef("ae", licenseName);
    }

    public static String createScancodeLicenseRef(String licenseName) {
        return createLicenseRef("scancode", licenseName);
    }

    public static String createUnknownLicenseRef(String licenseName) {
        return createLicenseRef("unknown", licenseName);
    }

    public static String createSpdxLicenseRef(String licenseName) {
        return createLicenseRef("spdx", licenseName);
    }


    /**
     * Removes the namespace and escaping from a licenseRef, and returns the original license name.
     *
     * @param licenseRef A licenseRef from the supported namespaces.
     *
     * @return The original license name that was used to create this licenseRef, scrubbed of potential namespace-specific
     * formatting!
     *
     * @throws IllegalArgumentException if the passed argument is not a license ref.
     */
    public static String unwrapLicenseRef(String licenseRef) {
        String licenseName;
        for (String prefix : supportedLicenseRefPrefixes) {
            // Every prefix ends in "-", so none is a prefix of another and at most one matches.
            if (licenseRef.startsWith(prefix)) {
                licenseName = licenseRef.substring(prefix.length());
                return unescapeFromLicenseRef(licenseName);
            }
        }

        // Refs in an unsupported namespace also end up here.
        throw new IllegalArgumentException("Argument should be a license ref.");
    }
}
