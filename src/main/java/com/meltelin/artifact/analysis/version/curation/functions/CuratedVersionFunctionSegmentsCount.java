package com.meltelin.artifact.analysis.version.curation.functions;

import com.meltelin.artifact.analysis.version.token.VersionToken;
import com.meltelin.artifact.analysis.version.token.VersionTokenType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Strategy to unify the number of segments in a version string. Can remove segments above the expected number of
 * segments and fill missing segments with a custom value.
 */
public class CuratedVersionFunctionSegmentsCount extends CuratedVersionFunction {

    /**
     * The expected number of segments in the version string.
     */
    private final int segments;

    /**
     * The delimiter used to separate segments in the version string.
     */
    private final String delimiter;

    /**
     * The value to use for missing segments when expanding the version string.
     */
    private final String expandValue;

    /**
     * If true, the function reduces the number of segments if it is higher than the expected number.
     */
    private final boolean reduce;

    /**
     * If true, the function fills up a missing number of segments if it is lower than the expected number.
     */
    private final boolean expand;

    /**
     * Defaults: delimiter ".", padding "0", reduce off, expand on. So only padding happens unless
     * reduce is enabled.
     */
    protected CuratedVersionFunctionSegmentsCount(LinkedHashMap<String, Object> yaml) {
        super(yaml);
        this.segments = super.getIntPropertyOrThrow(yaml, "segments");
        this.delimiter = super.getStringProperty(yaml, "delimiter", ".");
        this.expandValue = super.getStringProperty(yaml, "expandValue", "0");
        this.reduce = super.getBooleanProperty(yaml, "reduce", false);
        this.expand = super.getBooleanProperty(yaml, "expand", true);
    }

    @Override
    protected VersionToken applyToPart(VersionToken token) {
        if (token == null) return null;

        // Other token types pass through unchanged.
        if (token.isDateNumberOrSemver()) {
            final String initialValue = token.getValue();
            // The delimiter is quoted, so "." splits literally. String.split drops trailing empty
            // strings, so "1.2." counts as two segments.
            List<String> segments = Arrays.stream(initialValue.split(Pattern.quote(this.delimiter))).collect(Collectors.toList());

            if (segments.size() == this.segments) return token;

            if (segments.size() > this.segments) {
                // keep only the leading segments since the version is too long
                if (this.reduce) {
                    final String reducedValue = String.join(this.delimiter, segments.subList(0, this.segments));
                    return new VersionToken(reducedValue, VersionTokenType.NUMBER_OR_SEMVER);
                } else {
                    return token;
                }
            } else {
                // fill up the version with the expandValue up to the expected number of segments
                if (this.expand) {
                    // With segments 3, "1.2" becomes "1.2.0". The list from Collectors.toList is
                    // appended to here.
                    while (segments.size() < this.segments) {
                        segments.add(this.expandValue);
                    }
                    // Both rebuilt tokens are typed NUMBER_OR_SEMVER whatever the input type was,
                    // even a date.
                    return new VersionToken(String.join(this.delimiter, segments), VersionTokenType.NUMBER_OR_SEMVER);
                } else {
                    return token;
                }
            }
        }

        return token;
    }
}
