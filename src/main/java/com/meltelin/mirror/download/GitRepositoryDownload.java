/*
 * Mirrors a git repository into the storage directory. When no .git folder exists or the last
 * clone is older than maxAgeBeforeReset (default 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms), the
 * directory is cleared and cloned; otherwise it is pulled. If git throws IOException or
 * IllegalStateException, the directory is cleared and the zip archive is fetched and unpacked in
 * its place. additionalIsDownloadRequired returns true, so the once-a-day check in Download never
 * skips a run.
 */
package com.meltelin.mirror.download;

import com.meltelin.artifact.analysis.utils.ArchiveUtils;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.GitAccess;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mirrors a git repository: cloned on first use and after {@link #maxAgeBeforeReset} milliseconds,
 * pulled otherwise. Without a working git the repository's zip archive is downloaded instead.
 */
public abstract class GitRepositoryDownload extends Download {

    private static final Logger log = LoggerFactory.getLogger(GitRepositoryDownload.class);

    private static final String LAST_RESET_KEY = "git-last-reset";

    /**
     * Age of a clone after which it is removed and cloned anew, in milliseconds.
     */
    protected long maxAgeBeforeReset = 7L * 24 * 60 * 60 * 1000;

    private final GitAccess gitAccess = new GitAccess();

    protected GitRepositoryDownload(File baseMirrorDirectory, Class<? extends Download> downloadClass) {
        super(baseMirrorDirectory, downloadClass);
    }

    public abstract String getRepositoryUrl();

    public abstract URL getZipDownloadUrl();

    @Override
    protected void performDownload() {
        final long lastReset = propertyFiles.getString(storageDirectory, "info", LAST_RESET_KEY).map(Long::parseLong).orElse(0L);
        // A missing reset key reads as 0, so the age check alone forces a clone on first run, as
        // does a missing .git folder.
        final boolean reset = !new File(storageDirectory, ".git").isDirectory() || System.currentTimeMillis() - lastReset > maxAgeBeforeReset;
        try {
            if (!reset) {
                gitAccess.pull(storageDirectory);
                // The return skips the reset stamp, so reset age keeps counting from the last
                // clone rather than the last pull.
                return;
            }
            clearDownload();
            gitAccess.cloneRemote(storageDirectory, getRepositoryUrl(), null);
        } catch (IOException | IllegalStateException e) {
            // Failures while fetching or unpacking the archive are not caught here and propagate
            // to the caller.
            log.warn("Git access to [{}] failed ({}), downloading the archive instead", getRepositoryUrl(), e.getMessage());
            clearDownload();
            downloadArchive();
        }
        // After an archive download there is no .git folder, so the next run clones again
        // regardless of this stamp.
        propertyFiles.set(storageDirectory, "info", LAST_RESET_KEY, System.currentTimeMillis());
    }

    /**
     * Unpacks the archive's single top folder (for example {@code cvelistV5-main}) into the storage
     * directory.
     */
    private void downloadArchive() {
        final File archive = new File(storageDirectory, "repository.zip");
        final File unpacked = new File(storageDirectory, "repository_unpack");
        downloader.fetchResponseBodyFromUrlToFile(getZipDownloadUrl(), archive);
        final List<String> issues = new ArrayList<>();
        // Unpacking counts as failed when it returns false or reports any issue.
        if (!ArchiveUtils.unpackIfPossible(archive, unpacked, issues) || !issues.isEmpty()) {
            throw new IllegalStateException("Cannot unpack " + archive + ": " + issues);
        }
        try {
            final File[] top = unpacked.listFiles();
            // A single top-level folder, such as cvelistV5-main, becomes the root; otherwise the
            // entries of the unpack folder itself are moved.
            final File root = top != null && top.length == 1 && top[0].isDirectory() ? top[0] : unpacked;
            final File[] entries = root.listFiles();
            if (entries != null) {
                for (File entry : entries) {
                    if (entry.isDirectory()) {
                        FileUtils.moveDirectory(entry, new File(storageDirectory, entry.getName()));
                    } else {
                        FileUtils.moveFile(entry, new File(storageDirectory, entry.getName()));
                    }
                }
            }
            FileUtils.deleteDirectory(unpacked);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot move the unpacked repository into " + storageDirectory, e);
        }
        FileUtils.deleteQuietly(archive);
    }

    /**
     * A repository is always brought up to date.
     */
    @Override
    protected boolean additionalIsDownloadRequired() {
        return true;
    }
}
