package com.meltelin.artifact.analysis.version.curation.functions;

import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.version.token.VersionToken;

import java.util.LinkedHashMap;

public class CuratedVersionFunctionClearIfMatches extends CuratedVersionFunction {

    /**
     * Regular expression used to clear the version token.
     */
    private final String find;

    protected CuratedVersionFunctionClearIfMatches(LinkedHashMap<String, Object> yaml) {
        super(yaml);
        this.find = super.getStringPropertyOrThrow(yaml, "find");
    }

    @Override
    protected VersionToken applyToPart(VersionToken token) {
        // Tokens with empty or whitespace-only values are kept, since hasText rejects them before
        // matching.
        if (token == null) return null;
        // the whole token value has to match the expression
        if (StringUtils.hasText(token.getValue()) && token.getValue().matches(find)) {
            return null;
        }
        return token;
    }
}
