package com.meltelin.artifact.terms.model;

import java.util.List;

/**
 * The result of matching the terms metadata against one part (segment) of a text.
 */
public class ScanResultPart {

    private final List<String> matchedTerms;

    private final List<MatchItem> matchItems;

    public ScanResultPart(List<String> matchedTerms, List<MatchItem> matchItems) {
        this.matchedTerms = matchedTerms;
        this.matchItems = matchItems;
    }

    /**
     * @return The canonical names of the terms whose evidence is complete in the part.
     */
    public List<String> getMatchedTerms() {
        return matchedTerms;
    }

    /**
     * @return The evidence phrases found in the part, including those of terms not matched.
     */
    public List<MatchItem> getMatchItems() {
        return matchItems;
    }
}
