package com.meltelin.artifact.analysis.bom.spdx.facade;

import com.meltelin.artifact.analysis.bom.BomConstants;
import com.meltelin.artifact.analysis.bom.DocumentSpec;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spdx.jacksonstore.MultiFormatStore;
import org.spdx.core.DefaultStoreNotInitializedException;
import org.spdx.core.InvalidSPDXAnalysisException;
import org.spdx.library.LicenseInfoFactory;
import org.spdx.library.ModelCopyManager;
import org.spdx.library.SpdxModelFactory;
import org.spdx.library.model.v2.Relationship;
import org.spdx.library.model.v2.SpdxConstantsCompatV2;
import org.spdx.library.model.v2.SpdxDocument;
import org.spdx.library.model.v2.SpdxPackage;
import org.spdx.library.model.v2.enumerations.RelationshipType;
import org.spdx.library.model.v2.license.AnyLicenseInfo;
import org.spdx.library.model.v2.license.ExtractedLicenseInfo;
import org.spdx.library.model.v2.license.InvalidLicenseStringException;
import org.spdx.storage.IModelStore;
import org.spdx.storage.simple.InMemSpdxStore;

/**
 * This class serves as a facade for interacting with the SPDX library,
 * simplifying common operations by encapsulating complex SPDX library calls
 * into straightforward methods.
 */
public class SpdxApiFacade {
    /**
     * Logger for the class.
     */
    private static final Logger log = LoggerFactory.getLogger(SpdxApiFacade.class);

    /* outgoing Relationship from the DOCUMENT to the modules(packages) */
    public static void addRelationshipsToDocument(SpdxDocument spdxDocument, String relatedSpdxDocumentUri, List<String> modulesUris, RelationshipType relationshipType) {
        // Each module entry is looked up by package name, so every iteration scans all packages
        // once more.
        for (String moduleUri : modulesUris) {
            try {
                // The literal "DOCUMENT" makes each module a described package of the document,
                // and relationshipType is not used on this branch.
                if (relatedSpdxDocumentUri.equals("DOCUMENT")) {
                    SpdxPackage relatedPackage = SpdxApiFacade.getPackageByName(moduleUri, spdxDocument);
                    spdxDocument.getDocumentDescribes().add(relatedPackage);
                } else {
                    Relationship relationship;
                    // The relationship points at the module package and has no comment; it is made
                    // through the document so it lands in the same store.
                    relationship = spdxDocument.createRelationship(SpdxApiFacade.getPackageByName(moduleUri, spdxDocument), relationshipType, null);

                    SpdxPackage documentPackage = getPackageByName(relatedSpdxDocumentUri, spdxDocument);
                    // With no package named relatedSpdxDocumentUri, the relationship is created
                    // but attached to nothing.
                    if (documentPackage != null) {
                        documentPackage.addRelationship(relationship);
                    }
                }
            } catch (InvalidSPDXAnalysisException e) {
                // A library failure stops the loop, so modules earlier in the list stay attached.
                throw new RuntimeException("Failed to add Relationship: " + relatedSpdxDocumentUri + " to the document.", e);
            }
        }
    }

    /**
     * Returns the first package whose name equals the given one, or null if none does; an unnamed
     * package is compared as "", so a search for "" can match it.
     */
    public static SpdxPackage getPackageByName(String name, SpdxDocument spdxDocument) {
        List<SpdxPackage> packages = SpdxApiFacade.getAllPackages(spdxDocument);
        for (SpdxPackage spdxPackage : packages) {
            try {
                if (spdxPackage.getName().orElse("").equals(name)) {
                    return spdxPackage;
                }
            } catch (InvalidSPDXAnalysisException e) {
                // A failure while reading a name becomes unchecked and ends the search.
                throw new RuntimeException("SpdxPackage: " + spdxPackage.getId() + " does not have a name.", e);
            }
        }

        return null;
    }

    public static AnyLicenseInfo parseLicenseString(String licenseExpression, SpdxDocument spdxDocument) throws InvalidLicenseStringException, DefaultStoreNotInitializedException {
        // The parsed license objects are created in the document's store under its URI, and parse
        // errors pass straight to the caller.
        return LicenseInfoFactory.parseSPDXLicenseStringCompatV2(
                licenseExpression,
                spdxDocument.getModelStore(),
                spdxDocument.getDocumentUri(),
                spdxDocument.getCopyManager()
        );
    }

