package com.meltelin.artifact.enrichment.other.vulntimeline.gen;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;
import com.meltelin.artifact.analysis.diffmerge.InventoryMerger;
import com.meltelin.artifact.analysis.utils.LazySupplier;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.version.Version;
import com.meltelin.artifact.analysis.vulnerability.CommonEnumerationUtil;
import com.meltelin.artifact.analysis.vulnerability.PurlUtil;
import com.meltelin.artifact.analysis.vulnerability.enrichment.VersionComparator;
import com.meltelin.artifact.enrichment.other.vulntimeline.data.VtDataSeries;
import com.meltelin.artifact.enrichment.other.vulntimeline.gen.VtVersionsPreprocessorResult.CpeQueryConfiguration;
import com.meltelin.artifact.enrichment.other.vulntimeline.gen.VtVersionsPreprocessorResult.OsvQueryConfiguration;
import com.meltelin.artifact.enrichment.other.vulntimeline.gen.VtVersionsPreprocessorResult.QueryConfiguration;
import com.meltelin.mirror.concurrency.ScheduledDelayedThreadPoolExecutor;
import com.meltelin.mirror.contents.advisory.OsvAdvisorEntry;
import com.meltelin.mirror.contents.store.VulnerabilityTypeIdentifier;
import com.meltelin.mirror.contents.store.VulnerabilityTypeStore;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareConfiguration;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareTreeNode;
import com.meltelin.mirror.index.IndexSearch;
import com.meltelin.mirror.query.NvdCpeApiIndexQuery;
import com.meltelin.mirror.query.NvdCveIndexQuery;
import com.meltelin.mirror.query.OsvAdvisorIndexQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.VulnerabilityMetaData;
import org.meltelin.core.inventory.processor.report.configuration.CentralSecurityPolicyConfiguration;
import org.meltelin.core.security.cvss.CvssSeverityRanges;
import org.meltelin.core.security.cvss.CvssVector;
import org.meltelin.core.security.cvss.processor.CvssSelectionResult;
import org.meltelin.core.security.cvss.processor.CvssSelector;
import org.meltelin.core.security.cvss.processor.CvssVectorSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.springett.parsers.cpe.Cpe;
import us.springett.parsers.cpe.exceptions.CpeValidationException;

/**
 * Generates vulnerability timelines from an {@link Inventory} by querying the vulnerabilities of its artifacts
 * across their known versions.
 */
public class VtGenerator {

    private static final Logger log = LoggerFactory.getLogger(VtGenerator.class);

    private final VtGeneratorConfiguration configuration;
    
    private final CentralSecurityPolicyConfiguration securityPolicy;

    private final LazySupplier<NvdCpeApiIndexQuery> cpeQuery;
    private final LazySupplier<NvdCveIndexQuery> nvdQuery;
    private final LazySupplier<OsvAdvisorIndexQuery> osvQuery;

    /**
     * Only the selected initial CVSS is read from the selection result, so this empty selector
     * only fills the second selector argument.
     */
    private final CvssSelector DUMMY_CVSS_SELECTOR = new CvssSelector(Collections.emptyList());

    /**
     * Default constructor for the {@link VtGenerator}.
     * @param configuration configuration to use.
     * @param securityPolicy the security policy to use.
     */
    public VtGenerator(VtGeneratorConfiguration configuration, CentralSecurityPolicyConfiguration securityPolicy) {
        this.configuration = configuration;
        this.securityPolicy = securityPolicy;

        // Each index query is built on the first get(), so a provider that is never queried never
        // opens its index.
        cpeQuery = new LazySupplier<>(() -> new NvdCpeApiIndexQuery(configuration.getMirrorDirectory()));
        nvdQuery = new LazySupplier<>(() -> new NvdCveIndexQuery(configuration.getMirrorDirectory()));
        osvQuery = new LazySupplier<>(() -> new OsvAdvisorIndexQuery(configuration.getMirrorDirectory()));
    }

