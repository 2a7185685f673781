/*
 * Mirrors OSV vulnerability data per ecosystem. It reads the remote ecosystem list, filters it
 * through the include and exclude sets, then queues one task per remaining ecosystem on the
 * inherited executor. Each task fetches the metadata of that ecosystem's all.zip, and downloads
 * and unpacks it only when the metadata's "updated" value differs from the one stored in the info
 * property file. After all tasks join, the shared timestamp object is written back once, and a
 * summary plus a per-ecosystem table are added as statistics. The filter setters must be called
 * before performDownload or fetchEcosystems for the filters to apply.
 */
package com.meltelin.mirror.download.advisor;

import com.meltelin.artifact.analysis.utils.ArchiveUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.mirror.Mirror;
import com.meltelin.mirror.download.Download;
import com.meltelin.mirror.download.ResourceLocation;
import com.meltelin.mirror.download.documentation.DocRelevantMethods;
import com.meltelin.mirror.download.documentation.MirrorMetadata;
import com.meltelin.mirror.stats.StatisticBlock;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Download the OSV data.
 * <p>
 * The last-updated timestamps per ecosystem are stored in the info property file under the key prefix
 * {@link Mirror.InfoFileAttributes#OSV_PREFIX}.
 *
 * @see com.meltelin.mirror.download.advisor.OsvDownload.ResourceLocationOsv
 **/
@MirrorMetadata(directoryName = "osv", mavenPropertyName = "osvAdvisorDownload")
public class OsvDownload extends Download {
    private static final Logger log = LoggerFactory.getLogger(OsvDownload.class);

    /**
     * "[EMPTY]" is also removed unconditionally in applyEcosystemFilters, so it stays out even
     * when a caller replaces this exclude set.
     */
    public static final Set<String> DEFAULT_EXCLUDE_ECOSYSTEMS = new HashSet<>(Arrays.asList(
            "Echo", "MinimOS", "[EMPTY]"
    ));

    private Set<String> includeEcosystems = new HashSet<>();
    /**
     * Starts as a copy, so later changes to this set leave the static defaults untouched;
     * setExcludeEcosystems replaces it entirely, dropping the defaults unless the new set repeats
     * them.
     */
    private Set<String> excludeEcosystems = new HashSet<>(DEFAULT_EXCLUDE_ECOSYSTEMS);

    public OsvDownload(final File baseMirrorDirectory) {
        super(baseMirrorDirectory, OsvDownload.class);
    }

    @Override
    @DocRelevantMethods({"OsvDownload#fetchEcosystemAllZipFileMetadata", "OsvDownload#downloadEcosystemAllZip"})
    protected void performDownload() {
        final List<String> remoteEcosystems = fetchRemoteEcosystems();
        final List<String> filteredEcosystems = applyEcosystemFilters(remoteEcosystems);
        // Maps ecosystem name to its last downloaded "updated" value; falls back to "{}" when
        // nothing is stored, so a first run downloads every filtered ecosystem.
        final JSONObject lastUpdatedTimestamps = new JSONObject(
                propertyFiles.getString(storageDirectory, "info", Mirror.InfoFileAttributes.OSV_PREFIX.getKey() + "last-updated")
                        .orElse("{}")
        );

        // Counters and result queue are thread-safe because the tasks below run concurrently on
        // the executor.
        AtomicInteger downloadedCount = new AtomicInteger(0);
        AtomicInteger skippedCount = new AtomicInteger(0);
        Queue<EcosystemResult> results = new ConcurrentLinkedQueue<>();

        for (String ecosystem : filteredEcosystems) {
            // Tasks are only queued here; they start running after executor.start below, so the
            // order is submit, size, start, then join.
            executor.submit(() -> {
                JSONObject parsedResponse = fetchEcosystemAllZipFileMetadata(ecosystem);
                // An errored metadata response ends the task with no result entry, so that
                // ecosystem is counted as neither downloaded nor skipped and is missing from the
                // details table.
                if (parsedResponse.has("error")) return;

                String timestamp = parsedResponse.getString("updated");

                // optString yields an empty string for an ecosystem not stored yet, so a non-empty
                // remote timestamp never matches it and the ecosystem is downloaded.
                if (timestamp.equals(lastUpdatedTimestamps.optString(ecosystem))) {
                    log.info("Ecosystem [{}] zip file has not been updated, skipping download [{}] = [{}]",
                            ecosystem, timestamp, timestamp);

                    skippedCount.incrementAndGet();
                    results.add(new EcosystemResult(ecosystem, "Skipped (Up-to-date)", timestamp));
                    return;
                }

                // The generation from the same metadata response pins the exact object version, so
                // the downloaded file matches the timestamp stored afterwards.
                String generation = parsedResponse.getString("generation");
                // Throws when unpacking reports issues, which ends the task before the timestamp
                // is put, so that ecosystem keeps its old value.
                downloadEcosystemAllZip(ecosystem, generation);
                // the timestamps object is shared between the download threads
                synchronized (lastUpdatedTimestamps) {
                    lastUpdatedTimestamps.put(ecosystem, timestamp);
                }

                downloadedCount.incrementAndGet();
                results.add(new EcosystemResult(ecosystem, "Downloaded", timestamp));
            });
        }

        executor.setSize(4);
        executor.start();
        try {
            // An interruption is rethrown before the timestamps are saved, so nothing from this
            // run is persisted.
            executor.join();
        } catch (InterruptedException e) {
            throw new RuntimeException("Failed to wait for download threads to finish.", e);
        }

        // Written once after all tasks finish; ecosystems whose task failed or was skipped keep
        // their previous entry in the stored object.
        propertyFiles.set(storageDirectory, "info", Mirror.InfoFileAttributes.OSV_PREFIX.getKey() + "last-updated", lastUpdatedTimestamps);

        // Add excluded ecosystems to results for the report
        Set<String> processedEcosystems = new HashSet<>(filteredEcosystems);
        // Every remote ecosystem not in the filtered list is reported as excluded, including ones
        // left out only because they were not in the include set.
        remoteEcosystems.stream()
                .filter(e -> !processedEcosystems.contains(e))
                .forEach(e -> results.add(new EcosystemResult(e, "Excluded", "-")));

        // Build Summary Block
        super.addStatistic(new StatisticBlock.StatsMetrics()
                .withTitle("Processing Summary")
                .withItem("Ecosystems", remoteEcosystems.size())
                .withItem("Considered", filteredEcosystems.size())
                .withItem("Excluded", remoteEcosystems.size() - filteredEcosystems.size())
                .withItem("Downloaded", downloadedCount.get())
                .withItem("Skipped (Up-to-date)", skippedCount.get()));

        // Build Detailed Table
        StatisticBlock.StatsTable detailsTable = new StatisticBlock.StatsTable()
                .withTitle("Ecosystem Details")
                .withHeaders("Ecosystem", "Status", "Timestamp");

        // Copies the queue and sorts by name so the table order does not depend on which thread
        // finished first.
        new ArrayList<>(results).stream()
                .sorted(Comparator.comparing(r -> r.name))
                .forEach(r -> detailsTable.withRow(r.name, r.status, r.timestamp));

        super.addStatistic(detailsTable);
    }

    private void downloadEcosystemAllZip(String ecosystem, String generation) {
        // The raw, unencoded ecosystem name becomes the directory name, and the archive is
        // unpacked into that same directory.
        File zipFile = new File(storageDirectory, ecosystem + "/all.zip");

        downloader.fetchResponseBodyFromUrlToFile(
                getRemoteResourceLocationUrl(ResourceLocationOsv.DOWNLOAD_FILE, encodeEcosystem(ecosystem), "all.zip", generation),
                zipFile
        );

        ArrayList<String> issues = new ArrayList<>();
        ArchiveUtils.unpackIfPossible(zipFile, zipFile.getParentFile(), issues);

        // The zip is deleted whether or not unpacking succeeded, before the issues are checked.
        zipFile.delete();

        // Any collected unpack issue fails this task before the timestamp for the ecosystem is
        // stored, so a later run downloads it again.
        if (!issues.isEmpty()) {
            throw new RuntimeException("Failed to unpack file for ecosystem " + ecosystem + "/all.zip");
        }
    }

    /**
     * Percent-encodes four characters, for example "GitHub Actions" becomes "GitHub%20Actions". An
     * encoded "/" keeps the ecosystem name within one segment of the storage object name.
     */
    private static String encodeEcosystem(String ecosystem) {
        return ecosystem
                .replace(" ", "%20")
                .replace("/", "%2F")
                .replace(":", "%3A")
                .replace("\"", "%22");
    }

    /**
     * Downloads the metadata of the "all.zip" file.
     *
     * @return Parsed JSONObject containing the metadata.
     */
    private JSONObject fetchEcosystemAllZipFileMetadata(String ecosystem) {
        String response;

        try {
            // Response lines are joined with no separator before JSON parsing.
            response = String.join("", downloader.fetchResponseBodyFromUrlAsList(
                    getRemoteResourceLocationUrl(ResourceLocationOsv.INDIVIDUAL_FILE_METADATA, encodeEcosystem(ecosystem), "all.zip")
            ));
        } catch (Exception ex) {
            throw new RuntimeException("Failed to download file metadata for ecosystem " + encodeEcosystem(ecosystem) + "/all.zip", ex);
        }

        JSONObject parsedResponse = new JSONObject(response);
        // The error object is still returned, so the calling task can see the "error" key and skip
        // the ecosystem.
        if (parsedResponse.has("error")) {
            log.error("Request to fetch file metadata for ecosystem {} failed: {}", ecosystem, response);
        }

        return parsedResponse;
    }

    /**
     * @return Distinct names of the ecosystems listed remotely.
     */
    private List<String> fetchRemoteEcosystems() {
        // Blank lines are dropped and only the text before the first colon is kept, so "Debian:11"
        // and "Debian:12" both become "Debian" and distinct() merges them.
        return downloader.fetchResponseBodyFromUrlAsList(getRemoteResourceLocationUrl(ResourceLocationOsv.ECOSYSTEMS_URL))
                .stream()
                .filter(StringUtils::hasText)
                .map(entry -> entry.split(":")[0])
                .distinct()
                .collect(Collectors.toList());
    }

    private List<String> applyEcosystemFilters(List<String> remoteEcosystems) {
        log.info("Complete list of ecosystems available for download: {}", remoteEcosystems);

        // A requested ecosystem that is absent remotely only produces a warning; it simply never
        // appears in the result.
        for (String ecosystem : includeEcosystems) {
            if (!remoteEcosystems.contains(ecosystem)) {
                log.warn("Whitelisted OSV ecosystem [{}] is not available for download, compare with list of all ecosystems: {}",
                        ecosystem, getRemoteResourceLocationUrl(ResourceLocationOsv.ECOSYSTEMS_URL)
                );
            }
        }

        // The include set narrows the list only when it is non-empty; exclusion is applied
        // afterwards, so a name in both sets is excluded.
        List<String> filteredEcosystems = new ArrayList<>(remoteEcosystems);
        if (!includeEcosystems.isEmpty()) {
            filteredEcosystems.retainAll(includeEcosystems);
        }
        filteredEcosystems.removeAll(excludeEcosystems);
        filteredEcosystems.remove("[EMPTY]");

        log.info("Filtered ecosystems available for download: {}", filteredEcosystems);
        return filteredEcosystems;
    }

    /**
     * Applies the same filtering as performDownload, which validate relies on.
     */
    public List<String> fetchEcosystems() {
        return applyEcosystemFilters(fetchRemoteEcosystems());
    }

    @Override
    protected boolean additionalIsDownloadRequired() {
        return false;
    }

    @Override
    public void setRemoteResourceLocation(String location, String url) {
        // The location must exactly match an enum constant name such as "DOWNLOAD_FILE", otherwise
        // valueOf throws IllegalArgumentException.
        super.setRemoteResourceLocation(ResourceLocationOsv.valueOf(location), url);
    }

    public enum ResourceLocationOsv implements ResourceLocation {
        ECOSYSTEMS_URL(
                "https://osv-vulnerabilities.storage.googleapis.com/ecosystems.txt"
        ),

        /**
         * The placeholders take the encoded ecosystem and the file name; the doubled percent sign
         * is the format escape for a literal "%2F" that joins them into one object name.
         */
        INDIVIDUAL_FILE_METADATA(
                "https://www.googleapis.com/storage/v1/b/osv-vulnerabilities/o/%s%%2F%s"
        ),

        /**
         * The third placeholder takes the generation from the metadata, and alt=media requests the
         * file content.
         */
        DOWNLOAD_FILE(
                "https://www.googleapis.com/download/storage/v1/b/osv-vulnerabilities/o/%s%%2F%s?generation=%s&alt=media"
        );

        private final String defaultValue;

        ResourceLocationOsv(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public String getDefault() {
            return defaultValue;
        }
    }

    /**
     * Validate the ecosystems available for download and issues warnings for ecosystems found remotely, but not local and vice versa.
     *
     * @return Warnings for each ecosystem found remotely but not local and vice versa; empty if everything is ok.
     */
    @Override
    public List<String> validate() {
        // Uses the filtered remote list, so an enum name removed by the include or exclude sets is
        // reported as not listed in the OSV API.
        List<String> errors = new ArrayList<>();

        List<String> remoteEcosystems = fetchEcosystems();
        remoteEcosystems.sort(String::compareTo);

        //Get all local Ecosystems
        List<String> localEcosystems = Arrays.stream(OsvEcosystem.values())
                .map(OsvEcosystem::getName)
                .sorted()
                .collect(Collectors.toList());

        // Check if all supported ecosystems are found in remote
        List<String> ecosystemsUnknownToRemote = new ArrayList<>(localEcosystems);
        // Remote and local names are compared by exact, case-sensitive string equality.
        ecosystemsUnknownToRemote.removeAll(remoteEcosystems);

        // Check if all remote ecosystems can be found in local collection of supported ecosystems
        List<String> ecosystemsUnknownToLocal = new ArrayList<>(remoteEcosystems);
        ecosystemsUnknownToLocal.removeAll(localEcosystems);

        if (!ecosystemsUnknownToRemote.isEmpty()) {
            errors.add("The following ecosystems are not listed in the OSV API: " +
                    ecosystemsUnknownToRemote +
                    "\nremote: " + remoteEcosystems + "\nlocal: " + localEcosystems);
        }
        if (!ecosystemsUnknownToLocal.isEmpty()) {
            errors.add("The following ecosystems are listed in the OSV API, but unknown to local: " +
                    ecosystemsUnknownToLocal +
                    "\nremote: " + remoteEcosystems + "\nlocal: " + localEcosystems);
        }

        return errors;
    }

    /**
     * The set is stored as given, without a copy; an empty set means no include restriction, and
     * null would fail in applyEcosystemFilters at isEmpty.
     */
    public void setIncludeEcosystems(Set<String> includeEcosystems) {
        this.includeEcosystems = includeEcosystems;
    }

    public Set<String> getIncludeEcosystems() {
        return includeEcosystems;
    }

    /**
     * Replaces the default exclusions rather than adding to them; must not be null because
     * removeAll is called with it.
     */
    public void setExcludeEcosystems(Set<String> excludeEcosystems) {
        this.excludeEcosystems = excludeEcosystems;
    }

    public Set<String> getExcludeEcosystems() {
        return excludeEcosystems;
    }

    /**
     * Represents all supported OSV Ecosystems.
     */
    public enum OsvEcosystem {
        /**
         * The first argument must equal the remote ecosystem name exactly for validate to match
         * it; the second is descriptive only, and some values repeat, such as "haskell" and
         * "suse".
         */
        ALMA("AlmaLinux", "alma linux"),
        ALPINE("Alpine", "alpine linux"),
        ANDROID("Android", "android"),
        BITNAMI("Bitnami", "bitnami"),
        CRAN("CRAN", "r"),
        CHAINGUARD("Chainguard", "chainguard"),
        DEBIAN("Debian", "debian"),
        GIT("GIT", "git"),
        GSD("GSD", "global security database"),
        GIT_HUB_ACTIONS("GitHub Actions", "github actions"),
        GO("Go", "go"),
        HACKAGE("Hackage", "haskell"),
        GHC("GHC", "haskell"),
        HEX("Hex", "erlang"),
        LINUX("Linux", "linux kernel"),
        MAVEN("Maven", "java"),
        NU_GET("NuGet", ".net"),
        OSS_FUZZ("OSS-Fuzz", "oss fuzzing"),
        PACKAGIST("Packagist", "php"),
        PUB("Pub", "dart"),
        PY_PI("PyPI", "python"),
        REDHAT("Red Hat", "red hat"),
        ROCKY("Rocky Linux", "rocky Linux"),
        RUBY_GEMS("RubyGems", "ruby"),
        SUSE("SUSE", "suse"),
        PURL_TYPE_SWIFT("SwiftURL", "swift"),
        UVI("UVI", "uvi"),
        UBUNTU("Ubuntu", "ubuntu"),
        WOLFI("Wolfi", "wolfi os"),
        CRATES_IO("crates.io", "rust"),
        NPM("npm", "javascript"),
        OPENSUSE("openSUSE", "suse"),
        MAGEIA("Mageia", "mageia");

        private final String name;

        private final String programmingLanguage;


        /**
         * Linear, case-sensitive search over all constants by remote name; an unknown name throws
         * IllegalArgumentException rather than returning null.
         */
        public static OsvEcosystem fromName(String name) {
            for (OsvEcosystem ecosystem : values()) {
                if (ecosystem.getName().equals(name)) {
                    return ecosystem;
                }
            }
            throw new IllegalArgumentException("No " + OsvEcosystem.class.getSimpleName() + " with name " + name);
        }

        @Override
        public String toString() {
            // Produces, for example, "Maven (java)".
            return this.name + " (" + this.programmingLanguage + ")";
        }

        public String getName() {
            return this.name;
        }

        public String getProgrammingLanguage() {
            return this.programmingLanguage;
        }


        OsvEcosystem(String name, String programmingLanguage) {
            this.name = name;
            this.programmingLanguage = programmingLanguage;
        }

    }

    /**
     * Helper class to track individual ecosystem processing results.
     */
    @Data
    @AllArgsConstructor
    private static class EcosystemResult {
        /**
         * One row of the details table; tasks add it as "Downloaded" or "Skipped (Up-to-date)",
         * and performDownload adds "Excluded" entries with "-" as the timestamp.
         */
        final String name;
        final String status;
        final String timestamp;
    }
}
