/*
 * Rewrites one version part by replacing every match of the regular expression in the find key of
 * the function's YAML map with the replace text.
 */
package com.meltelin.artifact.analysis.version.curation.functions;

import com.meltelin.artifact.analysis.version.token.VersionToken;

import java.util.LinkedHashMap;

public class CuratedVersionFunctionReplaceRegex extends CuratedVersionFunction {

    /**
     * The regular expression to find in the version token.
     */
    private final String find;

    /**
     * The string to replace the find string with.
     */
    private final String replace;

    protected CuratedVersionFunctionReplaceRegex(LinkedHashMap<String, Object> yaml) {
        super(yaml);
        this.find = String.valueOf(yaml.get("find"));
        this.replace = String.valueOf(yaml.get("replace"));
    }

    @Override
    protected VersionToken applyToPart(VersionToken token) {
        if (token == null) return null;

        final String initialValue = token.getValue();
        // This uses Java regex syntax, so replace may refer to groups such as $1. For example,
        // find ^v with an empty replace turns v1.2 into 1.2.
        final String newValue = initialValue.replaceAll(find, replace);

        // When nothing matched, the same token instance is returned and no derived token is
        // created.
        if (initialValue.equals(newValue)) return token;
        return token.deriveToken(newValue);
    }
}
