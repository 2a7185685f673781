/*
 * Reads a threat catalog file named by the configuration and, for each threat, resolves its
 * based-on and related-to pointer sets into node sets of CAPEC attack patterns and CWE weaknesses,
 * then adds the threats to the subject's vulnerability inventory. Resolution walks pointers
 * through the CAPEC and CWE child hierarchies according to each pointer's scope. It then drops
 * refs matched by the threat's excluded relationships unless they are pointed at directly, and
 * derives CWEs from the surviving CAPECs. TreeBuilder then links the survivors under a root node
 * for the threat. CAPEC and CWE lookups go through index queries held in LazySupplier instances
 * built from the mirror directory.
 */
package com.meltelin.artifact.enrichment.other;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.LazySupplier;
import com.meltelin.artifact.enrichment.EnrichmentSubject;
import com.meltelin.artifact.enrichment.InventoryEnricher;
import com.meltelin.artifact.enrichment.configurations.ThreatEnrichmentConfiguration;
import com.meltelin.mirror.contents.attack.pattern.CapecEntry;
import com.meltelin.mirror.contents.attack.pattern.CapecIndexQuery;
import com.meltelin.mirror.contents.base.AmbDataClass;
import com.meltelin.mirror.contents.base.VulnerabilityContextInventory;
import com.meltelin.mirror.contents.store.ThreatTypeIdentifier;
import com.meltelin.mirror.contents.store.ThreatTypeStore;
import com.meltelin.mirror.contents.threat.ReferenceScope;
import com.meltelin.mirror.contents.threat.Threat;
import com.meltelin.mirror.contents.threat.ThreatCatalog;
import com.meltelin.mirror.contents.threat.ThreatNodeRef;
import com.meltelin.mirror.contents.threat.ThreatRef;
import com.meltelin.mirror.contents.weakness.CweEntry;
import com.meltelin.mirror.contents.weakness.CweIndexQuery;
import com.meltelin.mirror.download.documentation.EnricherMetadata;
import com.meltelin.mirror.download.documentation.InventoryEnrichmentPhase;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enriches inventories with threat information.
 */
@EnricherMetadata(
        name = "Threat",
        phase = InventoryEnrichmentPhase.VULNERABILITY_PRIORITIZATION,
        intermediateFileSuffix = "threat",
        mavenPropertyName = "threatEnrichment")
public class ThreatEnrichment extends InventoryEnricher {

    private static final Logger log = LoggerFactory.getLogger(ThreatEnrichment.class);

    /**
     * Starts as a default configuration and can be replaced through setConfiguration; a null
     * catalog file in it makes performEnrichment skip all work.
     */
    private ThreatEnrichmentConfiguration configuration = new ThreatEnrichmentConfiguration();

    /**
     * The index query constructors run only inside the supplier lambdas, so constructing this
     * enricher does not build either index itself.
     */
    private final LazySupplier<CweIndexQuery> cweQuery;
    private final LazySupplier<CapecIndexQuery> capecQuery;

    public ThreatEnrichment(File baseMirrorDirectory) {
        // Both lambdas capture the same mirror directory, so CWE and CAPEC lookups read from one
        // mirror.
        this.cweQuery = new LazySupplier<>(() -> new CweIndexQuery(baseMirrorDirectory));
        this.capecQuery = new LazySupplier<>(() -> new CapecIndexQuery(baseMirrorDirectory));
    }

