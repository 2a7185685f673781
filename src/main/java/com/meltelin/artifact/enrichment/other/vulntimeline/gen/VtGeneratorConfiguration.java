package com.meltelin.artifact.enrichment.other.vulntimeline.gen;

import com.meltelin.artifact.analysis.diffmerge.InventoryMerger;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the {@link VtGenerator}: where the mirror is, which vulnerability providers are
 * queried ("NVD" for CPE based, "OSV" for purl based queries), how the artifacts are split up and
 * processed in parallel, and how long one timeline may take to generate.
 */
public class VtGeneratorConfiguration {

    private static final Logger log = LoggerFactory.getLogger(VtGeneratorConfiguration.class);

    private File mirrorDirectory;

    /**
     * The getter returns this set itself, so callers can change which providers are queried.
     */
    private final Set<String> vulnerabilityProviders = new LinkedHashSet<>(Set.of("NVD", "OSV"));

    private final int artifactSubgroupSize = 20;

    private final int maxThreads = 4;

    private final boolean retainAllVulnerabilities = false;

    private final boolean checkMaxTimeSpentPerTimeline = true;

    /**
     * 5 * 60 * 1000 = 300000 ms, so one timeline may take five minutes.
     */
    private final long maxTimeSpentPerTimelineMillis = 5 * 60 * 1000L;

    public File getMirrorDirectory() {
        return mirrorDirectory;
    }

    public VtGeneratorConfiguration setMirrorDirectory(File mirrorDirectory) {
        this.mirrorDirectory = mirrorDirectory;
        return this;
    }

    public Set<String> getVulnerabilityProviders() {
        return vulnerabilityProviders;
    }

    public int getArtifactSubgroupSize() {
        return artifactSubgroupSize;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    /**
     * @return true to keep every vulnerability found in the timelines, false to keep only those
     *         relevant for the artifacts (e.g. listed in the inventory)
     */
    public boolean isRetainAllVulnerabilities() {
        return retainAllVulnerabilities;
    }

    public boolean isCheckMaxTimeSpentPerTimeline() {
        return checkMaxTimeSpentPerTimeline;
    }

    /**
     * @param timeMeasure  the time spent on the timeline so far; null when the check is disabled
     * @param taskSupplier describes what is being done, for the log message
     * @return true if the check is enabled and the maximum time is used up
     */
    public boolean checkMaxTimeSpentPerTimelineReached(InventoryMerger.TimeMeasure timeMeasure, Supplier<String> taskSupplier) {
        // A disabled check or a missing time measure never aborts, however long the timeline
        // takes.
        if (!checkMaxTimeSpentPerTimeline || timeMeasure == null) {
            return false;
        }
        final long elapsed = timeMeasure.getElapsedMillis();
        // Strictly greater: a timeline at exactly the limit still continues.
        if (elapsed > maxTimeSpentPerTimelineMillis) {
            log.warn("[VT] Maximum time of [{}] ms per timeline reached after [{}] ms, aborting: {}",
                    maxTimeSpentPerTimelineMillis, elapsed, taskSupplier.get());
            return true;
        }
        return false;
    }
}
