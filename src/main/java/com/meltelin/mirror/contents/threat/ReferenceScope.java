package com.meltelin.mirror.contents.threat;

/**
 * How far a pointer into a hierarchy (CWE, CAPEC) reaches.
 */
public enum ReferenceScope {
    /** The node and all its descendants. */
    SUBTREE,
    /** The node itself only. */
    NODE_ONLY,
    /** The descendants of the node, not the node itself. */
    DESCENDANTS_ONLY
}
