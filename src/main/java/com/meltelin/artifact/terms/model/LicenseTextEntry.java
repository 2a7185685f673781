/*
 * Read-only record of a canonical license name, the path of the file its text came from and that
 * text. Jackson reads and writes it under the three JSON property names shown.
 */
package com.meltelin.artifact.terms.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseTextEntry {

    @JsonProperty("canonicalName")
    private String canonicalName;

    @JsonProperty("filename")
    private String filename;

    @JsonProperty("licenseText")
    private String licenseText;

    /**
     * Jackson binds each JSON property to the constructor argument of the same name, since the
     * class has no setters.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public LicenseTextEntry(
            @JsonProperty("canonicalName") String canonicalName,
            @JsonProperty("filename") String filename,
            @JsonProperty("licenseText") String licenseText) {

        this.canonicalName = canonicalName;
        this.filename = filename;
        this.licenseText = licenseText;
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public String getFilename() {
        return filename;
    }

    public String getLicenseText() {
        return licenseText;
    }
}
