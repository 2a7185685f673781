package com.meltelin.artifact.enrichment.other.vad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltelin.artifact.analysis.dashboard.Sheet;
import com.meltelin.mirror.contents.eol.EolCycle;
import com.meltelin.mirror.contents.eol.export.CycleStateExtendedSupportInformationNotPresent;
import com.meltelin.mirror.contents.eol.export.CycleStateScenario;
import com.meltelin.mirror.contents.eol.export.ExportedCycleState;
import com.meltelin.mirror.contents.kev.KevData;
import com.meltelin.mirror.contents.vulnerability.Vulnerability;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.meltelin.core.inventory.processor.report.configuration.CentralSecurityPolicyConfiguration;
import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.KnownCvssEntities;
import org.meltelin.core.security.cvss.v3.Cvss3P1;

class VadPriorityScoreSectionTest {

    @Test
    void priorityScoreAddsKevAndEolToCvssBase() {
        final Vulnerability vulnerability = new Vulnerability();
        vulnerability.setId("CVE-2024-0001");
        vulnerability.getCvssVectors().addCvssVector(new Cvss3P1("CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:U/C:L/I:N/A:N",
                new CvssSource(KnownCvssEntities.NVD, Cvss3P1.class)));
        vulnerability.setKevData(new KevData().setVendor("Example").setProduct("Server"));
        vulnerability.setEolData(List.of(new ExportedCycleState()
                .setCycle(new EolCycle().setProduct("spring-boot").setCycle("2.7"))
                .setCycleStateScenario(CycleStateScenario.EXTENDED_SUPPORT_NOT_PRESENT)
                .setCycleStateExtendedSupportInformationNotPresent(CycleStateExtendedSupportInformationNotPresent.SUPPORT_EXPIRED)
                .setSupportMillis(-400L * 24 * 60 * 60 * 1000)));
        final Sheet sheet = new Sheet("CVE-2024-0001");

        final String html = new VadPriorityScoreSection()
                .createParagraphPriority(new VulnerabilityAssessmentDashboard(new CentralSecurityPolicyConfiguration()), vulnerability, sheet)
                .generateContent().render();

        // CVSS 5.3 + KEV 2 + expired support 1
        assertEquals("8.3", sheet.getNavigationRow().getEntries().get("Priority Score").getContent().render());
        assertEquals("High", sheet.getNavigationRow().getEntries().get("Priority").getContent().render());
        assertTrue(html.contains(">5.3</td>"), html);
        assertTrue(html.contains("+2.0") && html.contains("+1.0"), html);
        assertTrue(html.contains("https://www.first.org/cvss/calculator/3.1#CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:U/C:L/I:N/A:N"), html);
        assertTrue(html.contains("is no longer supported by it&#x27;s vendor"), html);
        assertTrue(html.contains("1 year ago"), html);
    }
}
