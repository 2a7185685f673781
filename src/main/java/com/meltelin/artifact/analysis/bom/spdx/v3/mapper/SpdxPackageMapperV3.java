package com.meltelin.artifact.analysis.bom.spdx.v3.mapper;

import com.meltelin.artifact.analysis.bom.AbstractAttributeMapper;
import com.meltelin.artifact.analysis.bom.LicenseProcessor;
import com.meltelin.artifact.analysis.bom.LicenseStringConverter;
import com.meltelin.artifact.analysis.bom.PatternHelper;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.relationship.InventoryObjectIdentifier;
import org.spdx.core.InvalidSPDXAnalysisException;
import org.spdx.library.model.v3_0_1.core.AnnotationType;
import org.spdx.library.model.v3_0_1.core.RelationshipType;
import org.spdx.library.model.v3_0_1.simplelicensing.LicenseExpression;
import org.spdx.library.model.v3_0_1.software.Sbom;
import org.spdx.library.model.v3_0_1.software.SpdxPackage;
import org.spdx.storage.IModelStore;

/**
 * Maps artifacts and assets to SPDX 3 packages of an SBOM: name (id or asset id), version, PURL,
 * URLs and copyright as package fields, the concluded (effective) and declared (associated)
 * licenses as license expressions related to the package, and every attribute the patterns do not
 * exclude as a "key: value" annotation.
 */
public class SpdxPackageMapperV3 extends AbstractAttributeMapper {

    /**
     * Every package, license expression, relationship and annotation is created through this SBOM,
     * with ids from its model store.
     */
    private final Sbom sbom;

    private final LicenseStringConverter licenseStringConverter;

    private final ExportParameters exportParameters;

    /**
     * Grows with every license that converts across all map calls. It is never cleared.
     */
    private final Set<TermsMetaData> referencedLicenses = new HashSet<>();

    /**
     * Keyed by the inventory identifier of the mapped item. Mapping a second item with the same
     * identifier replaces the earlier entry.
     */
    private final Map<String, SpdxPackage> identifierToPackageMap = new HashMap<>();

    public SpdxPackageMapperV3(Sbom sbom, LicenseStringConverter licenseStringConverter, List<Pattern> includedAttributePatterns,
                               List<Pattern> excludedAttributePatterns, ExportParameters exportParameters) {
        super(includedAttributePatterns, excludedAttributePatterns);
        this.sbom = sbom;
        this.licenseStringConverter = licenseStringConverter;
        this.exportParameters = exportParameters;
    }

