package com.meltelin.artifact.analysis.version.curation;

import com.meltelin.artifact.analysis.version.token.VersionToken;

import org.json.JSONObject;

public class ExtractedCuratedVersionParts {

    // tokenized version fields
    private VersionToken specVersion;
    private VersionToken semVersion;
    private VersionToken buildVersion;

    private VersionToken versionModifier;

    private VersionToken otherVersionPart;

    private VersionToken afterAllPart;

    // pre-processed version string to be tokenized.
    private String preprocessedVersionToBeTokenized;

    public ExtractedCuratedVersionParts() {
        // default constructor
    }

    /**
     * Passing null here leaves the object looking like a field-parts result, because
     * isPreprocessorType checks for non-null.
     */
    public ExtractedCuratedVersionParts(String wellKnownVersionFormat) {
        // constructor for the preprocessed version string
        preprocessedVersionToBeTokenized = wellKnownVersionFormat;
    }

    /**
     * constructor for the field parts extraction.
     *
     * @param specVersion         The specification version token.
     * @param semVersion          The semantic version token.
     * @param buildVersion        The build version token.
     * @param versionModifier     The version modifier token.
     * @param otherVersionPart    The other version part token.
     * @param afterAllPart        The after all part token.
     */
    public ExtractedCuratedVersionParts(VersionToken specVersion,
                                        VersionToken semVersion,
                                        VersionToken buildVersion,
                                        VersionToken versionModifier,
                                        VersionToken otherVersionPart,
                                        VersionToken afterAllPart) {
        this.specVersion = specVersion;
        this.semVersion = semVersion;
        this.buildVersion = buildVersion;
        this.versionModifier = versionModifier;
        this.otherVersionPart = otherVersionPart;
        this.afterAllPart = afterAllPart;
    }

    public VersionToken getSpecVersion() {
        return specVersion;
    }

    public void setSpecVersion(VersionToken specVersion) {
        this.specVersion = specVersion;
    }

    public VersionToken getSemVersion() {
        return semVersion;
    }

    public void setSemVersion(VersionToken semVersion) {
        this.semVersion = semVersion;
    }

    public VersionToken getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(VersionToken buildVersion) {
        this.buildVersion = buildVersion;
    }

    public VersionToken getVersionModifier() {
        return versionModifier;
    }

    public void setVersionModifier(VersionToken versionModifier) {
        this.versionModifier = versionModifier;
    }

    public VersionToken getOtherVersionPart() {
        return otherVersionPart;
    }

    public void setOtherVersionPart(VersionToken otherVersionPart) {
        this.otherVersionPart = otherVersionPart;
    }

    public VersionToken getAfterAllPart() {
        return afterAllPart;
    }

    public void setAfterAllPart(VersionToken afterAllPart) {
        this.afterAllPart = afterAllPart;
    }

    public void setPreprocessedVersionToBeTokenized(String preprocessedVersionToBeTokenized) {
        this.preprocessedVersionToBeTokenized = preprocessedVersionToBeTokenized;
    }

    public String getPreprocessedVersionToBeTokenized() {
        return preprocessedVersionToBeTokenized;
    }

    /**
     * represents the preprocessing step type extraction of the version parts.
     *
     * @return true if the curated parts extractor is a preprocessor type, false otherwise.
     */
    public boolean isPreprocessorType() {
        return preprocessedVersionToBeTokenized != null;
    }

    public JSONObject toJson() {
        // JSONObject.put with a null value removes the key, so unset parts are left out of the
        // output rather than written as null.
        return new JSONObject()
                .put("spec", specVersion)
                .put("sem", semVersion)
                .put("build", buildVersion)
                .put("modifier", versionModifier)
                .put("other", otherVersionPart)
                .put("afterAll", afterAllPart)
                .put("preprocessed", preprocessedVersionToBeTokenized);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
