package com.meltelin.artifact.analysis.version;

import com.meltelin.artifact.analysis.version.curation.VersionContext;

/**
 * Defines an interface for a constructor function that takes a version string, an update, and a versionContext.
 */
public interface VersionConstructor<T extends Version> {
    /**
     * The context is passed through to the created version, and implementations decide how it
     * affects parsing.
     */
    T create(String version, String update, VersionContext context);
}
