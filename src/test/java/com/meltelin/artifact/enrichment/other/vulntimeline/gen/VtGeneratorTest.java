package com.meltelin.artifact.enrichment.other.vulntimeline.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltelin.artifact.analysis.vulnerability.enrichment.InventoryAttribute;
import com.meltelin.artifact.enrichment.other.vulntimeline.data.VtDataSeries;
import com.meltelin.mirror.index.nvd.NvdCpeApiIndex;
import com.meltelin.mirror.index.nvd.NvdCveApiIndex;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.VulnerabilityMetaData;
import org.meltelin.core.inventory.processor.report.configuration.CentralSecurityPolicyConfiguration;

class VtGeneratorTest {

    private static final String CPES = """
            {"products": [
              {"cpe": {"cpeName": "cpe:2.3:a:apache:http_server:2.4.0:*:*:*:*:*:*:*"}},
              {"cpe": {"cpeName": "cpe:2.3:a:apache:http_server:2.4.2:*:*:*:*:*:*:*"}},
              {"cpe": {"cpeName": "cpe:2.3:a:apache:http_server:2.4.10:*:*:*:*:*:*:*"}}]}
            """;

    // CVE-2024-0001 affects 2.4.0 up to (excluding) 2.4.2; CVE-2024-0002 affects 2.4.10 only
    private static final String CVES = """
            {"vulnerabilities": [
              {"cve": {"id": "CVE-2024-0001",
                "metrics": {"cvssMetricV31": [{"cvssData": {"vectorString": "CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:U/C:H/I:H/A:H"}}]},
                "configurations": [{"nodes": [{"operator": "OR", "cpeMatch": [{"vulnerable": true,
                  "criteria": "cpe:2.3:a:apache:http_server:*:*:*:*:*:*:*:*",
                  "versionStartIncluding": "2.4.0", "versionEndExcluding": "2.4.2"}]}]}]}},
              {"cve": {"id": "CVE-2024-0002",
                "metrics": {"cvssMetricV31": [{"cvssData": {"vectorString": "CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:U/C:L/I:N/A:N"}}]},
                "configurations": [{"nodes": [{"operator": "OR", "cpeMatch": [{"vulnerable": true,
                  "criteria": "cpe:2.3:a:apache:http_server:2.4.10:*:*:*:*:*:*:*"}]}]}]}}]}
            """;

    @TempDir
    File mirror;

    @Test
    void timelineListsRelevantVulnerabilitiesPerKnownVersion() throws Exception {
        write(new File(mirror, "download/nvd-cpe/page-0.json"), CPES);
        write(new File(mirror, "download/nvd-cve/page-0.json"), CVES);
        new NvdCpeApiIndex(mirror).createIndex();
        new NvdCveApiIndex(mirror).createIndex();

        final Artifact httpd = new Artifact();
        httpd.setId("httpd-2.4.1");
        httpd.setVersion("2.4.1");
        httpd.set(InventoryAttribute.INITIAL_CPE_URIS, "cpe:2.3:a:apache:http_server:2.4.1:*:*:*:*:*:*:*");
        final Inventory inventory = new Inventory();
        inventory.getArtifacts().add(httpd);
        // only the vulnerability recorded in the inventory is relevant
        final VulnerabilityMetaData recorded = new VulnerabilityMetaData();
        recorded.set(VulnerabilityMetaData.Attribute.NAME, "CVE-2024-0001");
        inventory.getVulnerabilityMetaData(Inventory.DEFAULT_ASSESSMENT_CONTEXT).add(recorded);

        final VtGenerator generator = new VtGenerator(new VtGeneratorConfiguration()
                .setMirrorDirectory(mirror).setVulnerabilityProviders(Set.of("NVD")), new CentralSecurityPolicyConfiguration());
        final List<VtDataSeries> timelines = generator.generateTimelines(inventory);

        assertEquals(1, timelines.size());
        final VtDataSeries timeline = timelines.get(0);
        assertEquals("cpe:2.3:a:apache:http_server:*:*:*:*:*:*:*:*", timeline.getKey());
        assertEquals(List.of("httpd-2.4.1"), timeline.getArtifactIds());
        final Map<String, Map<String, String>> expected = new LinkedHashMap<>();
        expected.put("2.4.0", Map.of("CVE-2024-0001", "Critical"));
        expected.put("2.4.1", Map.of("CVE-2024-0001", "Critical"));
        expected.put("2.4.2", Map.of());
        expected.put("2.4.10", Map.of());
        assertEquals(expected, timeline.getVulnerabilitiesPerVersion());
        assertEquals(List.copyOf(expected.keySet()), List.copyOf(timeline.getVulnerabilitiesPerVersion().keySet()));
    }

    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }
}
