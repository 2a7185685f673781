/*
 * Gives one NVD vulnerability both a CVSS 3.1 and a CVSS 4.0 vector and renders its priority
 * paragraph under a default CentralSecurityPolicyConfiguration. The results show the 4.0 vector
 * was selected: a score of 9.3 rated Critical. Both values must appear in the sheet's navigation
 * row and in the HTML, together with a calculator link for the 4.0 vector.
 */
package com.meltelin.artifact.enrichment.other.vad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltelin.artifact.analysis.dashboard.Sheet;
import com.meltelin.mirror.contents.vulnerability.Vulnerability;

import org.junit.jupiter.api.Test;
import org.meltelin.core.inventory.processor.report.configuration.CentralSecurityPolicyConfiguration;
import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.KnownCvssEntities;
import org.meltelin.core.security.cvss.v3.Cvss3P1;
import org.meltelin.core.security.cvss.v4P0.Cvss4P0;

class VadPriorityScoreSectionTest {

    @Test
    void priorityIsScoredFromTheSelectedVector() {
        // an NVD CVE with a 3.1 and a 4.0 vector; the policy selects the latest version
        final Vulnerability vulnerability = new Vulnerability();
        vulnerability.setId("CVE-2024-0001");
        // This 3.1 vector has only a low confidentiality impact, while the 4.0 vector is high on
        // all three vulnerable-system impacts; the expected 9.3 can only come from the latter.
        vulnerability.getCvssVectors().addCvssVector(new Cvss3P1("CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:U/C:L/I:N/A:N",
                new CvssSource(KnownCvssEntities.NVD, Cvss3P1.class)));
        vulnerability.getCvssVectors().addCvssVector(new Cvss4P0("CVSS:4.0/AV:N/AC:L/AT:N/PR:N/UI:N/VC:H/VI:H/VA:H/SC:N/SI:N/SA:N",
                new CvssSource(KnownCvssEntities.NVD, Cvss4P0.class)));
        final Sheet sheet = new Sheet("CVE-2024-0001");

        // Besides returning the paragraph, createParagraphPriority fills the Priority Score and
        // Priority entries of the sheet's navigation row.
        final String html = new VadPriorityScoreSection()
                .createParagraphPriority(new VulnerabilityAssessmentDashboard(new CentralSecurityPolicyConfiguration()), vulnerability, sheet)
                .generateContent().render();

        assertEquals("9.3", sheet.getNavigationRow().getEntries().get("Priority Score").getContent().render());
        assertEquals("Critical", sheet.getNavigationRow().getEntries().get("Priority").getContent().render());
        assertTrue(html.contains("<b>9.3</b>") && html.contains("Priority: <b>Critical</b>"), html);
        // The link carries the full selected vector after the 4.0 calculator address.
        assertTrue(html.contains("https://www.first.org/cvss/calculator/4.0#CVSS:4.0/AV:N/AC:L/AT:N/PR:N/UI:N/VC:H/VI:H/VA:H/SC:N/SI:N/SA:N"), html);
    }
}
