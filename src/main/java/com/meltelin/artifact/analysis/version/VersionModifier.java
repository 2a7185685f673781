package com.meltelin.artifact.analysis.version;

import com.meltelin.artifact.analysis.version.token.VersionToken;
import com.meltelin.artifact.analysis.version.token.VersionTokenType;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Defines different modifiers that can be applied to a version string.
 * The modifiers are used to indicate the stability or development status of a version
 *
 */
public enum VersionModifier {

    /**
     * Indicates a development version.
     */
    DEV(-6, "development", "dev"),

    /**
     * Indicates an alpha version.
     */
    ALPHA(-5, "alpha"),

    /**
     * Indicates a beta version.
     */
    BETA(-4, "beta"),

    /**
     * Indicates a milestone version.
     */
    MILESTONE(-3, "milestone"),

    /**
     * Indicates a release candidate version.
     */
    RELEASE_CANDIDATE(-2, "release candidate", "rc"),

    /**
     * Indicates a stable version.
     */
    GENERAL_AVAILABILITY(-1, "general availability", "ga"),

    /**
     * Indicates a stable version.
     * <B>(!) WARNING</B> This is the same level as general availability. The reason for this is that if the stable
     * release is treated as lower than neutral, even in comparison to neutral with no modifier, will result in
     * cases like: 2.3.1.3 no modifier, being lower than 2.3.1.3 stable
     */
    STABLE(-1, "stable"),

    /**
     * Indicates a snapshot version.
     * <B>(!) WARNING</B> This is the same level as general availability. The reason for this is that if the snapshot
     * release is treated as lower than neutral, even in comparison to neutral with no modifier, will result in
     * cases like: 2.3.1.3 no modifier, being lower than 2.3.1.3 snapshot
     */
    SNAPSHOT(-1, "snapshot"),

    /**
     * Indicates a neutral version. Represents cases where no modifiers are used on the version string.
     */
    NEUTRAL(0, "neutral_token"),

    /**
     * Indicates a revision version.
     * The default the revision version is higher than the neutral version, as it is used to indicate a small increment.
     * Example: 7 < 7a
     */
    REVISION(1, "revision", "rev"),

    /**
     * Indicates a patch version.
     * The default patch version is higher than the neutral version, as it is used to indicate a small increment.
     * Example: 7 < 7p
     */
    PATCH(1, "patch"),

    /**
     * Indicates an update version.
     * The default the update version is higher than the neutral version, as it is used to indicate a small increment.
     * Example: 5 < 5u
     */
    UPDATE(2, "update"),

    /**
     * Indicates a trial version.
     * The default the trial version is higher than the neutral version.
     * Example: 7 < 7t
     */
    TRIAL(2, "trial");

    /**
     * Ranking value used for ordering: lower means less stable, and several modifiers share a
     * level so they compare as equal.
     */
    private final int value;
    /**
     * The first name is the canonical one; NEUTRAL_TOKEN is built from names[0], so reordering the
     * NEUTRAL names changes that token.
     */
    private final String[] names;

    /**
     * This must be declared after the enum constants, because it reads NEUTRAL.names during static
     * initialisation.
     */
    public static final VersionToken NEUTRAL_TOKEN = new VersionToken(NEUTRAL.names[0], VersionTokenType.VERSION_MODIFIER);

    // obtain the lowest modifier value
    public static final VersionModifier LOWEST_MODIFIER = Arrays.stream(VersionModifier.values()).min(Comparator.comparingInt(VersionModifier::getValue)).orElse(null);

    /**
     * Custom value so that the ranking works as intended.
     *
     * @param value custom value associated with a modifier.
     * @param names one or several names associated with the modifier.
     */
    VersionModifier(int value, String... names) {
        this.value = value;
        this.names = names;
    }

    /**
     * Retrieves the value associated with the version modifier.
     *
     * @return The value associated with the version modifier.
     */
    public int getValue() {
        return value;
    }

    /**
     * Retrieves the array of names associated with the version modifier. Names can be a shorthand and any other
     * string that can be used to represent the modifier.
     *
     * @return The array of names associated with the version modifier.
     */
    public String[] getNames() {
        return names;
    }

    /**
     * Retrieves the version modifier from a string name.
     *
     * @param modifier The string name of the version modifier.
     * @return The corresponding version modifier if found, otherwise null.
     */
    public static VersionModifier fromStringName(String modifier) {
        // The search runs in declaration order and returns the first hit, so a name shared by two
        // modifiers resolves to the earlier one.
        for (VersionModifier versionModifier : VersionModifier.values()) {
            final String[] names = versionModifier.getNames();
            for (String name : names) {
                // The comparison ignores case, so "RC", "Rc" and "rc" all map to
                // RELEASE_CANDIDATE; a null argument matches nothing and returns null.
                if (name.equalsIgnoreCase(modifier)) {
                    return versionModifier;
                }
            }
        }
        // Unknown names fall through to null rather than NEUTRAL, so callers must handle null.
        return null;
    }
}