    /**
     * Generates the timelines for the given {@link Inventory}, using the {@link VtGeneratorConfiguration} defined in
     * the constructor.
     * 
     * @param inventory the inventory to check for artifacts and vulnerabilities
     * @return a {@link List} of {@link VtDataSeries} with the applicable vulnerabilities for a matching combination of
     * vendor, product and version
     */
    public List<VtDataSeries> generateTimelines(Inventory inventory) {
        return generateTimelines(inventory.getArtifacts(), collectAllVulnerabilities(inventory));
    }

    /**
     * Generates the timelines for the given {@link Inventory}, using the {@link VtGeneratorConfiguration} defined in
     * the constructor.
     *
     * @param artifacts artifacts to generate timelines for
     * @param relevantVulnerabilities vulnerabilities relevant for the {@code artifacts}
     * @return a {@link List} of {@link VtDataSeries} with the applicable vulnerabilities for a matching combination of
     * vendor, product and version
     */
    public List<VtDataSeries> generateTimelines(List<Artifact> artifacts,
                                                Collection<String> relevantVulnerabilities) {
        // Only a warning: the run continues and returns an empty list, as no subgroups are formed.
        if (artifacts.isEmpty()) {
            log.warn("[VT] Inventory does not contain any artifacts, no timelines will be generated");
        }

        // Synchronized because every subgroup task adds to this list from its own executor thread.
        final List<VtDataSeries> timelines = Collections.synchronizedList(new ArrayList<>());
        final List<List<Artifact>> artifactSubGroups = splitArtifactsIntoSubgroups(
                artifacts, configuration.getArtifactSubgroupSize());

        log.info("[VT] Processing total of [{}] artifacts, split into [{}] subgroups with a maximum of [{}] artifacts each",
                artifacts.size(), artifactSubGroups.size(), configuration.getArtifactSubgroupSize());

        final ScheduledDelayedThreadPoolExecutor executor = new ScheduledDelayedThreadPoolExecutor(
                configuration.getMaxThreads(), 0);

        for (int i = 0; i < artifactSubGroups.size(); i++) {
            final int finalI = i;

            executor.submit(() -> {
                final List<Artifact> group = artifactSubGroups.get(finalI);
                final String prefix = "[" + (finalI + 1) + " / " + artifactSubGroups.size() + "]";

                log.info("[VT] {} Processing artifact group with [{}] artifacts", prefix, group.size());
                // Each task aggregates, queries and builds series for its own subgroup only; no
                // state is shared between tasks except the synchronized result list.
                final VtVersionsPreprocessorResult preprocessorResult = aggregateQueryVersions(group);
                preprocessorResult.logContents(prefix + " Querying vulnerabilities for");
                // Must run before performQueries so that versions found for one artifact are also
                // evaluated for the others.
                preprocessorResult.shareVersionsAmongArtifacts();

                performQueries(preprocessorResult);

                preprocessorResult.logContents(prefix + " Applicable configurations");
                final List<QueryConfiguration> allConfigurations = preprocessorResult.getAllConfigurations();
                final Set<String> collectedVulnerabilities = VtVersionsPreprocessorResult
                        .collectAllVulnerabilities(allConfigurations);
                final Map<String, String> vulnerabilitySeverities = queryVulnerabilitySeverities(
                        collectedVulnerabilities);

                for (QueryConfiguration config : allConfigurations) {
                    // and lastly, create the data series from configuration and the vulnerability details
                    timelines.add(VtDataSeries.fromQueryConfiguration(config, vulnerabilitySeverities,
                            configuration.isRetainAllVulnerabilities() ? collectedVulnerabilities :
                                    relevantVulnerabilities));
                }
            });
        }

        executor.start();
        try {
            executor.join();
        } catch (InterruptedException e) {
            // Any timelines from groups that already finished are discarded together with the
            // interrupted wait.
            throw new RuntimeException("Failed to wait for threads to finish generating timelines", e);
        }

        return timelines;
    }

    private Set<String> collectAllVulnerabilities(Inventory inventory) {
        return inventory.getVulnerabilityMetaDataContexts().stream().map(inventory::getVulnerabilityMetaData)
                .flatMap(Collection::stream).map(v -> v.get(VulnerabilityMetaData.Attribute.NAME))
                .collect(Collectors.toSet());
    }

