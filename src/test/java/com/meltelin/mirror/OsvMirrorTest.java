/*
 * Runs the OSV path end to end against a local file tree laid out like the remote storage.
 * OsvDownload reads the ecosystem list, then fetches each ecosystem's metadata and zip.
 * OsvAdvisorIndex then indexes the mirror, and OsvAdvisorIndexQuery finds the advisory from a
 * Maven package URL. The test checks that the info property of updated ecosystems names only
 * Maven. It also rebuilds the found document into an OsvAdvisorEntry and checks its ids, score and
 * version ranges.
 */
package com.meltelin.mirror;

import com.github.packageurl.PackageURL;
import com.meltelin.artifact.analysis.version.Version;
import com.meltelin.mirror.contents.advisory.OsvAdvisorEntry;
import com.meltelin.mirror.contents.base.ContentEntryFactory;
import com.meltelin.mirror.contents.store.ThreatTypeStore;
import com.meltelin.mirror.contents.store.VulnerabilityTypeStore;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareConfiguration;
import com.meltelin.mirror.download.PropertyFiles;
import com.meltelin.mirror.download.advisor.OsvDownload;
import com.meltelin.mirror.index.advisor.OsvAdvisorIndex;
import com.meltelin.mirror.query.OsvAdvisorIndexQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.document.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OsvMirrorTest {

    /**
     * The ECOSYSTEM range holds two introduced/fixed pairs, 1.0 to 1.2 and 2.0 to 2.5; the GIT
     * range is given in commit hashes.
     */
    private static final String ADVISORY = """
            {"id": "GHSA-2v5x-j9mm-cqgq", "modified": "2024-01-02T00:00:00Z", "published": "2023-12-01T00:00:00Z",
             "aliases": ["CVE-2023-1234"], "summary": "Code injection in demo-lib", "details": "Demo details.",
             "severity": [{"type": "CVSS_V3", "score": "CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:U/C:H/I:H/A:H"}],
             "affected": [{"package": {"ecosystem": "Maven", "name": "org.demo:demo-lib"},
                           "ranges": [{"type": "ECOSYSTEM", "events": [{"introduced": "1.0"}, {"fixed": "1.2"}, {"introduced": "2.0"}, {"fixed": "2.5"}]},
                                      {"type": "GIT", "events": [{"introduced": "0"}, {"fixed": "8d65ea1"}]}]}],
             "database_specific": {"cwe_ids": ["CWE-94"], "severity": "CRITICAL", "github_reviewed": true}}
            """;

    @TempDir
    File tempDir;

    @Test
    void downloadsIndexesAndFindsAdvisoryByPackage() throws Exception {
        // a local copy of the OSV storage layout: ecosystem list, zip metadata and the zip itself
        final File remote = new File(tempDir, "remote");
        // PyPI is listed with metadata but its zip is missing: its download fails
        write(new File(remote, "ecosystems.txt"), "Maven\nPyPI\n");
        // Each metadata file holds JSON with an update time and a generation number. It sits at
        // the path that the metadata pattern yields for the ecosystem and the file name all.zip.
        write(new File(remote, "meta/Maven/all.zip"), "{\"updated\": \"2024-01-02T00:00:00Z\", \"generation\": \"7\"}");
        write(new File(remote, "meta/PyPI/all.zip"), "{\"updated\": \"2024-01-03T00:00:00Z\", \"generation\": \"8\"}");
        final File zip = new File(remote, "data/Maven/all.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("GHSA-2v5x-j9mm-cqgq.json"));
            out.write(ADVISORY.getBytes(StandardCharsets.UTF_8));
        }

        final File mirror = new File(tempDir, "mirror");
        final OsvDownload download = new OsvDownload(mirror);
        final String base = remote.toURI().toString();
        download.setRemoteResourceLocation("ECOSYSTEMS_URL", base + "ecosystems.txt");
        // The two %s slots take the ecosystem and the file name, and %%2F becomes a literal %2F.
        // For Maven this gives meta/Maven%2Fall.zip, which decodes as a file URI to
        // meta/Maven/all.zip, the file written above.
        download.setRemoteResourceLocation("INDIVIDUAL_FILE_METADATA", base + "meta/%s%%2F%s");
        // The third slot takes the generation from the metadata. For Maven this gives
        // data/Maven%2Fall.zip?generation=7&alt=media, whose path decodes to the zip written
        // above.
        download.setRemoteResourceLocation("DOWNLOAD_FILE", base + "data/%s%%2F%s?generation=%s&alt=media");
        download.performDownloadIfRequired();
        // only the downloaded ecosystem counts as up to date
        final String updated = new PropertyFiles().getString(download.getStorageDirectory(), "info", "osv-last-updated").orElseThrow();
        // The stored value doubles as the failure message, so a failure shows which ecosystems
        // were recorded.
        assertTrue(updated.contains("Maven") && !updated.contains("PyPI"), updated);

        new OsvAdvisorIndex(mirror).createIndex();

        // The purl names demo-lib at 1.0, the first introduced version of the ECOSYSTEM range.
        final OsvAdvisorIndexQuery.OsvSearch search = OsvAdvisorIndexQuery.OsvSearch.fromPurl(new PackageURL("pkg:maven/org.demo/demo-lib@1.0"));
        final List<Document> documents = new OsvAdvisorIndexQuery(mirror).getIndex().findDocuments(search.createIndexSearcher());
        assertEquals(1, documents.size());

        final OsvAdvisorEntry entry = (OsvAdvisorEntry) ContentEntryFactory.fromDocument(documents.get(0));
        assertEquals("GHSA-2v5x-j9mm-cqgq", entry.getId());
        assertEquals("Maven", entry.getOriginEcosystem());
        assertEquals(Set.of("CVE-2023-1234"), entry.getReferencedIds(VulnerabilityTypeStore.CVE));
        // The CWE id is looked up through ThreatTypeStore here, whereas ContentEntryFactoryTest
        // uses OtherTypeStore.
        assertEquals(Set.of("CWE-94"), entry.getReferencedIds(ThreatTypeStore.CWE));
        assertEquals(9.8, entry.getCvssVectors().getCvssVectors().get(0).getBaseScore());

        final VulnerableSoftwareConfiguration configuration = entry.getVulnerableSoftwareConfigurations().get(0);
        assertTrue(search.matchesPurl(configuration));
        // both introduced/fixed pairs are kept; the GIT range of commit hashes is no version range
        assertTrue(configuration.matchesVersion(Version.of("1.1")));
        assertFalse(configuration.matchesVersion(Version.of("1.3")));
        assertTrue(configuration.matchesVersion(Version.of("2.4")));
        assertFalse(configuration.matchesVersion(Version.of("2.5")));
    }

    private static void write(File file, String content) throws Exception {
        // Creates the missing parent folders so the nested remote layout can be written; the
        // result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }
}
