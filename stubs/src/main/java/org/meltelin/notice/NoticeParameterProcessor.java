package org.meltelin.notice;

import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.meltelin.common.notice.model.ComponentDefinition;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.common.notice.model.ProjectContext;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.LicenseMetaData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's notice library (outside code that cannot be had): turns the notice
 * parameters of the artifacts into license notices of the inventory.
 */
public class NoticeParameterProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(NoticeParameterProcessor.class);

    private static final String TYPE_VALUE_CUSTOM = "custom";

    private final NormalizationMetaData normalizationMetaData;

    public NoticeParameterProcessor(NormalizationMetaData normalizationMetaData) {
        this.normalizationMetaData = normalizationMetaData;
    }

    /**
     * For every artifact with a component and a "Notice Parameter", writes the license notice of its
     * component, version and license (sheet "License Notices"): the notice text in the project's
     * language and the licenses in effect (the associated licenses of the notice parameter). A
     * curated notice (type "custom") is kept as it is; a missing one is added. Artifacts whose
     * notice parameter cannot be read are logged and skipped.
     */
    public void updateNoticeFromNoticeParameter(Inventory inventory, ProjectContext projectContext) {
        for (Artifact artifact : inventory.getArtifacts()) {
            final String noticeParameterYaml = artifact.get("Notice Parameter");
            if (noticeParameterYaml == null || noticeParameterYaml.trim().isEmpty() || artifact.getComponent() == null) {
                continue;
            }

            final NoticeParameters noticeParameters;
            try {
                noticeParameters = NoticeParameters.readYaml(noticeParameterYaml);
            } catch (RuntimeException e) {
                LOG.warn("Cannot read notice parameter of [{}]: {}", artifact.deriveQualifier(), e.getMessage());
                continue;
            }

            LicenseMetaData licenseMetaData = inventory.findMatchingLicenseMetaData(artifact);
            if (licenseMetaData != null && TYPE_VALUE_CUSTOM.equals(licenseMetaData.get("Type"))) {
                continue;
            }
            if (licenseMetaData == null) {
                licenseMetaData = new LicenseMetaData();
                licenseMetaData.set(LicenseMetaData.Attribute.COMPONENT, artifact.getComponent());
                licenseMetaData.set(LicenseMetaData.Attribute.VERSION, artifact.getVersion());
                licenseMetaData.set(LicenseMetaData.Attribute.LICENSE, artifact.getLicense());
                inventory.getLicenseMetaData().add(licenseMetaData);
            }

            licenseMetaData.set(LicenseMetaData.Attribute.LICENSE_IN_EFFECT, String.join(", ", noticeParameters.aggregateAssociatedLicenses()));
            licenseMetaData.set(LicenseMetaData.Attribute.NOTICE, createNotice(artifact.getComponent(), noticeParameters, projectContext));
        }
    }

    /**
     * One paragraph per component with licenses (component first, then subcomponents): the
     * licenses by their canonical names, then the copyrights, one per line; then the unassigned
     * copyrights and, in source mode ON_DEMAND, the offer of the source code.
     */
    private String createNotice(String componentName, NoticeParameters noticeParameters, ProjectContext projectContext) {
        final boolean german = projectContext != null && projectContext.getLanguageMode() == ProjectContext.LanguageMode.de_DE;
        final List<String> paragraphs = new ArrayList<>();

        boolean first = true;
        for (ComponentDefinition component : noticeParameters.allComponents()) {
            final List<String> licenses = component.getAssociatedLicenses() == null ? new ArrayList<>()
                    : component.getAssociatedLicenses().stream().map(this::displayName).collect(Collectors.toList());
            if (licenses.isEmpty()) {
                continue;
            }
            final String subject = first ? componentName : (german ? "Teile von " : "Parts of ") + componentName;
            final StringBuilder paragraph = new StringBuilder(german
                    ? subject + " ist lizenziert unter: " + String.join(", ", licenses) + "."
                    : subject + " " + (first ? "is" : "are") + " licensed under: " + String.join(", ", licenses) + ".");
            appendLines(paragraph, component.getCopyrights());
            paragraphs.add(paragraph.toString());
            first = false;
        }

        if (noticeParameters.getUnassignedInformation() != null && noticeParameters.getUnassignedInformation().getCopyrights() != null
                && !noticeParameters.getUnassignedInformation().getCopyrights().isEmpty()) {
            final StringBuilder paragraph = new StringBuilder(german ? "Weitere Urheberrechtsvermerke:" : "Further copyright notices:");
            appendLines(paragraph, noticeParameters.getUnassignedInformation().getCopyrights());
            paragraphs.add(paragraph.toString());
        }

        if (projectContext != null && projectContext.getSourceMode() == ProjectContext.SourceMode.ON_DEMAND) {
            paragraphs.add(german ? "Der Quellcode ist auf Anfrage erhältlich." : "The source code is available on demand.");
        }

        return String.join("\n\n", paragraphs);
    }

    private static void appendLines(StringBuilder paragraph, List<String> lines) {
        if (lines != null) {
            lines.stream().filter(Objects::nonNull).forEach(line -> paragraph.append('\n').append(line));
        }
    }

    private String displayName(String license) {
        final TermsMetaData termsMetaData = normalizationMetaData == null ? null : normalizationMetaData.findTermsMetaData(license);
        return termsMetaData == null ? license : termsMetaData.getCanonicalName();
    }
}
