package com.meltelin.artifact.analysis.bom.spdx.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.artifact.analysis.bom.AbstractAttributeMapper;
import com.meltelin.artifact.analysis.bom.DocumentSpec;
import com.meltelin.artifact.analysis.bom.LicenseProcessor;
import com.meltelin.artifact.analysis.bom.LicenseStringConverter;
import com.meltelin.artifact.analysis.bom.PatternHelper;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.analysis.bom.spdx.facade.SpdxApiFacade;
import com.meltelin.artifact.analysis.bom.spdx.v2.mapper.SpdxLicenseMapper;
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

/**
 * This class maps AbstractModelBase elements to a SPDX Package.
 * The mapper transforms an AbstractModelBase into an SpdxPackage. The outcome depends on whether the provided
 * AbstractModelBase is of type Artifact or Asset:
 * Artifacts: An Artifact in the SPDX context corresponds to a Package.
 * Assets: These are mapped to SPDX packages as well.
 */
public class SpdxPackageMapper extends AbstractAttributeMapper {
    private final static Logger log = LoggerFactory.getLogger(SpdxPackageMapper.class);
    private final SpdxDocument spdxDocument;
    private final DocumentSpec documentSpec;
    private final LicenseStringConverter licenseStringConverter;
    private ExportParameters exportParameters;
    // HashSet to track referenced licenses
    private final HashSet<TermsMetaData> referencedLicenses;
    private Map<String, String> customLicenseMappings;

