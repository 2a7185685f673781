package com.meltelin.artifact.analysis.bom.spdx.relationship;

import java.util.List;

import org.spdx.library.model.v2.enumerations.RelationshipType;

/**
 * A relationship of one SPDX type from one node to several nodes.
 */
public class RelationshipGraphEdge {

    private final RelationshipGraphNode fromNode;
    private final List<RelationshipGraphNode> toNodes;
    private final RelationshipType relationshipType;

    public RelationshipGraphEdge(RelationshipGraphNode fromNode, List<RelationshipGraphNode> toNodes, RelationshipType relationshipType) {
        this.fromNode = fromNode;
        // The list is stored as passed in. RelationshipGraph creates a fresh list for each edge,
        // so edges never share a target list.
        this.toNodes = toNodes;
        this.relationshipType = relationshipType;
    }

    public RelationshipGraphNode getFromNode() {
        return fromNode;
    }

    public List<RelationshipGraphNode> getToNodes() {
        return toNodes;
    }

    public RelationshipType getRelationshipType() {
        return relationshipType;
    }
}