    /**
     * Splits the artifacts into lists with a maximum size of {@code limit}.
     *
     * @param inventory inventory containing the artifacts
     * @param limit maximum size of a sublist
     * @return {@link List} containing the sublists with a maximum size of {@code limit}
     */
    public List<List<Artifact>> splitArtifactsIntoSubgroups(Inventory inventory, int limit) {
        return splitArtifactsIntoSubgroups(inventory.getArtifacts(), limit);
    }

    /**
     * Splits the artifacts into lists with a maximum size of {@code limit}.
     *
     * @param artifacts artifacts to split into subgroups
     * @param limit maximum size of a sublist
     * @return {@link List} containing the sublists with a maximum size of {@code limit}
     */
    public List<List<Artifact>> splitArtifactsIntoSubgroups(List<Artifact> artifacts, int limit) {
        // Sorting by component, or else id, ignoring case, keeps artifacts of the same component
        // adjacent so they tend to share a subgroup. Artifacts with neither sort as the empty
        // string, first.
        final List<Artifact> preSorted = artifacts.stream().sorted((a1, a2) ->
                        ObjectUtils.firstNonNull(a1.getComponent(), a1.getId(), "")
                                .compareToIgnoreCase(ObjectUtils.firstNonNull(a2.getComponent(), a2.getId(), "")))
                .collect(Collectors.toList());

        final List<List<Artifact>> result = new ArrayList<>();
        List<Artifact> current = new ArrayList<>();
        for (Artifact artifact : preSorted) {
            current.add(artifact);

            // Example: 5 artifacts with limit 2 give groups of 2, 2 and 1. A limit of 1 or less
            // puts every artifact in its own group.
            if (current.size() >= limit) {
                result.add(current);
                current = new ArrayList<>();
            }
        }
        // Keeps the last partial group; an empty input yields an empty list and thus no tasks.
        if (!current.isEmpty()) {
            result.add(current);
        }

        return result;
    }

    /**
     * Collects all vulnerability queries desired for the inventory and aggregates them into a
     * {@link VtVersionsPreprocessorResult}.
     * This rearranges all queries in such fashion that CPEs irrespective of version are checked for all versions.
     *
     * @param inventory inventory to aggregate queries from
     * @return the aggregated queries
     */
    public VtVersionsPreprocessorResult aggregateQueryVersions(Inventory inventory) {
        return aggregateQueryVersions(inventory.getArtifacts());
    }

    /**
     * Collects all vulnerability queries desired for the artifacts and aggregates them into a
     * {@link VtVersionsPreprocessorResult}.
     * This rearranges all queries in such fashion that CPEs irrespective of version are checked for all versions.
     *
     * @param artifacts artifacts to aggregate queries from
     * @return the aggregated queries
     */
    public VtVersionsPreprocessorResult aggregateQueryVersions(List<Artifact> artifacts) {
        final VtVersionsPreprocessorResult result = new VtVersionsPreprocessorResult();
        // Artifact ids are derived up front, before any configuration references the artifacts.
        artifacts.forEach(Artifact::deriveArtifactId);

        final Set<String> vulnerabilityProviders = configuration.getVulnerabilityProviders();

        // Provider names are matched exactly, so only "NVD" and "OSV" enable their queries.
        if (vulnerabilityProviders.contains("NVD")) {
            final NvdCpeApiIndexQuery cpeQuery = this.cpeQuery.get();

            // Parse the effective CPEs of each artifact
            for (Artifact artifact : artifacts) {
                final List<Cpe> queryCpes = CommonEnumerationUtil.parseEffectiveCpe(artifact);

                for (Cpe queryCpe : queryCpes) {
                    final CpeQueryConfiguration cpeConfig = new CpeQueryConfiguration(queryCpe);
                    cpeConfig.addArtifact(artifact);
                    // The artifact's own version is always queried, next to every version the CPE
                    // dictionary lists for the same vendor and product.
                    cpeConfig.addVersion(queryCpe.getVersion());

                    final List<Cpe> versionedCpes = cpeQuery.findCpeByVendorProduct(queryCpe.getVendor(),
                            queryCpe.getProduct());
                    for (Cpe versionedCpe : versionedCpes) {
                        cpeConfig.addVersion(versionedCpe.getVersion());
                    }

                    result.putCpeConfiguration(cpeConfig);
                }
            }
        }

        if (vulnerabilityProviders.contains("OSV")) {
            for (Artifact artifact : artifacts) {
                result.putAllOsvConfiguration(aggregateOsvQueryVersions(artifact));
            }
        }

        return result;
    }

