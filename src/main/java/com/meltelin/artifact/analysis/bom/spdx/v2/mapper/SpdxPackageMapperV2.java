package com.meltelin.artifact.analysis.bom.spdx.v2.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.artifact.analysis.bom.AbstractAttributeMapper;
import com.meltelin.artifact.analysis.bom.DocumentSpec;
import com.meltelin.artifact.analysis.bom.LicenseProcessor;
import com.meltelin.artifact.analysis.bom.LicenseStringConverter;
import com.meltelin.artifact.analysis.bom.PatternHelper;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Constants;
import org.meltelin.core.inventory.relationship.InventoryObjectIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spdx.core.InvalidSPDXAnalysisException;
import org.spdx.library.model.v2.Annotation;
import org.spdx.library.model.v2.Checksum;
import org.spdx.library.model.v2.ExternalRef;
import org.spdx.library.model.v2.ReferenceType;
import org.spdx.library.model.v2.SpdxConstantsCompatV2;
import org.spdx.library.model.v2.SpdxDocument;
import org.spdx.library.model.v2.SpdxPackage;
import org.spdx.library.model.v2.enumerations.AnnotationType;
import org.spdx.library.model.v2.enumerations.ChecksumAlgorithm;
import org.spdx.library.model.v2.enumerations.Purpose;
import org.spdx.library.model.v2.enumerations.ReferenceCategory;
import org.spdx.library.model.v2.license.SpdxNoAssertionLicense;
import org.spdx.storage.IModelStore;

public class SpdxPackageMapperV2 extends AbstractAttributeMapper {

    private static final Logger log = LoggerFactory.getLogger(SpdxPackageMapperV2.class);

    private final SpdxDocument spdxDocument;

    private final DocumentSpec documentSpec;

    private final LicenseStringConverter licenseStringConverter;

    private ExportParameters exportParameters;

    /**
     * Collects "Key: value" lines that become the package comment; it is reset at the start of
     * each map call.
     */
    private final StringBuilder commentBuilder;

    private final HashSet<TermsMetaData> referencedLicenses;

    private Map<String, SpdxPackage> identifierToPackageMap;

    private final HashSet<String> writtenAttributes;

    /**
     * Stays null when no mappings file is configured or the file has zero length.
     */
    private Map<String, String> customLicenseMappings;

    public SpdxPackageMapperV2(DocumentSpec documentSpec,
                               SpdxDocument spdxDocument,
                               LicenseStringConverter licenseStringConverter,
                               List<Pattern> includedAttributePatterns,
                               List<Pattern> excludedAttributePatterns,
                               ExportParameters exportParameters) {
        super(includedAttributePatterns, excludedAttributePatterns);

        this.spdxDocument = spdxDocument;
        this.documentSpec = documentSpec;
        this.licenseStringConverter = licenseStringConverter;
        this.writtenAttributes = new HashSet<>();
        this.referencedLicenses = new HashSet<>();
        this.exportParameters = exportParameters;
        this.commentBuilder = new StringBuilder();
        this.identifierToPackageMap = new HashMap<>();

        final File licenseMappingsFile = exportParameters.getCustomLicenseMappings();
        // File.length() also returns 0 for a file that does not exist, so a missing file counts
        // the same as an empty one.
        if (licenseMappingsFile == null || licenseMappingsFile.length() == 0) {
            this.customLicenseMappings = null;
        } else {
            final ObjectMapper objectMapper = new ObjectMapper();
            try {
                // The JSON is read as a raw Map, so each key and value is taken as a string only
                // by assumption.
                this.customLicenseMappings = objectMapper.readValue(licenseMappingsFile, Map.class);
            } catch (IOException e) {
                // A file that cannot be read or parsed makes construction fail, rather than
                // mapping packages without the custom mappings.
                throw new RuntimeException("Failed to read custom license mappings file: " + licenseMappingsFile, e);
            }
        }
    }

