package com.meltelin.artifact.analysis.bom;

import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.terms.model.LicenseTextEntry;
import com.meltelin.artifact.terms.model.LicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.common.notice.model.ComponentDefinition;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License information of inventory items as the BOM exporters need it.
 */
public final class LicenseProcessor {

    private static final Logger log = LoggerFactory.getLogger(LicenseProcessor.class);

    /**
     * Attribute key under which the curated notice parameter YAML is stored.
     */
    private static final String KEY_NOTICE_PARAMETER = "Notice Parameter";

    private LicenseProcessor() {
    }

    /**
     * The notice parameter of the item: the curated "Notice Parameter" YAML, else a notice
     * parameter with one component carrying the licenses of the "License" attribute.
     *
     * @return the notice parameter; null if the item has neither or the YAML cannot be read
     */
    public static NoticeParameters readNoticeParameters(AbstractModelBase modelBase) {
        // The curated YAML wins over the License attribute; the attribute is read only when the
        // YAML is blank.
        final String yaml = modelBase.get(KEY_NOTICE_PARAMETER);
        if (StringUtils.isNotBlank(yaml)) {
            try {
                return NoticeParameters.readYaml(yaml);
            } catch (RuntimeException e) {
                // A YAML that cannot be read gives null here and does not fall back to the License
                // attribute.
                log.warn("Cannot read notice parameter of [{}]: {}", modelBase, e.getMessage());
                return null;
            }
        }
        final String license = modelBase.get(Artifact.Attribute.LICENSE);
        if (StringUtils.isBlank(license)) {
            return null;
        }
        final ComponentDefinition componentDefinition = new ComponentDefinition();
        // The tokens of the attribute become the associated licenses of one single component.
        componentDefinition.setAssociatedLicenses(InventoryUtils.tokenizeLicense(license, false, true));
        final NoticeParameters noticeParameters = new NoticeParameters();
        noticeParameters.setComponent(componentDefinition);
        return noticeParameters;
    }

    /**
     * The licenses in effect for the notice parameter: the associated licenses of all its
     * components, each once. An option ("A + B") stays one entry, so the choice remains open.
     */
    public static List<String> aggregateEffectiveLicenses(NoticeParameters noticeParameters) {
        if (noticeParameters == null) {
            // A fresh mutable list, so callers may add to it.
            return new ArrayList<>();
        }
        return noticeParameters.aggregateAssociatedLicenses();
    }

    /**
     * The copyrights of all components of the notice parameter followed by the unassigned ones.
     */
    public static List<String> aggregateCopyrights(NoticeParameters noticeParameters) {
        final List<String> copyrights = new ArrayList<>();
        if (noticeParameters == null) {
            return copyrights;
        }
        for (ComponentDefinition componentDefinition : noticeParameters.allComponents()) {
            if (componentDefinition.getCopyrights() != null) {
                copyrights.addAll(componentDefinition.getCopyrights());
            }
        }
        if (noticeParameters.getUnassignedInformation() != null && noticeParameters.getUnassignedInformation().getCopyrights() != null) {
            copyrights.addAll(noticeParameters.getUnassignedInformation().getCopyrights());
        }
        // Blank entries are dropped and duplicates removed, keeping the first occurrence: [a, "",
        // a, b] becomes [a, b].
        return copyrights.stream().filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
    }

    /**
     * Maps the license reference of each term (as used in the SPDX expressions) to its license
     * text. A term without a text available maps to null.
     *
     * @return the map in the order of the terms by canonical name
     */
    public static Map<String, String> getReferencedLicenseText(Collection<TermsMetaData> referencedLicenses,
            LicenseTextProvider licenseTextProvider, NormalizationMetaData normalizationMetaData) {
        final Map<String, String> identifierToText = new LinkedHashMap<>();
        if (referencedLicenses == null || referencedLicenses.isEmpty()) {
            return identifierToText;
        }
        // Copied before sorting, so the caller's collection is left unchanged.
        final List<TermsMetaData> terms = new ArrayList<>(referencedLicenses);
        terms.sort(TermsMetaData.COMPARATOR);

        // Without a provider every term still appears in the result, mapped to null.
        final Map<String, LicenseTextEntry> texts = licenseTextProvider == null ? Collections.emptyMap()
                : licenseTextProvider.resolve(terms.stream().map(TermsMetaData::getCanonicalName).collect(Collectors.toList()));

        // Only the normalization data is needed to build refs, so no assessments are passed.
        final LicenseStringConverter licenseStringConverter = new LicenseStringConverter(normalizationMetaData, null);
        for (TermsMetaData termsMetaData : terms) {
            final String licenseRef = licenseStringConverter.getLicenseRefForTmd(termsMetaData);
            // Terms with a blank ref are left out entirely rather than mapped to null.
            if (StringUtils.isBlank(licenseRef)) {
                continue;
            }
            final LicenseTextEntry entry = texts.get(termsMetaData.getCanonicalName());
            // Two terms with the same ref keep the position of the first and the text of the last.
            identifierToText.put(licenseRef, entry == null ? null : entry.getLicenseText());
        }
        return identifierToText;
    }
}
