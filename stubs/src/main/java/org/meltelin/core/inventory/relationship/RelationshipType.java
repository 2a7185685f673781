package org.meltelin.core.inventory.relationship;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): the kinds
 * of relationship between the items (artifacts, assets) of an inventory. In the inventory a
 * relationship is the marker of its type in the column named by the root item's identifier, set
 * on the related item; e.g. an artifact contained in asset "AID-app" has "c" in column "AID-app".
 * The types are listed by precedence: where two relationships meet in one cell, the earlier type
 * is kept.
 */
public enum RelationshipType {
    DESCRIBES("x"),
    CONTAINS("c"),
    CONTAINS_TRANSITIVE("tc"),
    HAS_RUNTIME_DEPENDENCY("r"),
    HAS_RUNTIME_DEPENDENCY_TRANSITIVE("tr"),
    HAS_DEV_DEPENDENCY("d"),
    HAS_DEV_DEPENDENCY_TRANSITIVE("td"),
    HAS_OPTIONAL_DEPENDENCY("o"),
    HAS_OPTIONAL_DEPENDENCY_TRANSITIVE("to"),
    HAS_PEER_DEPENDENCY("p"),
    HAS_PEER_DEPENDENCY_TRANSITIVE("tp");

    private final String marker;

    RelationshipType(String marker) {
        this.marker = marker;
    }

    public String getMarker() {
        return marker;
    }

    /**
     * @return the type with the given marker; null if the text is no marker
     */
    public static RelationshipType fromMarker(String marker) {
        for (RelationshipType type : values()) {
            if (type.marker.equals(marker)) {
                return type;
            }
        }
        return null;
    }
}
