/*
 * Holds two lists of regular-expression patterns, one for included and one for excluded
 * attributes. Both are set once in the constructor, and the getters return those same lists; this
 * class applies neither list itself.
 */
package com.meltelin.artifact.analysis.bom;

import java.util.List;
import java.util.regex.Pattern;

public class AbstractAttributeMapper {

    private final List<Pattern> includedAttributePatterns;
    private final List<Pattern> excludedAttributePatterns;

    public AbstractAttributeMapper(List<Pattern> includedAttributePatterns, List<Pattern> excludedAttributePatterns) {
        this.includedAttributePatterns = includedAttributePatterns;
        this.excludedAttributePatterns = excludedAttributePatterns;
    }

    public List<Pattern> getIncludedAttributePatterns() {
        return includedAttributePatterns;
    }

    public List<Pattern> getExcludedAttributePatterns() {
        return excludedAttributePatterns;
    }
}
