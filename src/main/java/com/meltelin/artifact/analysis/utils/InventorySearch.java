/*
 * Indexes an inventory's artifacts for fast lookup. The constructor and add put each artifact into
 * hash maps keyed by checksum (the plain checksum, or else the "Checksum (MD5)" attribute), by id
 * and, when a group id is present, by group-qualified id. They also collect checksum-less
 * artifacts whose id contains "*" in a separate set. findArtifactByIdAndChecksum intersects the
 * checksum and id buckets, findArtifactById and findAllWithId read only the id map, and
 * findArtifactWildcardMatchingId scans the wildcard set for the longest matching pattern. add and
 * getArtifacts use the held inventory, which close sets to null, so they must be called before
 * close.
 */
package com.meltelin.artifact.analysis.utils;

import com.meltelin.resource.InventoryResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to optimize searching artifacts in the inventory.
 */
public class InventorySearch {

    private static final Logger LOG = LoggerFactory.getLogger(InventorySearch.class);

    /**
     * The inventory being indexed; add appends to it and close releases it.
     */
    private Inventory inventory;

    // 1. Checksum matching in majority of cases leads to a correct result.
    // 2. For artifacts without checksum, id matching with optional wildcard is a less strict match
    private Map<String, Set<Artifact>> checksumArtifactMap = new HashMap<>();
    /**
     * Id keys hold both the plain id and, for artifacts with a group id, "groupId.id", so one
     * artifact can sit under two keys.
     */
    private Map<String, Set<Artifact>> idArtifactMap = new HashMap<>();

    /**
     * Checksum-less artifacts whose id contains "*"; findArtifactWildcardMatchingId scans only
     * these candidates.
     */
    private Set<Artifact> artifactsWithWildcard = new HashSet<>();

    public InventorySearch(InventoryResource inventoryResource) {
        this(inventoryResource.getInventory());
    }

    public InventorySearch(Inventory inventory) {
        // A null inventory is replaced by a new Inventory instead of being kept as null.
        this.inventory = inventory == null ? new Inventory() : inventory;
        // contribute each artifact to the lookup maps
        for (Artifact artifact : this.inventory.getArtifacts()) {
            contributeToMaps(artifact);
        }
    }

    /**
     * HashMap accepts null keys, so artifacts without a checksum all share one null checksum
     * bucket, and artifacts without an id share one null id bucket.
     */
    private void contributeToMaps(Artifact artifact) {
        final String checksum = modulateChecksum(artifact);
        final String id = modulateId(artifact);

        checksumArtifactMap.computeIfAbsent(checksum, s -> new HashSet<>()).add(artifact);
        idArtifactMap.computeIfAbsent(id, s -> new HashSet<>()).add(artifact);

        if (id != null && id.contains("*") && StringUtils.isEmpty(checksum)) {
            artifactsWithWildcard.add(artifact);
        }

        // register artifacts also by their group id qualified id
        if (StringUtils.hasText(artifact.getGroupId())) {
            // For example, group id "org.acme" with id "lib-1.0.jar" is also indexed under
            // "org.acme.lib-1.0.jar".
            final String pathId = artifact.getGroupId() + "." + artifact.getId();
            idArtifactMap.computeIfAbsent(pathId, s -> new HashSet<>()).add(artifact);
        }
    }

    /**
     * Falls back to the "Checksum (MD5)" attribute when the primary checksum has no text, and
     * turns a value without text into null so that indexing and lookups see a single form of "no
     * checksum".
     */
    private static String modulateChecksum(Artifact artifact) {
        String checksum = artifact.getChecksum();
        if (!StringUtils.hasText(checksum)) {
            checksum = artifact.get("Checksum (MD5)");
        }
        if (!StringUtils.hasText(checksum)) {
            checksum = null;
        }
        return checksum;
    }

