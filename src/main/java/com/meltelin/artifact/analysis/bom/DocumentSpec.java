package com.meltelin.artifact.analysis.bom;

import com.meltelin.artifact.analysis.bom.BomConstants;

/**
 * Document level information used when generating an spdx sbom.
 */
public class DocumentSpec {

    private String documentName;

    private String description;

    private String documentId;

    private String organization;

    private String organizationUrl;

    private String person;

    /**
     * Default tool name, kept unless usingTool replaces it.
     */
    private String tool = "{meltelin} Kontinuum Exporter";

    private String comment;

    private String spdxLicenseListVersion;

    /**
     * The output format defaults to JSON; usingFormat overrides it.
     */
    private BomConstants.Format format = BomConstants.Format.JSON;

    /**
     * Starts at 1; setDocumentVersion stores any int, including zero or negatives.
     */
    private int documentVersion = 1;

    /**
     * SPDX identifier of the license of the document's own data; SPDX requires CC0-1.0.
     */
    private String documentLicense = "CC0-1.0";

    /**
     * Only documentId and organizationUrl are checked: a null for either throws
     * IllegalArgumentException before any field is set, while documentName and organization may be
     * null.
     */
    public DocumentSpec(String documentName, String documentId, String organization, String organizationUrl) {
        if (documentId == null) {
            throw new IllegalArgumentException("The document URI in the document spec cannot be null.");
        }
        if (organizationUrl == null) {
            throw new IllegalArgumentException("The organization URL in the document spec cannot be null.");
        }
        this.documentName = documentName;
        this.documentId = documentId;
        this.organization = organization;
        this.organizationUrl = organizationUrl;
    }

    /**
     * Setters return this so calls chain, e.g. new DocumentSpec(name, id, org,
     * url).withDescription(d).usingFormat(f); each call overwrites any earlier value.
     */
    public DocumentSpec withDescription(String description) {
        this.description = description;
        return this;
    }

    public DocumentSpec withComment(String comment) {
        this.comment = comment;
        return this;
    }

    public DocumentSpec withSpdxLicenseListVersion(String spdxLicenseListVersion) {
        this.spdxLicenseListVersion = spdxLicenseListVersion;
        return this;
    }

    public DocumentSpec byPerson(String person) {
        this.person = person;
        return this;
    }

    public DocumentSpec usingTool(String tool) {
        this.tool = tool;
        return this;
    }

    public DocumentSpec usingFormat(BomConstants.Format format) {
        this.format = format;
        return this;
    }

    public DocumentSpec setDocumentVersion(int documentVersion) {
        this.documentVersion = documentVersion;
        return this;
    }

    public String getDocumentName() {
        return documentName;
    }

    public String getDescription() {
        return description;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getOrganization() {
        return organization;
    }

    public String getOrganizationUrl() {
        return organizationUrl;
    }

    public String getPerson() {
        return person;
    }

    public String getTool() {
        return tool;
    }

    public String getComment() {
        return comment;
    }

    public String getSpdxLicenseListVersion() {
        return spdxLicenseListVersion;
    }

    public BomConstants.Format getFormat() {
        return format;
    }

    public int getDocumentVersion() {
        return documentVersion;
    }

    /**
     * No setter exists, so this always returns the field's initial value.
     */
    public String getDocumentLicense() {
        return documentLicense;
    }
}
