package org.meltelin.core.inventory.relationship;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.Inventory;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): collects
 * relationships and transfers them to and from the marker columns of an inventory (see
 * {@link RelationshipType}).
 */
public class RelationshipRegistry {

    private final List<Relationship<?, ?>> relationships = new ArrayList<>();

    /**
     * Adds the relationship; null is ignored.
     */
    public void addRelationship(Relationship<?, ?> relationship) {
        if (relationship != null) {
            relationships.add(relationship);
        }
    }

    public List<Relationship<?, ?>> getCopyOfRelationships() {
        return new ArrayList<>(relationships);
    }

    /**
     * Marks every related item of the inventory in the columns of its roots. A cell already holding
     * the marker of a type of higher precedence is kept; identifiers not in the inventory and
     * relationships of an item to itself are skipped.
     */
    public void applyToInventory(Inventory inventory) {
        final Map<String, List<AbstractModelBase>> items = itemsByIdentifier(inventory);
        for (Relationship<?, ?> relationship : relationships) {
            for (String relatedIdentifier : relationship.getRelatedEntityIdentifiers()) {
                for (AbstractModelBase related : items.getOrDefault(relatedIdentifier, List.of())) {
                    for (String rootIdentifier : relationship.getRootEntityIdentifiers()) {
                        if (!rootIdentifier.equals(relatedIdentifier)) {
                            mark(related, rootIdentifier, relationship.getType());
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the relationships held in the inventory: one relationship per root identifier and type,
     * relating all items marked in that root's column. Only columns named by the identifier of an
     * item of the inventory count.
     */
    public void buildFromInventory(Inventory inventory) {
        final Map<String, List<AbstractModelBase>> items = itemsByIdentifier(inventory);
        final Map<String, Map<RelationshipType, Relationship<AbstractModelBase, AbstractModelBase>>> byRoot = new LinkedHashMap<>();
        for (Map.Entry<String, List<AbstractModelBase>> entry : items.entrySet()) {
            for (AbstractModelBase related : entry.getValue()) {
                for (String attribute : related.getAttributes()) {
                    final RelationshipType type = RelationshipType.fromMarker(related.get(attribute));
                    if (type == null || !items.containsKey(attribute) || attribute.equals(entry.getKey())) {
                        continue;
                    }
                    final Relationship<AbstractModelBase, AbstractModelBase> relationship = byRoot
                            .computeIfAbsent(attribute, k -> new LinkedHashMap<>())
                            .computeIfAbsent(type, t -> {
                                final Relationship<AbstractModelBase, AbstractModelBase> r = new Relationship<>(t);
                                r.addRootEntity(items.get(attribute).get(0), attribute);
                                return r;
                            });
                    relationship.addRelatedEntity(related, entry.getKey());
                }
            }
        }
        byRoot.values().forEach(typeMap -> relationships.addAll(typeMap.values()));
    }

    private static void mark(AbstractModelBase related, String rootIdentifier, RelationshipType type) {
        final RelationshipType current = RelationshipType.fromMarker(related.get(rootIdentifier));
        if (current == null || current.ordinal() > type.ordinal()) {
            related.set(rootIdentifier, type.getMarker());
        }
    }

    private static Map<String, List<AbstractModelBase>> itemsByIdentifier(Inventory inventory) {
        final Map<String, List<AbstractModelBase>> items = new LinkedHashMap<>();
        final List<AbstractModelBase> all = new ArrayList<>(inventory.getArtifacts());
        all.addAll(inventory.getAssetMetaData());
        for (AbstractModelBase item : all) {
            final String identifier = InventoryObjectIdentifier.createIdentifier(item);
            if (identifier != null) {
                items.computeIfAbsent(identifier, k -> new ArrayList<>()).add(item);
            }
        }
        return items;
    }
}
