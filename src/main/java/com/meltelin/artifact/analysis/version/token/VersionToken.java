package com.meltelin.artifact.analysis.version.token;

import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.version.VersionModifier;
import com.meltelin.artifact.analysis.vulnerability.enrichment.VersionComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents a version token, which is a string with a specific type (e.g., number, string, separator, etc.).
 * Version tokens are used to tokenize a version string for comparison purposes.
 */
public class VersionToken {

    private final String value;
    private final VersionTokenType type;
    
    // created lazily, as sub-tokens are rarely set
    private List<VersionToken> subTokens = null;

    /**
     * Constructs a version token with the given value and type.
     *
     * @param value The value of the token.
     * @param type  The type of the token.
     */
    public VersionToken(String value, VersionTokenType type) {
        this(value, type, null);
    }

    /**
     * Constructs a version token with the given value, type, and a sub-token.
     *
     * @param value    The value of the token.
     * @param type     The type of the token.
     * @param subToken The sub-token to be added. Can be null.
     */
    public VersionToken(String value, VersionTokenType type, VersionToken subToken) {
        if (value == null) {
            throw new IllegalArgumentException("Value must not be null.");
        }
        if (type == null) {
            throw new IllegalArgumentException("Type must not be null.");
        }
        this.value = value;
        this.type = type;
        // A null sub-token is ignored, so the list stays unallocated.
        addSubToken(subToken);
    }

    /**
     * Returns the value of the token.
     *
     * @return The value of the token.
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the type of the token.
     *
     * @return The type of the token.
     */
    public VersionTokenType getType() {
        return type;
    }

    /**
     * Returns the list of sub-tokens.
     *
     * @return The list of sub-tokens. Can be null or empty.
     */
    public List<VersionToken> getSubTokens() {
        // Returns the internal list itself, which is null until a sub-token is added. Changes made
        // through it alter this token.
        return subTokens;
    }

    /**
     * Returns the number of sub-tokens.
     *
     * @return The number of sub-tokens.
     */
    public int getSubTokenCount() {
        return subTokens != null ? subTokens.size() : 0;
    }

    /**
     * Adds a sub-token to this token.
     *
     * @param subToken The sub-token to be added.
     */
    public void addSubToken(VersionToken subToken) {
        if (subToken == null) {
            return;
        }
        if (subTokens == null) {
            subTokens = new ArrayList<>();
        }
        subTokens.add(subToken);
    }

    /**
     * Indicates whether this version token can be compared by its string value.
     *
     * @return true if the token can be compared by its string value, false otherwise.
     */
    public boolean isComparableByString() {
        return isDateNumberOrSemver() || isLetteredSubversion();
    }

    /**
     * Indicates whether this version token is of type {@code NUMBER_OR_SEMVER} or {@code DATE}.
     *
     * @return true if this token is of type {@code NUMBER_OR_SEMVER} or {@code DATE}, false otherwise.
     */
    public boolean isDateNumberOrSemver() {
        return type == VersionTokenType.NUMBER_OR_SEMVER || type == VersionTokenType.DATE;
    }

    /**
     * Checks if the token represents a lettered subversion.
     *
     * @return true if the token is a string of length 1, or of length 2 starting with 'z', false otherwise.
     */
    public boolean isLetteredSubversion() {
        // Only STRING tokens qualify. "a" and "zb" do, but "Zb" does not, since the 'z' check is
        // case-sensitive.
        return type == VersionTokenType.STRING && (value.length() == 1 || (value.length() == 2 && value.startsWith("z")));
    }

