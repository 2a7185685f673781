package com.meltelin.mirror.download.nvd;

import com.meltelin.artifact.analysis.utils.ArchiveUtils;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.utils.TimeUtils;
import com.meltelin.mirror.Mirror;
import com.meltelin.mirror.download.Download;
import com.meltelin.mirror.download.ResourceLocation;
import com.meltelin.mirror.download.documentation.MirrorMetadata;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the CVE List from GitHub releases and organizes them in folders by year of publication
 * before saving them in the mirror directory.
 * <p>
 * This class is deprecated; the {@link CveListGitDownload} downloads the repository of the main branch instead.
 */
@Deprecated
@MirrorMetadata(directoryName = "cve-list", mavenPropertyName = "cveListReleaseDownload")
public class CveListDownload extends Download {

    private static final Logger log = LoggerFactory.getLogger(CveListDownload.class);

    /**
     * The maximum number of pages to check for a matching release in the GitHub API.
     */
    private static final int MAX_API_PAGES = 10;

    public CveListDownload(final File baseMirrorDirectory) {
        super(baseMirrorDirectory, CveListDownload.class);
    }

    /**
     * Downloads the latest available releases or performs an incremental update if possible.
     * <p>
     * This method determines whether a full or incremental download is required based on the stored
     * latest release tag. It fetches the necessary releases, unpacks them, organizes their CVE files
     * by publication year, and updates the latest release tag stored in the properties file.
     * </p>
     */
    @Override
    protected void performDownload() {
        // The tag is stored under the CVE list prefix in the "info" properties; if it is missing
        // it becomes null, which forces the full-download branch of decideWhatToDownload.
        final String latestReleaseTag = propertyFiles
                .getString(storageDirectory, "info", Mirror.InfoFileAttributes.CVELIST_PREFIX.getKey() + "latest-release-tag-name")
                .orElse(null);

        // Decide before touching disk so that an API failure here leaves the existing mirror and
        // its stored tag unchanged.
        final DecideWhatToDownloadResponse action = decideWhatToDownload(latestReleaseTag);
        // log action that is going to be taken:
        action.log();

        if (action.requiresReset) {
            log.info("Performing a full download; ensuring the target directory is clean.");
            // The directory is wiped only on reset; an incremental run keeps the existing year
            // folders because each delta overwrites individual files in place.
            super.clearDownload();
        } else if (StringUtils.hasText(latestReleaseTag)) {
            log.info("Performing incremental update since release tag [{}].", latestReleaseTag);
        }

        // Returning here leaves the stored tag as it was.
        if (action.releases.isEmpty()) {
            log.info("Already up-to-date. No new releases to download.");
            return;
        }

        // Process releases from oldest to newest to apply updates in the correct order.
        boolean downloadFull = action.requiresReset;
        String processedTag = latestReleaseTag;
        // The releases list is newest-first, so iterating backwards applies the oldest release
        // first and lets newer file versions overwrite older ones. For example, with [R3, R2, R1]
        // the order is R1, R2, R3.
        for (int i = action.releases.size() - 1; i >= 0; i--) {
            final ReleaseInfo release = action.releases.get(i);
            log.info("Accessing release with Id [{}] and tag [{}], released at [{}]",
                    release.id,
                    release.tagName,
                    TimeUtils.formatNormalizedDate(TimeUtils.tryParse(release.releaseTime))
            );

            final String downloadUrlString;
            // In reset mode only the first (oldest) release that has a full export uses it; every
            // later release uses its delta. Releases with no full URL also fall back to their
            // delta.
            if (downloadFull && StringUtils.hasText(release.fullDownloadUrl)) {
                downloadUrlString = release.fullDownloadUrl;
                // after the first full download, all subsequent downloads must be deltas
                downloadFull = false;
            } else {
                downloadUrlString = release.deltaDownloadUrl;
            }

            // A skipped release does not advance the stored tag; when it is the newest one, the
            // next run tries it again.
            if (!StringUtils.hasText(downloadUrlString)) {
                log.warn("No suitable download URL found for release [{}]. Skipping.", release.getTagName());
                continue;
            }

            File contentsDir = null;
            try {
                final URL downloadUrl = new URL(downloadUrlString);
                // Every release is downloaded to the same file name, so each fetch replaces the
                // previous archive, and the unpacking step deletes it afterwards.
                final File downloadedFile = new File(storageDirectory, "download_archive.zip");

                downloader.fetchResponseBodyFromUrlToFile(downloadUrl, downloadedFile);
                contentsDir = unpackNestedArchives(downloadedFile);

                organizeCveFilesByYear(contentsDir);
                processedTag = release.tagName;
            } catch (MalformedURLException e) {
                throw new IllegalStateException("Invalid download URL provided by release API: [" + downloadUrlString + "]", e);
            } catch (IOException e) {
                throw new RuntimeException(
                        "An I/O error occurred during the download or unpacking process for release [" + release.getTagName() + "].",
                        e);
            } finally {
                // cleaning up contents directory if it exists and is a temporary unpack directory
                if (contentsDir != null
                        && contentsDir.exists()
                        && ( contentsDir.getName().endsWith("_unpack") ||
                             contentsDir.getName().equals("deltaCves") ||
                             contentsDir.getName().equals("cves") )) {
                    try {
                        FileUtils.deleteDirectory(contentsDir);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        // Update the persisted state to the tag of the newest release processed.
        propertyFiles.set(storageDirectory, "info", Mirror.InfoFileAttributes.CVELIST_PREFIX.getKey() + "latest-release-tag-name",
                processedTag);
    }

    /**
     * Iterates through a directory of unpacked CVE files and moves them into subdirectories
     * based on their publication year, which is determined from the filename (e.g., "CVE-2025-12345.json").
     *
     * @param serverCvesFolder The directory containing the unpacked CVE JSON files.
     */
    private void organizeCveFilesByYear(File serverCvesFolder) {
        // A null or missing folder is logged and ignored rather than thrown, so the caller
        // continues with the next release.
        if (serverCvesFolder == null) {
            log.error("Directory with files to be organized is null, cannot organize files.");
            return;
        }

        if (!serverCvesFolder.exists()) {
            log.error("Directory with files to be organized does not exist: file://{}",
                    FileUtils.canonicalOrAbsolutePath(serverCvesFolder));
            return;
        }

        // Find all JSON files in the specified directory and its subdirectories.
        final Collection<File> files = FileUtils.listFiles(serverCvesFolder, new String[]{"json"}, true);
        log.info("Organizing [{}] CVE files from source directory file://{}", files.size(),
                FileUtils.canonicalOrAbsolutePath(serverCvesFolder));
        for (final File file : files) {
            // Regex to extract the year part from a filename like "CVE-YYYY-...".
            // Example: "CVE-2023-12345.json" -> "2023"
            final String year = file.getName().replaceAll("CVE-(\\d+)-.+", "$1");
            if (!year.matches("\\d{4}")) {
                log.debug("Skipping non-CVE file: file://{}", FileUtils.canonicalOrAbsolutePath(file));
                continue;
            }

            // Create a directory for the year in the main storage directory (e.g., mirror/cve-list/2023/).
            final File yearDir = new File(storageDirectory, year);
            final File destFile = new File(yearDir, file.getName());

            // Ensures that the updated version of a file is used when it already exists from a previous download.
            if (destFile.exists()) {
                log.debug("Overwriting existing CVE file with updated version: file://{}", FileUtils.canonicalOrAbsolutePath(destFile));
                FileUtils.deleteQuietly(destFile);
            }

            try {
                // The third argument asks for the year folder to be created when it does not exist
                // yet.
                FileUtils.moveFileToDirectory(file, yearDir, true);
            } catch (IOException e) {
                throw new RuntimeException(
                        "Failed to move CVE file file://" + FileUtils.canonicalOrAbsolutePath(file) +
                                " to directory file://" + FileUtils.canonicalOrAbsolutePath(yearDir),
                        e
                );
            }
        }
    }

    /**
     * Repeatedly unpacks nested zip archives until the content is extracted into a
     * directory structure that holds either multiple files/directories or a single
     * non-archive file.
     * <p>
     * The method repeatedly unpacks zip files into a temporary directory, moves the
     * contents to the parent directory, and stops when the extracted result is no
     * longer a single archive.
     * </p>
     *
     * @param archive the zip file to unpack, may be nested inside directories
     * @return the directory holding the unpacked content
     */
    private File unpackNestedArchives(File archive) throws IOException {
        // Each unpack level works in the archive's own parent folder. Child entries are moved up
        // next to the archive, so all levels live directly in the storage directory.
        File currentFile = archive;

        // Keep unpacking as long as we have a file and it is a zip; stop when current is a folder or not a zip
        while (currentFile.isFile() && currentFile.getName().endsWith(".zip")) {
            final File parentDir = currentFile.getParentFile();
            final File unpackTarget = new File(parentDir, currentFile.getName() + "_unpack");
            // A leftover folder from an interrupted run is removed so that stale files are not
            // mixed into this release.
            if (unpackTarget.exists()) {
               FileUtils.deleteDirectory(unpackTarget);
            }
            unpackTarget.mkdirs();

            log.info("Unpacking file://{} into file://{}", FileUtils.canonicalOrAbsolutePath(currentFile), FileUtils.canonicalOrAbsolutePath(unpackTarget));
            // The archive is deleted afterwards, so a level that failed to unpack cannot be
            // retried from this file.
            ArchiveUtils.unpackIfPossible(currentFile, unpackTarget, new ArrayList<>());

            // Delete the zip we just unpacked
            currentFile.delete();

            final File[] entries = unpackTarget.listFiles();
            // Zero or several entries mean the folder itself is the content. Its "_unpack" suffix
            // lets the caller's cleanup delete it later.
            if (entries == null || entries.length != 1) {
                // If unpacked into multiple entries or nothing, the last unpackTarget is our base folder
                log.info("Successfully unpacked archive into multiple files/directories in file://{}",
                        FileUtils.canonicalOrAbsolutePath(unpackTarget));
                return unpackTarget;
            }

            // Exactly one child: either another nested zip or a folder/file to use as next base
            final File child = entries[0];
            // Example: download_archive.zip unpacks to download_archive.zip_unpack/cves.zip. That
            // file is moved to storage/cves.zip, which the next iteration unpacks again.
            final File newChild = new File(parentDir, child.getName());

            // Any entry of the same name already in the parent folder is replaced without a
            // backup.
            if (newChild.exists()) {
                log.warn("Destination file://{} already exists and will be replaced.", FileUtils.canonicalOrAbsolutePath(newChild));
                FileUtils.deleteQuietly(newChild);
            }

            if (child.isDirectory()) {
                // It's a folder, not a zip. This is our new base. Move it up and clean up.
                FileUtils.moveDirectory(child, newChild);
            } else {
                // It's another file (likely a zip). Move it up.
                FileUtils.moveFile(child, newChild);
            }

            // Delete the temporary unpack directory for the next loop iteration or for cleanup.
            FileUtils.deleteDirectory(unpackTarget);

            // Update currentFile for the next loop to process the moved child directly if it's a zip.
            currentFile = newChild;

            // The loop will now check again: if 'currentFile' is a folder, or not a zip, the loop terminates.
            // If it's a zip, the unpacking process continues on the next iteration.
        }

        // After the loop, 'currentFile' is either a folder or a file that is not a zip.
        final File targetDirectory = currentFile.isDirectory() ? currentFile : currentFile.getParentFile();

        log.debug("Unpacked content directory into file://{}", FileUtils.canonicalOrAbsolutePath(targetDirectory));
        return targetDirectory;
    }

    /**
     * Determines if a new download is required by comparing the latest API tag with the locally stored tag.
     *
     * @return {@code true} if a download is required, {@code false} otherwise.
     */
    @Override
    protected boolean additionalIsDownloadRequired() {
        final String latestReleaseTag = propertyFiles
                .getString(storageDirectory, "info", Mirror.InfoFileAttributes.CVELIST_PREFIX.getKey() + "latest-release-tag-name")
                .orElse(null);

        // A missing tag always requires a download, so no API call is made in that case.
        if (StringUtils.isEmpty(latestReleaseTag)) {
            log.info("Latest Tag is not available, requiring download");
            return  true;
        }

        // Any difference from the latest API tag triggers a download; the tags are compared for
        // equality only, not for order.
        final String apiTagName = getApiLatestReleaseInformation().tagName;

        if (!latestReleaseTag.equals(apiTagName)) {
            log.info("Latest release tag [{}] is not equal to the local release tag [{}], requiring download", apiTagName, latestReleaseTag);
            return true;
        }

        return false;
    }

    /**
     * Fetches and parses information about the latest release from the GitHub API.
     *
     * @return A {@link ReleaseInfo} object with details of the latest release.
     */
    public ReleaseInfo getApiLatestReleaseInformation() {
        final String cveListReleaseString = performRequest(getRemoteResourceLocationUrl(ResourceLocationCveList.CVELIST_API_RELEASE_LATEST));
        return ReleaseInfo.parse(new JSONObject(cveListReleaseString));
    }

    /**
     * Determines whether a download is needed and, if so, whether it should be a full or incremental download.
     * <p>
     * A full download is required if the initial synchronization has not been performed.
     * Otherwise, all new releases since the last known release tag are fetched.
     *
     * @param latestReleaseTag The tag name of the last successfully synchronized release. Can be {@code null} or empty.
     * @return A {@link DecideWhatToDownloadResponse} object containing the action to take and the necessary release information.
     */
    public DecideWhatToDownloadResponse decideWhatToDownload(String latestReleaseTag) {
        if (StringUtils.isEmpty(latestReleaseTag)) {
            log.info("No previous release tag found. A full download is required.");

            // Only releases with a full export are collected, newest-first. Delta-only releases
            // that come before the first full one are skipped and do not stop the scan.
            final List<ReleaseInfo> requiredReleases = new ArrayList<>();
            boolean foundEndOfDayRelease = false;
            // Fetch the first two pages and search them for releases with a full download.
            for (ReleaseInfo release : Stream.of(getApiInformation(1), getApiInformation(2)).flatMap(Collection::stream).collect(Collectors.toList())) {
                if (release.hasFullDownload()) {
                    requiredReleases.add(release);
                } else {
                    log.info("Skipping because non full download {}", release.getTagName());
                    // The scan stops at the first delta-only release after at least one full one.
                    // For example, pages [D1, F1, F2, D2] yield [F1, F2]. F1's tag is stored, so
                    // D1 is found as newer on the next run.
                    foundEndOfDayRelease |= !requiredReleases.isEmpty();
                }
                // If we found a full download and the end of the sequence of full download releases,
                // we can stop searching, as the releases are ordered new to old.
                if (foundEndOfDayRelease && requiredReleases.stream().anyMatch(ReleaseInfo::hasFullDownload)) {
                    return new DecideWhatToDownloadResponse(true, requiredReleases);
                }
            }

            if (!requiredReleases.isEmpty()) {
                return new DecideWhatToDownloadResponse(true, requiredReleases);
            }

            // If we could not find any full download in the first 2 pages the API might be broken or
            // had been changed, so we throw an exception.
            throw new ReleaseNotFoundException(
                    "No release with a 'full download' URL was found in the API response for the " +
                            "first two pages. This may be an error with the API or an indicator that " +
                            "the release format has changed."
            );
        } else {
            // The Tag is available, we therefore use it to check if we can do a delta download.
            try {
                return new DecideWhatToDownloadResponse(false, getApiReleaseInformationSince(latestReleaseTag));
            } catch (ReleaseNotFoundException exception) {
                // The previously stored release tag is no longer in the first MAX_API_PAGES pages of the API,
                // so a full reset is performed.
                log.warn("Could not find release with tag [{}]. This can happen if the release is very old. " +
                                "A full download will be initiated.",
                        latestReleaseTag, exception);
                // The recursive call passes null and takes the full-download branch, which never
                // recurses again, so the depth is at most one.
                return decideWhatToDownload(null);
            }
        }
    }

    /**
     * Response object for the {@link #decideWhatToDownload(String)} method, encapsulating the decision
     * to perform a full reset or an incremental update.
     */
    @Data
    @AllArgsConstructor
    public static class DecideWhatToDownloadResponse {
        /**
         * Indicates whether a full reset (and thus a full download) is required.
         */
        private final boolean requiresReset;

        /**
         * A list of releases to be downloaded. The list is sorted with the newest release first.
         */
        private final List<ReleaseInfo> releases;

        public void log() {
            CveListDownload.log.info("Download Decision: Requires reset and full download: [{}], Releases to process: [{}]",
                    requiresReset,
                    releases.size());
            CveListDownload.log.info(" -> {}",
                    releases.stream().map(ReleaseInfo::getTagName).collect(Collectors.joining(", ")));
        }
    }

    /**
     * Fetches releases from the API starting from the newest and going back in time, until a release
     * with the given tag name is found. The release with the given tag name is not included in the result.
     *
     * @param tagName The tag name of the release to search for.
     * @return A list of {@link ReleaseInfo} objects, ordered from newest to oldest.
     */
    public List<ReleaseInfo> getApiReleaseInformationSince(String tagName) {
        final List<ReleaseInfo> releases = new ArrayList<>();
        // This searches at most MAX_API_PAGES pages. With GitHub's default page size of 30, that
        // covers up to 300 releases.
        for (int i = 1; i <= MAX_API_PAGES; i++) {
            final List<ReleaseInfo> page = getApiInformation(i);
            // An empty page ends the search early and falls through to the exception below.
            if (page.isEmpty()) {
                // Reached the end of the API's release history without finding the tag.
                break;
            }

            for (ReleaseInfo release : page) {
                // The matching release is already on disk, so it is excluded. Everything collected
                // before it is newer.
                if (Objects.equals(release.tagName, tagName)) {
                    log.info("Found last known release tag [{}] published on [{}]. Found [{}] newer releases.",
                            tagName,
                            TimeUtils.formatNormalizedDate(TimeUtils.tryParse(release.releaseTime)),
                            releases.size());
                    // Found the last known release, stop searching.
                    return releases;
                }

                releases.add(release);
            }
        }

        // Callers use this exception to fall back to a full download.
        throw new ReleaseNotFoundException("Release with tag name [" + tagName + "] could not be found within the first [" + MAX_API_PAGES + "] pages of the GitHub API.");
    }

    /**
     * Fetches a single page of release information from the GitHub API.
     *
     * @param page The page number to fetch, starting from 1.
     * @return A list of {@link ReleaseInfo} objects from the specified page.
     */
    public List<ReleaseInfo> getApiInformation(final int page) {
        final String cveListReleasesString = performRequest(
                getRemoteResourceLocationUrl(ResourceLocationCveList.CVELIST_API_RELEASE, page)
        );
        try {
            final JSONArray cveListReleases = new JSONArray(cveListReleasesString);
            // A missing required key in any release also raises a JSONException here, so it is
            // reported as a parse failure for the whole page.
            return ReleaseInfo.parse(cveListReleases);

        } catch (JSONException jsonException) {
            log.debug("Failed to parse the following JSON response:\n{}", cveListReleasesString);
            throw new IllegalStateException("Failed to parse Release JSON on page [" + page + "]. Enable DEBUG logging to see the full response.", jsonException);
        }
    }

    private String performRequest(URL url) {
        return downloader.fetchResponseBodyFromUrlAsString(url);
    }

    /**
     * Represents the metadata for a single GitHub release of the CVE List.
     */
    @Data
    public static class ReleaseInfo {
        private long id;
        private String tagName;
        private long releaseTime;

        /**
         * URL for the full, complete data export for this release.
         */
        private String fullDownloadUrl;
        /**
         * URL for the delta-based data export for this release.
         */
        private String deltaDownloadUrl;

        /**
         * @return {@code true} if this release has a URL for a full download, {@code false} otherwise.
         */
        public boolean hasFullDownload() {
            return StringUtils.hasText(fullDownloadUrl);
        }

        /**
         * Parses a {@link JSONArray} of releases into a list of {@link ReleaseInfo} objects.
         *
         * @param json The JSON array from the API.
         * @return A list of parsed {@link ReleaseInfo} objects.
         */
        public static List<ReleaseInfo> parse(JSONArray json) {
            // Array entries that are not JSON objects become null in optJSONObject and are dropped
            // by the filter.
            return IntStream.range(0, json.length())
                    .mapToObj(json::optJSONObject)
                    .map(ReleaseInfo::parse)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        /**
         * Parses a {@link JSONObject} representing a single release.
         *
         * @param json The JSON object from the API.
         * @return A parsed {@link ReleaseInfo}, or {@code null} if the input is null.
         */
        public static ReleaseInfo parse(JSONObject json) {
            if (json == null) return null;

            final ReleaseInfo release = new ReleaseInfo();
            // The keys id, tag_name and published_at are required; getLong and getString throw
            // JSONException if any of them is missing.
            release.id = json.getLong("id");
            release.tagName = json.getString("tag_name");
            release.releaseTime = TimeUtils.tryParse(json.getString("published_at")).getTime();

            final JSONArray assets = json.optJSONArray("assets");
            if (assets != null) {
                // Find the correct download URLs (full & delta) within the release's assets.
                for (int i = 0; i < assets.length(); i++) {
                    final JSONObject asset = assets.optJSONObject(i);
                    if (asset == null) continue;

                    // Every listed asset must have both name and browser_download_url, or the
                    // whole release fails to parse.
                    final String name = asset.getString("name");
                    final String url = asset.getString("browser_download_url");
                    // A full download asset contains "all" in its name or has a double ".zip.zip" extension.
                    if (name.contains("all") || name.endsWith(".zip.zip")) {
                        release.fullDownloadUrl = url;
                    } else if (name.contains("delta") && name.endsWith(".zip")) {
                        release.deltaDownloadUrl = url;
                    }
                }
            }

            return release;
        }
    }

    /**
     * Defines the GitHub API URLs for fetching CVE List release information.
     * The paginated URL contains a placeholder for the page number.
     */
    public enum ResourceLocationCveList implements ResourceLocation {
        CVELIST_API_RELEASE("https://api.github.com/repos/CVEProject/cvelistV5/releases?page=%d"),
        CVELIST_API_RELEASE_LATEST("https://api.github.com/repos/CVEProject/cvelistV5/releases/latest");

        private final String defaultValue;

        ResourceLocationCveList(final String defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public String getDefault() {
            return defaultValue;
        }
    }

    public static class ReleaseNotFoundException extends RuntimeException {
        public ReleaseNotFoundException(String message) {
            super(message);
        }
    }

    @Override
    public void setRemoteResourceLocation(String location, String url) {
        // valueOf throws IllegalArgumentException for any name that is not a constant of this
        // enum.
        super.setRemoteResourceLocation(ResourceLocationCveList.valueOf(location), url);
    }
}
