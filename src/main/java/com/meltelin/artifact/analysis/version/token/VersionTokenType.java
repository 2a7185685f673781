package com.meltelin.artifact.analysis.version.token;

/**
 * Defines the possible types of version tokens as used during version string tokenization.
 */
public enum VersionTokenType {
    NUMBER_OR_SEMVER,
    STRING,
    SEPARATOR,
    VERSION_MODIFIER,
    /**
     * Assigned when the first eight characters of a number token parse as yyyyMMdd.
     */
    DATE,
    GIT_HASH,
    OTHER
}
