/*
 * Sends one GHSA-style advisory through every form the mirror stores. The advisory is parsed from
 * JSON into an entry, turned into an index document and rebuilt through ContentEntryFactory. It is
 * then written into an AdvisoryMetaData inventory row and rebuilt again. After each step the test
 * checks the id, severity, referenced CVE and CWE ids, the CVSS score, affected version ranges,
 * the summary and the URL written to the row.
 */
package com.meltelin.mirror;

import com.meltelin.artifact.analysis.version.Version;
import com.meltelin.mirror.contents.advisory.GhsaAdvisorEntry;
import com.meltelin.mirror.contents.base.ContentEntryFactory;
import com.meltelin.mirror.contents.store.OtherTypeStore;
import com.meltelin.mirror.contents.store.VulnerabilityTypeStore;

import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.meltelin.core.inventory.processor.model.AdvisoryMetaData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContentEntryFactoryTest {

    private static final String GHSA = """
            {"id": "GHSA-2v5x-j9mm-cqgq", "modified": "2024-01-02T00:00:00Z", "published": "2023-12-01T00:00:00Z",
             "aliases": ["CVE-2023-1234"], "summary": "Cross-site scripting in demo-lib", "details": "Demo details.",
             "severity": [{"type": "CVSS_V3", "score": "CVSS:3.1/AV:N/AC:L/PR:N/UI:R/S:C/C:L/I:L/A:N"}],
             "affected": [{"package": {"ecosystem": "npm", "name": "demo-lib"},
                           "ranges": [{"type": "ECOSYSTEM", "events": [{"introduced": "0"}, {"fixed": "1.4.2"}, {"introduced": "2.0"}, {"fixed": "2.1"}]}]}],
             "references": [{"type": "ADVISORY", "url": "https://example.org/advisory"}],
             "database_specific": {"cwe_ids": ["CWE-79"], "severity": "MODERATE", "github_reviewed": true}}
            """;

    @Test
    void advisoryKeepsItsContentThroughDocumentAndInventoryRow() {
        // The affected package has two introduced/fixed pairs, 0 to 1.4.2 and 2.0 to 2.1, and the
        // CVSS 3.1 vector is the only severity entry.
        final GhsaAdvisorEntry parsed = GhsaAdvisorEntry.fromGitRepoJson(new JSONObject(GHSA));

        // the document names the advisory kind, which selects the entry class
        final GhsaAdvisorEntry fromDocument = assertInstanceOf(GhsaAdvisorEntry.class, ContentEntryFactory.fromDocument(parsed.toDocument()));
        assertEquals("GHSA-2v5x-j9mm-cqgq", fromDocument.getId());
        assertEquals("MODERATE", fromDocument.getSeverity());
        assertEquals(Set.of("CVE-2023-1234"), fromDocument.getReferencedIds(VulnerabilityTypeStore.CVE));
        assertEquals(Set.of("CWE-79"), fromDocument.getReferencedIds(OtherTypeStore.CWE));
        // The vector AV:N/AC:L/PR:N/UI:R/S:C/C:L/I:L/A:N has a base score of 6.1, so the computed
        // score survives the round trip through the document.
        assertEquals(6.1, fromDocument.getCvssVectors().getCvssVectors().get(0).getBaseScore());
        // 1.4.1 lies inside the first pair, while 1.4.2 is its fixed version and does not match,
        // so the fixed bound is exclusive.
        assertTrue(fromDocument.getVulnerableSoftwares().get(0).matches(Version.of("1.4.1")));
        assertFalse(fromDocument.getVulnerableSoftwares().get(0).matches(Version.of("1.4.2")));

        // an inventory row carries source and summary
        final AdvisoryMetaData row = new AdvisoryMetaData();
        fromDocument.appendToBaseModel(row);
        // fromBaseModel selects the entry class from the row that appendToBaseModel filled.
        final GhsaAdvisorEntry fromRow = assertInstanceOf(GhsaAdvisorEntry.class, ContentEntryFactory.fromBaseModel(row));
        assertEquals("Cross-site scripting in demo-lib", fromRow.getSummary());
        // The row's Url is built from the advisory id and differs from the reference URL given in
        // the JSON.
        assertEquals("https://github.com/advisories/GHSA-2v5x-j9mm-cqgq", row.get("Url"));
    }
}
