package com.meltelin.artifact.analysis.bom.spdx;

import com.meltelin.artifact.analysis.bom.DocumentSpec;
import com.meltelin.artifact.analysis.bom.LicenseProcessor;
import com.meltelin.artifact.analysis.bom.LicenseStringConverter;
import com.meltelin.artifact.analysis.bom.PatternHelper;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.analysis.bom.spdx.facade.SpdxApiFacade;
import com.meltelin.artifact.analysis.bom.spdx.mapper.MappingUtils;
import com.meltelin.artifact.analysis.bom.spdx.mapper.SpdxPackageMapper;
import com.meltelin.artifact.analysis.bom.spdx.relationship.RelationshipGraph;
import com.meltelin.artifact.analysis.bom.spdx.relationship.RelationshipGraphEdge;
import com.meltelin.artifact.analysis.bom.spdx.relationship.RelationshipGraphNode;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.terms.model.LicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spdx.jacksonstore.MultiFormatStore;
import org.spdx.core.InvalidSPDXAnalysisException;
import org.spdx.library.ListedLicenses;
import org.spdx.library.ModelCopyManager;
import org.spdx.library.SpdxModelFactory;
import org.spdx.library.model.v2.SpdxDocument;
import org.spdx.library.model.v2.license.AnyLicenseInfo;
import org.spdx.library.model.v2.license.SpdxListedLicense;
import org.spdx.storage.IModelStore;
import org.spdx.storage.simple.InMemSpdxStore;

public class SpdxExporter {
    private static final Logger log = LoggerFactory.getLogger(SpdxExporter.class);

    /**
     * Comment attached to licenses without a license text, as their identifier is unspecific.
     */
    private static final String unspecificIdComment = """
            This license identifier is marked "unspecific" and does not uniquely match a license of a specific version or variant.
            A license text can therefore not be asserted. Further analysis is required to determine the exact license.""";


    /**
     * Keeps all referenced licenses. These are used to get the required license texts, which are added to the SPDX
     * document.
     *
     * Each referenced license is only to be provided once. It is kept in a set to ensure that.
     *
     */
    private final Set<TermsMetaData> referencedLicenses = new HashSet<>();

    /**
     * The list of license normalization data as provided by the user input.
     */
    private final NormalizationMetaData normalizationMetaData;

    /**
     * This class is used to get hold of license texts to be included in the Bill of Material.
     */
    private final LicenseTextProvider licenseTextProvider;


    /**
     * Supplies the include-assets flag, the local license store switch, the document data license
     * id and the pattern file locations.
     */
    private final ExportParameters exportParameters;

    private final List<Pattern> includedAttributePatterns;
    private final List<Pattern> excludedAttributePatterns;

    public SpdxExporter(NormalizationMetaData normalizationMetaData, LicenseTextProvider licenseTextProvider,
                        ExportParameters exportParameters) {
        // The pattern files are read before anything else, so a null exportParameters fails here
        // with a NullPointerException rather than at the later null check.
        this.includedAttributePatterns = PatternHelper.readPatternFile(exportParameters.getAttributeInclusionFile());
        this.excludedAttributePatterns = PatternHelper.readPatternFile(exportParameters.getAttributeExclusionFile());


        this.exportParameters = exportParameters;
        // Only normalizationMetaData is checked for null; a null licenseTextProvider is stored as
        // given.
        this.normalizationMetaData = Objects.requireNonNull(normalizationMetaData);
        this.licenseTextProvider = licenseTextProvider;
    }

