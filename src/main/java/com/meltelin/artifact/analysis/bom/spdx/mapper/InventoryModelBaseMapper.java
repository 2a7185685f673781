package com.meltelin.artifact.analysis.bom.spdx.mapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.spdx.core.InvalidSPDXAnalysisException;
import org.spdx.library.model.v2.Annotation;
import org.spdx.library.model.v2.Checksum;
import org.spdx.library.model.v2.ExternalRef;
import org.spdx.library.model.v2.SpdxConstantsCompatV2;
import org.spdx.library.model.v2.SpdxPackage;
import org.spdx.library.model.v2.enumerations.ChecksumAlgorithm;
import org.spdx.library.model.v2.enumerations.ReferenceCategory;
import org.spdx.library.model.v2.license.AnyLicenseInfo;

/**
 * Maps an SPDX package to an inventory item; the reverse of {@link SpdxPackageMapper}. The package
 * fields give id, version, URLs, supplier, checksums, external references and the declared
 * license. The "key: value" annotations the exporter writes carry the original attributes and take
 * precedence; the technical annotations ("com.meltelin.component.*") give the id and decide whether
 * the package is an asset, else an "Asset Id" annotation does.
 */
public class InventoryModelBaseMapper {

    private static final String TECHNICAL_PREFIX = "com.meltelin.component.";
    private static final String TECHNICAL_CLASS = "com.meltelin.component.class";
    private static final String TECHNICAL_ID = "com.meltelin.component.id";
    private static final String ANNOTATION_SEPARATOR = ": ";

    public AbstractModelBase map(SpdxPackage spdxPackage) {
        try {
            final Map<String, String> annotated = readAnnotations(spdxPackage);
            // The technical id annotation wins when it is not blank. Otherwise the package name is
            // used, and if both are blank the identifier is null.
            final String identifier = StringUtils.firstNonBlank(annotated.get(TECHNICAL_ID), spdxPackage.getName().orElse(null));

            final AbstractModelBase modelBase;
            final String componentClass = annotated.get(TECHNICAL_CLASS);
            // && binds tighter than ||. So the class annotation "asset" always gives an asset, and
            // "artifact" gives an artifact even when an Asset Id annotation is present. The Asset
            // Id annotation decides only when there is no class annotation at all.
            if ("asset".equals(componentClass) || componentClass == null && annotated.containsKey(AssetMetaData.Attribute.ASSET_ID.getKey())) {
                modelBase = new AssetMetaData();
                modelBase.set(AssetMetaData.Attribute.ASSET_ID, identifier);
            } else {
                modelBase = new Artifact();
                modelBase.set(Artifact.Attribute.ID, identifier);
            }

            setIfAsserted(modelBase, "Version", spdxPackage.getVersionInfo().orElse(null));
            setIfAsserted(modelBase, "URL", spdxPackage.getHomepage().orElse(null));
            setIfAsserted(modelBase, "Deployable URL", spdxPackage.getDownloadLocation().orElse(null));
            setIfAsserted(modelBase, "Source Code URL", spdxPackage.getSourceInfo().orElse(null));
            // Only the "Organization: " prefix is stripped: "Organization: Acme" becomes "Acme". A
            // "Person: ..." supplier is kept whole, and a missing supplier stays null, so
            // setIfAsserted skips it.
            setIfAsserted(modelBase, "Supplier", StringUtils.removeStart(spdxPackage.getSupplier().orElse(null), "Organization: "));
            if (!spdxPackage.getAttributionText().isEmpty()) {
                // Several attribution texts end up in one value, separated by "|" and a line
                // break.
                modelBase.set("Extracted Authors (ScanCode)", String.join("|\n", spdxPackage.getAttributionText()));
            }
            mapChecksums(modelBase, spdxPackage);
            mapExternalRefs(modelBase, spdxPackage);

            final AnyLicenseInfo declared = spdxPackage.getLicenseDeclared();
            if (declared != null) {
                setIfAsserted(modelBase, Artifact.Attribute.LICENSE.getKey(), declared.toString());
            }

            // This loop runs last, and that order is what lets an annotation overwrite the value a
            // package field gave the same key.
            annotated.forEach((key, value) -> {
                // Technical annotations such as the class and id were only needed to pick the type
                // and identifier, so they are not copied as attributes.
                if (!key.startsWith(TECHNICAL_PREFIX)) {
                    modelBase.set(key, value);
                }
            });
            return modelBase;
        } catch (InvalidSPDXAnalysisException e) {
            throw new RuntimeException("Cannot map SPDX package [" + spdxPackage.getId() + "].", e);
        }
    }