    @Override
    protected void performEnrichment(EnrichmentSubject subject) {
        // Three guard exits follow (no file configured, file missing, no threats loaded); each
        // logs and returns without touching the inventory.
        final File catalogFile = configuration.getCatalogFile();

        if (catalogFile == null) {
            log.info("Threat catalog file not configured. Skipping threat enrichment.");
            return;
        }

        if (!catalogFile.exists()) {
            log.info("Threat catalog file does not exist. Skipping threat enrichment: file://{}",
                    FileUtils.canonicalOrAbsolutePath(catalogFile));
            return;
        }

        log.info("Loading threat catalog from file://{}", FileUtils.canonicalOrAbsolutePath(catalogFile));
        final ThreatCatalog threatCatalog = ThreatCatalog.fromFile(catalogFile);

        // A null threat list is handled the same way as an empty one.
        if (threatCatalog.getThreats() == null || threatCatalog.getThreats().isEmpty()) {
            log.info("Threat catalog is empty or could not be loaded. Skipping threat enrichment: file://{}",
                    FileUtils.canonicalOrAbsolutePath(catalogFile));
            return;
        }

        // The ids are collected only for the log line below.
        final List<String> threatIds = threatCatalog.getThreats().stream()
                .map(AmbDataClass::getId)
                .collect(Collectors.toList());

        log.info("Found [{}] threats in catalog: [{}]", threatIds.size(), String.join(", ", threatIds));

        final VulnerabilityContextInventory vInventory = subject.getAsVInventory();

        // Each threat is enriched in place before any threat is added; every resolveSection call
        // builds its own sets, so the order of threats does not change the result.
        for (Threat threat : threatCatalog.getThreats()) {
            performEnrichmentOnThreat(threat);
            // The counts subtract one for the root node that TreeBuilder always adds, and Math.max
            // keeps an empty set at zero; a section holding the root plus 3 nodes logs 3.
            log.info("Enriched threat [{}]: found [{}] based-on nodes and [{}] related-to nodes",
                    threat.getId(),
                    Math.max(0, threat.getBasedOnNodes().size() - 1), // account for the source node which is the root node of the tree
                    Math.max(0, threat.getRelatedToNodes().size() - 1));
        }

        // Threats are added only after all of them have been enriched.
        threatCatalog.getThreats().forEach(vInventory::add);
    }

    /**
     * Replaces both node sets on the threat; the same excluded relationships are applied to both
     * sections, which are resolved independently.
     */
    public void performEnrichmentOnThreat(Threat threat) {
        threat.setBasedOnNodes(resolveSection(threat, threat.getBasedOnRelationships()));
        threat.setRelatedToNodes(resolveSection(threat, threat.getRelatedToRelationships()));
    }

    // ---------------------------------------------------------------------
    // Core pipeline
    // ---------------------------------------------------------------------

    private Set<ThreatNodeRef> resolveSection(
            Threat threat,
            Set<Threat.ThreatPointer> pointers) {

        // Step A: expand CAPECs from explicit pointer scopes
        Set<ThreatRef> capecCollection =
                expandPointers(pointers, ThreatTypeStore.CAPEC);

        // Step B: exclude, but keep refs that are directly pointed at
        Set<ThreatRef> excludedCollection =
                excludedRefs(threat, ThreatTypeStore.CAPEC);

        // An exclusion wins except over a ref named directly by a pointer of this section.
        // Example: a SUBTREE pointer on CAPEC 1 with children 2 and 3, plus a SUBTREE exclusion on
        // 2, leaves 1, 3 and their other descendants; had 2 also been pointed at, it would stay.
        Set<ThreatRef> survivingCapecCollection =
                exclude(
                        capecCollection,
                        excludedCollection,
                        directRefs(pointers, ThreatTypeStore.CAPEC));

        // Step C: derive CWEs from surviving CAPECs
        Set<ThreatRef> capecDerivedCwes = deriveFromCapecs(survivingCapecCollection);

        // Step D: add explicitly included CWEs
        Set<ThreatRef> includedCwes = expandPointers(pointers, ThreatTypeStore.CWE);

        // union of derived + explicitly included
        Set<ThreatRef> combinedCwes = new HashSet<>(capecDerivedCwes);
        // Derived and explicit CWEs are merged before exclusion, so an exclusion can remove a CWE
        // that came only from a CAPEC reference.
        combinedCwes.addAll(includedCwes);

        // Step E: exclude CWEs with the same override for direct pointers
        Set<ThreatRef> excludedCwes =
                excludedRefs(threat, ThreatTypeStore.CWE);

        // Same survival rule as for CAPECs: a directly pointed CWE survives even if an exclusion
        // covers it.
        Set<ThreatRef> survivingCweCollection =
                exclude(
                        combinedCwes,
                        excludedCwes,
                        directRefs(pointers, ThreatTypeStore.CWE));

        // Step F: build tree nodes

        return new TreeBuilder(threat, pointers, survivingCapecCollection, survivingCweCollection).build();
    }

