package com.meltelin.artifact.analysis.bom.spdx.v3;

import com.meltelin.artifact.analysis.bom.DocumentSpec;
import com.meltelin.artifact.analysis.bom.LicenseProcessor;
import com.meltelin.artifact.analysis.bom.LicenseStringConverter;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.analysis.bom.spdx.AbstractSpdxExporter;
import com.meltelin.artifact.analysis.bom.spdx.v3.mapper.SpdxPackageMapperV3;
import com.meltelin.artifact.terms.model.LicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.relationship.Relationship;
import org.meltelin.core.inventory.relationship.RelationshipRegistry;
import org.meltelin.core.inventory.relationship.RelationshipType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spdx.core.InvalidSPDXAnalysisException;
import org.spdx.jacksonstore.MultiFormatStore;
import org.spdx.library.LicenseInfoFactory;
import org.spdx.library.ModelCopyManager;
import org.spdx.library.model.v3_0_1.core.Agent;
import org.spdx.library.model.v3_0_1.core.CreationInfo;
import org.spdx.library.model.v3_0_1.core.Element;
import org.spdx.library.model.v3_0_1.core.ExternalRefType;
import org.spdx.library.model.v3_0_1.core.Organization;
import org.spdx.library.model.v3_0_1.core.Person;
import org.spdx.library.model.v3_0_1.core.SpdxDocument;
import org.spdx.library.model.v3_0_1.core.Tool;
import org.spdx.library.model.v3_0_1.expandedlicensing.CustomLicense;
import org.spdx.library.model.v3_0_1.expandedlicensing.ListedLicense;
import org.spdx.library.model.v3_0_1.software.Sbom;
import org.spdx.library.model.v3_0_1.software.SpdxPackage;
import org.spdx.storage.IModelStore;
import org.spdx.storage.simple.InMemSpdxStore;
import org.spdx.v3jsonldstore.JsonLDStore;

public class SpdxExporterV3 extends AbstractSpdxExporter {
    private final static Logger log = LoggerFactory.getLogger(SpdxExporterV3.class);

    public SpdxExporterV3(NormalizationMetaData normalizationMetaData, LicenseTextProvider licenseTextProvider, ExportParameters exportParameters) {
        super(normalizationMetaData, licenseTextProvider, exportParameters);
    }

