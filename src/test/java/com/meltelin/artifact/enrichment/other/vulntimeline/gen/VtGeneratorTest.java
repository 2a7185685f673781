/*
 * Writes NVD CPE and CVE pages and an OSV advisory into a temporary mirror and indexes them. It
 * then builds an inventory with an httpd artifact identified by CPE and a jackson-databind
 * artifact identified by purl, and records both CVEs as relevant. VtGenerator must produce two
 * series: one keyed by the CVE's CPE criteria and one keyed by the purl without its version. Each
 * series maps versions, in version order, to the relevant CVEs and their severities.
 */
package com.meltelin.artifact.enrichment.other.vulntimeline.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltelin.artifact.analysis.vulnerability.enrichment.InventoryAttribute;
import com.meltelin.artifact.enrichment.other.vulntimeline.data.VtDataSeries;
import com.meltelin.mirror.index.advisor.OsvAdvisorIndex;
import com.meltelin.mirror.index.nvd.NvdCpeApiIndex;
import com.meltelin.mirror.index.nvd.NvdCveApiIndex;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.VulnerabilityMetaData;
import org.meltelin.core.inventory.processor.report.configuration.CentralSecurityPolicyConfiguration;

class VtGeneratorTest {

    /**
     * The known http_server versions are 2.4.0, 2.4.2 and 2.4.10; 2.4.1 is not among them.
     */
    private static final String CPES = """
            {"products": [
              {"cpe": {"cpeName": "cpe:2.3:a:apache:http_server:2.4.0:*:*:*:*:*:*:*"}},
              {"cpe": {"cpeName": "cpe:2.3:a:apache:http_server:2.4.2:*:*:*:*:*:*:*"}},
              {"cpe": {"cpeName": "cpe:2.3:a:apache:http_server:2.4.10:*:*:*:*:*:*:*"}}]}
            """;

    // CVE-2024-0001 affects 2.4.0 up to (excluding) 2.4.2, rated by a 3.1 and a 4.0 vector;
    // CVE-2024-0002 affects 2.4.10 only
    private static final String CVES = """
            {"vulnerabilities": [
              {"cve": {"id": "CVE-2024-0001",
                "metrics": {"cvssMetricV31": [{"cvssData": {"vectorString": "CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:U/C:L/I:N/A:N"}}],
                            "cvssMetricV40": [{"cvssData": {"vectorString": "CVSS:4.0/AV:N/AC:L/AT:N/PR:N/UI:N/VC:H/VI:H/VA:H/SC:N/SI:N/SA:N"}}]},
                "configurations": [{"nodes": [{"operator": "OR", "cpeMatch": [{"vulnerable": true,
                  "criteria": "cpe:2.3:a:apache:http_server:*:*:*:*:*:*:*:*",
                  "versionStartIncluding": "2.4.0", "versionEndExcluding": "2.4.2"}]}]}]}},
              {"cve": {"id": "CVE-2024-0002",
                "metrics": {"cvssMetricV31": [{"cvssData": {"vectorString": "CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:U/C:L/I:N/A:N"}}]},
                "configurations": [{"nodes": [{"operator": "OR", "cpeMatch": [{"vulnerable": true,
                  "criteria": "cpe:2.3:a:apache:http_server:2.4.10:*:*:*:*:*:*:*"}]}]}]}}]}
            """;

    // the OSV advisory of CVE-2024-0002 for jackson-databind: [2.9.0, 2.9.10) and [2.10.0, 2.10.1)
    private static final String OSV = """
            {"id": "GHSA-demo-0002", "aliases": ["CVE-2024-0002"],
             "affected": [{"package": {"ecosystem": "Maven", "name": "com.fasterxml.jackson.core:jackson-databind"},
               "ranges": [{"type": "ECOSYSTEM", "events": [{"introduced": "2.9.0"}, {"fixed": "2.9.10"}, {"introduced": "2.10.0"}, {"fixed": "2.10.1"}]}]}]}
            """;

    @TempDir
    File mirror;