    /**
     * Callers treat a null result as an unknown id and fall back to no children or no references.
     */
    private CweEntry getCwe(String id) {
        return cweQuery.get().findById(id);
    }

    private CapecEntry getCapec(String id) {
        return capecQuery.get().findById(id);
    }

    // ---------------------------------------------------------------------
    // Helpers: expansion, derivation, exclusion, tree building
    // ---------------------------------------------------------------------

    // Pointer scope semantics
    // ───────────────────────
    // SUBTREE: expands the node AND all its descendants.
    //
    // NODE_ONLY: expands the node itself, never its children.
    //
    // DESCENDANTS_ONLY: expands children (and their subtrees) but NOT
    //   the node itself.

    private Set<ThreatRef> expandPointers(
            Set<Threat.ThreatPointer> pointers,
            ThreatTypeIdentifier<?> type) {

        // Each pointer gets a fresh cycle guard, so overlapping pointers may walk the same nodes
        // again; the result set removes duplicates.
        Set<ThreatRef> result = new HashSet<>();

        for (Threat.ThreatPointer p : pointers) {
            if (p.getType() == type) {
                walkHierarchy(p.getId(), type, p.getScope(), result, new HashSet<>());
            }
        }
        return result;
    }

    public Set<ThreatRef> expand(
            String id,
            ThreatTypeIdentifier<?> type,
            ReferenceScope scope) {

        Set<ThreatRef> result = new HashSet<>();
        walkHierarchy(id, type, scope, result, new HashSet<>());
        return result;
    }

    private void walkHierarchy(
            String id,
            ThreatTypeIdentifier<?> type,
            ReferenceScope scope,
            Set<ThreatRef> result,
            Set<String> cycleGuard) {

        // The guard is keyed by id alone, which works because a single walk never changes type; it
        // stops both cycles and repeated visits.
        if (!cycleGuard.add(id)) return;

        // include this node unless DESCENDANTS_ONLY
        if (scope != ReferenceScope.DESCENDANTS_ONLY) {
            // Scope only affects this top-level call, because every child below is walked with
            // SUBTREE. Example: DESCENDANTS_ONLY on A, whose child B has child C, yields {B, C}.
            result.add(new ThreatRef(id, type));
        }

        // expand children unless NODE_ONLY
        if (scope != ReferenceScope.NODE_ONLY) {
            // NODE_ONLY skips this loop entirely, so the node's children are never looked up.
            for (String childId : hierarchyChildrenOf(id, type)) {
                walkHierarchy(childId, type, ReferenceScope.SUBTREE, result, cycleGuard);
            }
        }
    }

    // Returns children of {@code id} in whatever hierarchy applies to {@code type}.
    //
    // CWE: uses {@code childrenWeaknessIds}.
    // CAPEC: uses {@code childrenAttackPatternIds}.
    private Collection<String> hierarchyChildrenOf(
            String id,
            ThreatTypeIdentifier<?> type) {

        // Types are compared by identity with the store constants; any other type has no hierarchy
        // and yields an empty list.
        if (type == ThreatTypeStore.CWE) {
            CweEntry e = getCwe(id);
            return e != null ? e.getChildrenWeaknessIds() : Collections.emptyList();
        }
        if (type == ThreatTypeStore.CAPEC) {
            CapecEntry e = getCapec(id);
            return e != null ? e.getChildrenAttackPatternIds() : Collections.emptyList();
        }
        return Collections.emptyList();
    }

