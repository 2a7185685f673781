package com.meltelin.artifact.terms.model;

import java.io.Serializable;

/**
 * Represents a pattern to match and merge two consecutive split-segments in the revert section of
 * {@link TermsMetaData}.
 */
public class MatchSequence implements Serializable {

    private String match;
    private String matchNext;

    public String getMatch() {
        return match;
    }

    public void setMatch(String match) {
        this.match = match;
    }

    public String getMatchNext() {
        return matchNext;
    }

    public void setMatchNext(String matchNext) {
        this.matchNext = matchNext;
    }
}
