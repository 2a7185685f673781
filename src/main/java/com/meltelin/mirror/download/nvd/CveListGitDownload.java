/*
 * Mirrors the CVE list by giving the GitRepositoryDownload base class a repository address and a
 * zip archive address of its main branch. Both are looked up through ResourceLocationCveList, so
 * each can be overridden and otherwise falls back to its enum default. It uses the same "cve-list"
 * directory name as CveListDownload.
 */
package com.meltelin.mirror.download.nvd;

import com.meltelin.mirror.download.GitRepositoryDownload;
import com.meltelin.mirror.download.ResourceLocation;
import com.meltelin.mirror.download.documentation.MirrorMetadata;

import java.io.File;
import java.net.URL;

@MirrorMetadata(directoryName = "cve-list", mavenPropertyName = "cveListDownload")
public class CveListGitDownload extends GitRepositoryDownload {

    public CveListGitDownload(File baseMirrorDirectory) {
        super(baseMirrorDirectory, CveListGitDownload.class);
        this.maxAgeBeforeReset = 7257600000L;
    }

    @Override
    public String getRepositoryUrl() {
        return getRemoteResourceLocation(ResourceLocationCveList.GIT_URL);
    }

    @Override
    public URL getZipDownloadUrl() {
        return getRemoteResourceLocationUrl(ResourceLocationCveList.GIT_ZIP_DOWNLOAD_URL);
    }

    public enum ResourceLocationCveList implements ResourceLocation {
        GIT_URL("https://github.com/CVEProject/cvelistV5"),
        GIT_ZIP_DOWNLOAD_URL("https://github.com/CVEProject/cvelistV5/archive/refs/heads/main.zip");

        private final String defaultValue;
        ResourceLocationCveList(final String defaultValue) { this.defaultValue = defaultValue; }

        @Override
        public String getDefault() {
            return defaultValue;
        }
    }

    @Override
    public void setRemoteResourceLocation(String location, String url) {
        // The location name must match a constant exactly (GIT_URL or GIT_ZIP_DOWNLOAD_URL), or
        // valueOf throws IllegalArgumentException.
        super.setRemoteResourceLocation(ResourceLocationCveList.valueOf(location), url);
    }
}
