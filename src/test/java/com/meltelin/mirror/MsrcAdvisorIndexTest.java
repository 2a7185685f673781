/*
 * Builds an NVD index and then a CVRF advisory index inside a temporary mirror, and checks how
 * advisory entries relate to NVD. The NVD index is created first, because an advisory counts as an
 * NVD equivalent only when its content adds nothing beyond the NVD description. Two monthly files
 * list the same CVE, and the test checks that they merge into one entry keeping notes from both
 * months.
 */
package com.meltelin.mirror;

import com.meltelin.mirror.contents.advisory.MsrcAdvisorEntry;
import com.meltelin.mirror.contents.base.DescriptionParagraph;
import com.meltelin.mirror.index.advisor.MsrcAdvisorIndex;
import com.meltelin.mirror.index.nvd.NvdCveApiIndex;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MsrcAdvisorIndexTest {

    private static final String NVD_PAGE = """
            {"vulnerabilities": [
              {"cve": {"id": "CVE-2023-21549", "descriptions": [{"lang": "en", "value": "Windows SMB Witness Service Elevation of Privilege Vulnerability"}]}},
              {"cve": {"id": "CVE-2023-21550", "descriptions": [{"lang": "en", "value": "A spoofing issue in Exchange."}]}}]}
            """;

    /**
     * The %s placeholder receives one month's vulnerability elements through String.format, inside
     * the CVRF and vuln namespaces.
     */
    private static final String CVRF = """
            <cvrfdoc xmlns="http://www.icasi.org/CVRF/schema/cvrf/1.1" xmlns:vuln="http://www.icasi.org/CVRF/schema/vuln/1.1">
              %s
            </cvrfdoc>
            """;

    /**
     * CVE-2023-21549 has a title equal to its NVD description, only Tag and CNA notes, a CVSS
     * vector and a revision date. CVE-2023-21550 has a title that differs from its NVD text.
     */
    private static final String JANUARY = """
            <vuln:Vulnerability>
              <vuln:Title>Windows SMB Witness Service Elevation of Privilege Vulnerability</vuln:Title>
              <vuln:Notes><vuln:Note Title="Windows SMB" Type="Tag"/><vuln:Note Title="Microsoft" Type="CNA"/></vuln:Notes>
              <vuln:CVE>CVE-2023-21549</vuln:CVE>
              <vuln:CVSSScoreSets><vuln:ScoreSet><vuln:Vector>CVSS:3.1/AV:N/AC:L/PR:L/UI:N/S:U/C:H/I:H/A:H</vuln:Vector></vuln:ScoreSet></vuln:CVSSScoreSets>
              <vuln:RevisionHistory><vuln:Revision><Date>2023-01-10T08:00:00</Date></vuln:Revision></vuln:RevisionHistory>
            </vuln:Vulnerability>
            <vuln:Vulnerability>
              <vuln:Title>Microsoft Exchange Server Spoofing Vulnerability</vuln:Title>
              <vuln:Notes><vuln:Note Title="Exchange" Type="Tag"/></vuln:Notes>
              <vuln:CVE>CVE-2023-21550</vuln:CVE>
            </vuln:Vulnerability>
            """;

    /**
     * The February file repeats CVE-2023-21550 and adds an FAQ note that has body text.
     */
    private static final String FEBRUARY = """
            <vuln:Vulnerability>
              <vuln:Title>Microsoft Exchange Server Spoofing Vulnerability</vuln:Title>
              <vuln:Notes><vuln:Note Title="FAQ" Type="FAQ">Is the server affected?</vuln:Note></vuln:Notes>
              <vuln:CVE>CVE-2023-21550</vuln:CVE>
            </vuln:Vulnerability>
            """;

    @TempDir
    File mirror;

    @Test
    void indexesAdvisoriesAndMarksNvdEquivalents() throws Exception {
        // Files go into the download layout inside the mirror: an NVD page file and one XML file
        // per month.
        write(new File(mirror, "download/nvd-cve/page-0.json"), NVD_PAGE);
        write(new File(mirror, "download/msrc/2023-Jan.xml"), String.format(CVRF, JANUARY));
        write(new File(mirror, "download/msrc/2023-Feb.xml"), String.format(CVRF, FEBRUARY));

        new NvdCveApiIndex(mirror).createIndex();
        final MsrcAdvisorIndex index = new MsrcAdvisorIndex(mirror);
        index.createIndex();

        // title equals the NVD description and only tag/CNA notes: nothing beyond NVD
        final MsrcAdvisorEntry equivalent = index.findDocumentById("CVE-2023-21549", MsrcAdvisorEntry::fromDocument);
        assertEquals("CVE-2023-21549", equivalent.getNvdEquivalent());
        // The vector with PR:L scores 8.8.
        assertEquals(8.8, equivalent.getCvssVectors().getCvssVectors().get(0).getBaseScore());
        // The revision timestamp carries no zone. It becomes createDate in epoch milliseconds,
        // read as UTC.
        assertEquals(1673337600000L, equivalent.toJson().getLong("createDate"));

        // listed in two months: the February entry absorbed the January one, the FAQ adds content
        final MsrcAdvisorEntry merged = index.findDocumentById("CVE-2023-21550", MsrcAdvisorEntry::fromDocument);
        // Each header joins the note type and title. The Tag note from January and the FAQ note
        // from February both appear, so the merged entry keeps notes from both files.
        assertEquals(Set.of("FAQ: FAQ", "Tag: Exchange"), merged.getDescription().stream().map(DescriptionParagraph::getHeader).collect(Collectors.toSet()));
        // The title differs from the NVD description and the FAQ adds content, so no NVD
        // equivalent is set.
        assertNull(merged.getNvdEquivalent());
    }

    private static void write(File file, String content) throws Exception {
        // mkdirs creates the nested download folders; its boolean result is not checked, because
        // writeString throws if the folder is still missing.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }
}