    public SpdxPackageMapper(DocumentSpec documentSpec, SpdxDocument spdxDocument, LicenseStringConverter licenseStringConverter,
                             List<Pattern> includedAttributePatterns, List<Pattern> excludedAttributePatterns, ExportParameters exportParameters) {
        super(includedAttributePatterns, excludedAttributePatterns);
        this.spdxDocument = spdxDocument;
        this.documentSpec = documentSpec;
        this.licenseStringConverter = licenseStringConverter;
        this.referencedLicenses = new HashSet<>();
        this.exportParameters = exportParameters;

        File licenseMappingsFile = exportParameters.getCustomLicenseMappings();

        // File.length() returns 0 for a missing file as well as an empty one, so both cases leave
        // customLicenseMappings null.
        if (licenseMappingsFile != null && licenseMappingsFile.length() != 0) {
            //read file and save content as map
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                this.customLicenseMappings = objectMapper.readValue(licenseMappingsFile, Map.class);
            } catch (IOException e) {
                throw new RuntimeException("Failed to read custom license mappings file: " + licenseMappingsFile, e);
            }
        } else {
            this.customLicenseMappings = null;
        }
    }

    /**
     * Maps an AbstractModelBase to an SpdxPackage.
     *
     * @param modelBase The model base to map.
     * @return The mapped SpdxPackage.
     * @throws InvalidSPDXAnalysisException If there is an issue while building the SpdxPackage.
     */
    public SpdxPackage map(AbstractModelBase modelBase) throws InvalidSPDXAnalysisException {
        Set<String> writtenAttributes = new HashSet<>();
        SpdxPackage.SpdxPackageBuilder spdxPackageBuilder = null;

        // if model base is instance of Artifact, create SPDX package from Artifact attributes
        if (modelBase instanceof Artifact) {
            spdxPackageBuilder = spdxDocument.createPackage(
                    spdxDocument.getModelStore().getNextId(IModelStore.IdType.SpdxId),
                    modelBase.get("Id"),
                    new SpdxNoAssertionLicense(),
                    SpdxConstantsCompatV2.NOASSERTION_VALUE,
                    new SpdxNoAssertionLicense()
            );
            // if model base is instance of AssetMetaData, create SPDX package from asset metadata
        } else if (modelBase instanceof AssetMetaData) {
            spdxPackageBuilder = spdxDocument.createPackage(
                    spdxDocument.getModelStore().getNextId(IModelStore.IdType.SpdxId),
                    modelBase.get("Asset Id"),
                    new SpdxNoAssertionLicense(),
                    SpdxConstantsCompatV2.NOASSERTION_VALUE,
                    new SpdxNoAssertionLicense()
            );
        }

        // The helpers below run in a fixed order, and later ones can replace values set by earlier
        // ones: a "Source Code URL" replaces the "Component Source Type" as source info.
        // mapFileTypeInformation appends the path lines to the "Primary" comment.
        mapAdditionals(modelBase, spdxPackageBuilder);
        mapPrimaryPackagePurpose(modelBase, spdxPackageBuilder, writtenAttributes);
        mapUrls(modelBase, spdxPackageBuilder, writtenAttributes);
        mapFileTypeInformation(modelBase, spdxPackageBuilder);
        mapVersionInfo(modelBase, spdxPackageBuilder, writtenAttributes);
        mapChecksums(modelBase, spdxPackageBuilder, writtenAttributes);
        mapAuthors(modelBase, spdxPackageBuilder, writtenAttributes);
        mapAnnotations(modelBase, spdxPackageBuilder);
        mapExternalRefs(modelBase, spdxPackageBuilder);

        if (spdxPackageBuilder != null) {
            // no file-level information is produced; the 2.x library requires a verification code otherwise
            spdxPackageBuilder.setFilesAnalyzed(false);
            final SpdxPackage built = spdxPackageBuilder.build();
            mapLicensesAndCopyrights(modelBase, this.referencedLicenses, built, writtenAttributes);
            return built;
        } else {
            throw new RuntimeException("AbstractModelBase: " + modelBase + " is neither an asset or artifact.");
        }
    }

    /**
     * Map the "Deployable URL", the "Component Source Type", the root paths, and the "Primary" attributes.
     *
     * @param modelBase          The model base to map.
     * @param spdxPackageBuilder The SPDX package builder.
     */
    private void mapAdditionals(AbstractModelBase modelBase, final SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) {
        if (StringUtils.isNotBlank(modelBase.get("Deployable URL"))) {
            spdxPackageBuilder.setDownloadLocation(modelBase.get("Deployable URL"));
        } else {
            spdxPackageBuilder.setDownloadLocation(SpdxConstantsCompatV2.NOASSERTION_VALUE);
        }

        if (StringUtils.isNotEmpty(modelBase.get("Component Source Type"))) {
            spdxPackageBuilder.setSourceInfo(modelBase.get("Component Source Type"));
        }

        if (StringUtils.isNotEmpty(modelBase.get(Artifact.Attribute.ROOT_PATHS))) {
            spdxPackageBuilder.setPackageFileName(SpdxApiFacade.getFilePathFromProjectLocations(modelBase.get(Artifact.Attribute.ROOT_PATHS)));
        }

        // Any non-blank "Primary" value produces the fixed comment "Primary", not the attribute
        // value itself.
        if (StringUtils.isNotBlank(modelBase.get("Primary"))) {
            spdxPackageBuilder.setComment("Primary");
        }
    }

    /**
     * The primary purpose is placed in the "Type" attribute of the AbstractModelBase.
     * Computes value from type json file; falls back to OTHER if the mapped key is no known purpose.
     *
     * @param modelBase          The model base to map.
     * @param spdxPackageBuilder The SPDX package builder.
     * @param writtenAttributes  The set of attributes that have been written.
     */
    private void mapPrimaryPackagePurpose(AbstractModelBase modelBase,
                                          SpdxPackage.SpdxPackageBuilder spdxPackageBuilder, Set<String> writtenAttributes) {
        if (StringUtils.isBlank(modelBase.get("Type"))) {
            return;
        }

        final ObjectMapper objectMapper = new ObjectMapper();
        try {
            // The type map is read again on every call. Each top-level key names a Purpose
            // constant, and its array lists the "Type" values that map to it.
            InputStream is = SpdxPackageMapper.class.getClassLoader().getResourceAsStream("sbom/typeMap.json");
            final JsonNode jsonNode = objectMapper.readTree(is);
            //for every entry in the json file
            Iterator<Map.Entry<String, JsonNode>> it = jsonNode.fields();
            while (it.hasNext()) {
                // get Entry
                Map.Entry<String, JsonNode> entry = it.next();
                List<String> valuesList = new ArrayList<>();
                // check if the entry is an array
                if (entry.getValue().isArray()) {
                    // add all values to a list
                    entry.getValue().forEach(e -> valuesList.add(e.asText()));
                }

                // check if ModelBase Type is in valuesList
                if (valuesList.contains(modelBase.get("Type"))) {
                    // if in List, set PrimaryPackagePurpose to json file Entry Key
                    try {
                        // The key must match a Purpose constant name exactly, otherwise OTHER is
                        // used. If several entries list the same type, the last match in file
                        // order wins.
                        spdxPackageBuilder.setPrimaryPurpose(Purpose.valueOf(entry.getKey()));
                    } catch (IllegalArgumentException e) {
                        spdxPackageBuilder.setPrimaryPurpose(Purpose.OTHER);
                    }
                    writtenAttributes.add("Type");
                }

            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Retrieves URL information from the AbstractModelBase and sets it in the SpdxPackageBuilder.
     * The "Organization URL" and "Source Code URL" are also handled here.
     *
     * @param modelBase          The model base to map.
     * @param spdxPackageBuilder The SPDX package builder.
     * @param writtenAttributes  The set of attributes that have been written.
     */
    private void mapUrls(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder, Set<String> writtenAttributes) {
        final String url = modelBase.get("URL");
        final String orgUrl = modelBase.get("Organization URL");
        final String sourceCodeUrl = modelBase.get("Source Code URL");

        // "URL" takes precedence whenever it is non-empty. If it is malformed, only a warning is
        // logged, the homepage stays unset, and the organization URL is not tried.
        if (StringUtils.isNotEmpty(url)) {
            try {
                new URL(url);
                spdxPackageBuilder.setHomepage(url);
                writtenAttributes.add("URL");
            } catch (MalformedURLException e) {
                log.warn("The url [{}] contained in [{}], is not a valid URL.", url, getModelBaseId(modelBase));
            }
        } else if (StringUtils.isNotBlank(orgUrl)) {
            try {
                new URL(orgUrl);
                spdxPackageBuilder.setHomepage(orgUrl);
                writtenAttributes.add("Organization URL");
            } catch (MalformedURLException e) {
                log.warn("The url [{}] contained in [{}], is not a valid URL.", orgUrl, getModelBaseId(modelBase));
            }
        } else {
            spdxPackageBuilder.setHomepage(SpdxConstantsCompatV2.NOASSERTION_VALUE);
        }

        // NOASSERTION only stands in for a missing "Component Source Type".
        if (StringUtils.isNotBlank(sourceCodeUrl)) {
            spdxPackageBuilder.setSourceInfo(sourceCodeUrl);
        } else if (StringUtils.isEmpty(modelBase.get("Component Source Type"))) {
            spdxPackageBuilder.setSourceInfo(SpdxConstantsCompatV2.NOASSERTION_VALUE);
        }
    }

    /**
     * Retrieves file type information and adds to comment.
     *
     * @param modelBase          The model base to map.
     * @param spdxPackageBuilder The SPDX package builder.
     */
    private void mapFileTypeInformation(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) {
        final String archivePath = modelBase.get("Archive");
        final String structuredPath = modelBase.get("Structured");
        final String executablePath = modelBase.get("Executable");

        // Each present path adds one newline-terminated line. For example, "Archive:
        // a\nExecutable: b\n" when only those two paths are set.
        String comment = "";

        if(StringUtils.isNotBlank(archivePath)){
            comment += "Archive: " + archivePath + "\n";
        }

        if(StringUtils.isNotBlank(structuredPath)){
            comment += "Structured: " + structuredPath + "\n";
        }

        if(StringUtils.isNotBlank(executablePath)){
            comment += "Executable: " + executablePath + "\n";
        }

        if(StringUtils.isNotBlank(comment)){
            spdxPackageBuilder.setComment(StringUtils.isNotBlank(modelBase.get("Primary")) ? "Primary\n" + comment : comment);
        }
    }

    /**
     * Sets version information. But only if the "Version" attribute is not blank. Otherwise, sets "noAssertion" value.
     *
     * @param modelBase          The model base to map.
     * @param spdxPackageBuilder The SPDX package builder.
     * @param writtenAttributes  The set of attributes that have been written.
     */
    private void mapVersionInfo(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder, Set<String> writtenAttributes) {
        // A blank version becomes NOASSERTION and is not marked as written.
        if (StringUtils.isBlank(modelBase.get("Version"))) {
            spdxPackageBuilder.setVersionInfo(SpdxConstantsCompatV2.NOASSERTION_VALUE);
            return;
        }

        spdxPackageBuilder.setVersionInfo(modelBase.get("Version"));
        writtenAttributes.add(Artifact.Attribute.VERSION.getKey());

    }

    private void mapChecksums(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder,
                              Set<String> writtenAttributes) throws InvalidSPDXAnalysisException {

        final List<Checksum> checksums = new ArrayList<>();
        // HashMap iteration order is not fixed, so the order of checksums in the package can vary
        // between runs.
        final Map<ChecksumAlgorithm, List<String>> checksumMappings = new HashMap<>();

        // Prepare the mapping for all ChecksumAlgorithms
        checksumMappings.put(ChecksumAlgorithm.MD5, Arrays.asList("Checksum", "Checksum (MD5)"));
        checksumMappings.put(ChecksumAlgorithm.SHA1, Arrays.asList("Checksum (SHA-1)", "Hash (SHA-1)"));
        checksumMappings.put(ChecksumAlgorithm.SHA256, Arrays.asList("Checksum (SHA-256)", "Hash (SHA-256)",
                "Binary Artifact - Hash (SHA-256)"));
        checksumMappings.put(ChecksumAlgorithm.SHA512, Arrays.asList("Checksum (SHA-512)", "HASH (SHA-512)"));

        // Process checksums based on the mapping
        for (Map.Entry<ChecksumAlgorithm, List<String>> entry : checksumMappings.entrySet()) {
            final ChecksumAlgorithm algorithm = entry.getKey();
            final List<String> possibleKeys = entry.getValue();
            // Within each algorithm the first non-blank key wins. For example, "Checksum" is used
            // over "Checksum (MD5)" when both are set.
            final String checksumValue = getFirstNonBlankValue(modelBase, possibleKeys);

            if (StringUtils.isNotBlank(checksumValue)) {
                checksums.add(spdxDocument.createChecksum(algorithm, checksumValue));
                // All alias keys of the algorithm are marked as written, including the ones that
                // were not read.
                writtenAttributes.addAll(possibleKeys);
            }
        }

        if (!checksums.isEmpty()) {
            // Set all available checksums
            spdxPackageBuilder.setChecksums(checksums);
        }

        // add "Digest" checksum to spdxPackage as SHA256 if available
        final String digest = modelBase.get("Digest");

        // The seven-character "sha256:" prefix is stripped, so "sha256:ab12" yields "ab12". This
        // is added on top of any SHA-256 value found through the mapped keys. The list is set
        // again because it may have been empty and unset above.
        if (StringUtils.isNotBlank(digest) && digest.startsWith("sha256:")) {
            Checksum sha256sum = spdxDocument.createChecksum(ChecksumAlgorithm.SHA256, digest.substring(7));
            checksums.add(sha256sum);
            spdxPackageBuilder.setChecksums(checksums);
        }
    }

    /**
     * Sets the authors of the package.
     *
     * @param modelBase          The model base to map.
     * @param spdxPackageBuilder The SPDX package builder.
     * @param writtenAttributes  The set of attributes that have been written.
     */
    private void mapAuthors(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder,
                            Set<String> writtenAttributes) {
        final String authorsKey = "Extracted Authors (ScanCode)";
        final String authors = modelBase.get(authorsKey);

        if (StringUtils.isNotBlank(authors)) {
            // Authors are split on a literal pipe followed by a newline. For example, "A|\nB"
            // gives ["A", "B"]. A lone pipe or a lone newline does not split.
            spdxPackageBuilder.setAttributionText(Arrays.asList(authors.split("\\|\n")));
        }
        // The key is marked as written even when no authors are present.
        writtenAttributes.add(authorsKey);

        if (StringUtils.isNotBlank(modelBase.get("Supplier"))) {
            spdxPackageBuilder.setSupplier("Organization: " + modelBase.get("Supplier"));
        }
    }

    /**
     * Add p-url and Repository as to SPDX External Reference.
     *
     * @param modelBase          The model base to map.
     * @param spdxPackageBuilder The SPDX package builder.
     */
    private void mapExternalRefs(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) throws InvalidSPDXAnalysisException {
        final String purl = modelBase.get("PURL");

        if (StringUtils.isNotBlank(purl)) {
            ReferenceType referenceType = new ReferenceType(new ReferenceType("http://spdx.org/rdf/references/purl"));
            ExternalRef externalRef = spdxDocument.createExternalRef(ReferenceCategory.PACKAGE_MANAGER, referenceType, purl, null);
            spdxPackageBuilder.addExternalRef(externalRef);
        }

        final String vcs = modelBase.get("Repository");

        if (StringUtils.isNotBlank(vcs)) {
            // The repository is recorded under category OTHER with the url reference type.
            ExternalRef externalRef = spdxDocument.createExternalRef(ReferenceCategory.OTHER, new ReferenceType("http://spdx.org/rdf/references/url"), modelBase.get("Repository"), null);
            spdxPackageBuilder.addExternalRef(externalRef);
        }
    }

    /**
     * Add the artifact or asset attributes which are not excluded by the attribute patterns as annotation.
     *
     * @param modelBase          The model base.
     * @param spdxPackageBuilder The SPDX package builder.
     */
    private void mapAnnotations(AbstractModelBase modelBase, SpdxPackage.SpdxPackageBuilder spdxPackageBuilder) {
        // Every attribute not excluded by the patterns becomes a "key: value" annotation. This
        // happens independently of whether another mapper already wrote the attribute.
        final Set<String> attributes = modelBase.getAttributes();
        for (String attribute : attributes) {
            // only process attributes not excluded by the attribute patterns

            final boolean excluded = PatternHelper.isExcluded(attribute, getIncludedAttributePatterns(), getExcludedAttributePatterns());

            if (!excluded) {
                spdxPackageBuilder.addAnnotation(buildAnnotation(attribute + ": " + modelBase.get(attribute)));
            }
        }
        if (exportParameters.isIncludeTechnicalProperties()) {
            if (modelBase instanceof AssetMetaData) {
                spdxPackageBuilder.addAnnotation(buildAnnotation("com.meltelin.component.class: asset"));
            } else {
                spdxPackageBuilder.addAnnotation(buildAnnotation("com.meltelin.component.class: artifact"));
            }
            // String concatenation turns a missing Type or Version into the text "null".
            spdxPackageBuilder.addAnnotation(buildAnnotation("com.meltelin.component.type: " + modelBase.get("Type")));
            spdxPackageBuilder.addAnnotation(buildAnnotation("com.meltelin.component.version: " + modelBase.get("Version")));
        }
        // The component id annotation is always added, regardless of the attribute patterns and
        // the technical-properties flag.
        if (modelBase instanceof AssetMetaData) {
            spdxPackageBuilder.addAnnotation(buildAnnotation("com.meltelin.component.id: " + modelBase.get("Asset Id")));
        } else {
            spdxPackageBuilder.addAnnotation(buildAnnotation("com.meltelin.component.id: " + modelBase.get("Id")));
        }
    }

    private Annotation buildAnnotation(final String annotationString) {
        try {
            return spdxDocument.createAnnotation("Tool: " + documentSpec.getTool(), AnnotationType.OTHER, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date()), annotationString);
        } catch (InvalidSPDXAnalysisException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Concluded and declared licenses are both derived from the same notice parameters. The
     * license and marker keys are marked as written whether or not they held values.
     */
    private void mapLicensesAndCopyrights(AbstractModelBase modelBase, Set<TermsMetaData> referencedLicenses, SpdxPackage built, Set<String> writtenAttributes) throws InvalidSPDXAnalysisException {
        final NoticeParameters noticeParameters = LicenseProcessor.readNoticeParameters(modelBase);
        built.setLicenseConcluded(SpdxLicenseMapper.deriveConcludedLicense(noticeParameters, referencedLicenses, spdxDocument, licenseStringConverter, customLicenseMappings));
        built.setLicenseDeclared(SpdxLicenseMapper.deriveDeclaredLicense(noticeParameters, referencedLicenses, spdxDocument, licenseStringConverter, customLicenseMappings));
        built.setCopyrightText(SpdxLicenseMapper.deriveCopyrightText(noticeParameters));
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
     * Keys are tried in list order. Returns null when every key is missing or blank.
     */
    private String getFirstNonBlankValue(final AbstractModelBase modelBase, final List<String> keys) {
        for (String key : keys) {
            final String value = modelBase.get(key);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Anything that is not an Artifact is read through its "Asset Id".
     */
    private String getModelBaseId(final AbstractModelBase modelBase) {
        if (modelBase instanceof Artifact) {
            return modelBase.get("Id");
        } else {
            return modelBase.get("Asset Id");
        }
    }

    /**
     * Returns the live set that map() keeps filling, not a snapshot.
     */
    public HashSet<TermsMetaData> getReferencedLicenses() {
        return referencedLicenses;
    }

}
