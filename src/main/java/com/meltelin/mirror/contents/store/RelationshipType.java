package com.meltelin.mirror.contents.store;

/**
 * A named relationship between content (for example "ChildOf") with its inverse ("ParentOf").
 * Instances are shared through {@link RelationshipTypeStore}, so they compare by identity.
 */
public class RelationshipType {

    private final String name;
    private RelationshipType inverse;

    public RelationshipType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Set after construction because two inverse types refer to each other, so neither can receive
     * the other in its constructor.
     */
    public void setInverse(RelationshipType inverse) {
        this.inverse = inverse;
    }

    @Override
    public String toString() {
        return name;
    }
}