    private List<OsvQueryConfiguration> aggregateOsvQueryVersions(Artifact artifact) {
        final OsvAdvisorIndexQuery osvQuery = this.osvQuery.get();

        // Purls are cut down to type, namespace and name so the index search is independent of
        // version. Purls that fail this are dropped.
        final List<OsvAdvisorIndexQuery.OsvSearch> searchers = PurlUtil.parseEffectivePurl(artifact).stream().map(purl -> {
            try {
                return PurlUtil.keepOnlyTypeNamespaceName(purl);
            } catch (MalformedPackageURLException e) {
                return null;
            }
        }).filter(Objects::nonNull).map(OsvAdvisorIndexQuery.OsvSearch::fromPurl).collect(Collectors.toList());

        final List<OsvQueryConfiguration> result = new ArrayList<>();
        for (OsvAdvisorIndexQuery.OsvSearch searcher : searchers) {
            for (Document document : osvQuery.getIndex().findDocuments(searcher.createIndexSearcher())) {
                if (document.get("referencedVulnerabilities") == null) continue;

                final Map<VulnerabilityTypeIdentifier<?>, Set<String>> referencedVulnerabilities =
                        VulnerabilityTypeStore.get().fromJsonMultipleReferencedIds(
                                new JSONArray(document.get("referencedVulnerabilities")));
                // Only advisories that reference at least one CVE produce configurations.
                if (referencedVulnerabilities.isEmpty() || referencedVulnerabilities
                        .getOrDefault(VulnerabilityTypeStore.CVE, Collections.emptySet()).isEmpty()) continue;

                final String vulnerableSoftwareJson = document.get("vulnerableSoftwareConfigurations");
                if (vulnerableSoftwareJson == null) continue;

                OsvAdvisorEntry.createVulnerableSoftwareConfigurationsFromJson(
                        new JSONArray(vulnerableSoftwareJson), VulnerableSoftwareConfiguration::fromJson)
                        .stream().filter(searcher::matchesPurl)
                        .map(OsvQueryConfiguration::new)
                        .peek(c -> c.addArtifact(artifact)).forEach(result::add);
            }
        }

        return result;
    }

