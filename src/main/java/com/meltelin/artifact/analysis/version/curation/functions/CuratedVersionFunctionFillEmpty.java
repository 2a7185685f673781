/*
 * Replaces a missing or text-less version part with a configured fill value, and leaves a part
 * that already has text as it is.
 */
package com.meltelin.artifact.analysis.version.curation.functions;

import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.version.token.VersionToken;
import com.meltelin.artifact.analysis.version.token.VersionTokenType;

import java.util.LinkedHashMap;

public class CuratedVersionFunctionFillEmpty extends CuratedVersionFunction {

    /**
     * Value used to fill a missing or empty version token; defaults to the null character.
     */
    private final String value;

    protected CuratedVersionFunctionFillEmpty(LinkedHashMap<String, Object> yaml) {
        super(yaml);
        // The fill value comes from the optional value key of the function's YAML map.
        this.value = super.getStringProperty(yaml, "value", (char) 0x00 + "");
    }

    @Override
    protected VersionToken applyToPart(VersionToken token) {
        if (token != null && StringUtils.hasText(token.getValue())) return token;
        // A missing part becomes a new STRING token. An existing blank token is rebuilt through
        // deriveToken with the fill value instead.
        if (token == null) return new VersionToken(value, VersionTokenType.STRING);
        return token.deriveToken(value);
    }
}