    /**
     * Steps before build work on the builder; license fields are set afterwards on the built
     * package. The comment is set from commentBuilder only after every step that appends to it has
     * run.
     */
    public SpdxPackage map(AbstractModelBase modelBase) throws InvalidSPDXAnalysisException {
        final SpdxPackage.SpdxPackageBuilder spdxPackageBuilder;
        // comment and written attributes are those of this package only
        commentBuilder.setLength(0);
        writtenAttributes.clear();

        String name;
        // Artifacts are named by their ID attribute; every other model type uses its asset ID.
        if(modelBase instanceof Artifact){
            name = modelBase.get(Artifact.Attribute.ID);
        }
        else{
            name = modelBase.get(AssetMetaData.Attribute.ASSET_ID);
        }

        spdxPackageBuilder = spdxDocument.createPackage(
                spdxDocument.getModelStore().getNextId(IModelStore.IdType.SpdxId),
                name,
                new SpdxNoAssertionLicense(),
                SpdxConstantsCompatV2.NOASSERTION_VALUE,
                new SpdxNoAssertionLicense()
                );

        // mapUrls must run after mapAdditionals, because it may replace the download location and
        // source info set there.
        mapAdditionals(modelBase, spdxPackageBuilder);
        mapPrimaryPackagePurpose(modelBase, spdxPackageBuilder);
        mapUrls(modelBase, spdxPackageBuilder);
        mapFileTypeInformation(modelBase, spdxPackageBuilder);
        mapVersionInfo(modelBase, spdxPackageBuilder);
        mapChecksums(modelBase, spdxPackageBuilder);
        mapAuthors(modelBase, spdxPackageBuilder);
        mapExternalRefs(modelBase, spdxPackageBuilder);
        // Runs after every step that records keys in writtenAttributes before build, so attributes
        // already mapped to fields are not repeated as annotations.
        mapAdditionalAttributes(modelBase, spdxPackageBuilder);
        spdxPackageBuilder.setFilesAnalyzed(false);
        spdxPackageBuilder.setComment(commentBuilder.toString());

        SpdxPackage built = spdxPackageBuilder.build();

        // licenses are set on the built package
        mapLicensesAndCopyrights(modelBase, referencedLicenses, built);
        // A second model with the same identifier replaces the earlier package in the map.
        identifierToPackageMap.put(InventoryObjectIdentifier.createIdentifier(modelBase), built);

        return built;
    }

    private void mapAdditionals(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) {
        // A blank "Deployable URL" falls back to NOASSERTION; mapUrls may later set it again when
        // the value parses as a URL.
        if(StringUtils.isNotBlank(modelBase.get("Deployable URL"))) {
            spdxPackageBuilder.setDownloadLocation(modelBase.get("Deployable URL"));
        }
        else{
            spdxPackageBuilder.setDownloadLocation(SpdxConstantsCompatV2.NOASSERTION_VALUE);
        }

        if(StringUtils.isNotEmpty(modelBase.get("Component Source Type"))) {
            spdxPackageBuilder.setSourceInfo(modelBase.get("Component Source Type"));
        }

        // Root paths are joined with newlines, so paths "a/b" and "c" become the file name
        // "a/b\nc".
        if(StringUtils.isNotEmpty(modelBase.get(Artifact.Attribute.ROOT_PATHS)) && modelBase instanceof Artifact) {
            spdxPackageBuilder.setPackageFileName(String.join("\n",((Artifact) modelBase).getRootPaths()));
        }

        // Any non-blank "Primary" value is written as "Primary:true", whatever its text.
        if(StringUtils.isNotBlank(modelBase.get("Primary"))) {
            commentBuilder.append("Primary:").append("true").append("\n");
        }
    }