    public static void createExtractedLicenseInfo(String licenseId, String extractedText, String comment, SpdxDocument spdxDocument) throws InvalidSPDXAnalysisException {
        // The last argument asks the library to create the license object in the store under
        // licenseId.
        ExtractedLicenseInfo extractedLicenseInfo = new ExtractedLicenseInfo(spdxDocument.getModelStore(), spdxDocument.getDocumentUri(), licenseId, spdxDocument.getCopyManager(), true);

        // The comment is stored only when no text is given; with text present, the comment
        // argument is dropped.
        if (extractedText != null) {
            extractedLicenseInfo.setExtractedText(extractedText);
        } else {
            // Missing text is written as the NOASSERTION value, so the license still carries
            // extracted text.
            extractedLicenseInfo.setExtractedText(SpdxConstantsCompatV2.NOASSERTION_VALUE);
            extractedLicenseInfo.setComment(comment);
        }

        spdxDocument.addExtractedLicenseInfos(extractedLicenseInfo);
    }

    /**
     * Any failure yields null, whether the file is missing, the content is invalid or no document
     * is found. The input is always read as pretty JSON, whatever the file holds.
     */
    public static SpdxDocument generateFromFile(File spdxDocumentFile) {
        try (IModelStore modelStore = new InMemSpdxStore();
             MultiFormatStore multiFormatStore = new MultiFormatStore(modelStore, MultiFormatStore.Format.JSON_PRETTY);
             FileInputStream fileInputStream = new FileInputStream(spdxDocumentFile)) {
            multiFormatStore.deSerialize(fileInputStream, true);

            // only the first document uri of the store is used
            final String spdxDocumentUri = multiFormatStore.getDocumentUris().stream().findFirst().orElseThrow(RuntimeException::new);

            return new SpdxDocument(multiFormatStore, spdxDocumentUri, new ModelCopyManager(), false);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Text without the "[root]" marker is returned unchanged.
     */
    public static String getFilePathFromProjectLocations(String projectLocations) {
        String rootMarker = "[root]";
        // start is used only after the marker is known to be present.
        int start = projectLocations.indexOf(rootMarker) + rootMarker.length();

        if (!projectLocations.contains(rootMarker)) {
            return projectLocations;
        }

        // The text after the marker up to the next "|\n" (or the end) is trimmed, e.g.
        // "[root] /app|\nlib/x.jar" gives "/app".
        int end = projectLocations.indexOf("|\n", start);
        // With no "|\n" after the marker, the path runs to the end, e.g. "[root] /app" gives
        // "/app".
        if (end == -1) {
            end = projectLocations.length();
        }

        return projectLocations.substring(start, end).trim();
    }

    public static List<SpdxPackage> getAllPackages(SpdxDocument spdxDocument) {
        try {
            // Queries the store for package-type objects whose IDs start with the document URI
            // plus "#", then casts each one.
            return SpdxModelFactory.getSpdxObjects(spdxDocument.getModelStore(), spdxDocument.getCopyManager(),
                    SpdxConstantsCompatV2.CLASS_SPDX_PACKAGE, spdxDocument.getDocumentUri() + "#", null)
                    .map(SpdxPackage.class::cast).collect(Collectors.toList());
        } catch (InvalidSPDXAnalysisException e) {
            // Library errors are rethrown unchecked with the document in the message.
            throw new RuntimeException("Failed to get all packages from document: " + spdxDocument, e);
        }
    }

    /**
     * Maps a spec to an output format: JSON with prettyPrint true gives JSON_PRETTY, JSON with
     * false gives JSON, XML gives XML whatever prettyPrint is, and a null or any other format
     * falls back to plain JSON.
     */
    public static MultiFormatStore.Format getSpdxFormat(DocumentSpec documentSpec, boolean prettyPrint) {
        MultiFormatStore.Format format = null;
        if (documentSpec.getFormat() != null) {
            if (documentSpec.getFormat().equals(BomConstants.Format.JSON)) {
                format = prettyPrint ? MultiFormatStore.Format.JSON_PRETTY : MultiFormatStore.Format.JSON;
            } else if (documentSpec.getFormat().equals(BomConstants.Format.XML)) {
                format = MultiFormatStore.Format.XML;
            }
        }

        if (format == null) {
            format = MultiFormatStore.Format.JSON;
        }
        return format;
    }
}