    /**
     * Checks if the token value consists only of letters.
     *
     * @return true if the token value consists only of letters, false otherwise.
     */
    public boolean isLettersOnly() {
        // An empty value returns true because the loop never runs. Character.isLetter also accepts
        // letters outside ASCII.
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isLetter(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Derives a new token with the given value and the same type as this token.
     *
     * @param newValue The value of the new token.
     * @return A new version token with the specified value and the same type as this token.
     */
    public VersionToken deriveToken(String newValue) {
        // The derived token carries no sub-tokens. A null newValue throws
        // IllegalArgumentException.
        return new VersionToken(newValue, type);
    }

    @Override
    public String toString() {
        // Sub-tokens print recursively after the value, separated by spaces, e.g. "rc 2".
        return value + (subTokens != null && !subTokens.isEmpty() ? " " + subTokens.stream()
                .map(VersionToken::toString)
                .collect(Collectors.joining(" ")) : "");
    }

    /**
     * Checks if the provided version token is empty.
     *
     * @param versionToken The version token to check.
     * @return true if the version token is null or its value is empty, false otherwise.
     */
    public static boolean isEmpty(VersionToken versionToken) {
        // Null and an empty value both count as empty.
        return versionToken == null || StringUtils.isEmpty(versionToken.getValue());
    }

    /**
     * Comparator for version modifiers referenced by version tokens optionally using only common parts (subTokens).
     */
    private static class VersionModifierComparator implements Comparator<VersionToken> {

        private final boolean useOnlyCommonParts;

        private VersionModifierComparator(boolean useOnlyCommonParts) {
            this.useOnlyCommonParts = useOnlyCommonParts;
        }

        @Override
        public int compare(VersionToken o1, VersionToken o2) {
            // Null sorts before any token, and two nulls are equal.
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }

            // Compare version modifiers
            VersionModifier m1 = VersionModifier.fromStringName(o1.getValue());
            VersionModifier m2 = VersionModifier.fromStringName(o2.getValue());

            // A value that fromStringName does not resolve gets rank 0, so all such values tie
            // here.
            int m1Value = (m1 != null) ? m1.getValue() : 0;
            int m2Value = (m2 != null) ? m2.getValue() : 0;

            // The modifier rank decides first; sub-tokens only break a tie.
            int modifierComparison = Integer.compare(m1Value, m2Value);
            if (modifierComparison != 0) {
                return modifierComparison;
            }

            // If using only common parts and one side has no subTokens, there is nothing to compare. Return 0.
            final List<VersionToken> subTokens1 = o1.getSubTokens();
            final List<VersionToken> subTokens2 = o2.getSubTokens();

            final boolean isNullOrEmpty1 = subTokens1 == null || subTokens1.isEmpty();
            final boolean isNullOrEmpty2 = subTokens2 == null || subTokens2.isEmpty();

            // In common-parts mode a missing or empty sub-token list on either side makes the
            // tokens equal, so "rc" and "rc 2" compare as 0.
            if (useOnlyCommonParts && (isNullOrEmpty1 || isNullOrEmpty2)) {
                return 0;
            }

            // If both are null or empty, return 0. If just one is, return 1 or -1 respectively.
            if (isNullOrEmpty1 && isNullOrEmpty2) {
                return 0;
            }
            // In full mode a token without sub-tokens sorts first, so "rc" is less than "rc 2".
            if (isNullOrEmpty1) {
                return -1;
            }
            if (isNullOrEmpty2) {
                return 1;
            }

            // If not using only common parts, iterate over the longer list so that differing lengths are detected
            final int limit = useOnlyCommonParts ? Math.min(subTokens1.size(), subTokens2.size()) : Math.max(subTokens1.size(), subTokens2.size());

            // Sub-tokens that are not letters only are compared by the comparator matching the
            // mode.
            final Comparator<String> versionComparator = useOnlyCommonParts ? VersionComparator.INSTANCE_COMMON_PARTS : VersionComparator.INSTANCE;

            // Compare subTokens
            for (int i = 0; i < limit; i++) {
                // If lengths are different, return the comparison result
                if (i >= subTokens1.size()) {
                    // Reached only in full mode, where the limit is the longer size. The shorter
                    // list sorts first, e.g. [1] before [1, 2].
                    return -1;
                }
                if (i >= subTokens2.size()) {
                    return 1;
                }

                String value1 = subTokens1.get(i).getValue();
                String value2 = subTokens2.get(i).getValue();

                // If either subToken contains only letters, compare them using simple String comparison
                final boolean isLettersOnly1 = subTokens1.get(i).isLettersOnly();
                final boolean isLettersOnly2 = subTokens2.get(i).isLettersOnly();
                final int subTokenComparison;

                // If either side is letters only, plain String.compareTo decides, which is
                // case-sensitive and ranks by character code. An empty value also counts as
                // letters only.
                if (isLettersOnly1 || isLettersOnly2) {
                    subTokenComparison = value1.compareTo(value2);
                } else {
                    subTokenComparison = versionComparator.compare(value1, value2);
                }

                if (subTokenComparison != 0) {
                    return subTokenComparison;
                }
            }

            return 0;
        }

    }

    /**
     * Comparator for version modifiers referenced by version tokens.
     */
    public static final Comparator<VersionToken> VERSION_MODIFIER_COMPARATOR = new VersionModifierComparator(false);

    /**
     * Comparator for version modifiers referenced by version tokens using only common parts (subTokens).
     */
    public static final Comparator<VersionToken> VERSION_MODIFIER_COMPARATOR_COMMON_PARTS = new VersionModifierComparator(true);

}
