/*
 * Immutable record of one match in a license text: the matched StringStats, the kind of match, the
 * surrounding context and the terms metadata that produced it. A helper turns the kind into a
 * CSS-style rgba colour.
 */
package com.meltelin.artifact.terms.model;

import com.meltelin.artifact.analysis.utils.StringStats;

public class MatchItem {

    /**
     * Starts from grey 200,200,200 at alpha 0.5 and swaps the RGB values for the four highlighted
     * kinds. Every other kind, such as NAME_MATCH or NOT_MATCHED, stays grey.
     */
    public String deriveColor(TermsMetaData contextLicenseMetaData) {
        int r = 200;
        int g = 200;
        int b = 200;
        String alpha = "0.5";

        switch (matchType) {
            case GRANT_MATCH:
                r = 0;
                g = 200;
                b = 0;
                break;
            case OBLIGATION_MATCH:
                r = 200;
                g = 200;
                b = 0;
                break;
            case EVIDENCE_MATCH:
                r = 0;
                g = 200;
                b = 200;
                break;
            case EVIDENCE_EXCLUDE:
                r = 200;
                g = 0;
                b = 0;
                break;
            default:
                break;
        }

        // Identity comparison, so only the very same metadata object raises alpha to 0.7. A
        // GRANT_MATCH from the context license gives rgba(0, 200, 0, 0.7), and from any other
        // gives rgba(0, 200, 0, 0.5).
        if (contextLicenseMetaData == sourceLicenseMetaData) {
            alpha = "0.7";
        }

        return "rgba(" + r + ", " + g + ", " + b + ", " + alpha + ")";
    }

    public enum MatchType {
        EVIDENCE_MATCH,
        EVIDENCE_ONE_OF_MATCH,
        EVIDENCE_EXCLUDE,
        GRANT_MATCH,
        OBLIGATION_MATCH,
        NAME_MATCH,
        REFERENCE_MATCH,
        IGNORED_NAME_MATCH,
        NOT_MATCHED
    }

    private final StringStats matchStringStats;
    private final MatchType matchType;
    private final TermsMetaData sourceLicenseMetaData;
    private final CharSequence matchContext;

    public MatchItem(final StringStats matchStringStats,
                     final MatchType matchType,
                     final CharSequence matchContext,
                     final TermsMetaData sourceLicenseMetaData) {

        this.matchStringStats = matchStringStats;
        this.matchType = matchType;
        this.matchContext = matchContext;
        this.sourceLicenseMetaData = sourceLicenseMetaData;
    }

    public StringStats getMatchStringStats() {
        return matchStringStats;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public CharSequence getMatchContext() {
        return matchContext;
    }

    public TermsMetaData getSourceLicenseMetaData() {
        return sourceLicenseMetaData;
    }
}
