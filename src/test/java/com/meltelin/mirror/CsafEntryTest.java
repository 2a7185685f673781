/*
 * Tests CsafEntry on two CSAF documents, each written to a temporary file before parsing. The
 * first has a product tree, a version-range product, a fixed product and a CVSS score. The test
 * checks the extracted per-vulnerability entry, its products grouped by status, and the CVSS
 * attributes that toCsafJson adds. The second document has no product tree and refers to product
 * groups. For it the test checks that nothing is extracted and that every group_ids list survives
 * the write back.
 */
package com.meltelin.mirror;

import com.meltelin.artifact.analysis.version.Version;
import com.meltelin.mirror.contents.csaf.CsafEntry;
import com.meltelin.mirror.contents.csaf.CsafProductIdentificationHelper;
import com.meltelin.mirror.contents.csaf.CsafVulnerabilityEntry;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareVersionRange;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CsafEntryTest {

    /**
     * Product DS-2.x has the vers range >=2.0|<2.4 and product DS-2.4 has the exact version 2.4,
     * both under vendor and product-name branches. The vulnerability lists DS-2.x as known
     * affected and DS-2.4 as fixed, and gives a score for DS-2.x only.
     */
    private static final String CSAF = """
            {"document": {"category": "csaf_security_advisory", "csaf_version": "2.0", "title": "Demo advisory",
               "publisher": {"category": "vendor", "name": "Demo Vendor", "namespace": "https://vendor.example"},
               "tracking": {"id": "DEMO-2024-001", "status": "final", "version": "1"}},
             "product_tree": {"branches": [{"category": "vendor", "name": "Demo Vendor", "branches": [
               {"category": "product_name", "name": "Demo Server", "branches": [
                 {"category": "product_version_range", "name": "vers:generic/>=2.0|<2.4",
                  "product": {"product_id": "DS-2.x", "name": "Demo Server 2.0 - 2.3",
                              "product_identification_helper": {"cpe": "cpe:2.3:a:demo:demo_server:*:*:*:*:*:*:*:*"}}},
                 {"category": "product_version", "name": "2.4",
                  "product": {"product_id": "DS-2.4", "name": "Demo Server 2.4",
                              "product_identification_helper": {"cpe": "cpe:2.3:a:demo:demo_server:2.4:*:*:*:*:*:*:*"}}}]}]}]},
             "vulnerabilities": [{"cve": "CVE-2024-0001",
               "product_status": {"known_affected": ["DS-2.x"], "fixed": ["DS-2.4"]},
               "scores": [{"products": ["DS-2.x"],
                           "cvss_v3": {"version": "3.1", "vectorString": "CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:U/C:H/I:H/A:H"}}]}]}
            """;

    // product_tree is optional; remediations, threats and flags refer to product groups by group_ids
    private static final String CSAF_WITHOUT_PRODUCT_TREE = """
            {"document": {"category": "csaf_base", "csaf_version": "2.0", "title": "Demo notice",
               "publisher": {"category": "vendor", "name": "Demo Vendor", "namespace": "https://vendor.example"},
               "tracking": {"id": "DEMO-2024-002", "status": "final", "version": "1"}},
             "vulnerabilities": [{"cve": "CVE-2024-0002",
               "remediations": [{"category": "vendor_fix", "details": "Update.", "group_ids": ["G1"]}],
               "threats": [{"category": "impact", "details": "Denial of service.", "group_ids": ["G1"]}],
               "flags": [{"label": "component_not_present", "group_ids": ["G1"]}]}]}
            """;

    /**
     * JUnit injects a new temporary directory for each test method and deletes it afterwards.
     */
    @TempDir
    File tempDir;

    @Test
    void parsesProductsPerStatusAndScores() throws Exception {
        final File file = new File(tempDir, "demo-2024-001.json");
        Files.writeString(file.toPath(), CSAF);

        // fromCsafJson parses the written file, and extractVulnSpecificEntries gives here one
        // entry for the single vulnerability. The entry takes the tracking id as its id and the
        // publisher namespace as its source.
        final CsafEntry csaf = CsafEntry.fromCsafJson(file);
        final List<CsafVulnerabilityEntry> entries = csaf.extractVulnSpecificEntries();

        assertEquals(1, entries.size());
        final CsafVulnerabilityEntry entry = entries.get(0);
        assertEquals("DEMO-2024-001", entry.getId());
        assertEquals("https://vendor.example", entry.getSource());
        assertEquals("CVE-2024-0001", entry.getVulnerability());

        // the version range branch yields a range, the fixed product its CPE version
        final Map<CsafEntry.Vulnerability.Status, Set<CsafProductIdentificationHelper>> products = entry.getRelatedProducts();
        // The known-affected product DS-2.x has its vers string turned into a range, so 2.3.1
        // matches and the exclusive upper bound 2.4 does not.
        final VulnerableSoftwareVersionRange affected = products.get(CsafEntry.Vulnerability.Status.KNOWN_AFFECTED)
                .iterator().next().getVersVulnerableSoftwareVersionRange().getRanges().get(0);
        assertTrue(affected.matches(Version.of("2.3.1")));
        assertFalse(affected.matches(Version.of("2.4")));
        final CsafProductIdentificationHelper fixed = products.get(CsafEntry.Vulnerability.Status.FIXED).iterator().next();
        assertEquals("DS-2.4", fixed.getProductId());
        // The fixed product has no range; the version 2.4 from its CPE appears as an enumerated
        // version mapped to true.
        final Map.Entry<Version, Boolean> fixedVersion = fixed.getVersVulnerableSoftwareVersionRange().getEnumeratedVersions().entrySet().iterator().next();
        assertEquals("2.4", fixedVersion.getKey().getVersion());
        assertTrue(fixedVersion.getValue());

        // written back with the scored CVSS attributes
        final JSONObject cvss = csaf.toCsafJson().getJSONArray("vulnerabilities").getJSONObject(0)
                .getJSONArray("scores").getJSONObject(0).getJSONObject("cvss_v3");
        // The input gives only the vector string. Written back, the score also carries the
        // computed values: AV:N/AC:L/PR:N/UI:N/S:U/C:H/I:H/A:H gives 9.8 and CRITICAL, and AV:N is
        // written as NETWORK.
        assertEquals(9.8, cvss.getDouble("baseScore"));
        assertEquals("CRITICAL", cvss.getString("baseSeverity"));
        assertEquals("NETWORK", cvss.getString("attackVector"));
    }

    @Test
    void documentWithoutProductTreeKeepsItsGroupIds() throws Exception {
        final File file = new File(tempDir, "demo-2024-002.json");
        Files.writeString(file.toPath(), CSAF_WITHOUT_PRODUCT_TREE);

        final CsafEntry csaf = CsafEntry.fromCsafJson(file);

        // No entries are extracted, although the document lists a vulnerability.
        assertEquals(List.of(), csaf.extractVulnSpecificEntries());
        final JSONObject vulnerability = csaf.toCsafJson().getJSONArray("vulnerabilities").getJSONObject(0);
        // Each of the three parts must still carry the group id G1 after the write back; the part
        // name serves as the assertion message.
        for (String part : List.of("remediations", "threats", "flags")) {
            assertEquals(List.of("G1"), vulnerability.getJSONArray(part).getJSONObject(0).getJSONArray("group_ids").toList(), part);
        }
    }
}