    @Test
    void timelinesListRelevantVulnerabilitiesPerKnownVersion() throws Exception {
        // Each source gets a single page under download/, and the three indexes are built from
        // those files.
        write(new File(mirror, "download/nvd-cpe/page-0.json"), CPES);
        write(new File(mirror, "download/nvd-cve/page-0.json"), CVES);
        write(new File(mirror, "download/osv/Maven/GHSA-demo-0002.json"), OSV);
        new NvdCpeApiIndex(mirror).createIndex();
        new NvdCveApiIndex(mirror).createIndex();
        new OsvAdvisorIndex(mirror).createIndex();

        final Artifact httpd = new Artifact();
        httpd.setId("httpd-2.4.1");
        httpd.setVersion("2.4.1");
        // The artifact's version 2.4.1 is in no CPE record, yet it must appear in the timeline, so
        // the artifact's own version is added.
        httpd.set(InventoryAttribute.INITIAL_CPE_URIS, "cpe:2.3:a:apache:http_server:2.4.1:*:*:*:*:*:*:*");
        final Artifact databind = new Artifact();
        databind.setId("jackson-databind-2.9.8.jar");
        databind.setVersion("2.9.8");
        databind.set(Artifact.Attribute.PURL, "pkg:maven/com.fasterxml.jackson.core/jackson-databind@2.9.8");
        final Inventory inventory = new Inventory();
        inventory.getArtifacts().add(httpd);
        inventory.getArtifacts().add(databind);
        // only the vulnerabilities recorded in the inventory are relevant
        for (String id : List.of("CVE-2024-0001", "CVE-2024-0002")) {
            final VulnerabilityMetaData recorded = new VulnerabilityMetaData();
            recorded.set(VulnerabilityMetaData.Attribute.NAME, id);
            inventory.getVulnerabilityMetaData(Inventory.DEFAULT_ASSESSMENT_CONTEXT).add(recorded);
        }

        // Only the mirror directory is configured, together with a default security policy.
        final List<VtDataSeries> timelines = new VtGenerator(new VtGeneratorConfiguration().setMirrorDirectory(mirror),
                new CentralSecurityPolicyConfiguration()).generateTimelines(inventory);

        assertEquals(2, timelines.size());
        // CPE series: 2.4.0 and 2.4.1 fall in [2.4.0, 2.4.2) and get CVE-2024-0001, rated Critical
        // from its 4.0 score of 9.3. 2.4.2 is the excluded end and stays empty. 2.4.10 matches
        // CVE-2024-0002 exactly, rated Medium from its only (3.1) vector. 2.4.10 after 2.4.2 shows
        // numeric rather than text ordering.
        final VtDataSeries cpeTimeline = timelines.get(0);
        assertEquals("cpe:2.3:a:apache:http_server:*:*:*:*:*:*:*:*", cpeTimeline.getKey());
        assertEquals(List.of("httpd-2.4.1"), cpeTimeline.getArtifactIds());
        // versions in order; CVE-2024-0001 is rated by its 4.0 vector (9.3)
        assertEquals("{2.4.0={CVE-2024-0001=Critical}, 2.4.1={CVE-2024-0001=Critical}, 2.4.2={}, 2.4.10={CVE-2024-0002=Medium}}",
                cpeTimeline.getVulnerabilitiesPerVersion().toString());

        // the purl timeline checks the artifact's own version and the bounds of the advisory's ranges
        final VtDataSeries purlTimeline = timelines.get(1);
        // The series key is the purl without its @version part.
        assertEquals("pkg:maven/com.fasterxml.jackson.core/jackson-databind", purlTimeline.getKey());
        assertEquals(List.of("jackson-databind-2.9.8.jar"), purlTimeline.getArtifactIds());
        // 2.9.0 and 2.10.0 are introduced bounds, and 2.9.8 is the artifact's version inside
        // [2.9.0, 2.9.10), so these get CVE-2024-0002 (Medium). The fixed bounds 2.9.10 and 2.10.1
        // stay empty.
        assertEquals("{2.9.0={CVE-2024-0002=Medium}, 2.9.8={CVE-2024-0002=Medium}, 2.9.10={}, 2.10.0={CVE-2024-0002=Medium}, 2.10.1={}}",
                purlTimeline.getVulnerabilitiesPerVersion().toString());
    }

    /**
     * Parent directories are created first, since the download subfolders do not exist yet.
     */
    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }
}