    /**
     * Performs the queries set up via various settings on the {@code queriesContainer} and appends them to
     * {@link CpeQueryConfiguration#putVulnerability(String, String)}.
     * This makes sure that each version is associated with the respective vulnerabilities of its configuration.
     *
     * @param queriesContainer container containing the versions to be queried
     */
    @SuppressWarnings("GrazieInspection")
    public void performQueries(VtVersionsPreprocessorResult queriesContainer) {
        // Distinct versions of all artifacts behind any configuration, in first-seen order before
        // sorting. These are the versions queried first for every configuration.
        final List<String> affectedVersions = new ArrayList<>();
        for (QueryConfiguration config : queriesContainer.getAllConfigurations()) {
            for (Artifact artifact : config.getArtifacts()) {
                if (!affectedVersions.contains(artifact.getVersion())) {
                    affectedVersions.add(artifact.getVersion());
                }
            }
        }
        sortVersionStrings(affectedVersions);

        // Cross-check NVD CPEs for collected versions
        for (CpeQueryConfiguration cpeConfig : queriesContainer.getCpeQueryConfigurations().values()) {
            // Each configuration gets its own time budget. When the check is disabled the measure
            // is null and is handed to the check as such.
            final InventoryMerger.TimeMeasure availableTime = configuration.isCheckMaxTimeSpentPerTimeline() ?
                    new InventoryMerger.TimeMeasure() : null;

            CommonEnumerationUtil.CpeBuilder queryCpeBuilder = cpeConfig.constructBaseCpeBuilder();
            Cpe baseCpe = queryCpeBuilder.buildOptional().orElse(null);
            // Configurations whose base CPE cannot be built are skipped and get no
            // vulnerabilities.
            if (baseCpe == null) continue;

            Map<String, List<VulnerableSoftwareTreeNode>> nvdCpeMatchConfigurations =
                    findNvdCpeMatchConfigurations(baseCpe);

            for (Map.Entry<String, List<VulnerableSoftwareTreeNode>> entry : nvdCpeMatchConfigurations.entrySet()) {
                // Abort this configuration if it takes too long to generate
                if (configuration.checkMaxTimeSpentPerTimelineReached(availableTime,
                        () -> "Querying vulnerabilities for CPE configuration " +
                                CommonEnumerationUtil.toCpe22UriOrFallbackToCpe23FS(baseCpe) + " (on " + entry.getKey() + ")")) {
                    cpeConfig.setGenerationTimeoutReached(true);
                    break;
                }

                String vulnerabilityId = entry.getKey();

                // Query coveredVersions, prioritising affectedVersions first, followed by future and then past versions
                // Start with most-probable versions first in case we have a timeout in generation
                final List<String> orderedVersions = prioritizedVersionOrder(
                        cpeConfig.getVersions(), affectedVersions);
                for (String version : orderedVersions) {
                    final Cpe versionedQueryCpe = queryCpeBuilder.version(version).buildOptional().orElse(null);
                    // A version that cannot be put into a valid CPE is skipped for this
                    // vulnerability only.
                    if (versionedQueryCpe == null) continue; // ignore invalid versions

                    // Perform structured query
                    for (VulnerableSoftwareTreeNode vs : entry.getValue()) {
                        // A hit in any node of the vulnerability's tree marks the version; several
                        // matching nodes call putVulnerability repeatedly for the same pair.
                        if (vs.isAffectedFlat(versionedQueryCpe)) {
                            cpeConfig.putVulnerability(version, vulnerabilityId);
                        }
                    }
                }
            }

            // Runs even after a timeout, so versions that were never reached are still filled in.
            cpeConfig.fillMissingVersions();
        }

        // Cross-check OSV purls for collected versions
        for (OsvQueryConfiguration osvConfig : queriesContainer.getOsvQueryConfigurations().values()) {
            final InventoryMerger.TimeMeasure availableTime = configuration.isCheckMaxTimeSpentPerTimeline() ?
                    new InventoryMerger.TimeMeasure() : null;

            final Map<VulnerableSoftwareConfiguration, Set<String>> vulnerabilitiesPerConfiguration =
                    findOsvMatchConfigurations(osvConfig.getPurl());
            // Purls without any CVE-referencing advisory are skipped, including
            // fillMissingVersions.
            if (vulnerabilitiesPerConfiguration.isEmpty()) continue;

            final List<String> orderedVersions = prioritizedVersionOrder(osvConfig.getVersions(), affectedVersions);

            // Start with most-probable versions first in case we have a timeout in generation
            for (String version : orderedVersions) {
                // Abort this configuration if it takes too long to generate
                if (configuration.checkMaxTimeSpentPerTimelineReached(availableTime,
                        () -> "Querying vulnerabilities for OSV configuration " + osvConfig.getKey() +
                                " (on " + version + ")")) {
                    osvConfig.setGenerationTimeoutReached(true);
                    break;
                }

                // Select the configurations matching the checked version
                final Version parsedCheckVersion = Version.of(version);

                for (Map.Entry<VulnerableSoftwareConfiguration, Set<String>> vsEntry :
                        vulnerabilitiesPerConfiguration.entrySet()) {
                    final VulnerableSoftwareConfiguration vs = vsEntry.getKey();
                    if (vs.matchesVersion(parsedCheckVersion)) {
                        osvConfig.putVulnerabilities(version, vsEntry.getValue());
                    }
                }
            }

            // Runs even after a timeout, so versions that were never reached are still filled in.
            osvConfig.fillMissingVersions();
        }
    }

