package com.meltelin.artifact.analysis.bom.spdx.relationship;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.relationship.InventoryObjectIdentifier;
import org.meltelin.core.inventory.relationship.Relationship;
import org.meltelin.core.inventory.relationship.RelationshipRegistry;
import org.spdx.library.model.v2.enumerations.RelationshipType;

/**
 * The relationships of an inventory as SPDX 2 relationships between the packages the inventory is
 * exported to. Each artifact is a package named by its id, each asset one named by its asset id;
 * an asset that an artifact stands for is that artifact's package. Containment becomes CONTAINS,
 * every kind of dependency DEPENDS_ON. The document DESCRIBES the top-level packages, i.e. those no
 * other package contains.
 */
public class RelationshipGraph {

    /**
     * Node id standing for the SPDX document itself.
     */
    public static final String DOCUMENT_NODE_ID = "DOCUMENT";

    /**
     * When present, the DESCRIBES edge is always at index 0, followed by the other edges in
     * registry order.
     */
    private final List<RelationshipGraphEdge> relationships = new ArrayList<>();

    /**
     * The asset-to-artifact map is the one MappingUtils.getAssetToArtifactMap builds. Its keys
     * must be the same asset objects as in the inventory for node sharing to take place.
     */
    public RelationshipGraph(Inventory inventory, Map<AssetMetaData, Artifact> assetToArtifactMap) {
        // inventory identifier -> package node
        final Map<String, RelationshipGraphNode> nodes = new LinkedHashMap<>();
        for (Artifact artifact : inventory.getArtifacts()) {
            final String id = InventoryObjectIdentifier.createIdentifier(artifact);
            if (id != null) {
                // The first artifact with a given identifier keeps the node. Artifacts with a null
                // identifier get no node, so any relationship touching them is dropped.
                nodes.putIfAbsent(id, new RelationshipGraphNode(id));
            }
        }
        for (AssetMetaData asset : inventory.getAssetMetaData()) {
            final String id = InventoryObjectIdentifier.createIdentifier(asset);
            final Artifact artifact = assetToArtifactMap.get(asset);
            if (id != null) {
                // Sharing the artifact's node object makes the asset's relationships land on the
                // artifact's package. RelationshipGraphNode does not override equals, so the later
                // contains and HashSet checks compare by identity.
                nodes.putIfAbsent(id, artifact != null ? nodes.get(InventoryObjectIdentifier.createIdentifier(artifact)) : new RelationshipGraphNode(id));
            }
        }

        final RelationshipRegistry registry = new RelationshipRegistry();
        registry.buildFromInventory(inventory);

        final Set<RelationshipGraphNode> contained = new HashSet<>();
        for (Relationship<?, ?> relationship : registry.getCopyOfRelationships()) {
            final RelationshipType type = toSpdxType(relationship.getType());
            for (String rootIdentifier : relationship.getRootEntityIdentifiers()) {
                final RelationshipGraphNode from = nodes.get(rootIdentifier);
                final List<RelationshipGraphNode> to = new ArrayList<>();
                for (String relatedIdentifier : relationship.getRelatedEntityIdentifiers()) {
                    final RelationshipGraphNode node = nodes.get(relatedIdentifier);
                    // Self-references are skipped, such as an asset related to the artifact that
                    // shares its node. Repeated targets are added only once.
                    if (node != null && node != from && !to.contains(node)) {
                        to.add(node);
                    }
                }
                if (from != null && !to.isEmpty()) {
                    relationships.add(new RelationshipGraphEdge(from, to, type));
                    if (type == RelationshipType.CONTAINS) {
                        // Only CONTAINS targets, including transitive containment, lose top-level
                        // status. A node that is only depended on stays top-level.
                        contained.addAll(to);
                    }
                }
            }
        }

        final List<RelationshipGraphNode> topLevel = new ArrayList<>();
        for (RelationshipGraphNode node : nodes.values()) {
            // An asset and its artifact appear twice in the map values with the same node, so the
            // contains check keeps the node once.
            if (node != null && !contained.contains(node) && !topLevel.contains(node)) {
                topLevel.add(node);
            }
        }
        if (!topLevel.isEmpty()) {
            // If every node is contained, for example in a containment cycle, no DESCRIBES edge is
            // written.
            relationships.add(0, new RelationshipGraphEdge(new RelationshipGraphNode(DOCUMENT_NODE_ID), topLevel, RelationshipType.DESCRIBES));
        }
    }

    public List<RelationshipGraphEdge> getAllRelationships() {
        // The internal list itself is returned, not a copy.
        return relationships;
    }

    private static RelationshipType toSpdxType(org.meltelin.core.inventory.relationship.RelationshipType type) {
        switch (type) {
            case DESCRIBES:
                return RelationshipType.DESCRIBES;
            case CONTAINS:
            case CONTAINS_TRANSITIVE:
                return RelationshipType.CONTAINS;
            default:
                // Every other inventory relationship type, whatever kind of dependency it is,
                // falls back to DEPENDS_ON.
                return RelationshipType.DEPENDS_ON;
        }
    }
}