    /**
     * One cycle guard is shared across all CAPECs, so a CWE referenced by several CAPECs has its
     * subtree walked once. Each referenced CWE is expanded as SUBTREE, which pulls in all its
     * descendants; CAPECs missing from the index are skipped.
     */
    public Set<ThreatRef> deriveFromCapecs(Set<ThreatRef> capecs) {

        Set<ThreatRef> result = new HashSet<>();
        Set<String> cycleGuard = new HashSet<>();

        for (ThreatRef capecRef : capecs) {

            CapecEntry entry = getCapec(capecRef.getId());
            if (entry == null) continue;

            for (String cweId : entry.getReferencedIds(ThreatTypeStore.CWE)) {
                walkHierarchy(cweId, ThreatTypeStore.CWE, ReferenceScope.SUBTREE, result, cycleGuard);
            }
        }
        return result;
    }

    private Set<ThreatRef> exclude(
            Set<ThreatRef> candidates,
            Set<ThreatRef> excluded,
            Set<ThreatRef> directIncludes) {

        // Keeps a ref when it is not excluded or when it is also a direct include, returning a new
        // set and leaving the inputs unchanged.
        return candidates.stream()
                .filter(ref -> !excluded.contains(ref) || directIncludes.contains(ref))
                .collect(Collectors.toCollection(HashSet::new));
    }

    private Set<ThreatRef> directRefs(
            Set<Threat.ThreatPointer> pointers,
            ThreatTypeIdentifier<?> type) {

        // Scope is ignored here, so even a DESCENDANTS_ONLY pointer counts its own id as a direct
        // include.
        return pointers.stream()
                .filter(p -> p.getType() == type)
                .map(p -> new ThreatRef(p.getId(), type))
                .collect(Collectors.toCollection(HashSet::new));
    }

    private Set<ThreatRef> excludedRefs(
            Threat threat,
            ThreatTypeIdentifier<?> type) {

        // Excluded relationships use the same scope semantics as included ones, filtered to the
        // one type requested.
        return expandPointers(
                threat.getExcludedRelationships(),
                type);
    }

    /**
     * Used once per section; nodeMap holds exactly one node per ref, and its keys also act as the
     * visited set during attachment.
     */
    private class TreeBuilder {
        private final Threat threat;
        private final Set<Threat.ThreatPointer> pointers;
        private final Set<ThreatRef> survivingCapecs;
        private final Set<ThreatRef> survivingCwes;
        private final Map<ThreatRef, ThreatNodeRef> nodeMap = new LinkedHashMap<>();

        TreeBuilder(Threat threat, Set<Threat.ThreatPointer> pointers, Set<ThreatRef> survivingCapecs, Set<ThreatRef> survivingCwes) {
            this.threat = threat;
            this.pointers = pointers;
            this.survivingCapecs = survivingCapecs;
            this.survivingCwes = survivingCwes;
        }

        Set<ThreatNodeRef> build() {
            // The root is keyed by the threat's own id and source identifier and is always part of
            // the result.
            final ThreatRef rootRef = new ThreatRef(threat.getId(), threat.getSourceIdentifier());
            final ThreatNodeRef root = new ThreatNodeRef(rootRef);
            nodeMap.put(rootRef, root);

            for (Threat.ThreatPointer p : pointers) {
                if (p.getType() == ThreatTypeStore.CAPEC) {
                    // Only the pointer's direct children that survived are attached to the root;
                    // the pointed node itself never becomes a node here.
                    if (p.getScope() == ReferenceScope.DESCENDANTS_ONLY) {
                        // attach surviving children directly; don't add this node itself
                        hierarchyChildrenOf(p.getId(), ThreatTypeStore.CAPEC).stream()
                                .map(childId -> new ThreatRef(childId, ThreatTypeStore.CAPEC))
                                .filter(survivingCapecs::contains)
                                .forEach(child -> attachCapec(child, root));
                    } else {
                        // SUBTREE or NODE_ONLY: attach this node if it survived
                        final ThreatRef ref = new ThreatRef(p.getId(), ThreatTypeStore.CAPEC);
                        // A ref removed by exclusion is not attached, and its surviving
                        // descendants appear only if some other attached node reaches them.
                        if (survivingCapecs.contains(ref)) {
                            attachCapec(ref, root);
                        }
                    }
                } else if (p.getType() == ThreatTypeStore.CWE) {
                    if (p.getScope() == ReferenceScope.DESCENDANTS_ONLY) {
                        hierarchyChildrenOf(p.getId(), ThreatTypeStore.CWE).stream()
                                .map(childId -> new ThreatRef(childId, ThreatTypeStore.CWE))
                                .filter(survivingCwes::contains)
                                .forEach(child -> attachCwe(child, root));
                    } else {
                        final ThreatRef ref = new ThreatRef(p.getId(), ThreatTypeStore.CWE);
                        if (survivingCwes.contains(ref)) {
                            attachCwe(ref, root);
                        }
                    }
                }
            }
            // Returns the root plus every created node; links between them are held as child refs
            // on each node, and the insertion order of nodeMap is lost in the HashSet.
            return new HashSet<>(nodeMap.values());
        }