    /**
     * Orders versions so the likeliest ones are queried first and a timeout cuts off the least
     * likely. Example: versions 1.0, 1.1, 2.0, 2.1, 3.0 with affected 1.1 and 2.1 give 1.1, 2.1,
     * 2.0, 3.0, 1.0. That is affected versions ascending, then everything above the first affected
     * one, then everything below it from nearest to most remote.
     */
    @SuppressWarnings("DuplicatedCode")
    private List<String> prioritizedVersionOrder(Collection<String> allVersions, Collection<String> affectedVersions) {
        // Query coveredVersions: affectedVersions first, followed by future and then past versions
        final List<String> sortedVersions = new ArrayList<>(allVersions);
        sortVersionStrings(sortedVersions);

        final List<String> affected = sortedVersions.stream().filter(affectedVersions::contains)
                .collect(Collectors.toList());

        if (affected.isEmpty()) {
            // No matching version, try all
            return sortedVersions;
        }

        // Sort the remainder of versions accordingly, first newer only, then past
        final int pivotIndex = sortedVersions.indexOf(affected.get(0));
        final List<String> futureVersions = new ArrayList<>();
        for (int i = pivotIndex + 1; i < sortedVersions.size(); i++) {
            futureVersions.add(sortedVersions.get(i));
        }
        futureVersions.removeAll(affectedVersions);

        final List<String> pastVersions  = new ArrayList<>();
        for (int i = 0; i < Math.min(pivotIndex, sortedVersions.size()); i++) {
            pastVersions.add(sortedVersions.get(i));
        }
        // Past versions come only from before the pivot, so this removal only matters for a
        // version string listed more than once; such a version is then queried once, as a future
        // version.
        pastVersions.removeAll(futureVersions); // futureVersions "overarch" pivotIndex
        pastVersions.removeAll(affectedVersions);
        Collections.reverse(pastVersions); // order from closer to more remote

        final List<String> orderedVersions = new ArrayList<>();
        orderedVersions.addAll(affected);
        orderedVersions.addAll(futureVersions);
        orderedVersions.addAll(pastVersions);

        if (log.isDebugEnabled()) {
            // These logs are very chatty when reprocessing all versions
            log.debug("First affected version: {} at {}", affected.get(0), pivotIndex);
            log.debug("  all versions: {}", sortedVersions);
            log.debug("  affected versions: {}", affected);
            log.debug("  future versions: {}", futureVersions);
            log.debug("  past versions: {}", pastVersions);
            log.debug("  result: {}", orderedVersions);
        }

        return orderedVersions;
    }

    /**
     * Tries the parsed Version ordering first and falls back to the generic comparator if that
     * throws. If both throw, the list keeps whatever order it then has and no error is raised.
     */
    private void sortVersionStrings(List<String> versions) {
        try {
            versions.sort(Comparator.comparing(Version::of));
        } catch (Exception ignored) {
            try {
                // This also sorts generically if the version was unparseable
                versions.sort(VersionComparator.INSTANCE);
            } catch (Exception ignored2) {
            }
        }
    }

    /**
     * Finds vulnerable software entries in applicable nvd documents from their index.
     */
    private Map<String, List<VulnerableSoftwareTreeNode>> findNvdCpeMatchConfigurations(Cpe cpe) {
        // Index is built on vendor + product, thus we query for that prefix and filter versions later
        String queryString = cpe.getVendor() + ":" + cpe.getProduct();

        Map<String, List<VulnerableSoftwareTreeNode>> nodesPerVulnerability = new HashMap<>();
        nvdQuery.get().getIndex().findDocuments(new IndexSearch()
                        .fieldContains("vulnerable_software_vp", queryString))
                .stream()
                // only map those that actually have vulnerable software
                .filter(document -> document.get("vulnerable_software") != null)

                // parse nodes and add to list
                .forEach(document -> {
                    try {
                        // Keyed by document id; a later document with the same id replaces the
                        // earlier nodes.
                        nodesPerVulnerability.put(document.get("id"),
                                VulnerableSoftwareTreeNode.fromJson(new JSONArray(document.get("vulnerable_software"))));
                    } catch (CpeValidationException e) {
                        // A single unparseable CPE aborts the whole lookup and with it the
                        // subgroup task running it.
                        throw new RuntimeException("Unable to parse CPE on vulnerable software whilst parsing vulnerability from document", e);
                    }
                });

        return nodesPerVulnerability;
    }