    @Override
    protected void createDocument(Inventory inventory, DocumentSpec documentSpec, MultiFormatStore.Format spdxFormat, File outFile) {
        // The resources close in reverse order: stream, then JSON-LD store, then model store. The
        // file is created or truncated before any element is built, so a failing export leaves it
        // empty or partly written. Every exception, checked or not, is rethrown unchecked.
        try (IModelStore modelStore = new InMemSpdxStore();
             JsonLDStore ldStore = new JsonLDStore(modelStore, exportParameters.isPrettyPrint());
             final OutputStream outputStream = Files.newOutputStream(outFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // The document is built before the sbom, so it draws the earlier ids and its creation
            // info exists by the time the sbom needs it.
            final SpdxDocument spdxDocument = prepareSpdxDocument(ldStore, documentSpec);
            final Sbom sbom = prepareSbom(ldStore, documentSpec);
            // all that is created from the sbom takes over its creation info, the document's
            sbom.setCreationInfo(spdxDocument.getCreationInfo());
            // Registering the sbom as a root element links it to the document. Without this step
            // the document would only be tied to its creation info.
            spdxDocument.getRootElements().add(sbom);
            // Packages, licenses and relationships are created through the sbom. That is why its
            // creation info has to be set before this call.
            prepareArtifactsAndAssets(sbom, documentSpec, inventory);
            // Serialization writes whatever is in the store at this point, so nothing may be added
            // to the model after it.
            ldStore.serialize(outputStream);
            log.info("SPDX document created at: {}", outFile.getAbsolutePath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The mapper is bound to the sbom and maps artifacts first, then asset metadata. Referenced
     * licenses are collected only after both loops, so licenses seen on either kind are included.
     * Relationship mapping comes last and is outside the try block. It looks packages up in the
     * mapper's identifier map, so only inventory entries the mapper turned into packages can be
     * linked.
     */
    private void prepareArtifactsAndAssets(Sbom sbom, DocumentSpec documentSpec, Inventory inventory) {
        final LicenseStringConverter licenseStringConverter = new LicenseStringConverter(normalizationMetaData, null);
        final SpdxPackageMapperV3 spdxPackageMapperV3 = new SpdxPackageMapperV3(sbom, licenseStringConverter, includedAttributePatterns, excludedAttributePatterns, exportParameters);
        try {
            inventory.getArtifacts();
            for (Artifact artifact : inventory.getArtifacts()) {
                spdxPackageMapperV3.map(artifact);
            }
            for (AssetMetaData assetMetaData : inventory.getAssetMetaData()) {
                spdxPackageMapperV3.map(assetMetaData);
            }
            // The mapper's licenses join the exporter's referencedLicenses set, and that whole set
            // is passed on for custom license creation.
            referencedLicenses.addAll(spdxPackageMapperV3.getReferencedLicenses());
            addCustomLicenses(sbom, referencedLicenses);
        } catch (InvalidSPDXAnalysisException e) {
            // Any mapping failure aborts the whole export, and the exception message includes the
            // inventory's string form.
            throw new RuntimeException("Failed to map assets/artifacts to spdx packages from inventory: " + inventory, e);
        }
        final RelationshipMapper relationshipMapper = new RelationshipMapper(sbom, inventory, spdxPackageMapperV3.getIdentifierToPackageMap());
        relationshipMapper.mapRelationships();
    }


    /**
     * LicenseProcessor returns a map from license identifier to license text. A null map adds
     * nothing. An entry with a null text is treated as an unspecific identifier and gets an
     * explanatory comment instead of a text. Example: if one entry has text and another has null,
     * the first gets a license carrying its text and the second gets one carrying only the
     * comment.
     */
    private void addCustomLicenses(Sbom sbom, Set<TermsMetaData> referencedLicenses) throws InvalidSPDXAnalysisException {
        final Map<String, String> identifierToTextMap = LicenseProcessor.getReferencedLicenseText(referencedLicenses, licenseTextProvider, normalizationMetaData);
        if (identifierToTextMap != null) {
            for (Map.Entry<String, String> entry : identifierToTextMap.entrySet()) {
                if (entry.getValue() == null) {
                    createCustomLicenses(sbom, entry.getKey(), null, "This license identifier is marked \"unspecific\" and does not uniquely match a license of a specific version or variant.\n" +
                            "A license text can therefore not be asserted. Further analysis is required to determine the exact license.");
                } else {
                    createCustomLicenses(sbom, entry.getKey(), entry.getValue(), null);
                }
            }
        }
    }

    /**
     * Builds the creation info, looks up the data license and builds the document, in that order.
     * Each step rethrows its failure as an unchecked exception with its own message. The creation
     * info's id is drawn as a constructor argument, before the tool and agent ids, which are drawn
     * while the builder arguments are evaluated.
     */
    private SpdxDocument prepareSpdxDocument(JsonLDStore ldStore, DocumentSpec documentSpec) {

        final CreationInfo creationInfo;
        try {
            // The timestamp comes from a UTC clock and is cut to whole seconds, so the literal Z
            // suffix matches the time it labels.
            creationInfo = new CreationInfo.CreationInfoBuilder(ldStore, ldStore.getNextId(IModelStore.IdType.SpdxId), null)
                    .setSpecVersion("3.0.1")
                    .setCreated(LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")))
                    .addCreatedUsing(getTool(ldStore, documentSpec))
                    .addAllCreatedBy(getAgents(ldStore, documentSpec))
                    .setComment(documentSpec.getComment())
                    .build();
            // the agents and the tool are elements too and share the creation info they make up
            for (Agent agent : creationInfo.getCreatedBys()) {
                agent.setCreationInfo(creationInfo);
            }
            for (Tool tool : creationInfo.getCreatedUsings()) {
                tool.setCreationInfo(creationInfo);
            }
        } catch (InvalidSPDXAnalysisException e) {
            throw new RuntimeException("Failed while trying to build the creation information.", e);
        }

        final ListedLicense documentLicense;
        try {
            // The document data license is the listed license of the spec's license id, which the
            // document copies with its text. A lookup failure aborts the export.
            documentLicense = LicenseInfoFactory.getListedLicenseById(documentSpec.getDocumentLicense());
        } catch (InvalidSPDXAnalysisException e) {
            throw new RuntimeException("The specified document license [" + documentSpec.getDocumentLicense() + "] is not a valid spdx license.", e);
        }

        try {
            return new SpdxDocument.SpdxDocumentBuilder(ldStore, ldStore.getNextId(IModelStore.IdType.SpdxId), new ModelCopyManager())
                    .setCreationInfo(creationInfo)
                    .setName(documentSpec.getDocumentName())
                    .setDataLicense(documentLicense)
                    .build();
        } catch (InvalidSPDXAnalysisException e) {
            throw new RuntimeException("Failed while trying to build the initial SPDX document.", e);
        }
    }

    /**
     * The sbom takes the document's name and is built without creation info; createDocument
     * assigns it right after this returns.
     */
    private Sbom prepareSbom(JsonLDStore ldStore, DocumentSpec documentSpec) {
        try {
            return new Sbom.SbomBuilder(ldStore, ldStore.getNextId(IModelStore.IdType.SpdxId), null)
                    .setName(documentSpec.getDocumentName())
                    .build();
        } catch (InvalidSPDXAnalysisException e) {
            throw new RuntimeException("Failed to create SBOM element for the SPDX document.", e);
        }
    }

    /**
     * The tool name comes straight from the spec, and a failure here aborts the creation info and
     * with it the whole export.
     */
    private Tool getTool(JsonLDStore ldStore, DocumentSpec documentSpec) {
        try {
            return new Tool.ToolBuilder(ldStore, ldStore.getNextId(IModelStore.IdType.SpdxId), null)
                    .setName(documentSpec.getTool())
                    .build();
        } catch (InvalidSPDXAnalysisException e) {
            throw new RuntimeException("Failed to create tool while preparing creation information.", e);
        }
    }

    /**
     * Collects the organization first and the person second, leaving out either one when its
     * builder returns null. If both are null the list is empty and no creator agent is added.
     */
    private List<Agent> getAgents(JsonLDStore ldStore, DocumentSpec documentSpec) {
        List<Agent> agents = new ArrayList<>();

        final Organization organization = getOrganizationCreatedBy(ldStore, documentSpec);
        if (organization != null) {
            agents.add(organization);
        }

        // A person that fails to build only logs a warning and is dropped, while an organization
        // failure throws. So a bad person entry never stops the export, but a bad organization
        // does.
        final Person person = getPersonsCreatedBy(ldStore, documentSpec);
        if (person != null) {
            agents.add(person);
        }
        return agents;
    }

    /**
     * Returns null when the spec's person is blank, empty or only whitespace, and also when
     * building fails.
     */
    private Person getPersonsCreatedBy(JsonLDStore ldStore, DocumentSpec documentSpec) {

        if (StringUtils.isNotBlank(documentSpec.getPerson())) {
            try {
                return new Person.PersonBuilder(ldStore, ldStore.getNextId(IModelStore.IdType.SpdxId), null)
                        .setName(documentSpec.getPerson())
                        .build();
            } catch (InvalidSPDXAnalysisException e) {
                log.warn("Failed to add person [{}] listed in the document spec as a creator of the SBOM.", documentSpec.getPerson());
            }
        }
        return null;
    }

    /**
     * Returns null when the spec has no non-blank organization; otherwise builds an Organization
     * under its own id.
     */
    private Organization getOrganizationCreatedBy(JsonLDStore ldStore, DocumentSpec documentSpec) {
        if (StringUtils.isNotBlank(documentSpec.getOrganization())) {
            try {
                final Organization organization = new Organization.OrganizationBuilder(ldStore, ldStore.getNextId(IModelStore.IdType.SpdxId), null)
                        .setName(documentSpec.getOrganization())
                        .build();
                // The URL is only looked at when an organization name is present. A blank URL
                // means no external reference is created, and its id is not drawn.
                if (StringUtils.isNotBlank(documentSpec.getOrganizationUrl())) {
                    organization
                            .createExternalRef(ldStore.getNextId(IModelStore.IdType.SpdxId))
                            .setExternalRefType(ExternalRefType.ALT_WEB_PAGE)
                            .addLocator(documentSpec.getOrganizationUrl());
                }
                return organization;
            } catch (InvalidSPDXAnalysisException e) {
                throw new RuntimeException("Failed to add organization [" + documentSpec.getOrganization() + "] listed in the document spec as a creator of the sbom.", e);
            }
        }
        return null;
    }

    /**
     * Prepares and adds relationships between the artifacts and/or assets modelled in an SPDX document.
     */
    private static class RelationshipMapper {

        // inventory to be mapped to the spdx document
        private final Inventory inventory;

        // will hold the inventory relationships
        private final RelationshipRegistry relationshipRegistry;

        // list of SPDX elements to which relationships will be added
        private final List<Element> allSpdxElements;

        /**
         * Keys are inventory entity identifiers as the relationship registry reports them, and
         * values are the packages the mapper created for them. An identifier with no package looks
         * up as null.
         */
        private final Map<String, SpdxPackage> identifierToPackageMap;
        /**
         * The sbom supplies the store from which relationship ids are drawn and creates the
         * relationships, so they take on its creation info.
         */
        private final Sbom sbom;

        /**
         * Creates a mapping utility to map relationships from an {@link Inventory} to SPDX elements
         * within an {@link Sbom}.
         *
         * @param sbom                   sbom in which the relationships are created.
         * @param inventory              inventory to get the relationships from.
         * @param identifierToPackageMap map of identifiers to the SPDX packages they map to.
         */
        public RelationshipMapper(Sbom sbom, Inventory inventory,
                                  Map<String, SpdxPackage> identifierToPackageMap) {
            this.sbom = sbom;
            this.inventory = inventory;
            // A fresh, empty registry is created here; it stays empty until mapRelationships fills
            // it from the inventory.
            this.relationshipRegistry = new RelationshipRegistry();
            this.allSpdxElements = new ArrayList<>();
            this.identifierToPackageMap = identifierToPackageMap;
            allSpdxElements.addAll(identifierToPackageMap.values());
        }

        /**
         * Builds and adds SPDX relationships currently modelled in the inventory.
         */
        public void mapRelationships() {

            // The registry must be built before its relationships are read; otherwise the copy
            // checked below is empty and nothing is mapped.
            relationshipRegistry.buildFromInventory(inventory);

            if (relationshipRegistry.getCopyOfRelationships().isEmpty()) {
                // no relationships to be added
                return;
            }

            // add new relationships to the spdx document
            for (Relationship<?, ?> relationship : relationshipRegistry.getCopyOfRelationships()) {
                // Each root identifier is handled on its own against the full list of related
                // identifiers. Example: roots A and B with related X and Y give one relationship A
                // to X,Y and another B to X,Y.
                relationship.getRootEntityIdentifiers().forEach(rootEntityIdentifier -> {
                    handleSingleRelationship(rootEntityIdentifier, relationship.getRelatedEntityIdentifiers(), relationship.getType());
                });
            }
        }

        /**
         * Handles a single relationship by linking the elements in the given spdx elements map.
         * If no matching root element could be found, the link will not be set.
         *
         * @param rootEntityIdentifier  root element from which the relationship is built
         * @param relatedEntityIdentifiers target elements to which the relationship is built
         * @param relationshipType      relationship type to be set from the root element to the target elements.
         */
        private void handleSingleRelationship(String rootEntityIdentifier, List<String> relatedEntityIdentifiers,
                                              RelationshipType relationshipType) {

            final SpdxPackage spdxPackage = identifierToPackageMap.get(rootEntityIdentifier);

            final List<SpdxPackage> toSpdxPackages = new ArrayList<>();
            relatedEntityIdentifiers.forEach(toRepresentative -> toSpdxPackages.add(identifierToPackageMap.get(toRepresentative)));

            // A root without a package drops the whole relationship, including its targets, and is
            // only logged at debug level.
            if (spdxPackage == null) {
                log.debug("SpdxPackage with name [{}] in the relationship registry does not exist or has not been mapped.", rootEntityIdentifier);
                return;
            }


            switch (relationshipType) {
                // root -> describes
                case DESCRIBES:
                    addRelationshipToDocument(Collections.singletonList(spdxPackage), org.spdx.library.model.v3_0_1.core.RelationshipType.DESCRIBES, toSpdxPackages);
                    break;

                // root -> contains
                case CONTAINS:
                case CONTAINS_TRANSITIVE:
                    addRelationshipToDocument(Collections.singletonList(spdxPackage), org.spdx.library.model.v3_0_1.core.RelationshipType.CONTAINS, toSpdxPackages);
                    break;

                // root -> has dependency
                case HAS_RUNTIME_DEPENDENCY:
                case HAS_RUNTIME_DEPENDENCY_TRANSITIVE:
                case HAS_DEV_DEPENDENCY:
                case HAS_DEV_DEPENDENCY_TRANSITIVE:
                case HAS_PEER_DEPENDENCY:
                case HAS_PEER_DEPENDENCY_TRANSITIVE:
                    addRelationshipToDocument(Collections.singletonList(spdxPackage), org.spdx.library.model.v3_0_1.core.RelationshipType.DEPENDS_ON, toSpdxPackages);
                    break;

                case HAS_OPTIONAL_DEPENDENCY:
                case HAS_OPTIONAL_DEPENDENCY_TRANSITIVE:
                    addRelationshipToDocument(Collections.singletonList(spdxPackage), org.spdx.library.model.v3_0_1.core.RelationshipType.HAS_OPTIONAL_DEPENDENCY, toSpdxPackages);
                    break;

                // other relationship types are not mapped
                default:
                    break;
            }
        }

        /**
         * Helper method to add a relationship to the document. Will add the fromSpdxPackages as roots and the
         * to SpdxPackage as to relationship to every root.
         */
        private void addRelationshipToDocument(List<SpdxPackage> fromSpdxPackages,
                                               org.spdx.library.model.v3_0_1.core.RelationshipType relationshipType,
                                               List<SpdxPackage> toSpdxPackages) {
            // Builds one relationship per source package, with all target packages as its to-list,
            // so three targets share one relationship element. Each relationship takes a new id
            // from the sbom's store. A build failure is logged at debug level and the loop goes on
            // with the next source.
            for (SpdxPackage fromSpdxPackage : fromSpdxPackages) {
                try {
                    final org.spdx.library.model.v3_0_1.core.Relationship.RelationshipBuilder relationshipBuilder =
                            sbom.createRelationship(sbom.getModelStore().getNextId(IModelStore.IdType.SpdxId))
                                    .setFrom(fromSpdxPackage).setRelationshipType(relationshipType);
                    for (SpdxPackage toSpdxPackage : toSpdxPackages) {
                        relationshipBuilder.addTo(toSpdxPackage);
                    }
                    relationshipBuilder.build();
                } catch (InvalidSPDXAnalysisException e) {
                    log.debug("Failed to add relationship [{} -> {} -> {}] to spdx document.", fromSpdxPackage, relationshipType, toSpdxPackages, e);
                }
            }
        }
    }

    /**
     * The license is built through the sbom, so it joins the same store and is serialized with the
     * document. A non-null text is set as the license text with no comment. A null text gets the
     * fixed placeholder text plus the given comment. A build failure logs a warning and that
     * license is left out, while the export continues.
     */
    private void createCustomLicenses(Sbom sbom, String name, String text, String comment) {
        try {
            final CustomLicense.CustomLicenseBuilder customLicense = new CustomLicense.CustomLicenseBuilder(sbom).setName(name);
            if (text != null) {
                customLicense.setLicenseText(text);
            } else {
                customLicense.setLicenseText("Core.NoAssertionElement");
                customLicense.setComment(comment);
            }
            customLicense.build();
        } catch (InvalidSPDXAnalysisException e) {
            log.warn("Could not create custom license for [{}].", name);
        }
    }
}
