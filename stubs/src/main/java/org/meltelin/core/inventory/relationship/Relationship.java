package org.meltelin.core.inventory.relationship;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): a
 * relationship of one type from each root entity to all related entities. Entities are kept with
 * their inventory identifier; an entity without identifier cannot be related and is left out.
 *
 * @param <R> type of the root entities
 * @param <T> type of the related entities
 */
public class Relationship<R, T> {

    private final RelationshipType type;
    private final Map<String, R> rootEntities = new LinkedHashMap<>();
    private final Map<String, T> relatedEntities = new LinkedHashMap<>();

    public Relationship(RelationshipType type) {
        this.type = type;
    }

    public void addRootEntity(R entity, String identifier) {
        if (identifier != null) {
            rootEntities.put(identifier, entity);
        }
    }

    public void addRelatedEntity(T entity, String identifier) {
        if (identifier != null) {
            relatedEntities.put(identifier, entity);
        }
    }

    public RelationshipType getType() {
        return type;
    }

    public List<String> getRootEntityIdentifiers() {
        return new ArrayList<>(rootEntities.keySet());
    }

    public List<String> getRelatedEntityIdentifiers() {
        return new ArrayList<>(relatedEntities.keySet());
    }
}