    private Map<VulnerableSoftwareConfiguration, Set<String>> findOsvMatchConfigurations(PackageURL purl) {
        final OsvAdvisorIndexQuery.OsvSearch osvSearch = OsvAdvisorIndexQuery.OsvSearch.fromPurl(purl);
        final IndexSearch searcher = osvSearch.createIndexSearcher();

        final Map<VulnerableSoftwareConfiguration, Set<String>> vulnerabilitiesPerConfiguration = new HashMap<>();
        for (Document document : osvQuery.get().getIndex().findDocuments(searcher)) {
            final String referencedVulnerabilitiesString = document.get("referencedVulnerabilities");
            // Null and empty reference lists are both skipped here.
            if (StringUtils.isEmpty(referencedVulnerabilitiesString)) continue;

            final Map<VulnerabilityTypeIdentifier<?>, Set<String>> referencedVulnerabilities =
                    VulnerabilityTypeStore.get().fromJsonMultipleReferencedIds(
                            new JSONArray(referencedVulnerabilitiesString));
            if (referencedVulnerabilities.isEmpty() || referencedVulnerabilities
                    .getOrDefault(VulnerabilityTypeStore.CVE, Collections.emptySet()).isEmpty()) continue;

            final String vulnerableSoftwareJson = document.get("vulnerableSoftwareConfigurations");
            if (vulnerableSoftwareJson == null) continue;

            final List<VulnerableSoftwareConfiguration> configs =
                    OsvAdvisorEntry.createVulnerableSoftwareConfigurationsFromJson(
                            new JSONArray(vulnerableSoftwareJson), VulnerableSoftwareConfiguration::fromJson);
            for (VulnerableSoftwareConfiguration config : configs) {
                // Configurations that compare equal across advisories are merged, their CVE sets
                // united.
                vulnerabilitiesPerConfiguration.computeIfAbsent(config, c -> new HashSet<>())
                        .addAll(referencedVulnerabilities.get(VulnerabilityTypeStore.CVE));
            }
        }

        return vulnerabilitiesPerConfiguration;
    }

    private Map<String, String> queryVulnerabilitySeverities(Collection<String> vulnerabilities) {
        final NvdCveIndexQuery nvdQuery = this.nvdQuery.get();
        final Map<String, String> severityCategoriesPerVulnerability = new HashMap<>();

        for (String vulnerability : vulnerabilities) {
            // Exact match on the vulnerability name; when several documents match, only the first
            // is used.
            final List<Document> documents = nvdQuery.getIndex()
                    .findDocuments(new IndexSearch().fieldEquals("name", vulnerability));
            if (documents.isEmpty()) {
                log.warn("[VT] Cannot find vulnerability [{}] whilst searching severity category", vulnerability);
                continue;
            }
            final Document document = documents.get(0);

            if (document.get("cvssVectors") == null) {
                log.warn("[VT] Vulnerability [{}] does not have any CVSS vectors to evaluate for a severity category, assuming none",
                        vulnerability);
                continue;
            }

            // Extract initial CVSS score using CentralSecurityPolicyConfiguration
            final JSONArray cvssVectorsJson = new JSONArray(document.get("cvssVectors"));

            // Only the initial CVSS chosen under the security policy decides the severity
            // category.
            final CvssVector initialCvss = new CvssSelectionResult(
                    CvssVectorSet.fromJson(cvssVectorsJson),
                    securityPolicy.getInitialCvssSelector(), DUMMY_CVSS_SELECTOR,
                    securityPolicy.getCvssVersionSelectionPolicy()).getSelectedInitialCvss();

            // Check if any of the vectors matches the selection criteria
            if (initialCvss == null) {
                log.warn("[VT] Vulnerability [{}] does not have applicable CVSS vector to evaluate for a severity category, assuming none",
                        vulnerability);
                continue;
            }

            final double overallScore = initialCvss.getOverallScore();

            final CvssSeverityRanges.SeverityRange range =
                    securityPolicy.getCvssSeverityRanges().getRange(overallScore);

            // Stores the name of the policy range containing the score. Vulnerabilities skipped
            // above have no entry in this map.
            severityCategoriesPerVulnerability.put(vulnerability, range.getName());
        }
        return severityCategoriesPerVulnerability;
    }

    public VtGeneratorConfiguration getConfiguration() {
        return configuration;
    }

}
