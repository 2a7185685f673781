package com.meltelin.artifact.terms.model;

import java.util.List;

/**
 * The result of matching the terms metadata against one part (segment) of a text.
 */
public class ScanResultPart {

    private final List<String> matchedTerms;

    public ScanResultPart(List<String> matchedTerms) {
        // The list is kept as given and the getter returns it unchanged.
        this.matchedTerms = matchedTerms;
    }

    /**
     * @return The canonical names of the terms whose evidence is complete in the part.
     */
    public List<String> getMatchedTerms() {
        return matchedTerms;
    }
}