        private void attachCapec(ThreatRef capecRef, ThreatNodeRef parent) {
            // The edge is recorded before the visited check, so a node reached from several
            // parents gets an edge from each while its own node and subtree are built once; this
            // also stops cycles.
            parent.addChild(capecRef);
            if (nodeMap.containsKey(capecRef)) return; // already placed in tree
            final ThreatNodeRef node = new ThreatNodeRef(capecRef);
            nodeMap.put(capecRef, node);
            // recurse into surviving children
            hierarchyChildrenOf(capecRef.getId(), ThreatTypeStore.CAPEC).stream()
                    .map(childId -> new ThreatRef(childId, ThreatTypeStore.CAPEC))
                    .filter(survivingCapecs::contains)
                    .forEach(child -> attachCapec(child, node));
            // attach referenced CWEs that survived derivation
            final CapecEntry entry = getCapec(capecRef.getId());
            if (entry != null) {
                // Only CWEs this CAPEC references directly are attached to it; their descendants
                // follow through attachCwe. A CWE that survived only through an explicit pointer
                // hangs under the root unless a attached CAPEC references it.
                entry.getReferencedIds(ThreatTypeStore.CWE).stream()
                        .map(cweId -> new ThreatRef(cweId, ThreatTypeStore.CWE))
                        .filter(survivingCwes::contains)
                        .forEach(cweRef -> attachCwe(cweRef, node));
            }
        }

        /**
         * CWE nodes only ever get CWE children; no CAPEC is attached beneath a CWE.
         */
        private void attachCwe(ThreatRef cweRef, ThreatNodeRef parent) {
            parent.addChild(cweRef);
            if (nodeMap.containsKey(cweRef)) return; // already placed in tree
            final ThreatNodeRef node = new ThreatNodeRef(cweRef);
            nodeMap.put(cweRef, node);
            // recurse into surviving children
            hierarchyChildrenOf(cweRef.getId(), ThreatTypeStore.CWE).stream()
                    .map(childId -> new ThreatRef(childId, ThreatTypeStore.CWE))
                    .filter(survivingCwes::contains)
                    .forEach(child -> attachCwe(child, node));
        }
    }

    // ---------------------------------------------------------------------
    // Boilerplate getters/setters
    // ---------------------------------------------------------------------

    @Override
    public ThreatEnrichmentConfiguration getConfiguration() {
        // Returns the live instance, so changes made through it affect the next enrichment run.
        return configuration;
    }

    public void setConfiguration(ThreatEnrichmentConfiguration configuration) {
        // Replaces the whole configuration object, including the catalog file that
        // performEnrichment reads.
        this.configuration = configuration;
    }

    /**
     * Exposes the supplier itself rather than the query, so callers share the same index query
     * source as this enricher.
     */
    public LazySupplier<CweIndexQuery> getCweQuery() {
        return cweQuery;
    }

    /**
     * Same as the CWE supplier getter, for the CAPEC index.
     */
    public LazySupplier<CapecIndexQuery> getCapecQuery() {
        return capecQuery;
    }
}
