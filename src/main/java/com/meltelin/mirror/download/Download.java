package com.meltelin.mirror.download;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.mirror.concurrency.ScheduledDelayedThreadPoolExecutor;
import com.meltelin.mirror.download.documentation.MirrorMetadata;
import com.meltelin.mirror.stats.StatisticBlock;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A download of mirror data into {@code <mirror>/download/<directoryName>} (the directory name
 * comes from the class's {@link MirrorMetadata}). The remote locations can be reconfigured, for
 * example to local {@code file:} URLs.
 */
public abstract class Download {

    private static final Logger log = LoggerFactory.getLogger(Download.class);

    /**
     * Stored in <storage>/info.properties as milliseconds since the epoch. clearDownload removes
     * it.
     */
    private static final String LAST_DOWNLOAD_KEY = "last-download";

    /**
     * A download older than this is repeated, whatever the download itself says.
     */
    private static final long MAX_DOWNLOAD_AGE = 24L * 60 * 60 * 1000;

    protected final File storageDirectory;
    protected final PropertyFiles propertyFiles = new PropertyFiles();
    protected final UrlDownloader downloader = new UrlDownloader();
    protected final ScheduledDelayedThreadPoolExecutor executor = new ScheduledDelayedThreadPoolExecutor(1, 0);

    private final Map<ResourceLocation, String> remoteResourceLocations = new HashMap<>();

    protected Download(File baseMirrorDirectory, Class<? extends Download> downloadClass) {
        final MirrorMetadata metadata = downloadClass.getAnnotation(MirrorMetadata.class);
        // Checked at construction, so a subclass without the annotation fails at once rather than
        // at its first download.
        if (metadata == null) {
            throw new IllegalStateException(downloadClass.getName() + " has no @MirrorMetadata");
        }
        // Example: base "/m" and directoryName "cwe" give "/m/download/cwe".
        this.storageDirectory = new File(new File(baseMirrorDirectory, "download"), metadata.directoryName());
    }

    public File getStorageDirectory() {
        return storageDirectory;
    }

    /**
     * Downloads when nothing was downloaded yet, the last download is older than a day or the
     * download says it is required.
     */
    public void performDownloadIfRequired() {
        // A missing timestamp reads as 0, so the first run always downloads. A non-numeric one
        // throws NumberFormatException.
        final long lastDownload = propertyFiles.getString(storageDirectory, "info", LAST_DOWNLOAD_KEY).map(Long::parseLong).orElse(0L);
        // The limit is 24 * 60 * 60 * 1000 = 86,400,000 ms. additionalIsDownloadRequired is asked
        // only when the last download is younger than that. A clock set back gives a negative age,
        // which counts as fresh.
        if (System.currentTimeMillis() - lastDownload < MAX_DOWNLOAD_AGE && !additionalIsDownloadRequired()) {
            log.info("Download in file://{} is up to date", FileUtils.canonicalOrAbsolutePath(storageDirectory));
            return;
        }
        storageDirectory.mkdirs();
        performDownload();
        // Written only after performDownload returns, so a failed download is retried on the next
        // call.
        propertyFiles.set(storageDirectory, "info", LAST_DOWNLOAD_KEY, System.currentTimeMillis());
    }

    protected abstract void performDownload();

    /**
     * @return true when the download has to run although it ran before
     */
    protected abstract boolean additionalIsDownloadRequired();

    /**
     * @param location the name of a {@link ResourceLocation} constant of the download
     */
    public abstract void setRemoteResourceLocation(String location, String url);

    protected void setRemoteResourceLocation(ResourceLocation location, String url) {
        remoteResourceLocations.put(location, url);
    }

    protected String getRemoteResourceLocation(ResourceLocation location) {
        // Locations that were never configured fall back to the constant's default.
        return remoteResourceLocations.getOrDefault(location, location.getDefault());
    }

    /**
     * @param formatArgs values for the placeholders of the location
     */
    protected URL getRemoteResourceLocationUrl(ResourceLocation location, Object... formatArgs) {
        // Placeholders without matching arguments make String.format throw.
        final String url = String.format(getRemoteResourceLocation(location), formatArgs);
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL for " + location.name() + ": " + url, e);
        }
    }

    /**
     * Removes everything downloaded so far, including the state file.
     */
    protected void clearDownload() {
        try {
            FileUtils.deleteDirectory(storageDirectory);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot clear " + storageDirectory, e);
        }
        // The directory exists again afterwards but is empty, and the last-download and reset
        // timestamps are gone.
        storageDirectory.mkdirs();
    }

    /**
     * @return problems with the remote data the download cannot handle; empty if all is fine
     */
    public List<String> validate() {
        return Collections.emptyList();
    }

    /**
     * Reports statistics of the run (logged).
     */
    protected void addStatistic(StatisticBlock block) {
        log.info("{}", block);
    }
}