    public SpdxPackage map(AbstractModelBase modelBase) throws InvalidSPDXAnalysisException {
        final boolean asset = modelBase instanceof AssetMetaData;
        final NoticeParameters noticeParameters = LicenseProcessor.readNoticeParameters(modelBase);
        final List<String> copyrights = LicenseProcessor.aggregateCopyrights(noticeParameters);

        final SpdxPackage.SpdxPackageBuilder builder = sbom.createSpdxPackage(nextId())
                .setName(modelBase.get(asset ? AssetMetaData.Attribute.ASSET_ID.getKey() : "Id"));
        // Blank attributes leave the matching package field unset rather than empty.
        if (StringUtils.isNotBlank(modelBase.get("Version"))) {
            builder.setPackageVersion(modelBase.get("Version"));
        }
        if (StringUtils.isNotBlank(modelBase.get("PURL"))) {
            builder.setPackageUrl(modelBase.get("PURL"));
        }
        if (StringUtils.isNotBlank(modelBase.get("URL"))) {
            builder.setHomePage(modelBase.get("URL"));
        }
        if (StringUtils.isNotBlank(modelBase.get("Deployable URL"))) {
            builder.setDownloadLocation(modelBase.get("Deployable URL"));
        }
        if (!copyrights.isEmpty()) {
            builder.setCopyrightText(String.join("\n", copyrights));
        }
        final SpdxPackage spdxPackage = builder.build();
        sbom.getElements().add(spdxPackage);

        if (noticeParameters != null) {
            // Concluded licenses come from the effective licenses and declared ones from the
            // associated licenses. Without notice parameters, no license relationship is written.
            relateLicense(spdxPackage, LicenseProcessor.aggregateEffectiveLicenses(noticeParameters), RelationshipType.HAS_CONCLUDED_LICENSE);
            relateLicense(spdxPackage, noticeParameters.aggregateAssociatedLicenses(), RelationshipType.HAS_DECLARED_LICENSE);
        }

        // Attributes already mapped to package fields, such as Version, are also annotated unless
        // excluded. A null value is concatenated as the text "null", which
        // InventoryModelBaseMapper drops on import.
        for (String attribute : modelBase.getAttributes()) {
            if (!PatternHelper.isExcluded(attribute, getIncludedAttributePatterns(), getExcludedAttributePatterns())) {
                annotate(spdxPackage, attribute + ": " + modelBase.get(attribute));
            }
        }
        if (exportParameters.isIncludeTechnicalProperties()) {
            // This is the class annotation InventoryModelBaseMapper reads to choose between asset
            // and artifact.
            annotate(spdxPackage, "com.meltelin.component.class: " + (asset ? "asset" : "artifact"));
        }

        identifierToPackageMap.put(InventoryObjectIdentifier.createIdentifier(modelBase), spdxPackage);
        return spdxPackage;
    }

    /**
     * Relates the package to the licenses, converted to SPDX and combined with AND; nothing is
     * related if no license converts.
     */
    private void relateLicense(SpdxPackage spdxPackage, List<String> licenses, RelationshipType relationshipType) throws InvalidSPDXAnalysisException {
        final List<String> expressions = new ArrayList<>();
        for (String license : licenses) {
            final LicenseStringConverter.ToSpdxResult result = licenseStringConverter.licenseStringToSpdxExpression(license);
            // Licenses whose expression is blank are skipped without a trace, and their referenced
            // terms are not recorded.
            if (StringUtils.isNotBlank(result.getExpression())) {
                referencedLicenses.addAll(result.getReferencedLicenses());
                // Parentheses are left off only when exactly one license was given. ["MIT"] gives
                // "MIT", while ["MIT", "Apache-2.0"] gives "(MIT) AND (Apache-2.0)". If one of two
                // licenses fails to convert, the other is still wrapped, for example "(MIT)".
                expressions.add(expressions.isEmpty() && licenses.size() == 1 ? result.getExpression() : "(" + result.getExpression() + ")");
            }
        }
        if (expressions.isEmpty()) {
            return;
        }
        // All licenses of one kind form a single expression element, and one relationship links
        // the package to it.
        final LicenseExpression licenseExpression = sbom.createLicenseExpression(nextId())
                .setLicenseExpression(String.join(" AND ", expressions))
                .build();
        sbom.createRelationship(nextId())
                .setFrom(spdxPackage)
                .addTo(licenseExpression)
                .setRelationshipType(relationshipType)
                .build();
    }

    private void annotate(SpdxPackage spdxPackage, String statement) throws InvalidSPDXAnalysisException {
        // Each attribute becomes its own annotation element of type OTHER, with its own id.
        sbom.createAnnotation(nextId())
                .setSubject(spdxPackage)
                .setAnnotationType(AnnotationType.OTHER)
                .setStatement(statement)
                .build();
    }

    private String nextId() throws InvalidSPDXAnalysisException {
        return sbom.getModelStore().getNextId(IModelStore.IdType.SpdxId);
    }

    public Set<TermsMetaData> getReferencedLicenses() {
        // The live set is returned, so it reflects every map call made so far.
        return referencedLicenses;
    }

    public Map<String, SpdxPackage> getIdentifierToPackageMap() {
        return identifierToPackageMap;
    }
}
