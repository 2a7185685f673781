package com.meltelin.artifact.analysis.bom.spdx.v2.mapper;

import com.meltelin.artifact.analysis.bom.LicenseProcessor;
import com.meltelin.artifact.analysis.bom.LicenseStringConverter;
import com.meltelin.artifact.analysis.bom.spdx.LicenseStringUtils;
import com.meltelin.artifact.analysis.bom.spdx.facade.SpdxApiFacade;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.common.notice.model.NoticeParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spdx.core.InvalidSPDXAnalysisException;
import org.spdx.library.model.v2.SpdxConstantsCompatV2;
import org.spdx.library.model.v2.SpdxDocument;
import org.spdx.library.model.v2.license.AnyLicenseInfo;
import org.spdx.library.model.v2.license.ExtractedLicenseInfo;
import org.spdx.library.model.v2.license.InvalidLicenseStringException;
import org.spdx.library.model.v2.license.SpdxNoAssertionLicense;

/**
 * Derives the SPDX license and copyright information of a package from its notice parameter.
 */
public class SpdxLicenseMapper {

    private static final Logger log = LoggerFactory.getLogger(SpdxLicenseMapper.class);

    private SpdxLicenseMapper() {
    }

    /**
     * The licenses in effect, combined with AND; NOASSERTION without notice parameter or licenses.
     */
    public static AnyLicenseInfo deriveConcludedLicense(NoticeParameters noticeParameters, Set<TermsMetaData> referencedLicenses,
            SpdxDocument spdxDocument, LicenseStringConverter licenseStringConverter, Map<String, String> customLicenseMappings)
            throws InvalidSPDXAnalysisException {
        return deriveLicense(LicenseProcessor.aggregateEffectiveLicenses(noticeParameters), referencedLicenses,
                spdxDocument, licenseStringConverter, customLicenseMappings);
    }

    /**
     * The associated licenses, combined with AND; NOASSERTION without notice parameter or licenses.
     */
    public static AnyLicenseInfo deriveDeclaredLicense(NoticeParameters noticeParameters, Set<TermsMetaData> referencedLicenses,
            SpdxDocument spdxDocument, LicenseStringConverter licenseStringConverter, Map<String, String> customLicenseMappings)
            throws InvalidSPDXAnalysisException {
        final List<String> associatedLicenses = noticeParameters == null ? new ArrayList<>() : noticeParameters.aggregateAssociatedLicenses();
        return deriveLicense(associatedLicenses, referencedLicenses, spdxDocument, licenseStringConverter, customLicenseMappings);
    }

    /**
     * The copyrights of the notice parameter, one per line; NOASSERTION if there are none.
     */
    public static String deriveCopyrightText(NoticeParameters noticeParameters) {
        final List<String> copyrights = LicenseProcessor.aggregateCopyrights(noticeParameters);
        return copyrights.isEmpty() ? SpdxConstantsCompatV2.NOASSERTION_VALUE : String.join("\n", copyrights);
    }

    /**
     * A license without terms metadata is written as a license ref of its own; the document has to
     * declare it, without text.
     */
    private static void declareUnknownLicenses(Set<String> licensesWithoutTmd, String expression, SpdxDocument spdxDocument)
            throws InvalidSPDXAnalysisException {
        for (String license : licensesWithoutTmd) {
            final String licenseRef = LicenseStringUtils.createUnknownLicenseRef(license);
            // The contains check skips refs that a custom mapping replaced. isDeclared keeps a ref
            // shared by several packages from being declared twice.
            if (expression.contains(licenseRef) && !isDeclared(licenseRef, spdxDocument)) {
                SpdxApiFacade.createExtractedLicenseInfo(licenseRef, null, "No terms metadata found for [" + license + "].", spdxDocument);
            }
        }
    }

    /**
     * This is a linear scan over all extracted license infos of the document, repeated for every
     * unknown ref that has to be checked.
     */
    private static boolean isDeclared(String licenseRef, SpdxDocument spdxDocument) throws InvalidSPDXAnalysisException {
        for (ExtractedLicenseInfo extractedLicenseInfo : spdxDocument.getExtractedLicenseInfos()) {
            if (licenseRef.equals(extractedLicenseInfo.getLicenseId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts each license to an SPDX expression and combines them with AND. Terms referenced by a
     * license ref are added to referencedLicenses. As in the CycloneDX export, a custom mapping of a
     * license without terms metadata replaces the license ref of that license.
     */
    private static AnyLicenseInfo deriveLicense(List<String> licenses, Set<TermsMetaData> referencedLicenses,
            SpdxDocument spdxDocument, LicenseStringConverter licenseStringConverter, Map<String, String> customLicenseMappings)
            throws InvalidSPDXAnalysisException {
        final List<String> expressions = new ArrayList<>();
        for (String license : licenses) {
            final LicenseStringConverter.ToSpdxResult result = licenseStringConverter.licenseStringToSpdxExpression(license);
            String expression = result.getExpression();
            for (String missing : result.getReferencedMissingTmd()) {
                // Every occurrence of that license's ref is replaced by the mapped text as is. The
                // text is validated only by the final parse below.
                if (customLicenseMappings != null && customLicenseMappings.containsKey(missing)) {
                    expression = expression.replace(LicenseStringUtils.createUnknownLicenseRef(missing), customLicenseMappings.get(missing));
                }
            }
            // A license that converts to a blank expression adds nothing: no referenced terms and
            // no declaration.
            if (StringUtils.isNotBlank(expression)) {
                // These side effects happen before the combined parse, so they remain even when
                // that parse falls back to NOASSERTION.
                referencedLicenses.addAll(result.getReferencedLicenses());
                expressions.add(expression);
                declareUnknownLicenses(result.getReferencedMissingTmd(), expression, spdxDocument);
            }
        }
        if (expressions.isEmpty()) {
            return new SpdxNoAssertionLicense();
        }

        // For example, ["MIT", "Apache-2.0 OR BSD-3-Clause"] becomes "MIT AND (Apache-2.0 OR
        // BSD-3-Clause)". Only expressions containing a space are wrapped, and a single expression
        // is never wrapped.
        final String combined = expressions.size() == 1 ? expressions.get(0)
                : String.join(" AND ", expressions.stream().map(e -> e.contains(" ") ? "(" + e + ")" : e).toList());
        try {
            return SpdxApiFacade.parseLicenseString(combined, spdxDocument);
        } catch (InvalidLicenseStringException e) {
            log.warn("License expression [{}] is no valid SPDX expression; writing NOASSERTION.", combined);
            return new SpdxNoAssertionLicense();
        }
    }
}