    private static Map<String, String> readAnnotations(SpdxPackage spdxPackage) throws InvalidSPDXAnalysisException {
        final Map<String, String> annotated = new LinkedHashMap<>();
        for (Annotation annotation : spdxPackage.getAnnotations()) {
            final String comment = annotation.getComment();
            // Only the first ": " splits the comment. "Note: a: b" gives key "Note" and value "a:
            // b".
            final int separator = comment == null ? -1 : comment.indexOf(ANNOTATION_SEPARATOR);
            // A separator at index 0 would give an empty key, so comments that start with ": " are
            // dropped along with those that lack it. A later annotation with the same key replaces
            // the earlier value.
            if (separator > 0) {
                final String value = comment.substring(separator + ANNOTATION_SEPARATOR.length());
                // the exporter writes "null" for a missing value
                if (!"null".equals(value)) {
                    annotated.put(comment.substring(0, separator), value);
                }
            }
        }
        return annotated;
    }

    private static void mapChecksums(AbstractModelBase modelBase, SpdxPackage spdxPackage) throws InvalidSPDXAnalysisException {
        for (Checksum checksum : spdxPackage.getChecksums()) {
            final ChecksumAlgorithm algorithm = checksum.getAlgorithm();
            // Each algorithm has its own attribute, and MD5 goes to plain "Checksum". Algorithms
            // not listed here are ignored, and a repeated algorithm keeps its last value.
            if (algorithm == ChecksumAlgorithm.MD5) {
                modelBase.set("Checksum", checksum.getValue());
            } else if (algorithm == ChecksumAlgorithm.SHA1) {
                modelBase.set("Hash (SHA-1)", checksum.getValue());
            } else if (algorithm == ChecksumAlgorithm.SHA256) {
                modelBase.set("Hash (SHA-256)", checksum.getValue());
            } else if (algorithm == ChecksumAlgorithm.SHA512) {
                modelBase.set("Checksum (SHA-512)", checksum.getValue());
            }
        }
    }

    private static void mapExternalRefs(AbstractModelBase modelBase, SpdxPackage spdxPackage) throws InvalidSPDXAnalysisException {
        for (ExternalRef externalRef : spdxPackage.getExternalRefs()) {
            final String locator = externalRef.getReferenceLocator();
            // A package-manager reference becomes the PURL only when its type URI ends in "/purl".
            // Other package-manager references, and categories other than OTHER, are skipped.
            if (externalRef.getReferenceCategory() == ReferenceCategory.PACKAGE_MANAGER
                    && externalRef.getReferenceType().getIndividualURI().endsWith("/purl")) {
                modelBase.set("PURL", locator);
            } else if (externalRef.getReferenceCategory() == ReferenceCategory.OTHER) {
                modelBase.set("Repository", locator);
            }
        }
    }

    private static void setIfAsserted(AbstractModelBase modelBase, String key, String value) {
        if (StringUtils.isNotBlank(value)
                && !SpdxConstantsCompatV2.NOASSERTION_VALUE.equals(value)
                && !SpdxConstantsCompatV2.NONE_VALUE.equals(value)) {
            modelBase.set(key, value);
        }
    }
}
