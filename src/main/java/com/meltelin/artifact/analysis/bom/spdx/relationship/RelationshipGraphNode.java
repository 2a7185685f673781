package com.meltelin.artifact.analysis.bom.spdx.relationship;

/**
 * A node of the {@link RelationshipGraph}: an SPDX package, identified by its name, or the document
 * itself ({@link RelationshipGraph#DOCUMENT_NODE_ID}).
 */
public class RelationshipGraphNode {

    /**
     * The id is the only state. Without equals or hashCode, two nodes with the same id are still
     * different objects.
     */
    private final String id;

    public RelationshipGraphNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