    /**
     * Creates any missing parent directories of the output file and rethrows an IOException as an
     * unchecked RuntimeException.
     */
    protected void ensureParentDirExists(File someFile) {
        try {
            if (FileUtils.createParentDirectories(someFile) == null) {
                // just in case... should never happen.
                throw new IllegalArgumentException("Could not create parent directories for this file.");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void exportToSpdxDocument(Inventory inventory, File outFile, DocumentSpec documentSpec,
                                     boolean prettyPrint) {
        // Parent directories are created before the format is validated, so an unsupported format
        // can still leave new, empty directories behind.
        ensureParentDirExists(Objects.requireNonNull(outFile));

        MultiFormatStore.Format spdxFormat = SpdxApiFacade.getSpdxFormat(documentSpec, prettyPrint);

        // The asset removal changes the caller's inventory in place, and it also happens before
        // the format check.
        if (!exportParameters.isIncludeAssets()) {
            InventoryUtils.removeAssetsAndReferences(inventory);
        }

        // A null format means the DocumentSpec and prettyPrint combination has no matching output
        // format.
        if (spdxFormat == null) {
            throw new RuntimeException("Input format provided is not supported.");
        }

        // registers the SPDX model versions with the library before any model object is created
        SpdxModelFactory.init();
        // Try-with-resources closes modelStore first and then baseStore. Every exception from
        // building or writing is rethrown wrapped in a RuntimeException.
        try (final IModelStore baseStore = new InMemSpdxStore();
             final MultiFormatStore modelStore = new MultiFormatStore(baseStore, spdxFormat)) {
            createDocument(inventory, modelStore, documentSpec);

            // The file is opened only after createDocument returns. A failure while building the
            // document therefore leaves an existing file untouched, while a successful run
            // overwrites it through TRUNCATE_EXISTING.
            try (OutputStream outputStream = Files.newOutputStream(outFile.toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                modelStore.serialize(outputStream);
                log.info("Document created at: {}", outFile.getAbsolutePath());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The steps run in a fixed order: creation info, then packages, then relationships, then
     * referenced licenses. The local license store switch is applied before
     * prepareCreationInformation reads the listed license version.
     */
    private void createDocument(Inventory inventory, MultiFormatStore modelStore, DocumentSpec documentSpec) {
        try {
            SpdxDocument spdxDocument = new SpdxDocument(modelStore, documentSpec.getDocumentId(),
                    new ModelCopyManager(), true);

            // System.setProperty is JVM-wide, so the switch stays set for later exports in the
            // same process; resetListedLicenses makes the library reload its listed licenses under
            // the new setting.
            if (exportParameters.isUseLocalLicenseStore()) {
                // the library reads this switch when the listed licenses are (re)initialized
                System.setProperty("org.spdx.useJARLicenseInfoOnly", "true");
                ListedLicenses.resetListedLicenses();
            }

            prepareCreationInformation(spdxDocument, documentSpec);

            prepareArtifactsAndAssets(spdxDocument, documentSpec, inventory);

            prepareRelationships(spdxDocument, inventory);

            // add all referenced licenses after the parsing step
            addReferencedLicenses(spdxDocument, referencedLicenses);
        } catch (InvalidSPDXAnalysisException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each creator line is added only if its value is not blank, so the creators list can be
     * empty.
     */
    private void prepareCreationInformation(SpdxDocument spdxDocument, DocumentSpec documentSpec) {
        List<String> creators = new ArrayList<>();
        if (StringUtils.isNotBlank(documentSpec.getOrganization())) {
            creators.add("Organization: " + documentSpec.getOrganization());
        }
        if (StringUtils.isNotBlank(documentSpec.getPerson())) {
            creators.add("Person: " + documentSpec.getPerson());
        }
        if (StringUtils.isNotBlank(documentSpec.getTool())) {
            creators.add("Tool: " + documentSpec.getTool());
        }
        try {
            String licenseListVersion = ListedLicenses.getListedLicenses().getLicenseListVersion();
            // The literal 'Z' only labels the timestamp as UTC, which is why the time zone is
            // forced to UTC on the next line.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // the 'Z' suffix denotes UTC
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = dateFormat.format(Calendar.getInstance().getTime());

            // Plain string concatenation is used here, so a null organization URL or document
            // version appears as the text "null" in the comment.
            spdxDocument.setCreationInfo(
                    spdxDocument.createCreationInfo(creators, time).setLicenseListVersion(licenseListVersion)
                            .setComment("Organization URL: " + documentSpec.getOrganizationUrl()
                                    + "\nBom iteration: " + documentSpec.getDocumentVersion()));
            spdxDocument.setName(documentSpec.getDocumentName());
            // The data license is a listed license whose id is taken from
            // exportParameters.getDocumentLicense().
            AnyLicenseInfo anyLicenseInfo = new SpdxListedLicense(spdxDocument.getModelStore(),
                    documentSpec.getDocumentId(), exportParameters.getDocumentLicense(),
                    spdxDocument.getCopyManager(), true);
            spdxDocument.setDataLicense(anyLicenseInfo);
            spdxDocument.setSpecVersion("SPDX-2.3");
        } catch (InvalidSPDXAnalysisException e) {
            throw new RuntimeException(e);
        }
    }

    private void prepareArtifactsAndAssets(SpdxDocument spdxDocument, DocumentSpec documentSpec, Inventory inventory) {
        // The converter applies the user's normalization data when license strings are mapped; its
        // second argument is left null.
        final LicenseStringConverter licenseStringConverter = new LicenseStringConverter(normalizationMetaData, null);

        final SpdxPackageMapper spdxPackageMapper = new SpdxPackageMapper(documentSpec, spdxDocument,
                licenseStringConverter, includedAttributePatterns, excludedAttributePatterns, exportParameters);

        try {
            for (Artifact artifact : inventory.getArtifacts()) {
                spdxPackageMapper.map(artifact);
            }

            // Assets that belong to an artifact are already covered by that artifact's package, so
            // only the remaining assets are mapped on their own; removeIf acts directly on the
            // list returned by getAssetMetaData.
            final List<AssetMetaData> unmappedAssets = inventory.getAssetMetaData();
            // The asset-to-artifact map is built once, as the receiver of the method reference,
            // and not once per asset.
            unmappedAssets.removeIf(MappingUtils.getAssetToArtifactMap(inventory)::containsKey);
            for (AssetMetaData assetMetaData : unmappedAssets) {
                spdxPackageMapper.map(assetMetaData);
            }

            // The set keeps each TermsMetaData only once, according to its equals method, even
            // when many packages reference the same license.
            referencedLicenses.addAll(spdxPackageMapper.getReferencedLicenses());
            addReferencedLicenses(spdxDocument, referencedLicenses);
        } catch (InvalidSPDXAnalysisException e) {
            throw new RuntimeException(
                    "Failed to map assets/artifacts to spdx packages from inventory: " + inventory, e);
        }
    }

    private void prepareRelationships(SpdxDocument spdxDocument, Inventory inventory) {
        // Each edge links one node to several nodes; it becomes relationships of the edge's type
        // from the from-node id to each to-node id.
        final RelationshipGraph relationshipGraph = new RelationshipGraph(inventory,
                MappingUtils.getAssetToArtifactMap(inventory));
        for (RelationshipGraphEdge edge : relationshipGraph.getAllRelationships()) {
            List<String> toNodes = edge.getToNodes().stream().map(RelationshipGraphNode::getId)
                    .collect(Collectors.toList());
            SpdxApiFacade.addRelationshipsToDocument(spdxDocument, edge.getFromNode().getId(), toNodes,
                    edge.getRelationshipType());
        }
    }

    /**
     * Add all collected fully parsed licences to the SPDX document.
     *
     * @param referencedLicenses list of referenced licenses.
     *
     * @throws InvalidSPDXAnalysisException if a license info can not be created
     */
    protected void addReferencedLicenses(SpdxDocument spdxDocument, Collection<TermsMetaData> referencedLicenses)
            throws InvalidSPDXAnalysisException {
        // Maps each referenced license identifier to its text. A null map means there is nothing
        // to add.
        Map<String, String> identifierToTextMap = LicenseProcessor.getReferencedLicenseText(
                referencedLicenses, licenseTextProvider, normalizationMetaData);

        if (identifierToTextMap != null) {
            for (Map.Entry<String, String> entry : identifierToTextMap.entrySet()) {
                // A license with no text gets no text asserted and carries unspecificIdComment
                // instead. An identifier mapped to a text gets that text and no comment.
                if (entry.getValue() == null) {
                    SpdxApiFacade.createExtractedLicenseInfo(entry.getKey(), null,
                            unspecificIdComment, spdxDocument);
                } else {
                    SpdxApiFacade.createExtractedLicenseInfo(entry.getKey(), entry.getValue(), null, spdxDocument);
                }
            }
        }
    }

    /**
     * Returns the live set and not a copy, so changes made by the caller affect the licenses added
     * by later exports on this instance.
     */
    public Set<TermsMetaData> getReferencedLicenses() {
        return referencedLicenses;
    }

    public List<Pattern> getIncludedAttributePatterns() {
        return includedAttributePatterns;
    }

    public List<Pattern> getExcludedAttributePatterns() {
        return excludedAttributePatterns;
    }
}