    private void mapPrimaryPackagePurpose(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) {
        if (StringUtils.isBlank(modelBase.get("Type"))) {
            return;
        }

        final ObjectMapper objectMapper = new ObjectMapper();
        // The resource maps each Purpose name to an array of inventory type strings, and it is
        // read again on every call.
        final InputStream inputStream = SpdxPackageMapperV2.class.getClassLoader().getResourceAsStream("sbom/typeMap.json");
        JsonNode jsonNode;
        try {
            jsonNode = objectMapper.readTree(inputStream);
            Iterator<Map.Entry<String, JsonNode>> iterator = jsonNode.fields();

            while (iterator.hasNext()) {
                Map.Entry<String, JsonNode> entry = iterator.next();

                List<String> valuesList = new ArrayList<>();
                // An entry whose value is not an array yields an empty list and so can never
                // match.
                if (entry.getValue().isArray()) {
                    entry.getValue().forEach(e1 -> valuesList.add(e1.asText()));
                }

                // Every matching entry sets the purpose, so when a type appears under several keys
                // the last match in iteration order wins.
                if (valuesList.contains(modelBase.get("Type"))) {
                    try {
                        spdxPackageBuilder.setPrimaryPurpose(Purpose.valueOf(entry.getKey()));
                    } catch (IllegalArgumentException e) {
                        // A key that is not a Purpose constant still marks the type as matched,
                        // but records OTHER.
                        spdxPackageBuilder.setPrimaryPurpose(Purpose.OTHER);
                    }
                    writtenAttributes.add("Type");
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void mapUrls(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) {
        final String url = modelBase.get("URL");
        final String orgUrl = modelBase.get(Constants.KEY_ORGANIZATION_URL);
        final String sourceCodeUrl = modelBase.get("Source Code URL");
        final String downloadUrl = modelBase.get("Deployable URL");


        try {
            new URL(url);
            spdxPackageBuilder.setHomepage(url);
            writtenAttributes.add("URL");
        } catch (MalformedURLException e) {
            spdxPackageBuilder.setHomepage(SpdxConstantsCompatV2.NOASSERTION_VALUE);
        }

        // The organization URL is the homepage only when the plain URL was not used. A null
        // value also throws MalformedURLException, which sends it to the catch branch.
        try {
            new URL(orgUrl);
            if (!writtenAttributes.contains("URL")) {
                spdxPackageBuilder.setHomepage(orgUrl);
                writtenAttributes.add(Constants.KEY_ORGANIZATION_URL);
            }
        } catch (MalformedURLException e) {
            if (!writtenAttributes.contains("URL")) {
                spdxPackageBuilder.setHomepage(SpdxConstantsCompatV2.NOASSERTION_VALUE);
            }
        }

        try {
            // A valid URL is set again, with the value mapAdditionals already used, mainly so
            // "Deployable URL" is recorded and not repeated as an annotation.
            new URL(downloadUrl);
            spdxPackageBuilder.setDownloadLocation(downloadUrl);
            writtenAttributes.add("Deployable URL");
        } catch (MalformedURLException e) {
            // the download location set in mapAdditionals is kept
        }

        // This runs after mapAdditionals: a source code URL replaces the "Component Source Type"
        // set there, and NOASSERTION only stands in for a missing one.
        if (StringUtils.isNotBlank(sourceCodeUrl)) {
            spdxPackageBuilder.setSourceInfo(sourceCodeUrl);
        } else if (StringUtils.isEmpty(modelBase.get("Component Source Type"))) {
            spdxPackageBuilder.setSourceInfo(SpdxConstantsCompatV2.NOASSERTION_VALUE);
        }
    }

    private void mapFileTypeInformation(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) {
        final String archive = modelBase.get("Archive");
        final String structured = modelBase.get("Structured");
        final String executable = modelBase.get("Executable");

        // These three values go only into the package comment and are not recorded as written, so
        // they can also appear as annotations unless the patterns exclude them.
        if (StringUtils.isNotBlank(archive)){
            commentBuilder.append("Archive: ").append(archive).append("\n");
        }

        if (StringUtils.isNotBlank(structured)){
            commentBuilder.append("Structured: ").append(structured).append("\n");
        }

        if (StringUtils.isNotBlank(executable)){
            commentBuilder.append("Executable: ").append(executable).append("\n");
        }
    }

    private void mapVersionInfo(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) {
        if (StringUtils.isBlank(modelBase.get("Version"))) {
            // Blank versions become NOASSERTION and their key stays unrecorded.
            spdxPackageBuilder.setVersionInfo(SpdxConstantsCompatV2.NOASSERTION_VALUE);
            return;
        }
        spdxPackageBuilder.setVersionInfo(modelBase.get("Version"));
        writtenAttributes.add(Artifact.Attribute.VERSION.getKey());
    }

    private void mapChecksums(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) throws InvalidSPDXAnalysisException {
        final List<Checksum> checksums = new ArrayList<>();

        // Keys for each algorithm are listed in priority order for getFirstNonBlankValue; the
        // HashMap gives no fixed order across algorithms in the checksum list.
        final Map<ChecksumAlgorithm, List<String>> checksumMappings = new HashMap<>();
        checksumMappings.put(ChecksumAlgorithm.MD5, Arrays.asList("Checksum", "Checksum (MD5)"));
        checksumMappings.put(ChecksumAlgorithm.SHA1, Arrays.asList("Checksum (SHA-1)", "Hash (SHA-1)"));
        checksumMappings.put(ChecksumAlgorithm.SHA256, Arrays.asList("Checksum (SHA-256)", "Hash (SHA-256)", "Binary Artifact - Hash (SHA-256)"));
        checksumMappings.put(ChecksumAlgorithm.SHA512, Arrays.asList("Checksum (SHA-512)", "HASH (SHA-512)"));

        for (Map.Entry<ChecksumAlgorithm, List<String>> entry : checksumMappings.entrySet()) {
            final ChecksumAlgorithm algorithm = entry.getKey();
            final List<String> possibleKeys = entry.getValue();

            final String checksumValue = getFirstNonBlankValue(modelBase, possibleKeys);
            if (StringUtils.isNotBlank(checksumValue)) {
                checksums.add(spdxDocument.createChecksum(algorithm, checksumValue));
                // All candidate keys are recorded, not only the one used; e.g. with "Checksum"
                // blank and "Checksum (MD5)" set, neither key becomes an annotation.
                writtenAttributes.addAll(possibleKeys);
            }
        }

        if(!checksums.isEmpty()){
            spdxPackageBuilder.setChecksums(checksums);
        }

        final String digest = modelBase.get("Digest");
        // A digest "sha256:abc" adds a SHA-256 checksum "abc" to the same list as any SHA-256
        // value found above; other digest prefixes are ignored.
        if (StringUtils.isNotBlank(digest) && digest.startsWith("sha256:")) {
            Checksum sha256sum = spdxDocument.createChecksum(ChecksumAlgorithm.SHA256, digest.substring("sha256:".length()));
            checksums.add(sha256sum);
            spdxPackageBuilder.setChecksums(checksums);
        }
    }

    private void mapAuthors(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) {
        final String authorsKey = "Extracted Authors (ScanCode)";
        final String authors = modelBase.get(authorsKey);

        if (StringUtils.isNotBlank(authors)) {
            // The split is on a pipe followed by a newline, so "A|\nB" gives the attribution texts
            // "A" and "B".
            spdxPackageBuilder.setAttributionText(Arrays.asList(authors.split("\\|\n")));
        }
        // The key is recorded even when the value is blank, so it never becomes an annotation.
        writtenAttributes.add(authorsKey);

        if (StringUtils.isNotBlank(modelBase.get("Supplier"))) {
            spdxPackageBuilder.setSupplier("Organization: " + modelBase.get("Supplier"));
        }
    }

    private void mapExternalRefs(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) throws InvalidSPDXAnalysisException {
        final String purl = modelBase.get("PURL");
        ExternalRef externalRef;

        // PURL and Repository values become external references but are not recorded as written.
        if (StringUtils.isNotBlank(purl)) {
            ReferenceType referenceType = new ReferenceType(new ReferenceType("http://spdx.org/rdf/references/purl"));
            externalRef = spdxDocument.createExternalRef(
                    ReferenceCategory.PACKAGE_MANAGER,
                    referenceType,
                    purl,
                    null
            );
            spdxPackageBuilder.addExternalRef(externalRef);
        }
        if (StringUtils.isNotBlank(modelBase.get("Repository"))) {
            spdxPackageBuilder.addExternalRef(spdxDocument.createExternalRef(
                    ReferenceCategory.OTHER,
                    new ReferenceType("http://spdx.org/rdf/references/url"),
                    modelBase.get("Repository"),
                    null
            ));
        }
    }

    private void mapAdditionalAttributes(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) {
        final Set<String> attributes = modelBase.getAttributes();

        for (String attribute : attributes) {
            // The include and exclude patterns come from the base class; an excluded attribute is
            // skipped even when it was never written to a field.
            boolean excluded = PatternHelper.isExcluded(attribute, getIncludedAttributePatterns(), getExcludedAttributePatterns());

            if(!excluded) {
                if (StringUtils.isNotBlank(attribute) && !writtenAttributes.contains(attribute)) {
                    // Each remaining attribute becomes its own annotation of the form "name:
                    // value".
                    spdxPackageBuilder.addAnnotation(buildAnnotation(attribute + ": " + modelBase.get(attribute)));
                }
            }
        }
        mapTechnicalProperties(modelBase, spdxPackageBuilder);
    }

    private Annotation buildAnnotation(String annotationString) {
        try {
            return spdxDocument.createAnnotation(
                    "Tool: " + documentSpec.getTool(),
                    AnnotationType.OTHER,
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date()),
                    annotationString
            );
        } catch (InvalidSPDXAnalysisException e) {
            throw new RuntimeException(e);
        }
    }

    private void mapTechnicalProperties(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) {
        // technical properties tag export
        if(exportParameters.isIncludeTechnicalProperties()) {
            if(modelBase instanceof AssetMetaData) {
                spdxPackageBuilder.addAnnotation(buildAnnotation("com.meltelin.component.class: asset"));
            }
            else {
                // Any model that is not AssetMetaData, including an Artifact, is labeled artifact.
                spdxPackageBuilder.addAnnotation(buildAnnotation("com.meltelin.component.class: artifact"));
            }

            if(StringUtils.isNotBlank(modelBase.get("Type"))) {
                spdxPackageBuilder.addAnnotation(buildAnnotation("com.meltelin.component.type: " + modelBase.get("Type")));
            }
        }
        if(StringUtils.isNotBlank(modelBase.get("Version"))) {
            spdxPackageBuilder.addAnnotation(buildAnnotation("com.meltelin.component.version: " + modelBase.get("Version")));
        }
        // An asset with a blank "Asset Id" falls through to the "Id" attribute, if that is set.
        if (modelBase instanceof AssetMetaData && StringUtils.isNotBlank(modelBase.get("Asset Id"))) {
            spdxPackageBuilder.addAnnotation(buildAnnotation("com.meltelin.component.id: " + modelBase.get("Asset Id")));
        } else if (StringUtils.isNotBlank(modelBase.get("Id"))) {
            spdxPackageBuilder.addAnnotation(buildAnnotation("com.meltelin.component.id: " + modelBase.get("Id")));
        }
    }

    /**
     * Runs on the built package, after map has called build. Concluded and declared licenses are
     * both derived from the same notice parameters, together with the shared license set and the
     * custom mappings.
     */
    private void mapLicensesAndCopyrights(AbstractModelBase modelBase, Set<TermsMetaData> referencedLicenses, SpdxPackage built) throws InvalidSPDXAnalysisException {
        final NoticeParameters noticeParameters = LicenseProcessor.readNoticeParameters(modelBase);

        built.setLicenseConcluded(SpdxLicenseMapper.deriveConcludedLicense(noticeParameters, referencedLicenses, spdxDocument, licenseStringConverter, customLicenseMappings));
        built.setLicenseDeclared(SpdxLicenseMapper.deriveDeclaredLicense(noticeParameters, referencedLicenses, spdxDocument, licenseStringConverter, customLicenseMappings));
        built.setCopyrightText(SpdxLicenseMapper.deriveCopyrightText(noticeParameters));

        // These keys are covered by the notice parameters.
        writtenAttributes.add(Artifact.Attribute.LICENSE.getKey());
        writtenAttributes.add("Derived Notice Parameter");
        writtenAttributes.add("Inherited Notice Parameter");
        writtenAttributes.add("Inherited License");
        writtenAttributes.add("Derived Licenses");
        writtenAttributes.add("Binary Artifact - Derived Licenses");
        writtenAttributes.add("Descriptor - Derived Licenses");
        writtenAttributes.add("Source Archive - Derived Licenses");
        writtenAttributes.add("Source Artifact - Derived Licenses");
        writtenAttributes.add("Derived Markers");
        writtenAttributes.add("Binary Artifact - Derived Markers");
        writtenAttributes.add("Source Artifact - Derived Markers");
        writtenAttributes.add("Source Archive - Derived Markers");
        writtenAttributes.add("Descriptor - Derived Markers");
    }

    /**
     * The first key in list order with a non-blank value wins; when none has one, the result is
     * null, which the caller treats as no checksum.
     */
    private String getFirstNonBlankValue(AbstractModelBase modelBase, List<String> keys) {
        for (String key : keys) {
            String value = modelBase.get(key);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    private String getModelBaseId(AbstractModelBase modelBase){
        if(modelBase instanceof Artifact){
            return modelBase.get("Id");
        }
        return modelBase.get("Asset Id");
    }

    /**
     * Returns the live set that keeps growing with each map call, not a snapshot.
     */
    public HashSet<TermsMetaData> getReferencedLicenses() {
        return referencedLicenses;
    }

    /**
     * Returns the live map, keyed by InventoryObjectIdentifier.createIdentifier and filled by map.
     */
    public Map<String, SpdxPackage> getIdentifierToPackageMap() {
        return identifierToPackageMap;
    }
}