    public Artifact findArtifactByIdAndChecksum(Artifact artifact) {
        if (artifact == null) return null;
        final String id = modulateId(artifact);
        final String checksum = modulateChecksum(artifact);

        // Requiring both keys keeps lookups away from the shared null buckets.
        if (id == null || checksum == null) {
            // for this artifact, we currently have no map to search
            return null;
        }

        final Set<Artifact> artifactsWithChecksum = checksumArtifactMap.get(checksum);
        final Set<Artifact> artifactsWithId = idArtifactMap.get(id);

        if (artifactsWithChecksum != null && artifactsWithId != null) {
            final Set<Artifact> intersection = new HashSet<>(artifactsWithChecksum);
            // Only artifacts indexed under both this checksum and this id remain; a match on the
            // checksum alone or the id alone returns null.
            intersection.retainAll(artifactsWithId);

            if (!intersection.isEmpty()) {
                // only the first match is returned
                if (intersection.size() > 1) {
                    LOG.warn("More than one artifact matches id and checksum!");
                }
                // With several matches, the artifact returned depends on HashSet iteration order,
                // so which one is picked is not defined.
                return intersection.iterator().next();
            }
        }

        return null;
    }

    private static String modulateId(Artifact artifact) {
        return artifact.getId();
    }

    /**
     * Returns some artifact from the id bucket, an arbitrary one when several share the id; the
     * query id is looked up as given, so it can also hit a group-qualified key.
     */
    public Artifact findArtifactById(Artifact artifact) {
        if (artifact == null) return null;
        final String id = modulateId(artifact);
        if (id == null) return null;

        final Set<Artifact> artifactsWithId = idArtifactMap.get(id);

        if (artifactsWithId != null && artifactsWithId.iterator().hasNext()) {
            return artifactsWithId.iterator().next();
        }
        return null;
    }

    public void close() {
        // add and getArtifacts need the inventory, so they belong before this call; the lookup
        // maps are not cleared.
        inventory = null;
    }

    public void add(Artifact artifact) {
        if (artifact == null) return;

        // The artifact is indexed before it is appended to the inventory list, so lookups find it
        // at once.
        contributeToMaps(artifact);

        inventory.getArtifacts().add(artifact);
    }

    /**
     * Picks the wildcard candidate with the longest id among those that match the given id, which
     * must be non-null. For id "lib-1.2.jar", the candidates "lib-*.jar" (9 characters) and
     * "lib-1.*.jar" (11 characters), both with version "*", both match, and the second wins. On
     * equal lengths, the candidate seen first in set order is kept.
     */
    public Artifact findArtifactWildcardMatchingId(Artifact artifact) {
        int longest = -1;
        Artifact best = null;

        for (Artifact candidate : artifactsWithWildcard) {
            if (matchesOnId(artifact.getId(), candidate, true)) {
                final int length = candidate.getId().length();
                if (candidate.getId().contains("*") && org.apache.commons.lang3.StringUtils.isEmpty(candidate.getChecksum()) && length > longest) {
                    best = candidate;
                    longest = length;
                }
            }
        }

        return best;
    }

    /**
     * Matches equal ids. When wildcard is set and the candidate's version is exactly "*", it also
     * splits the candidate id at its first "*" and accepts any id that has that prefix and suffix.
     */
    private boolean matchesOnId(String id, Artifact candidate, boolean wildcard) {
        final String candidateId = candidate.getId();
        if (id == null && candidateId == null) return true;
        if (candidateId == null) return false;

        if (id != null && id.equals(candidateId)) {
            return true;
        }

        // allow to replace missing version by wildcard
        if (wildcard && "*".equals(candidate.getVersion())) {
            int wcIdx = candidateId.indexOf("*");
            if (wcIdx != -1) {
                final String startsWith = candidateId.substring(0, wcIdx);
                final String endsWith = candidateId.substring(wcIdx + 1);

                if (id != null && id.startsWith(startsWith) && id.endsWith(endsWith)) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Returns a read-only view over the live list, so artifacts added later with add show up
     * through it.
     */
    public List<Artifact> getArtifacts() {
        return Collections.unmodifiableList(inventory.getArtifacts());
    }

    /**
     * Returns the stored set itself rather than a copy, so callers must not modify it; an unknown
     * id gives an empty set.
     */
    public Set<Artifact> findAllWithId(String id) {
        final Set<Artifact> set = idArtifactMap.get(id);
        if (set == null) {
            return Collections.emptySet();
        } else {
            return set;
        }
    }
}
