/*
 * Checks that CveListGitDownload still fills its mirror when the Git location cannot be cloned. In
 * that case it takes the repository zip from the second configured location and unpacks the CVE
 * files into the download folder.
 */
package com.meltelin.mirror;

import com.meltelin.mirror.download.nvd.CveListGitDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CveListGitDownloadTest {

    @TempDir
    File tempDir;

    @Test
    void fallsBackToTheRepositoryArchiveWhenGitCannotClone() throws Exception {
        final File archive = new File(tempDir, "main.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            // The entry lies under a top-level cvelistV5-main folder. The final assertion expects
            // the file without that folder, under download/cve-list.
            out.putNextEntry(new ZipEntry("cvelistV5-main/cves/2023/1xxx/CVE-2023-1234.json"));
            out.write("{\"cveMetadata\": {\"cveId\": \"CVE-2023-1234\"}}".getBytes(StandardCharsets.UTF_8));
        }

        final File mirror = new File(tempDir, "mirror");
        final CveListGitDownload download = new CveListGitDownload(mirror);
        // The URI points to a directory that is never created, so cloning fails and the archive
        // route is taken.
        download.setRemoteResourceLocation("GIT_URL", new File(tempDir, "no-repository").toURI().toString());
        download.setRemoteResourceLocation("GIT_ZIP_DOWNLOAD_URL", archive.toURI().toString());
        download.performDownloadIfRequired();

        assertTrue(new File(mirror, "download/cve-list/cves/2023/1xxx/CVE-2023-1234.json").isFile());
    }
}
