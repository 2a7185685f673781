package com.meltelin.artifact.analysis.version.curation.functions;

import com.meltelin.artifact.analysis.version.token.VersionToken;

import java.util.LinkedHashMap;

/**
 * Plain replace function that replaces the content of the version token with the replacement string.
 */
public class CuratedVersionFunctionReplace extends CuratedVersionFunction {

    /**
     * The string to find in the version token.
     */
    private final String find;

    /**
     * The string to replace the find string with.
     */
    private final String replace;

    protected CuratedVersionFunctionReplace(LinkedHashMap<String, Object> yaml) {
        super(yaml);
        // A missing "find" or "replace" becomes the literal text "null", not an error.
        this.find = String.valueOf(yaml.get("find"));
        this.replace = String.valueOf(yaml.get("replace"));
    }

    @Override
    protected VersionToken applyToPart(VersionToken token) {
        if (token == null) return null;

        final String initialValue = token.getValue();
        final String newValue = initialValue.replace(find, replace);

        // The original instance is returned when nothing changed, so callers can compare by
        // identity.
        if(initialValue.equals(newValue)) return token;
        return token.deriveToken(newValue);
    }
}
