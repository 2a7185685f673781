/*
 * Turns a CycloneDX BOM, read from a file or given as a parsed object, into an Inventory of
 * artifacts and assets plus the relationships between them. importFromFile cleans the bytes,
 * parses them and rejects documents without a spec version before handing the Bom to
 * importFromBom. That method records timestamps, maps every component (nested ones and, when
 * configured, the metadata component) through one InventoryModelBaseMapper, then reuses that
 * mapper's component-name-to-inventory-name map to build containment, development and runtime
 * dependency relationships. RelationshipMapper gathers these in a RelationshipRegistry and applies
 * them to the inventory only after both the hierarchy and the dependencies are mapped.
 */
package com.meltelin.artifact.analysis.bom.cyclonedx;

import com.meltelin.artifact.analysis.bom.PatternHelper;
import com.meltelin.artifact.analysis.bom.parameters.ImportParameters;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.cyclonedx.exception.ParseException;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.Dependency;
import org.cyclonedx.model.Metadata;
import org.cyclonedx.model.Property;
import org.cyclonedx.parsers.BomParserFactory;
import org.cyclonedx.parsers.Parser;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.tracker.ProcessTimeEntry;
import org.meltelin.core.inventory.processor.tracker.ProcessType;
import org.meltelin.core.inventory.processor.tracker.ProcessorTimeTracker;
import org.meltelin.core.inventory.relationship.Relationship;
import org.meltelin.core.inventory.relationship.RelationshipRegistry;
import org.meltelin.core.inventory.relationship.RelationshipType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CycloneDxImporter {

    private static final Logger log = LoggerFactory.getLogger(CycloneDxImporter.class);

    /**
     * Read once in the constructor and handed to a new InventoryModelBaseMapper on every import,
     * so each import applies the same attribute filters.
     */
    private final List<Pattern> includedAttributePatterns;
    private final List<Pattern> excludedAttributePatterns;
    private final ImportParameters importParameters;

    public CycloneDxImporter(ImportParameters importParameters) {
        // parse attribute patterns from the configured inclusion and exclusion files
        this.includedAttributePatterns = PatternHelper.readPatternFile(importParameters.getAttributeInclusionFile());
        this.excludedAttributePatterns = PatternHelper.readPatternFile(importParameters.getAttributeExclusionFile());

        this.importParameters = importParameters;
    }

    /**
     * Imports a BOM from a file.
     * @param bomFile File containing the BOM
     * @return An inventory containing the data from the BOM
     * @throws IOException in case an error occurs while reading the file
     */
    public Inventory importFromFile(File bomFile) throws IOException {
        // remove byte-order marks and convert the content to UTF-8 before parsing
        byte[] fileBytes = CycloneDxUtils.filterByteOrderMark(bomFile);

        // A ParseException from either the factory or the parser is rethrown as an IOException
        // naming the file; the IOException thrown for a missing spec version is not a
        // ParseException, so it passes through this catch unchanged.
        try {
            final Parser parser = BomParserFactory.createParser(fileBytes);
            final Bom parsedBom = parser.parse(fileBytes);
            // The parser ignores unknown content, so another document (e.g. SPDX) parses to a BOM
            // without spec version; it is rejected like a parse failure.
            if (parsedBom.getSpecVersion() == null) {
                throw new IOException("Cannot parse " + FileUtils.canonicalOrAbsolutePath(bomFile) + ": not a CycloneDX BOM.");
            }
            return importFromBom(parsedBom);
        } catch (ParseException e) {
            throw new IOException("Cannot parse " + FileUtils.canonicalOrAbsolutePath(bomFile) + ": " + e.getMessage(), e);
        }
    }


    /**
     * Imports a BOM object in to an inventory.
     * @param bom The BOM object used to construct the inventory
     * @return An inventory containing the data from the BOM object
     */
    public Inventory importFromBom(Bom bom){
        final Inventory inventory = new Inventory();
        List<Artifact> artifacts = new ArrayList<>();
        List<AssetMetaData> assets = new ArrayList<>();

        // The timestamp entries are attached to the inventory before anything else is imported.
        importInventoryInfo(bom, inventory);
        // The returned map is filled while the components are mapped, so this step must run before
        // RelationshipMapper, which looks up inventory names in it.
        Map<String, String> componentToInventoryNameMap = importAssetsAndArtifacts(bom, artifacts, assets);

        // An empty list is never set, so a BOM without mappable components leaves the inventory's
        // artifact and asset lists as the Inventory constructor created them.
        if (!artifacts.isEmpty()) {
            inventory.setArtifacts(artifacts);
            inventory.sortArtifacts();
        }

        if (!assets.isEmpty()) {
            inventory.setAssetMetaData(assets);
        }

        // Import Relationships
        final RelationshipMapper relationshipMapper = new RelationshipMapper(bom, inventory, componentToInventoryNameMap);
        relationshipMapper.mapRelationships();

        return inventory;

    }

    private void importInventoryInfo(Bom bom, Inventory inventory) {
        // Both entries are added only when the BOM carries a timestamp: the importer entry gets
        // the current UTC time, and the SBOM creation entry gets the BOM's own timestamp. Without
        // one, nothing is recorded and only a warning is logged.
        if (bom.getMetadata() != null && bom.getMetadata().getTimestamp() != null) {
            final ProcessorTimeTracker processorTimeTracker = ProcessorTimeTracker.fromInventory(inventory);
            processorTimeTracker.addTimestamp(new ProcessTimeEntry(ProcessType.CYCLONEDX_IMPORTER, TimeUtils.utcNow()));
            processorTimeTracker.addTimestamp(new ProcessTimeEntry(ProcessType.SBOM_CREATION, bom.getMetadata().getTimestamp().getTime()));
        } else log.warn("No timestamp set in BOM [{}].", bom);
    }

    /**
     * getAllComponents builds a new list, so appending the metadata component here does not change
     * the BOM's own component list. A null result from the mapper is dropped, and any non-Artifact
     * result is cast to AssetMetaData.
     */
    private Map<String, String> importAssetsAndArtifacts(Bom bom, List<Artifact> artifacts, List<AssetMetaData> assets) {
        List<Component> allComponents = CycloneDxUtils.getAllComponents(bom);

        final InventoryModelBaseMapper inventoryModelBaseMapper = new InventoryModelBaseMapper(includedAttributePatterns, excludedAttributePatterns, importParameters);

        // When the metadata component is present, it is appended after all regular components and
        // is mapped last.
        Optional.ofNullable(handleMetadataComponent(bom))
                .ifPresent(allComponents::add);

        for (Component component : allComponents) {
            final AbstractModelBase modelBase = inventoryModelBaseMapper.map(component);

            if (modelBase instanceof Artifact) {
                artifacts.add((Artifact) modelBase);
            } else if (modelBase != null) {
                assets.add((AssetMetaData) modelBase);
            }
        }

        return inventoryModelBaseMapper.getComponentToInventoryNameMap();
    }

    /**
     * Mutates the BOM's metadata component by appending two properties, so importing the same Bom
     * object twice adds them a second time. Returns null when metadata is absent, when the
     * parameter disables it, or when there is no metadata component.
     */
    private Component handleMetadataComponent(Bom bom) {
        final Metadata metadata = bom.getMetadata();
        if (metadata != null && importParameters.isIncludeMetadataComponent()) {
            final Component metadataComponent = bom.getMetadata().getComponent();
            if (metadataComponent != null) {
                final Property classProperty = new Property();
                classProperty.setName("com.meltelin.component.class");
                // The value "asset" is the one CycloneDxUtils.isAsset compares against for this
                // property name.
                classProperty.setValue("asset"); // force class

                final Property isPrimaryProperty = new Property();
                isPrimaryProperty.setName("Primary");
                isPrimaryProperty.setValue("x"); // we treat the metadata component as the primary component

                metadataComponent.addProperty(classProperty);
                metadataComponent.addProperty(isPrimaryProperty);

                return metadataComponent;
            }
        }
        return null;
    }

    public List<Pattern> getIncludedAttributePatterns() {
        return includedAttributePatterns;
    }

    public List<Pattern> getExcludedAttributePatterns() {
        return excludedAttributePatterns;
    }

    /**
     * Holds one registry per import; relationships only reach the inventory when mapRelationships
     * calls applyToInventory at its end.
     */
    private static class RelationshipMapper {
        private final Bom bom;
        private final Inventory inventory;
        private final RelationshipRegistry relationshipRegistry;
        private final Map<String, String> componentToInventoryNameMap;

        public RelationshipMapper(Bom bom, Inventory inventory, Map<String, String> componentToInventoryNameMap) {
            this.bom = bom;
            this.inventory = inventory;
            this.relationshipRegistry = new RelationshipRegistry();
            this.componentToInventoryNameMap = componentToInventoryNameMap;
        }

        public void mapRelationships(){
            mapComponentHierarchy();
            mapDependencies();

            relationshipRegistry.applyToInventory(inventory);
        }

        /**
         * Runs whenever a metadata component exists, whether or not importing it was enabled. With
         * a metadata component, every top-level component becomes its child. Without one, each
         * top-level component is a root only for its own children and has no containing parent
         * itself.
         */
        private void mapComponentHierarchy() {
            // get top level components
            final List<Component> topLevelComponents = bom.getComponents();

            if (topLevelComponents != null) {
                if (bom.getMetadata() != null && bom.getMetadata().getComponent() != null) {
                    mapComponentTreeRecursively(bom.getMetadata().getComponent(), topLevelComponents);
                } else {
                    // in case metadata component is absent -> root level components are 'real' root level components
                    for (Component parent : topLevelComponents) {
                        mapComponentTreeRecursively(parent, parent.getComponents()); // TODO: check if children for top level components are == direct node children
                    }
                }
            }
        }

        /**
         * For each dependency entry, the first component with a matching bom-ref becomes the root
         * and each resolvable nested ref becomes a related entity; unmatched refs are skipped.
         * Inventory names are looked up by component name, so components that share a name resolve
         * to the same inventory name.
         */
        private void mapDependencies() {
            final List<Dependency> dependencies = bom.getDependencies();
            List<Component> allComponents = CycloneDxUtils.getAllComponents(bom);

            if (dependencies != null) {
                for (Dependency dependency : dependencies) {
                    final Relationship<Component, Component> dependencyRelationship = new Relationship<>(RelationshipType.HAS_RUNTIME_DEPENDENCY);

                    final Optional<Component> rootComponent = allComponents.stream()
                            .filter(c -> c.getBomRef() != null && c.getBomRef().equals(dependency.getRef()))
                            .findFirst();
                    
                    // The component named by the dependency ref is the root entity, and the
                    // components it depends on are the related entities.
                    rootComponent.ifPresent(c -> dependencyRelationship.addRootEntity(c, componentToInventoryNameMap.get(c.getName())));

                    // A relationship is registered only when the entry has a nested dependency
                    // list, even an empty one, and even if no root component was found for its
                    // ref.
                    if (dependency.getDependencies() != null) {
                        for (Dependency dependant : dependency.getDependencies()) {
                            final Optional<Component> dependencyComponent = allComponents.stream()
                                    .filter(c -> c.getBomRef() != null && c.getBomRef().equals(dependant.getRef()))
                                    .findFirst();
                            dependencyComponent.ifPresent(c -> dependencyRelationship.addRelatedEntity(c, componentToInventoryNameMap.get(c.getName())));
                        }

                        relationshipRegistry.addRelationship(dependencyRelationship);
                    }
                }
            }
        }

        /**
         * Example: root M with children A (development) and B, where A has child C and C is not
         * marked as development. This call yields CONTAINS M→B, HAS_DEV_DEPENDENCY M→A and
         * CONTAINS_TRANSITIVE M→C. The recursion into A then yields CONTAINS A→C. Transitive
         * relationships therefore hold grandchildren and deeper descendants only, never direct
         * children.
         */
        private void mapComponentTreeRecursively(Component root, List<Component> children){
            // Leaves and roots without children produce no relationships, which also ends the
            // recursion.
            if (root == null || children == null || children.isEmpty()) {
                return;
            }

            final Relationship<Component, Component> containsRelationship = new Relationship<>(RelationshipType.CONTAINS);
            containsRelationship.addRootEntity(root, componentToInventoryNameMap.get(root.getName()));
            final Relationship<Component, Component> transitiveContainsRelationship = new Relationship<>(RelationshipType.CONTAINS_TRANSITIVE);
            transitiveContainsRelationship.addRootEntity(root, componentToInventoryNameMap.get(root.getName()));

            Relationship<Component, Component> developmentRelationship = null;
            Relationship<Component, Component> transitiveDevelopmentRelationship = null;

            for (Component child : children) {
                boolean isDevelopmentChild = isDevelopmentComponent(child);

                if (isDevelopmentChild) {
                    if (developmentRelationship == null) {
                        // Only add the relationship when there is a development child
                        developmentRelationship = new Relationship<>(RelationshipType.HAS_DEV_DEPENDENCY);
                        developmentRelationship.addRootEntity(root, componentToInventoryNameMap.get(root.getName()));
                    }
                    developmentRelationship.addRelatedEntity(child, componentToInventoryNameMap.get(child.getName()));
                } else {
                    containsRelationship.addRelatedEntity(child, componentToInventoryNameMap.get(child.getName()));
                }

                // The development flag is checked per descendant, so a non-development grandchild
                // under a development child still lands in CONTAINS_TRANSITIVE.
                List<Component> nestedChildren = getAllChildrenRecursively(child);
                for (Component nestedChild : nestedChildren) {
                    boolean isDevelopmentNestedChild = isDevelopmentComponent(nestedChild);

                    if (isDevelopmentNestedChild) {
                        if (transitiveDevelopmentRelationship == null) {
                            // Only add the relationship when there is a development child
                            transitiveDevelopmentRelationship = new Relationship<>(RelationshipType.HAS_DEV_DEPENDENCY_TRANSITIVE);
                            transitiveDevelopmentRelationship.addRootEntity(root, componentToInventoryNameMap.get(root.getName()));
                        }
                        transitiveDevelopmentRelationship.addRelatedEntity(nestedChild, componentToInventoryNameMap.get(nestedChild.getName()));
                    } else {
                        transitiveContainsRelationship.addRelatedEntity(nestedChild, componentToInventoryNameMap.get(nestedChild.getName()));
                    }
                }

                // continue recursively
                mapComponentTreeRecursively(child, child.getComponents());
            }

            // The contains relationships are registered even when every child was a development
            // child and they have no related entities.
            relationshipRegistry.addRelationship(transitiveContainsRelationship);
            relationshipRegistry.addRelationship(containsRelationship);

            //only add the relationship when there is a development child
            relationshipRegistry.addRelationship(developmentRelationship);
            relationshipRegistry.addRelationship(transitiveDevelopmentRelationship);
        }

        /**
         * Only the exact, case-sensitive value "true" counts, and a component without properties
         * is never a development component.
         */
        private boolean isDevelopmentComponent(Component component) {
            // Checking if one of the properties of the component has the name
            // cdx:npm:package:development and the value true
            //
            // TODO: Extend behavior for other things too.
            return component.getProperties() != null && component.getProperties().stream().anyMatch(p ->
                        "cdx:npm:package:development".equals(p.getName()) && "true".equals(p.getValue()
                    ));
        }


        /**
         * Collects descendants depth-first in pre-order, excluding the component itself; for A
         * with child C, which has child D, the result is [C, D].
         */
        private List<Component> getAllChildrenRecursively(Component component) {
            List<Component> children = new ArrayList<>();
            if (component.getComponents() != null) {
                for (Component childComponent : component.getComponents()) {
                    children.add(childComponent);
                    children.addAll(getAllChildrenRecursively(childComponent));
                }
            }
            return children;
        }
    }
}
